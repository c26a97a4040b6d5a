/*
 * Manages one browser page: a displayed PageView (document) and a pending PageView that incoming
 * loads fill in, which paint swaps in once it has something to show. Navigation paths such as
 * startRequest, setScrollable, showList, sendJsEvent and openLink build HttpRequest2 objects and
 * pass them to handleRequestResult, which records a history entry through recordRequest before
 * sending. Loaded trees and progress come back through sendRecord and showList(int, Vector) and
 * are laid out while the painter is locked. A PageHistory of HistoryItem entries, guarded by
 * stateLock, saves and restores views for back and forward. Key and pointer input is routed by the
 * state field (101 page, 102 open select list, 103 numeric field entry), and renderLock and
 * documentLock coordinate serialization of the document with painting.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class BrowserPage implements PageListener, UiScreen, Lifecycle {
    /**
     * Every layout call made here (drawFrame, drawEntry, drawBadge) synchronizes on this painter,
     * so relayouts started by loader callbacks and by input handling do not run on it at the same
     * time.
     */
    private Painter painter = new FormLayout();
    /**
     * The view that paint draws and input acts on; swapDocuments replaces it with pendingDocument,
     * and restoreEntry replaces it directly with a rebuilt view.
     */
    private PageView document = new PageView();
    /**
     * Receives incoming content; setNextEntry gives it a fresh instance for each navigation.
     * Pointing it at the same object as document (onEnter, restoreEntry, saveEntryWithHeaders)
     * makes swapDocuments do nothing.
     */
    private PageView pendingDocument = new PageView();
    /**
     * History entry of the page being loaded or shown; recordRequest sets it to the stack's
     * current entry and restoreEntry to the entry it restores.
     */
    private HistoryItem currentEntry = new HistoryItem(null);
    /**
     * Set only for kind 57 requests in handleRequestResult; sendRecord case 104 ignores any
     * download result whose mimeType does not equal this request's URL.
     */
    private HttpRequest loader = null;
    /**
     * Guards the history stack, currentEntry and pendingDocument against loader callbacks that may
     * run on other threads while the user navigates.
     */
    private Object stateLock = new Object();
    private BrowserListener host;
    /**
     * Interaction mode: 101 normal page, 102 while a select list is open (setScrollable case 111),
     * 103 while a numeric field is edited (back). Pointer dispatch in isInside, hitTestLink and
     * hitTestButton switches on it, and setState copies it into document.zoomLevel.
     */
    private int state = 101;
    private int width;
    private int height;
    /**
     * Set by setEnabled and cleared only for action type 2 in startRequest; while set,
     * startRequest hands URLs to the host through onStore or matches instead of loading them.
     */
    private boolean hostNavigation;
    /**
     * Decimal form of nextId; this page's key with Manager, PageLoader2, HttpRequest2, the shared
     * timer and PageHistory.
     */
    private String pageId = new StringBuffer(String.valueOf(nextId())).toString();
    private static int idCounter = 0;
    /**
     * True only while a pointer release activates the focused node, which makes back() skip
     * numeric entry and ask the host for the text instead.
     */
    private boolean inClick;
    private PageHistory historyStack = null;
    private Rect scrollBar = new Rect();
    private boolean scrollbarVisible = true;
    /**
     * Set by onEnter and cleared by request results, onExit, onPause and setStatus; handleDownload
     * and onImageLoaded discard layouts while it is true.
     */
    private boolean loading;
    /**
     * Set by onExit and cleared by onEnter and startRequest; while set, swapDocuments does not
     * copy the outgoing document into the previous history entry.
     */
    private boolean historySuspended;
    /**
     * Shared lock obtained from Browser; paint, open and scrollToTop use it so the document is
     * serialized only after a frame has been drawn and not while open is deserializing it.
     */
    private Object renderLock;
    private Object documentLock = new Object();
    /**
     * Set by open; the next paint clears it and notifies renderLock waiters.
     */
    private boolean repaintPending = false;
    /**
     * One scheduler shared by all pages and created lazily in setProgress; timerCount counts pages
     * whose timerActive is set, and the last stop cancels the scheduler and drops it.
     */
    private static TaskScheduler timer;
    private static short timerCount;
    private static Object timerLock = new Object();
    /**
     * Makes timerCount count this page at most once, however many tasks setProgress schedules.
     */
    private boolean timerActive = false;
    /**
     * Field prefetch state machine documented at handleRequestResult; pendingUrl is the URL being
     * watched and pendingField the tree cached for it.
     */
    private int inputState = 0;
    private String pendingUrl;
    private TreeStore pendingField;
    /**
     * Digit limit for numeric entry, set in back() and enforced in handleKeyInput.
     */
    private int maxInputLength;
    /**
     * Pointer gesture state: pressedOnItem records whether the press landed on a focusable item,
     * dragged suppresses the tap on release, pointerDown enables drag scrolling, and lastPointerY
     * is the y used for drag deltas, -1 between gestures.
     */
    private boolean pressedOnItem = false;
    private boolean dragged = false;
    private boolean pointerDown = false;
    private int lastPointerY = -1;

    /**
     * Field initializers have already assigned pageId, so the history stack and the Manager
     * registration are keyed by it; Manager.fetch with this page is the counterpart of
     * removeListener in reload.
     */
    BrowserPage(BrowserListener listener) {
        this.host = listener;
        this.historyStack = new PageHistory(this.pageId);
        BrowserControl control;
        (control = Manager.getInstance()).fetch(this.pageId, 0, this);
        this.renderLock = Browser.getInstance().getLock();
    }

    /**
     * Pre-increment happens before the modulo, so ids run 1, 2, ..., 255, 0, 1 and repeat after
     * 256 pages; the method is synchronized because the counter is static.
     */
    private static synchronized int nextId() {
        return idCounter = ++idCounter % 256;
    }

    /**
     * Replaces document with pendingDocument when the pending view has content to show and returns
     * true; paint and getData call it. Before replacing, the outgoing view's state is copied into
     * the previous history entry, because recordRequest has already pushed the entry for the
     * pending page, so going back later restores the old page's scroll and focus.
     */
    private boolean swapDocuments() {
        BrowserPage self1 = this;
        Node firstNode = self1.pendingDocument.getStartNode();
        // A swap needs a distinct pending view with a root and either a start node, a dirty flag,
        // or, with no start node, a root layout whose bottom is greater than 0; a pending root
        // laid out with bottom 0 keeps the old page on screen.
        if ((self1.document != self1.pendingDocument && self1.pendingDocument.getRootNode() != null && (firstNode == null && self1.pendingDocument.getRootNode().getLayout() != null && self1.pendingDocument.getRootNode().getLayout().bottom > 0 || firstNode != null || self1.pendingDocument.isDirty()) ? 1 : 0) != 0) {
            HistoryItem item;
            if (!self1.historySuspended && (item = self1.historyStack.peekPrevious()) != null && self1.document != null) {
                self1.document.clearCachedBytes();
                item.loadFrom(self1.document);
            }
            // Returns to page mode so a list or numeric entry opened on the old page does not
            // carry over; setState(101) also notifies host.onBegin.
            self1.setState(101);
            self1.document = self1.pendingDocument;
            self1.markDocumentChanged();
            return true;
        }
        return false;
    }

    /**
     * Fills the screen with the value from Browser.getRenderer().lineHeight() as colour, swaps in
     * pending content, then lets the session paint the document; the scroll bar is drawn only
     * while GameCanvas reports a pointer down.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(Browser.getRenderer().lineHeight());
        graphics.fillRect(0, 0, this.width, this.height);
        swapDocuments();
        Browser.getSession().paint(graphics, this.document);
        GameCanvas.getInstance();
        if (GameCanvas.pointerDown) {
            Graphics graphics1 = graphics;
            BrowserPage self1 = this;
            BrowserPage self2 = this;
            PageView doc = self2.document;
            BrowserPage self3 = self1;
            if (self1.scrollbarVisible && doc != null) {
                // A 4-pixel strip on the right edge; handlePagePointer hit-tests this same
                // rectangle, and an empty rectangle is set when no bar is drawn so presses fall
                // through to the page.
                self1.scrollBar.setBounds(self1.width - 4, 0, 4, self1.height);
                // scrollY is 0 or negative once scrolled, so -scrollY is the distance scrolled
                // down; scrollLimit is the full page height.
                Browser.getRenderer().paintGlyph(-doc.scrollY, doc.scrollLimit, self1.scrollBar.x, self1.scrollBar.y, self1.scrollBar.height, graphics1);
            } else {
                self1.scrollBar.setBounds(0, 0, 0, 0);
            }
        }
        // Paint clears repaintPending and Browser.ready under renderLock and wakes any
        // thread waiting in scrollToTop. This handshake lets that thread serialize the document
        // only after a frame has been drawn.
        if (this.repaintPending) {
            synchronized (this.renderLock) {
                this.repaintPending = false;
                Browser.ready = false;
                this.renderLock.notifyAll();
            }
            return;
        }
    }

    /**
     * Sets fitToWidth and asks for a repaint; a null document skips both. markPendingChanged does
     * the same for the pending view without a null check.
     */
    private void markDocumentChanged() {
        if (this.document != null) {
            this.document.fitToWidth = true;
            requestRepaint();
        }
    }

    private void markPendingChanged() {
        this.pendingDocument.fitToWidth = true;
        requestRepaint();
    }

    /**
     * refresh first marks a focused link read-only, then the URL loads with no Referer and
     * fromLink false.
     */
    public final void setUrl(String s) {
        refresh();
        startRequest(s, false, false);
    }

    /**
     * Under stateLock, stops history saving, uses the entry's title as its url when the title is
     * non-empty, gives the page a fresh pending view through setNextEntry, and asks PageLoader2
     * for the record of that url. Without a document or current entry nothing happens.
     */
    public final void onExit() {
        if (this.document != null && this.currentEntry != null) {
            synchronized (this.stateLock) {
                this.historySuspended = true;
                if (this.currentEntry.title != null && !this.currentEntry.title.equals("")) {
                    this.currentEntry.url = this.currentEntry.title;
                }
                setNextEntry(this.currentEntry);
                this.loading = false;
                String pageId1 = this.pageId;
                String url1 = this.currentEntry.url;
                PageLoader2.getInstance().getRecord(pageId1, url1);
            }
            return;
        }
    }

    /**
     * Clears loading and reports to HttpRequest2 the alt of each image that is animated or has no
     * image yet; canGoBack applies the same test and returns true as soon as one such image
     * exists.
     */
    public final void onPause() {
        this.loading = false;
        Vector items = this.document.getImageNodes();
        for (int i = 0; i < items.size(); i++) {
            ImageNode image;
            if ((image = (ImageNode) items.elementAt(i)).animated || image.image == null) {
                HttpRequest2.reportStat(this.pageId, image.alt);
            }
        }
    }

    public final boolean canGoBack() {
        if (this.document == null) {
            return false;
        }
        Vector items = this.document.getImageNodes();
        for (int i = 0; i < items.size(); i++) {
            ImageNode image;
            if ((image = (ImageNode) items.elementAt(i)).animated || image.image == null) {
                return true;
            }
        }
        return false;
    }

    public final void setStatus(String s) {
        this.loading = false;
        HttpRequest2.reportStat(this.pageId, s);
    }

    /**
     * A result of -1 from a PageView move, or 0 when the page has no focusable nodes, means the
     * move hit an edge; otherwise the session scrolls by the returned amount. At an edge only
     * callers passing notifyAtEdge reach host.onStart, and a repaint is requested either way.
     */
    private void handleAction(int i, boolean notifyAtEdge) {
        if (i != -1 && (i != 0 || this.document.focusableNodes.size() != 0)) {
            Browser.getRenderer().setVisible(true);
            Browser.getSession().scroll(i);
        } else if (notifyAtEdge) {
            this.host.onStart();
        }
        requestRepaint();
    }

    /**
     * Scrolls forward and, when more content lies below, passes code 2 with argument 10 to
     * KeyHandler; confirm, selectItem and cancel follow the same pattern with codes 1, 3 and 4.
     */
    public final void moveRight() {
        BrowserPage self1 = this;
        PageView doc;
        if ((doc = self1.document) != null) {
            self1.handleAction(doc.scrollForward(), false);
            if (doc.canScrollDown()) {
                KeyHandler.handleKeyPress((byte) 2, 10);
            }
        }
    }

    public final void confirm() {
        Browser.getRenderer().setVisible(true);
        BrowserPage self1 = this;
        PageView doc;
        if ((doc = self1.document) != null) {
            self1.handleAction(doc.scrollBackward(), true);
            if (doc.canScrollUp()) {
                KeyHandler.handleKeyPress((byte) 1, 10);
            }
        }
    }

    public final void selectItem() {
        BrowserPage self1 = this;
        PageView doc;
        if ((doc = self1.document) != null) {
            self1.handleAction(doc.moveFocusUp(), true);
            int size;
            // KeyHandler is called only when Settings is not loaded and the page can scroll up or
            // focus is past the first focusable node; with 3 focusable nodes, focusIndex 0 and
            // nothing above, no call is made.
            if ((doc.canScrollUp() || ((size = doc.focusableNodes.size()) == 0 ? false : doc.focusIndex <= 0 ? false : true)) && !Settings.getInstance().isLoaded()) {
                KeyHandler.handleKeyPress((byte) 3, 8);
            }
        }
    }

    public final void cancel() {
        BrowserPage self1 = this;
        PageView doc;
        if ((doc = self1.document) != null) {
            self1.handleAction(doc.moveFocusDown(), false);
            int size;
            // Mirror of selectItem: the call is skipped when focus sits on the last focusable node
            // (focusIndex == size - 1) and nothing lies below.
            if ((doc.canScrollDown() || ((size = doc.focusableNodes.size()) == 0 ? false : doc.focusIndex == size - 1 ? false : true)) && !Settings.getInstance().isLoaded()) {
                KeyHandler.handleKeyPress((byte) 4, 8);
            }
        }
    }

    /**
     * Page-wise moves; the KeyHandler call here happens only when Settings is loaded, the opposite
     * of selectItem and cancel.
     */
    public final void clearSelection() {
        if (this.document != null) {
            handleAction(this.document.pageUp(), true);
            if (this.document.canScrollUp() && Settings.getInstance().isLoaded()) {
                KeyHandler.handleKeyPress((byte) 3, 3);
            }
        }
    }

    public final void moveUp() {
        if (this.document != null) {
            handleAction(this.document.pageDown(), false);
            if (this.document.canScrollDown() && Settings.getInstance().isLoaded()) {
                KeyHandler.handleKeyPress((byte) 4, 3);
            }
        }
    }

    /**
     * handleLink maps "#top" to this method and "#bottom" to moveLeft.
     */
    public final void moveDown() {
        if (this.document != null) {
            handleAction(this.document.scrollToTop(), true);
        }
    }

    public final void moveLeft() {
        if (this.document != null) {
            handleAction(this.document.scrollToBottom(), false);
        }
    }

    /**
     * Clears history suspension, sets loading so arriving layouts are discarded, and asks
     * PageLoader2 about the current url. If a distinct pending view exists and there is an earlier
     * entry, the pending entry is dropped and pendingDocument is pointed at document, which
     * cancels the pending swap.
     */
    public final void onEnter() {
        this.historySuspended = false;
        this.loading = true;
        PageLoader2.getInstance().exists(this.pageId, this.currentEntry.url);
        synchronized (this.stateLock) {
            if (this.document != null && this.document != this.pendingDocument && this.historyStack.hasPrevious()) {
                this.historyStack.removeEntry(this.currentEntry);
                this.currentEntry = this.historyStack.current();
                this.pendingDocument = this.document;
            }
        }
    }

    /**
     * The parameters are the new screen size, despite the method name. view.viewWidth
     * receives the width and viewHeight the height, as in setNextEntry and
     * restoreEntry.
     */
    public final void onPointerPressed(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
        BrowserPage self1 = this;
        if (this.document != null) {
            PageView view = self1.document;
            int viewWidth = self1.width;
            int viewHeight = self1.height;
            int i2 = viewWidth;
            Bounds bounds;
            // When the screen shrinks and the focused node's bottom would end below the new
            // visible area, the view scrolls up by the height lost. Example: height 320 to 240
            // with scrollY -100 and focused bottom 400, which exceeds 240 + 100, so scrollY
            // becomes -180.
            if (viewHeight < view.viewHeight && view.focusedNode != null && (bounds = view.focusedNode.getLayout()) != null && bounds.bottom > viewHeight - view.scrollY) {
                view.scrollY -= view.viewHeight - viewHeight;
            }
            view.viewWidth = i2;
            view.viewHeight = viewHeight;
            // Keeps the page bottom from rising above the screen bottom: with scrollLimit 1000 and
            // height 240, scrollY is raised to at least -760.
            if (view.scrollY < 0 && view.scrollY < viewHeight - view.scrollLimit) {
                view.scrollY = viewHeight - view.scrollLimit;
            }
        }
        BrowserPage self2 = this;
        // The session is resized even when there is no document.
        Browser.getSession().setSize(self2.width, self2.height);
    }

    /**
     * Makes this page current, then under renderLock and documentLock restores a serialized
     * document; a restore that leaves no root while not loading, or any exception, calls
     * host.onTimeout. Both here and in scrollToTop renderLock is taken before documentLock, and
     * that order has to stay the same in both.
     */
    public final void open() {
        PageLoader2.getInstance().remove(this.pageId);
        Browser.setCurrentView(this);
        try {
            synchronized (this.renderLock) {
                synchronized (this.documentLock) {
                    if (this.document != null && this.document.isSerialized()) {
                        this.document.deserialize();
                        if (this.document.getRootNode() == null && !this.loading) {
                            this.host.onTimeout();
                        }
                    }
                }
                // Makes the next paint notify renderLock waiters and clear Browser.ready,
                // releasing a scrollToTop that is waiting for a frame.
                this.repaintPending = true;
            }
        } catch (Exception e) {
            this.host.onTimeout();
        }
        // A stale entry is relaid out through setFullScreen(true), which takes its relayout branch
        // because this page is now the current view; otherwise the document is only marked
        // changed.
        if (this.currentEntry.stale) {
            setFullScreen(true);
            return;
        }
        markDocumentChanged();
    }

    private boolean isCurrentView() {
        if (Browser.getCurrentView() == this) {
            return true;
        }
        return false;
    }

    /**
     * Releases document resources and, for a dirty document, serializes it under documentLock
     * unless this page has become the current view again. When Browser.ready is set it first waits
     * once on renderLock; an interrupt ends that wait early and serialization still proceeds.
     */
    public final void scrollToTop() {
        this.host.onBegin();
        if (this.document != null) {
            this.document.releaseAll();
            if (this.document.isDirty()) {
                synchronized (this.renderLock) {
                    if (Browser.ready) {
                        try {
                            this.renderLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    synchronized (this.documentLock) {
                        if (!isCurrentView()) {
                            this.document.serialize();
                        }
                    }
                    // Cleared whether or not serialization ran.
                    Browser.ready = false;
                }
                return;
            }
        }
    }

    /**
     * This marks the renderer ready and wakes waiters on Browser.LOCK. That is the
     * counterpart of the wait in scrollToTop.
     */
    public final void close() {
        // Only a dirty document triggers the signal, matching scrollToTop, which only waits for
        // dirty documents.
        if (this.document != null && this.document.isDirty()) {
            Browser.ready = true;
            synchronized (Browser.LOCK) {
                Browser.LOCK.notifyAll();
            }
            return;
        }
    }

    /**
     * Back navigation: restores the previous entry and steps the stack back under stateLock, then
     * passes code 5 with argument 3 to KeyHandler; with no earlier entry nothing changes and false
     * is returned.
     */
    public final boolean hasPrevious() {
        HistoryItem item;
        if ((item = this.historyStack.peekPrevious()) != null) {
            synchronized (this.stateLock) {
                restoreEntry(item);
                this.historyStack.stepBack();
            }
            KeyHandler.handleKeyPress((byte) 5, 3);
            return true;
        }
        return false;
    }

    /**
     * Forward navigation when the stack has a next entry, returning true. Otherwise, if the
     * document has a first match whose parent resolves, that parent is focused and activated
     * without the login check, and false is still returned.
     */
    public final boolean isEmpty() {
        HistoryItem item;
        if ((item = this.historyStack.peekNext()) != null) {
            synchronized (this.stateLock) {
                restoreEntry(item);
                this.historyStack.stepForward();
            }
            return true;
        }
        Node node1;
        Node node2;
        if ((node1 = this.document.getFirstMatch()) != null && (node2 = node1.getParent()) != null && node2.checkResolved()) {
            this.document.focusedNode = node2;
            setScrollable(false);
        }
        return false;
    }

    /**
     * Tears the page down: timer tasks, the PageLoader2 cache, history and document are released
     * and the page is removed from Manager.
     */
    public final void reload() {
        stop();
        PageLoader2.getInstance().clear(this.pageId);
        this.historyStack.clear();
        this.document.dispose();
        Manager.getInstance().removeListener(this);
        this.pendingField = null;
    }

    private void resetInputState() {
        this.inputState = 0;
        this.pendingUrl = null;
        this.pendingField = null;
    }

    /**
     * Kind 51 marks an ordinary page request and 57 marks a download. The inputState
     * machine runs 0 idle, 1 awaiting a field, 2 or 3 field received, 4 ready to commit, 5 or 6
     * delivering. It only diverts the request while pendingUrl matches the request URL.
     */
    private void handleRequestResult(HttpRequest2 request) {
        // Each request first gets a history entry and a fresh pending view; loading is then
        // cleared so the layouts handleDownload receives next are not discarded.
        recordRequest(request);
        this.loading = false;
        if (request.kind == 51) {
            if (this.inputState != 0 && this.pendingUrl != null && this.pendingUrl.equalsIgnoreCase(request.getUrl())) {
                switch (this.inputState) {
                    case 1:
                        // Field not yet cached: state 5 makes handleDownload lay the tree out as
                        // soon as it arrives instead of caching it.
                        this.inputState = 5;
                        this.host.onItemsLoaded(510, null);
                        return;
                    case 2:
                    case 3:
                        this.inputState = 6;
                        this.host.onItemsLoaded(510, null);
                        try {
                            // The cached tree was compressed in handleDownload; root is cleared so
                            // decompress must rebuild it, and a missing root or any exception
                            // falls back to sending the real request.
                            this.pendingField.root = null;
                            this.pendingField.decompress();
                            if (this.pendingField.root == null) {
                                resetInputState();
                                HttpRequest2.sendRequest(this.pageId, request, false);
                                return;
                            }
                            this.host.onItemsLoaded(511, null);
                            // flagged is cleared first so handleDownload takes its normal layout
                            // path instead of caching the tree again.
                            this.pendingField.flagged = false;
                            handleDownload(this.pendingDocument, this.pendingField, this.currentEntry, false);
                            this.host.onItemsLoaded(515, null);
                            return;
                        } catch (Exception e) {
                            resetInputState();
                            HttpRequest2.sendRequest(this.pageId, request, false);
                            return;
                        }
                    // Same reuse as above, but locked makes handleDownload mark the pending view
                    // dirty at once so the next paint swaps it in, and startFieldEdit then starts
                    // watching the next field key.
                    case 4:
                        try {
                            this.pendingField.root = null;
                            this.pendingField.decompress();
                            if (this.pendingField.root == null) {
                                resetInputState();
                                HttpRequest2.sendRequest(this.pageId, request, false);
                                return;
                            }
                            this.pendingField.flagged = false;
                            this.pendingField.locked = true;
                            handleDownload(this.pendingDocument, this.pendingField, this.currentEntry, false);
                            startFieldEdit(this.pendingField);
                            return;
                        } catch (Exception e) {
                            resetInputState();
                            HttpRequest2.sendRequest(this.pageId, request, false);
                            return;
                        }
                    default:
                        return;
                }
            }
            // No prefetch match: the request is sent normally.
            HttpRequest2.sendRequest(this.pageId, request, false);
            return;
        }
        // Kind 57 requests are opened and kept in loader for sendRecord case 104; requests of any
        // other kind are recorded in history but not sent here.
        if (request.kind == 57) {
            this.loader = HttpRequest2.openRequest(this.pageId, request);
        }
    }

    /**
     * Null requests are ignored. The homeUrl references of document and pendingDocument differ
     * while a navigation has not yet been swapped in, so that unshown entry is removed instead of
     * staying in history; the new entry is then pushed and a matching pending view created.
     */
    private void recordRequest(HttpRequest2 request) {
        if (request != null) {
            synchronized (this.stateLock) {
                if (this.document.homeUrl != this.pendingDocument.homeUrl) {
                    this.historyStack.removeEntry(this.currentEntry);
                }
                HistoryItem entry = new HistoryItem(request);
                this.historyStack.push(entry);
                this.currentEntry = this.historyStack.current();
                setNextEntry(entry);
            }
            return;
        }
    }

    /**
     * Builds the request for URL s and either loads it or, when hostNavigation is set, hands it to
     * the host. withReferer adds the current page's base URL as Referer; fromLink enables the
     * lookup for an enclosing ImageArea.
     */
    private void startRequest(String s, boolean withReferer, boolean fromLink) {
        this.historySuspended = false;
        // Read before refresh or recordRequest change the document state.
        String referer = HttpRequest2.baseUrlOf(this.document);
        String s2 = s;
        HttpRequest2 request = new HttpRequest2(s2);
        int kind;
        // The action type comes from a query parameter on gateway hosts: 2 posts the serialized
        // bookmarks and turns host navigation off, 3 makes a kind 57 POST that handleRequestResult
        // sends to a download loader.
        if ((kind = parseActionType(s2)) == 2) {
            this.hostNavigation = false;
            request.setBody(BookmarkScreen.serializeBookmarks());
            request.setMethod("POST");
            request.setHeader("Content-Type", "application/multipart-formdata");
        } else if (kind == 3) {
            request.setMethod("POST");
            request.kind = 57;
            request.setHeader("Content-Type", "application/multipart-formdata");
        } else if (s2.startsWith(ServerGateway.buildUrl(1)) && DownloadPage.pendingTask != null) {
            request.setBody(DownloadPage.buildPostBody());
            request.setMethod("POST");
        } else {
            s2.startsWith(ServerGateway.buildUrl(2));
            // Token URL: the body is pendingText encoded by StringUtil, or else a fixed parameter
            // string with the URL-encoded link label and the trimmed, normalized, URL-encoded
            // subtitle in UTF-8. Both sources are cleared afterwards, so each is posted once; an
            // encoding failure leaves the body null.
            if (s2.startsWith(ServerGateway.getTokenUrl())) {
                String s3 = MainController.getInstance().pendingText;
                byte[] bs = null;
                if (s3 != null) {
                    try {
                        bs = StringUtil.toBytes(s3);
                    } catch (Exception e) {
                    }
                } else if (MainController.getInstance().linkInfo != null) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append("&stype=1&sbid=qqb&msg=");
                    buffer.append(UrlHelper.urlEncode(new String(MainController.getInstance().linkInfo.label), true));
                    String s4;
                    String s5;
                    String s6;
                    String s7 = UrlHelper.urlEncode(s6 = StringUtil.normalizeText(s5 = StringUtil.trimText(s4 = new String(MainController.getInstance().linkInfo.subtitle))), true);
                    buffer.append(new StringBuffer(" ").append(s7).toString());
                    try {
                        bs = buffer.toString().getBytes("UTF-8");
                    } catch (Exception e) {
                    }
                }
                request.setBody(bs);
                request.setMethod("POST");
                MainController.getInstance().pendingText = null;
                MainController.getInstance().linkInfo = null;
            } else if (s2.startsWith(ServerGateway.getFooter()) && MainController.getInstance().linkInfo != null) {
                byte[] bs = null;
                String s3 = null;
                if (MainController.getInstance().linkInfo.icon != null) {
                    bs = Browser.readResource(MainController.getInstance().linkInfo.url);
                    s3 = MainController.getInstance().linkInfo.url;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    byte[] bs1 = bs;
                    String s4 = s3;
                    ByteArrayOutputStream stream1 = stream;
                    // Each body delimiter line is this string, which is "--" followed by the
                    // boundary value given in the Content-Type header below, as multipart encoding
                    // requires; the two literals must change together.
                    String boundary = "--9200DF34328C1986EB810E75487ED2941EAC28CC6";
                    String s6 = s4;
                    String s7;
                    if (s4 == null) {
                        s7 = "";
                    } else {
                        String s8;
                        // The file name is the lower-cased text after the last '/', so
                        // "Photos/IMG.JPG" becomes "img.jpg"; with no resource it is empty, and
                        // StringUtil picks the MIME type from whatever name results.
                        if ((s8 = s6.toLowerCase()).lastIndexOf(47) != -1) {
                            s8 = s8.substring(s8.lastIndexOf(47) + 1);
                        }
                        s7 = s8;
                    }
                    String s8 = s7;
                    if (s7 == null) {
                        s8 = "";
                    }
                    String s9 = StringUtil.mimeTypeOf(s8);
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(new StringBuffer(String.valueOf(boundary)).append("\r\n").toString());
                    buffer.append("Content-Disposition: form-data; name=\"sbid\"");
                    buffer.append("\r\n\r\n");
                    buffer.append("qqb");
                    buffer.append("\r\n");
                    buffer.append(new StringBuffer(String.valueOf(boundary)).append("\r\n").toString());
                    buffer.append("Content-Disposition: form-data; name=\"stype\"");
                    buffer.append("\r\n\r\n");
                    buffer.append("3");
                    buffer.append("\r\n");
                    buffer.append(new StringBuffer(String.valueOf(boundary)).append("\r\n").toString());
                    buffer.append("Content-Disposition: form-data; name=\"image_file\"");
                    buffer.append("; filename=\"");
                    buffer.append(s8);
                    buffer.append("\"\r\nContent-Type: ");
                    buffer.append(s9);
                    buffer.append("\r\n\r\n");
                    byte[] bs2 = CodecUtils.encodeUtf8(buffer.toString());
                    stream1.write(bs2, 0, bs2.length);
                    // bs1 is null when linkInfo has no data. The file part is then left empty.
                    if (bs1 != null) {
                        stream1.write(bs1, 0, bs1.length);
                    }
                    // The closing delimiter is the boundary followed by "--", after a CRLF that
                    // ends the file content.
                    StringBuffer buffer18;
                    (buffer18 = new StringBuffer()).append(new StringBuffer("\r\n").append(boundary).append("--\r\n").toString());
                    byte[] bs3 = CodecUtils.encodeUtf8(buffer18.toString());
                    stream1.write(bs3, 0, bs3.length);
                } catch (Exception e) {
                }
                byte[] bs1 = stream.toByteArray();
                try {
                    stream.close();
                } catch (IOException e) {
                }
                request.setHeader("Content-Type", "multipart/form-data; boundary=9200DF34328C1986EB810E75487ED2941EAC28CC6");
                request.setHeader("Cache-Control", "no-cache");
                request.setBody(bs1);
                request.setMethod("POST");
                MainController.getInstance().linkInfo = null;
            }
        }
        // Normal load path: Referer only when asked for, focused link refreshed, then recorded and
        // sent.
        if (!this.hostNavigation) {
            if (withReferer) {
                setReferer(request, referer);
            }
            refresh();
            handleRequestResult(request);
            return;
        }
        Node node = null;
        // Host navigation reads document.focusedNode, so a focused node is required here. A link
        // inside an ImageArea goes to host.onStore with the area's label and the URL.
        if (fromLink) {
            for (node = this.document.focusedNode.parent; node != null && !(node instanceof ImageArea); node = node.parent) {
            }
        }
        if (node != null) {
            this.host.onStore(((ImageArea) node).moreLabel, s);
            return;
        }
        int i = 0;
        // Otherwise the host decides through matches, given 1 when an ancestor ImageMap has type
        // 763 and 0 otherwise, and the focused link is refreshed when it accepts.
        for (Node ancestor = this.document.focusedNode.parent; ancestor != null; ancestor = ancestor.parent) {
            if (ancestor instanceof ImageMap && ancestor.type == 763) {
                i = 1;
                break;
            }
        }
        boolean found;
        if (found = this.host.matches(s2, i)) {
            refresh();
        }
    }

    /**
     * Identity comparison: only the very String object held in pageId matches. A match sends a
     * plain GET, with a Referer when one is given.
     */
    public final void saveEntry(String s, String s1, String s2) {
        if (s == this.pageId) {
            HttpRequest2 request = new HttpRequest2(s1);
            if (s2 != null) {
                setReferer(request, s2);
            }
            HttpRequest2.sendRequest(s, request, false);
        }
    }

    /**
     * Also copies the mode into the document's zoomLevel; entering 101 notifies host.onBegin, so
     * every return to page mode reaches the host.
     */
    private void setState(int newState) {
        this.state = newState;
        if (this.document != null) {
            this.document.zoomLevel = newState;
        }
        if (newState == 101 && this.host != null) {
            this.host.onBegin();
        }
    }

    /**
     * Empty links are ignored. Fragment links scroll within the page; others are resolved against
     * the base URL and dispatched by protocol type.
     */
    private void handleLink(String s, boolean withReferer, boolean fromLink) {
        String link = s;
        if (s.length() > 0) {
            // Searches focusable nodes for one whose label or text equals the name after '#' and
            // scrolls to the first hit; with no hit, "top" and "bottom" jump to the ends. A lone
            // "#" only repaints.
            if (link.startsWith("#")) {
                String anchor = link;
                BrowserPage self1 = this;
                if (anchor != null && anchor.length() > 1) {
                    String name = anchor.substring(1);
                    Vector nodes = self1.document.focusableNodes;
                    int i = 0;
                    while (true) {
                        if (i >= nodes.size()) {
                            if (name.equals("top")) {
                                self1.moveDown();
                                break;
                            }
                            if (name.equals("bottom")) {
                                self1.moveLeft();
                            }
                            break;
                        }
                        Node node = (Node) nodes.elementAt(i);
                        if (name.equals(node.label) || name.equals(node.text)) {
                            int scrollTarget = self1.document.scrollToNode(i);
                            Browser.getSession().scroll(scrollTarget);
                            break;
                        }
                        i++;
                    }
                }
                requestRepaint();
                return;
            }
            String s2;
            short linkType;
            // Types 1, 5 and 9 load the resolved URL as a link; types not listed are ignored.
            switch (linkType = UrlHelper.getProtocolType(s2 = UrlHelper.resolveUrlPlus(link, HttpRequest2.baseUrlOf(this.document)))) {
                case 1:
                case 5:
                case 9:
                    startRequest(s2, withReferer, true);
                    return;
                case 2: {
                    String s3 = "";
                    if (s.startsWith("wtai://wp/mc;")) {
                        s3 = s.substring("wtai://wp/mc;".length());
                    } else if (s.toLowerCase().startsWith("tel:")) {
                        s3 = s.substring(4);
                    }
                    this.host.onTitle(s3);
                    return;
                }
                // Type 6 takes the characters after the first four up to '?' as the target and
                // URL-decodes everything after "body=" as the text: for "abcd12?body=hi%20x" the
                // host receives "12" and "hi x".
                case 6: {
                    String s3 = "";
                    int indexOf;
                    String s4;
                    if ((indexOf = s2.indexOf("?")) > 0) {
                        s4 = s2.substring(4, indexOf);
                        int indexOf1;
                        if ((indexOf1 = s2.indexOf("body=")) > 0) {
                            s3 = UrlHelper.urlDecode(s2.substring(indexOf1 + 5, s2.length()), true);
                        }
                    } else {
                        s4 = s2.substring(4);
                    }
                    this.host.onRedirect(s4, s3);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Starts watching the tree's key: state 1, pendingUrl set, cached tree cleared, and
     * PageLoader2 asked to save the key with the owner value; handleRequestResult later diverts a
     * request for that URL. A tree with no key changes nothing.
     */
    private void startFieldEdit(TreeStore tree) {
        String key;
        if ((key = tree.key) != null) {
            String owner = tree.owner.value;
            this.inputState = 1;
            this.pendingUrl = key;
            this.pendingField = null;
            PageLoader2.getInstance().save(this.pageId, key, owner);
        }
    }

    /**
     * Activates the focused node according to its type. confirm routes login-form submissions
     * through confirmSubmit, where the host may take them over; pointer taps and isVisible pass
     * true and isEmpty passes false. With no focus only the cached bytes are cleared and a repaint
     * requested.
     */
    public final void setScrollable(boolean confirm) {
        boolean secure = TextDecoder.isUtf8(this.document.encoding);
        BrowserPage self1 = this;
        PageView doc;
        if ((doc = self1.document) != null) {
            doc.clearCachedBytes();
        }
        Node focus = doc.focusedNode;
        requestRepaint();
        String s = null;
        if (focus == null) {
            return;
        }
        switch (focus.getType()) {
            case -730: {
                InputField field;
                // Input fields dispatch on inputType; by what each branch does, the groups below
                // act as button, checkbox, URL input, submit, text entry, radio and reset.
                switch ((field = (InputField) focus).inputType) {
                    case 0: {
                        // Two format values are handled by the host directly; any other button
                        // needs a script node, otherwise nothing happens.
                        if ("networktest".equals(field.format)) {
                            this.host.onSuspend();
                            return;
                        }
                        if ("refresh".equals(field.format)) {
                            this.host.onTimeout();
                            return;
                        }
                        String jsCode;
                        if ((jsCode = field.jsNode) != null && jsCode.length() > 0) {
                            sendJsEvent(jsCode, (byte) -73, confirm);
                            break;
                        }
                        return;
                    }
                    case 1:
                        field.checked = !field.checked;
                        markDocumentChanged();
                        return;
                    // Opens a UrlInputAction in mode 6 through the host.
                    case 2:
                    case 10: {
                        BrowserPage self2 = this;
                        UrlInputAction action = new UrlInputAction(self2, 6);
                        self2.host.onSelect(action);
                        return;
                    }
                    case 4:
                    case 8: {
                        String jsCode;
                        if ((jsCode = field.jsNode) != null && jsCode.length() > 0) {
                            sendJsEvent(jsCode, (byte) -62, confirm);
                            return;
                        }
                        boolean checkLogin = confirm;
                        InputField submitField = field;
                        BrowserPage self2 = this;
                        // When confirm is set and the host accepts the login fields in
                        // confirmSubmit, nothing is sent.
                        if (!checkLogin || !self2.confirmSubmit()) {
                            FormRequest form = submitField.form;
                            // This action URL hands an empty header set to the host instead of
                            // sending.
                            if ("download://form".equals(form.actionUrl)) {
                                self2.host.onHeaders("", "", "", (Hashtable) null);
                                return;
                            }
                            boolean isPost = "POST".equalsIgnoreCase(form.method);
                            HttpRequest2 request = null;
                            // Multipart is used only for POST forms whose target equals
                            // "multipart/form-data"; the action URL is resolved against the
                            // current URL, and the current URL is used when the action is empty.
                            if (isPost && submitField.form.target != null && submitField.form.target.equals("multipart/form-data")) {
                                StringBuffer buffer = new StringBuffer("Failed to submit the form: ");
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                String m;
                                String s1;
                                if ((m = form.actionUrl) != null && m.length() != 0) {
                                    PageView current;
                                    s1 = UrlHelper.resolveUrlPlus(m, (current = self2.document).currentUrl);
                                } else {
                                    s1 = self2.document.currentUrl;
                                }
                                request = new HttpRequest2(s1);
                                int result = form.writeMultipart(request, stream, submitField);
                                // Only a warning: extraBytes of 1,100,000 give 1074 in whole KiB,
                                // over 1024, so the message shows for 3 seconds yet the upload
                                // continues.
                                if (request.listener != null && request.listener.extraBytes / 1024 > 1024) {
                                    GameCanvas.getInstance().showMessageTimed("Files over 1M may not be uploaded. ", 3000L);
                                }
                                // writeMultipart result 1 attaches the body with the fixed
                                // boundary, 3 stops with a warning, and other results keep the
                                // request as writeMultipart left it.
                                switch (result) {
                                    case 1: {
                                        byte[] bs = stream.toByteArray();
                                        try {
                                            stream.close();
                                        } catch (IOException e) {
                                        }
                                        request.setMethod("POST");
                                        request.setHeader("Content-Type", "multipart/form-data; boundary=9200DF34328C1986EB810E75487ED2941EAC28CC6");
                                        request.setHeader("Cache-Control", "no-cache");
                                        request.setBody(bs);
                                        break;
                                    }
                                    case 3:
                                        self2.host.onWarning(buffer.append("The file is in use. ").toString());
                                        return;
                                    default:
                                        break;
                                }
                            } else {
                                String m = self2.document.encoding;
                                String s1 = form.buildQuery(submitField, m);
                                String m1;
                                // The query goes onto the action URL, or onto the current URL when
                                // the form has no action.
                                if ((m1 = form.actionUrl != null ? form.actionUrl : self2.document.currentUrl) != null) {
                                    if (isPost) {
                                        (request = new HttpRequest2(m1)).setMethod("POST");
                                        request.setBody(CodecUtils.encodeUtf8(s1));
                                    } else {
                                        if (s1 != null && s1.length() != 0) {
                                            int lastIndexOf = m1.lastIndexOf(35);
                                            int lastIndexOf1 = m1.lastIndexOf(47);
                                            String s2 = "";
                                            if (lastIndexOf > 0 && lastIndexOf > lastIndexOf1) {
                                                s2 = m1.substring(lastIndexOf);
                                                m1 = m1.substring(0, lastIndexOf);
                                            }
                                            String s3;
                                            if (m1.indexOf(63) < 0) {
                                                if (lastIndexOf1 < 7) {
                                                    m1 = new StringBuffer(String.valueOf(m1)).append('/').toString();
                                                }
                                                s3 = new StringBuffer(String.valueOf(m1)).append('?').append(s1).toString();
                                            } else {
                                                if (m1.charAt(m1.length() - 1) != '&') {
                                                    m1 = new StringBuffer(String.valueOf(m1)).append('&').toString();
                                                }
                                                s3 = new StringBuffer(String.valueOf(m1)).append(s1).toString();
                                            }
                                            m1 = new StringBuffer(String.valueOf(s3)).append(s2).toString();
                                        }
                                        (request = new HttpRequest2(m1)).setMethod("GET");
                                    }
                                }
                            }
                            setReferer(request, HttpRequest2.baseUrlOf(self2.document));
                            self2.handleRequestResult(request);
                        }
                        return;
                    }
                    // Text-like fields open input through back() unless the focus is one field of
                    // a complete login pair and the host is ready, in which case nothing happens
                    // here.
                    case 5:
                    case 9:
                    case 11: {
                        InputField[] loginFields = doc.getLoginFields();
                        if (focus != loginFields[0] && focus != loginFields[1] || loginFields[0] == null || loginFields[1] == null || !this.host.isReady()) {
                            back();
                            return;
                        }
                        return;
                    }
                    // Radio selection goes through the form when there is one, otherwise across
                    // the whole document.
                    case 6:
                        if (field.form == null) {
                            this.document.selectRadioButton(field);
                        } else {
                            field.form.selectRadio(field);
                        }
                        markDocumentChanged();
                        return;
                    case 7:
                        field.form.reset();
                        markDocumentChanged();
                        return;
                    default:
                        break;
                }
                return;
            }
            // List-like nodes submit their form child through showList.
            case -576:
            case -456:
                showList(null, confirm);
                return;
            case -568:
            case 568: {
                String jsCode;
                if ((jsCode = focus.jsNode) != null && jsCode.length() > 0) {
                    sendJsEvent(jsCode, (byte) -62, confirm);
                    return;
                }
                break;
            }
            // A form node: data[0] holds the action, data[1] the Referer flag and data[2] the
            // method. URL and body are built from the document inputs, and the body is UTF-8 only
            // for UTF-8 pages, the platform default encoding otherwise.
            case -497: {
                Node node = focus;
                BrowserPage self2 = this;
                String s1 = CodecUtils.bytesToString(node.data[0]).trim();
                Object o = null;
                Object o1 = null;
                boolean secure2 = TextDecoder.isUtf8(self2.document.encoding);
                if (s1 != null && s1.length() > 0) {
                    String s2 = HttpRequest2.baseUrlOf(self2.document);
                    String s3 = ContentSniffer.buildFormUrl(self2.document.inputs, s1, secure2);
                    String s4;
                    // A single trailing '&' or a literal "&amp;" is stripped from the body. For
                    // example, "a=1&" becomes "a=1".
                    if ((s4 = ContentSniffer.buildFormBody(node, self2.document.inputs, secure2)) != null && s4.length() > 0 && s4.charAt(s4.length() - 1) == '&') {
                        s4 = s4.substring(0, s4.length() - 1);
                    } else if (s4 != null && s4.length() >= 5 && s4.substring(s4.length() - 5, s4.length()).compareTo("&amp;") == 0) {
                        s4 = s4.substring(0, s4.length() - 5);
                    }
                    HttpRequest2 request;
                    if ("POST".equals(CodecUtils.bytesToString(node.data[2]).toUpperCase())) {
                        if (secure2) {
                            (request = new HttpRequest2(s3)).setBody(CodecUtils.encodeUtf8(s4));
                        } else {
                            (request = new HttpRequest2(s3)).setBody(s4.getBytes());
                        }
                        request.setMethod("POST");
                        boolean sendReferer;
                        if (sendReferer = CodecUtils.readBoolean(node.data[1], 0)) {
                            setReferer(request, s2);
                        }
                    } else {
                        // GET assembly matches the input-field submit: fragment moved to the end,
                        // '/' added when the last '/' is before index 7, '?' or '&' joining the
                        // query.
                        if (s4 != null && s4.length() != 0) {
                            int lastIndexOf = s3.lastIndexOf(35);
                            int lastIndexOf1 = s3.lastIndexOf(47);
                            String s5 = "";
                            if (lastIndexOf > 0 && lastIndexOf > lastIndexOf1) {
                                s5 = s3.substring(lastIndexOf);
                                s3 = s3.substring(0, lastIndexOf);
                            }
                            String s6;
                            if (s3.indexOf(63) < 0) {
                                if (lastIndexOf1 < 7) {
                                    s3 = new StringBuffer(String.valueOf(s3)).append('/').toString();
                                }
                                s6 = new StringBuffer(String.valueOf(s3)).append('?').append(s4).toString();
                            } else {
                                if (s3.charAt(s3.length() - 1) != '&') {
                                    s3 = new StringBuffer(String.valueOf(s3)).append('&').toString();
                                }
                                s6 = new StringBuffer(String.valueOf(s3)).append(s4).toString();
                            }
                            s3 = new StringBuffer(String.valueOf(s6)).append(s5).toString();
                        }
                        (request = new HttpRequest2(s3)).setMethod("GET");
                    }
                    self2.handleRequestResult(request);
                }
                return;
            }
            // Link activation. Bold links build a redirect action carrying the node's size as id
            // and its URL-encoded target; italic links use a fixed action; others build the URL
            // from their text and the form inputs. pendingRefresh is set in all three cases before
            // handleLink loads the result with a Referer.
            case -246:
                MainController.getInstance().pendingRefresh = true;
                if (((TextNode) focus).bold) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append("n?action=redirect");
                    buffer.append("&t=2");
                    buffer.append(new StringBuffer("&id=").append(((TextNode) focus).size).toString());
                    buffer.append(new StringBuffer("&url=").append(UrlHelper.urlEncode(new String(((TextNode) focus).chars), true)).toString());
                    s = buffer.toString().trim();
                } else if (((TextNode) focus).italic) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append("n?action=more");
                    s = buffer.toString().trim();
                } else {
                    char[] n;
                    if ((n = ((TextNode) focus).chars) != null) {
                        s = ContentSniffer.buildFormUrl(doc.inputs, new String(n).trim(), secure);
                    }
                }
                refresh();
                handleLink(s, true, true);
                return;
            // Opens the select list: mode 102, list drawn by the painter, cursor (depth) placed on
            // the selected option and first visible row (width) chosen so the cursor shows at the
            // bottom. Example: selectedIndex 7 and maxItems 5 give width 3, rows 3 to 7.
            case -111:
            case 111: {
                setState(102);
                TextItem textItem = (TextItem) focus;
                synchronized (this.painter) {
                    Painter painter1 = this.painter;
                    painter1.drawBadge(doc, textItem, this.width, this.height);
                }
                textItem.depth = textItem.selectedIndex;
                textItem.width = textItem.depth - textItem.maxItems + 1;
                if (textItem.width < 0) {
                    textItem.width = 0;
                }
                int i = 1;
                // Multi-selects copy each option's committed flag (wrapped) into its working flag
                // (multiline); selectNextChoiceInternal toggles working flags and
                // selectFirstChoice copies them back on commit.
                if (textItem.multiple) {
                    i = 2;
                    for (Node c = focus.firstChild; c != null; c = c.nextSibling) {
                        if (c.getType() == -356) {
                            ContainerNode option;
                            (option = (ContainerNode) c).multiline = option.wrapped;
                        }
                    }
                }
                SelectAction list1 = new SelectAction(this, i, textItem, doc);
                this.host.onSelect(list1);
                requestRepaint();
                return;
            }
            case 83: {
                ImageMap map1 = (ImageMap) focus;
                BrowserListener listener1 = this.host;
                new String(map1.text3);
                listener1.onDone();
                return;
            }
            // data[0] is URL-decoded and its "no" and "tips" parameters go to host.onReceive
            // together with data[1].
            case 121: {
                Node node;
                String s1;
                String s2 = UrlHelper.urlDecode(s1 = CodecUtils.bytesToString((node = (ImageMap) focus).data[0]), true);
                String s3 = CodecUtils.getQueryParam("no", s2);
                String s4 = CodecUtils.getQueryParam("tips", s2);
                this.host.onReceive(CodecUtils.bytesToString(node.data[1]), s3, s4);
                return;
            }
            // Expanding a collapsed area starts a slide from its on-screen position and scrolls so
            // its top meets the screen top; the area then toggles and is relaid out.
            case 132: {
                ImageArea area;
                if (!(area = (ImageArea) focus).selected) {
                    Browser.getSession().getBuffer().startSlide(3, area.bounds.y + doc.scrollY);
                    doc.scrollY = -area.bounds.y;
                }
                area.selected = !area.selected;
                applyNode(doc, focus);
                markDocumentChanged();
                return;
            }
            case 137: {
                Node node = (ImageMap) focus;
                BrowserListener listener1 = this.host;
                CodecUtils.bytesToString(node.data[1]);
                CodecUtils.bytesToString(node.data[0]);
                listener1.onRetry();
                return;
            }
            // data[1] opens history or favourites through the host; other values do nothing.
            case 196: {
                ImageMap map1;
                String s1;
                if ((s1 = CodecUtils.bytesToString((map1 = (ImageMap) focus).data[1])).equals("OpenHistory")) {
                    this.host.onFlush();
                    return;
                }
                if (s1.equals("OpenFavorite")) {
                    this.host.onReset();
                    return;
                }
                break;
            }
            case 246: {
                String jsCode;
                if ((jsCode = focus.jsNode) != null && jsCode.length() > 0) {
                    sendJsEvent(jsCode, (byte) -73, confirm);
                    return;
                }
                TextNode textNode;
                String s1;
                if ((s1 = (textNode = (TextNode) focus).chars == null ? null : new String(textNode.chars)) != null && s1.trim().length() > 0) {
                    refresh();
                    if (s1.startsWith("download://")) {
                        openLink(s1);
                        return;
                    }
                    if (textNode.variant == null) {
                        handleLink(s1, false, true);
                        return;
                    }
                }
                break;
            }
            case 257: {
                ImageMap map1 = (ImageMap) focus;
                appendText(new StringBuffer(), map1);
                this.host.onLoad(new String(map1.text3));
                return;
            }
            case 296: {
                Node node;
                CodecUtils.bytesToString((node = (ImageMap) focus).data[1]);
                CodecUtils.bytesToString(node.data[0]);
                return;
            }
            // data[0] is URL-decoded and its "addr", "content" and "tips" parameters go to
            // host.onSubmit together with data[1].
            case 376: {
                Node node;
                String s1 = CodecUtils.bytesToString((node = (ImageMap) focus).data[0]);
                if (node != null && s1 != null) {
                    String s2 = UrlHelper.urlDecode(s1, true);
                    String s3 = CodecUtils.getQueryParam("addr", s2);
                    String s4 = CodecUtils.getQueryParam("content", s2);
                    String s5 = CodecUtils.bytesToString(node.data[1]);
                    String s6 = CodecUtils.getQueryParam("tips", s2);
                    this.host.onSubmit(s3, s4, s5, s6);
                    return;
                }
                break;
            }
            // The host receives the area's value, or its format when the value is empty.
            case 493: {
                String s1 = "";
                FormField area;
                String s2 = (area = (FormField) focus).value != null && area.value.length() != 0 ? area.value : area.format;
                this.host.onResult(s1, s2);
                return;
            }
            // A node with a link in data[0] loads it and records a URL entry with StatsCollector;
            // without one, settings open at the index that getPage reads from data[5].
            case 1000: {
                String s1;
                if ((s1 = CodecUtils.bytesToString(focus.data[0])) != null && !s1.equals("")) {
                    handleLink(s1, false, true);
                    StatsCollector.getInstance().recordUrlEntry(2, 5, s1);
                    return;
                }
                MenuItem item;
                MainController.showSettings((item = getPage()).index);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Submits the form inside a list node, running the login check first when confirm is set.
     * Children are scanned in order: a form child (type -497) supplies method, Referer flag, URL
     * and body; a -924 child goes back in history and a -937 child calls onExit, each ending the
     * submit.
     */
    private void showList(Node unused, boolean confirm) {
        if (confirm && confirmSubmit()) {
            return;
        }
        try {
            boolean secure = TextDecoder.isUtf8(this.document.encoding);
            Node focus = this.document.focusedNode;
            String s = "";
            int isPost = 1;
            boolean sendReferer = false;
            String s1 = null;
            Node c = focus.firstChild;
            while (c != null) {
                if (c.getType() != -497) {
                    if (c.getType() == -924) {
                        if (this.historyStack.hasPrevious()) {
                            hasPrevious();
                        }
                        return;
                    }
                    if (c.getType() == -937) {
                        onExit();
                        return;
                    }
                    c = c.nextSibling;
                    continue;
                }
                Node formNode = c;
                sendReferer = CodecUtils.readBoolean(c.data[1], 0);
                String s2 = CodecUtils.bytesToString(formNode.data[0]);
                String s3;
                if ((s3 = CodecUtils.bytesToString(formNode.data[2])).trim().toUpperCase().compareTo("POST") == 0) {
                    isPost = 1;
                } else {
                    isPost = 0;
                }
                s1 = ContentSniffer.buildFormUrl(this.document.inputs, s2, secure);
                s = ContentSniffer.buildFormBody(formNode, this.document.inputs, secure);
                break;
            }
            // Same trailing '&' and "&amp;" trimming as in setScrollable: "x=1&amp;" becomes
            // "x=1".
            if (s.length() > 0 && s.charAt(s.length() - 1) == '&') {
                s = s.substring(0, s.length() - 1);
            } else if (s.length() >= 5 && s.substring(s.length() - 5, s.length()).compareTo("&amp;") == 0) {
                s = s.substring(0, s.length() - 5);
            }
            HttpRequest2 request;
            if (isPost != 0) {
                if (secure) {
                    (request = new HttpRequest2(s1)).setBody(CodecUtils.encodeUtf8(s));
                } else {
                    (request = new HttpRequest2(s1)).setBody(s.getBytes());
                }
                request.setMethod("POST");
            } else {
                String s2;
                // This GET path neither moves a fragment nor adds '/' after a bare host; it only
                // joins with '?' or '&'.
                if (s1.indexOf(63) < 0) {
                    s2 = new StringBuffer(String.valueOf(s1)).append('?').append(s).toString();
                } else {
                    if (s1.charAt(s1.length() - 1) != '&') {
                        s1 = new StringBuffer(String.valueOf(s1)).append('&').toString();
                    }
                    s2 = new StringBuffer(String.valueOf(s1)).append(s).toString();
                }
                (request = new HttpRequest2(s2)).setMethod("GET");
            }
            String s2 = HttpRequest2.baseUrlOf(this.document);
            if (sendReferer) {
                setReferer(request, s2);
            }
            handleRequestResult(request);
            return;
        } catch (Throwable e) {
            Throwable e1 = e;
            e.printStackTrace();
            return;
        }
    }

    /**
     * Requires the focused node to be an InputField. Constraints containing 'n' or 'N' select
     * in-page numeric entry unless the call comes from a pointer tap; all other cases ask the host
     * for text through onMessage.
     */
    public final void back() {
        InputField field = (InputField) this.document.focusedNode;
        int i = -1;
        if (field.constraints != null) {
            i = field.constraints.toLowerCase().indexOf(110);
        }
        if (i != -1 && !this.inClick) {
            String s;
            // The part before 'n' is the digit limit: "*" allows 256, a number sets it directly,
            // anything unparsable gives 1, and a positive maxSize overrides all three. Example:
            // "4N" gives 4.
            if ((s = field.constraints.substring(0, i)).equals("*")) {
                this.maxInputLength = 256;
            } else {
                try {
                    this.maxInputLength = Integer.parseInt(s);
                } catch (Exception e) {
                    this.maxInputLength = 1;
                }
            }
            if (field.maxSize > 0L) {
                this.maxInputLength = (int) field.maxSize;
            }
            // Only a -730 node enters mode 103, with the cursor (columns) at the end of the value;
            // handleKeyInput then edits it digit by digit.
            if (this.document.focusedNode.getType() == -730) {
                ((InputField) this.document.focusedNode).awaitingInput = true;
                setState(103);
                if (field.value == null) {
                    field.value = "";
                }
                field.columns = field.value.length();
                MenuAction action = new MenuAction(this, 5, field.value, field.columns);
                this.host.onSelect(action);
                requestRepaint();
                return;
            }
        } else {
            InputField target = field;
            BrowserPage self1 = this;
            boolean password = false;
            String s = target.value;
            String s1 = target.kind;
            if (s == null) {
                s = "";
            }
            if (s1 == null) {
                s1 = "";
            }
            // Type 5 is passed to the host as a password, and a read-only one starts empty.
            if (target.inputType == 5) {
                password = true;
                if (target.readOnly) {
                    s = "";
                }
            }
            // Two field kinds go to dedicated host callbacks instead of the text prompt.
            if (s1.equals("mttsearch")) {
                self1.host.onDone();
                return;
            }
            if (s1.equals("mtturl")) {
                self1.host.onCancel();
                return;
            }
            self1.host.onMessage("", s, password, target.constraints, (int) target.maxSize);
        }
    }

    /**
     * Collects visible text depth-first, separated by spaces. Truncated link text ending in "…" is
     * expanded to the full link text when that text starts with the same prefix. For types 224 and
     * 111 the whole subtree is skipped; the caller's loop visits the next sibling.
     */
    private void appendText(StringBuffer buffer, Node node) {
        if (node == null) {
            return;
        }
        int type;
        if ((type = node.getType()) == -464) {
            if (node.shared != null && node.shared.hidden == 1) {
                return;
            }
            String s;
            String s1;
            if ((s = new String(((ImageMap) node).text3)).endsWith("\u2026") && node.parent != null
                    && (246 == node.parent.getType() || -246 == node.parent.getType())
                    && (s1 = new String(((TextNode) node.parent).chars)).startsWith(s.substring(0, s.length() - 1))) {
                s = s1;
            }
            buffer.append(s);
            buffer.append(" ");
            return;
        }
        if (type != 224 && type != -224 && type != 111 && type != -111) {
            // Two node types start a new line before their children are collected.
            if (type == -326 || type == -67) {
                buffer.append("\r\n");
            }
            for (Node c = node.firstChild; c != null; c = c.nextSibling) {
                appendText(buffer, c);
            }
        }
    }

    /**
     * Builds a MenuItem for the focused node: its box in page coordinates (layout bounds shifted
     * by the scroll offsets), a type code, and type-specific label, url, subtitle and icon.
     * Returns null when there is no document or focus.
     */
    public final MenuItem getPage() {
        BrowserPage self1 = this;
        PageView doc;
        if ((doc = self1.document) != null && doc.focusedNode != null) {
            Node focus = doc.focusedNode;
            PageView view = doc;
            if (doc != null && focus != null) {
                MenuItem item = new MenuItem();
                Node node = view.focusedNode;
                StringBuffer buffer = new StringBuffer();
                Bounds bounds;
                if ((bounds = node.getLayout()) != null) {
                    item.x = bounds.x + view.scrollX;
                    item.y = bounds.y + view.scrollY;
                    item.width = bounds.right - bounds.x;
                    item.height = bounds.bottom - bounds.y;
                } else {
                    item.x = -view.scrollX;
                    item.y = -view.scrollY;
                }
                // Input types 4, 9, 11 and 5 give item types 3, then 5, 7 or 4 by kind, then 9 and
                // 5; list nodes and text links give 1, images 2, areas 8 and slot nodes 10. Other
                // nodes keep MenuItem's default type.
                switch (node.getType()) {
                    case -730:
                        if (node instanceof InputField) {
                            InputField field;
                            if ((field = (InputField) node).inputType == 4) {
                                item.icon = ((InputField) node).image;
                                item.url = ((InputField) node).error;
                                item.label = ((InputField) node).value;
                                item.type = 3;
                                break;
                            }
                            if (field.inputType == 9) {
                                item.icon = field.image;
                                item.url = field.error;
                                item.label = field.value;
                                if (field.kind != null && field.kind.equals("password")) {
                                    item.type = 5;
                                    break;
                                }
                                if (field.kind != null && (field.kind.equals("mttsearch") || field.kind.equals("mtturl"))) {
                                    item.type = 7;
                                    break;
                                }
                                item.type = 4;
                                break;
                            }
                            if (field.inputType == 11) {
                                item.type = 9;
                                break;
                            }
                            if (field.inputType == 5) {
                                item.type = 5;
                            }
                        }
                        break;
                    case -576:
                    case -456:
                        for (Node c = node.firstChild; c != null; c = c.nextSibling) {
                            if (c.getType() == -464) {
                                buffer.append(((ImageMap) c).text3);
                            } else if (c.getType() == -497) {
                                item.subtitle = CodecUtils.bytesToString(c.data[0]);
                            }
                        }
                        item.label = buffer.toString();
                        item.type = 1;
                        break;
                    case -568:
                    case 568:
                        if (node instanceof ImageNode) {
                            item.label = ((ImageNode) node).src;
                            item.url = ((ImageNode) node).alt;
                            item.type = 2;
                            item.icon = ((ImageNode) node).image;
                            // timestamp holds the resource length Browser reports for the image
                            // URL.
                            item.timestamp = Browser.getResourceLength(item.url);
                        }
                        break;
                    // A link with an image child becomes an image item for that image, with the
                    // link target as subtitle; otherwise it becomes a text item whose label joins
                    // its text children.
                    case -246:
                    case 246: {
                        Node c = node.firstChild;
                        while (true) {
                            if (c == null) {
                                item.label = buffer.toString();
                                char[] n;
                                item.subtitle = (n = ((TextNode) node).chars) == null ? null : new String(n);
                                item.type = 1;
                                return item;
                            }
                            if (c.getType() == -464 || c.getType() == 464) {
                                buffer.append(((ImageMap) c).text3);
                            }
                            if ((c.getType() == -568 || c.getType() == 568) && c instanceof ImageNode) {
                                break;
                            }
                            c = c.nextSibling;
                        }
                        item.label = ((ImageNode) c).src;
                        item.url = ((ImageNode) c).alt;
                        char[] n;
                        item.subtitle = (n = ((TextNode) node).chars) == null ? null : new String(n);
                        item.type = 2;
                        item.icon = ((ImageNode) c).image;
                        item.timestamp = Browser.getResourceLength(item.url);
                        break;
                    }
                    case 132:
                        item.type = 8;
                        break;
                    // Slot nodes expose data[0] as subtitle, data[1] as label and the integer in
                    // data[5] as index, the value setScrollable case 1000 passes to showSettings.
                    case 1000:
                        item.type = 10;
                        item.subtitle = CodecUtils.bytesToString(focus.data[0]);
                        item.label = CodecUtils.bytesToString(focus.data[1]);
                        item.index = CodecUtils.readInt(focus.data[5], 0);
                        break;
                    default:
                        break;
                }
                return item;
            }
            return null;
        }
        return null;
    }

    /**
     * In page mode this activates the focused node with the login check and returns true; in list
     * or input mode it does nothing.
     */
    public final boolean isVisible() {
        if (this.document != null && this.state == 101) {
            setScrollable(true);
            return true;
        }
        return false;
    }

    /**
     * Multi-select: toggles the working flag of the option under the cursor; selectFirstChoice
     * commits it later.
     */
    private void selectNextChoiceInternal() {
        if (this.document.isOnSpecialNode()) {
            TextItem select;
            if ((select = (TextItem) this.document.focusedNode).depth >= 0) {
                ContainerNode option;
                (option = (ContainerNode) select.getChild(select.depth)).multiline = !option.multiline;
            }
            requestRepaint();
        }
    }

    /**
     * Single-select commit: a moved cursor becomes the selection and depth is reset to -1. Page
     * mode is restored and the document relaid out in every case.
     */
    private void selectPrevChoiceInternal() {
        if (this.document.isOnSpecialNode()) {
            int changed = 0;
            TextItem select;
            if ((select = (TextItem) this.document.focusedNode).depth >= 0 && select.depth != select.selectedIndex) {
                select.selectedIndex = select.depth;
                select.depth = -1;
                changed = 1;
            }
            if (select.selectedIndex < select.getChildCount() && select.selectedIndex >= 0) {
                ContainerNode option = (ContainerNode) select.getChild(select.selectedIndex);
                // A script on the option fires event -71 only when the choice changed; otherwise
                // an option alias loads as a link with Referer, even when the choice did not
                // change.
                if (changed != 0 && option.jsNode != null) {
                    sendJsEvent(option.jsNode, (byte) -71, false);
                } else if (option.alias != null) {
                    startRequest(option.alias.trim(), true, false);
                }
            }
        }
        markDocumentChanged();
        setState(101);
    }

    /**
     * Every repaint request in this class goes to host.onError; nothing is drawn here.
     */
    private void requestRepaint() {
        this.host.onError();
    }

    /**
     * All visible text of the document in tree order, or null without a root.
     */
    public final String getTitle() {
        StringBuffer buffer = new StringBuffer();
        if (this.document != null && this.document.getRootNode() != null) {
            appendText(buffer, this.document.getRootNode());
            return buffer.toString();
        }
        return null;
    }

    public final ServerConfig getSettings() {
        if (this.document != null) {
            PageView doc;
            return (doc = this.document).pageInfo;
        }
        return null;
    }

    /**
     * Requires a focused node; returns its value for input fields, "" when that is empty, and null
     * for other nodes.
     */
    public final String getLocation() {
        if (this.document.focusedNode.getType() != -730) {
            return null;
        }
        InputField field;
        if ((field = (InputField) this.document.focusedNode).value != null && field.value.length() > 0) {
            return field.value;
        }
        return "";
    }

    /**
     * For a focused link, setReadOnly(true), fitToWidth and a cleared byte cache force a relayout;
     * other nodes are left alone. Navigation paths call this before loading.
     */
    public final void refresh() {
        BrowserPage self1 = this;
        PageView doc;
        if ((doc = self1.document) != null && doc.focusedNode != null) {
            Node focus;
            if ((focus = doc.focusedNode).getType() == -246 || focus.getType() == 246) {
                ((TextNode) focus).setReadOnly(true);
                doc.fitToWidth = true;
                doc.clearCachedBytes();
                markDocumentChanged();
            }
            return;
        }
    }

    /**
     * The argument is not read; host navigation switches on either way, and only action type 2 in
     * startRequest switches it off.
     */
    public final void setEnabled(boolean enabled) {
        this.hostNavigation = true;
    }

    /**
     * Input fields receive the trimmed text. Text areas keep at most flags2 characters, or 4000
     * when flags2 is not positive, so 5000 characters with flags2 0 become 4000. Other nodes are
     * ignored.
     */
    public final void setQuery(String text) {
        if (this.document != null && this.document.focusedNode != null && (this.document.focusedNode.getType() == -730 || this.document.focusedNode.getType() == 493)) {
            int type = this.document.focusedNode.getType();
            int unused = 0;
            switch (type) {
                case -730:
                    ((InputField) this.document.focusedNode).setInput(text.trim());
                    break;
                case 493: {
                    FormField area;
                    int limit;
                    if ((area = (FormField) this.document.focusedNode).flags2 > 0) {
                        limit = area.flags2;
                    } else {
                        limit = 4000;
                    }
                    if (text.length() > limit) {
                        text = text.substring(0, limit);
                    }
                    area.value = text;
                    applyNode(this.document, area);
                    break;
                }
                default:
                    break;
            }
            markDocumentChanged();
            return;
        }
    }

    /**
     * Records a history entry for the built-in home URL, which gives a fresh pending view, then
     * sets the flag for s in PageLoader2.
     */
    public final void setTitle(String s) {
        recordRequest(new HttpRequest2("app://homepage/"));
        PageLoader2.getInstance().setFlag(this.pageId, s, true);
    }

    /**
     * Each navigation gets a new pending view carrying the entry's url as homeUrl, its title as
     * currentUrl and the current screen size; any partly loaded pending content is dropped.
     */
    private void setNextEntry(HistoryItem entry) {
        if (entry != null) {
            this.pendingDocument = new PageView();
            this.pendingDocument.homeUrl = entry.url;
            this.pendingDocument.currentUrl = entry.title;
            PageView pending = this.pendingDocument;
            pending.viewWidth = this.width;
            this.pendingDocument.viewHeight = this.height;
        }
    }

    /**
     * Loader status events. 801, 802 and 803 only drive the field state machine and return; 518
     * and every other event are also forwarded to host.onItemsLoaded.
     */
    public final void showList(int i, Vector vector) {
        switch (i) {
            case 518:
                if (vector != null && vector.size() > 0) {
                    String s = (String) vector.elementAt(0);
                    // Event 518 carries the finished URL at index 0; a cached field for that URL
                    // becomes ready to commit.
                    if (this.pendingUrl != null && this.pendingUrl.equalsIgnoreCase(s) && (this.inputState == 2 || this.inputState == 3)) {
                        this.inputState = 4;
                    }
                    synchronized (this.stateLock) {
                        // Only the current entry's URL counts, and only while the pending view is
                        // not yet dirty: it is relaid out and marked dirty so the next paint swaps
                        // it in, and a speed dial snapshot is saved when this page is shown.
                        if (!this.currentEntry.title.equals(s)) {
                            break;
                        }
                        if (this.pendingDocument.isDirty()) {
                            break;
                        }
                        if (this.pendingDocument != null && !this.pendingDocument.isDirty()) {
                            applyNode(this.pendingDocument, null);
                            this.pendingDocument.setDirty(true);
                            markPendingChanged();
                            if (isCurrentView() && getSettings() != null) {
                                SpeedDialScreen.saveSnapshotFor(StringUtil.normalizeText(getSettings().value));
                            }
                        }
                    }
                    // In states 5 and 6 the shown page's own data starts watching its next key.
                    if (this.inputState != 6 && this.inputState != 5) {
                        break;
                    }
                    startFieldEdit(this.document.pageData);
                    break;
                }
                // A 518 event with no URL is rejected.
                throw new NullPointerException("stateChange null parameter Exception!");
            // 801 marks the field ready to commit; 802 starts watching the URL at index 0 with no
            // cached tree; 803 marks the field received, or in state 6 reports 515 to the host.
            case 801:
                this.inputState = 4;
                return;
            case 802:
                this.inputState = 1;
                this.pendingUrl = (String) vector.elementAt(0);
                this.pendingField = null;
                return;
            case 803:
                if (this.inputState != 6) {
                    this.inputState = 3;
                    return;
                }
                this.host.onItemsLoaded(515, null);
                return;
            default:
                break;
        }
        this.host.onItemsLoaded(i, vector);
    }

    /**
     * The arguments are not read; only host.onFinish is called.
     */
    public final void setStatus(int i, String s) {
        this.host.onFinish();
    }

    /**
     * Lays a loaded tree into view; null trees or roots throw. keepLayout true leads to
     * relayout(false): sendRecord passes true, handleRequestResult and the prefetch path false.
     */
    private void handleDownload(PageView view, TreeStore tree, HistoryItem entry, boolean keepLayout) {
        if (tree == null || tree.root == null) {
            throw new NullPointerException("handle a null HTMLDocument or null root Exception!");
        }
        // Flagged trees belong to the field prefetch. In state 5 the request has already come
        // back, so the tree is laid out at once; the recursive call clears flagged first so it
        // takes the normal path.
        if (tree.flagged) {
            if (this.inputState == 5) {
                this.pendingField = tree;
                this.inputState = 6;
                this.pendingField.flagged = false;
                this.host.onItemsLoaded(511, null);
                handleDownload(this.pendingDocument, this.pendingField, entry, false);
                this.host.onItemsLoaded(515, null);
                return;
            }
            // Otherwise the tree is compressed and cached for handleRequestResult, and the pending
            // view shows pendingUrl as search text.
            this.pendingField = tree;
            if (this.pendingField != null) {
                this.pendingField.compress();
            }
            this.inputState = 2;
            synchronized (this.stateLock) {
                this.pendingDocument.setSearchText(this.pendingUrl);
                if (this.pendingDocument.isDirty()) {
                    this.pendingDocument.fitToWidth = true;
                    requestRepaint();
                }
            }
            return;
        }
        synchronized (this.stateLock) {
            // Trees arriving while loading is set are discarded.
            if (this.loading) {
                return;
            }
            String entryUrl = entry.url;
            String c = tree.owner.host;
            String d = tree.owner.value;
            if (c != null && entryUrl != null) {
                c.equals(entryUrl);
            }
            boolean locked = tree.locked;
            view.setPageData(tree);
            if (view.getPageTitle() != null) {
                this.host.onRemove(view.getPageTitle());
            }
            // The entry's title becomes the tree owner's value, the URL that showList compares for
            // event 518.
            entry.title = d;
            boolean keep = keepLayout;
            PageView view2 = view;
            BrowserPage self1 = this;
            if (view2 != null) {
                synchronized (self1.painter) {
                    Painter painter1 = self1.painter;
                    painter1.drawFrame(view2, self1.width, self1.height);
                    view2.relayout(!keep);
                    view2.initStart();
                    view2.clearCachedBytes();
                }
            }
            markPendingChanged();
            // Only locked trees mark the pending view dirty here; other pages wait for event 518
            // in showList before they are swapped in.
            view.setDirty(locked);
        }
    }

    /**
     * Loader data callbacks: 100 a parsed page tree, 101 and 105 image progress, 104 a download
     * result.
     */
    public final void sendRecord(int i, Object o, Vector vector) {
        switch (i) {
            case 100:
                handleDownload(this.pendingDocument, (TreeStore) o, this.currentEntry, true);
                if (MainController.getInstance().pendingRefresh && MainController.getInstance().skipNextRefresh) {
                    MainController.getInstance().skipNextRefresh = false;
                    return;
                }
                break;
            case 101:
                onImageLoaded(vector);
                return;
            // A download result must match the URL of the request kept in loader; once ready, the
            // host writes the data and a success or error action URL is loaded according to
            // whether onWrite returns 0. Results not yet ready and any exception are ignored.
            case 104: {
                Object payload = o;
                BrowserPage self1 = this;
                try {
                    Resource result = (Resource) payload;
                    if (self1.loader == null || !self1.loader.getUrl().equals(result.mimeType)) {
                        return;
                    }
                    if (!result.ready) {
                        break;
                    }
                    int status;
                    String s;
                    if ((status = self1.host.onWrite(result.data)) == 0) {
                        s = new StringBuffer(String.valueOf(ServerGateway.buildUrl(0))).append("?action=downloadSuccess").toString();
                    } else {
                        s = new StringBuffer(String.valueOf(ServerGateway.buildUrl(0))).append("?action=downloadError").toString();
                    }
                    self1.startRequest(s, true, false);
                    return;
                } catch (Exception e) {
                    break;
                }
            }
            // During the field prefetch, image progress counts only in states 5 and 6.
            case 105:
                if (this.inputState != 6 && this.inputState != 5) {
                    break;
                }
                onImageLoaded(vector);
                return;
            default:
                break;
        }
    }

    /**
     * vector holds loaded and total counts as decimal strings; a null vector or fewer than two
     * entries throw. The pending view is relaid out under stateLock unless loading is set.
     */
    private void onImageLoaded(Vector vector) {
        if (vector != null && vector.size() >= 2) {
            int loaded = Integer.parseInt((String) vector.elementAt(0));
            int total = Integer.parseInt((String) vector.elementAt(1));
            BrowserPage self1 = this;
            // relayout when the page is short, all images arrived, or on every frame-interval-th image
            if ((this.document.scrollLimit >= this.height << 2 && loaded != total && loaded % Browser.getRenderer().getLength() != 0 ? 0 : 1) != 0) {
                // Example: height 320 gives 1280; a 2000-pixel page at 3 of 10 images with
                // interval 4 is skipped, while the 4th or the 10th image triggers a relayout.
                synchronized (self1.stateLock) {
                    if (self1.loading) {
                        return;
                    }
                    self1.applyNode(self1.pendingDocument, null);
                    self1.markPendingChanged();
                    return;
                }
            }
            return;
        }
        throw new NullPointerException("handle a null Image or null parameter Exception!");
    }

    /**
     * Relayout of view under the painter lock, passing node to drawEntry and using relayout(false)
     * as handleDownload does with keepLayout true; a null view does nothing.
     */
    private void applyNode(PageView view, Node node) {
        if (view != null) {
            synchronized (this.painter) {
                Painter painter1 = this.painter;
                painter1.drawEntry(view, node, this.width, this.height);
                view.relayout(false);
                view.initStart();
                view.clearCachedBytes();
            }
            return;
        }
    }

    /**
     * Pointer dispatch: isInside sends event 260 (press), hitTestLink 261 (move) and hitTestButton
     * 262 (release) to the page or list handler by mode. All three return false, and other modes
     * ignore the pointer.
     */
    public final boolean isInside(int x, int y) {
        switch (this.state) {
            case 101:
            case 103:
                handlePagePointer(260, x, y);
                break;
            case 102:
                handleListPointer(260, x, y);
                break;
            default:
                break;
        }
        return false;
    }

    public final boolean hitTestLink(int x, int y) {
        switch (this.state) {
            case 101:
            case 103:
                handlePagePointer(261, x, y);
                break;
            case 102:
                handleListPointer(261, x, y);
                break;
            default:
                break;
        }
        return false;
    }

    public final boolean hitTestButton(int x, int y) {
        switch (this.state) {
            case 101:
            case 103:
                handlePagePointer(262, x, y);
                break;
            case 102:
                handleListPointer(262, x, y);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Pointer handling while a select list is open: width holds the first visible row, height the
     * row height and depth the cursor.
     */
    private boolean handleListPointer(int event, int x, int y) {
        boolean closed = false;
        PageView doc;
        if ((doc = this.document) != null && doc.focusedNode != null && doc.focusedNode instanceof TextItem) {
            TextItem select = (TextItem) doc.focusedNode;
            if (260 == event) {
                // A press outside the list, whose bounds are shifted by the scroll, closes it and
                // restores the cursor; a press inside moves the cursor to the row hit. Example:
                // list top 100, row height 20 and y 145 give row 2, and with width 3 the cursor
                // goes to 5.
                Rect bounds = select.bounds.toRectangle();
                bounds.y += doc.scrollY;
                if (!bounds.contains(x, y)) {
                    select.depth = select.selectedIndex;
                    markDocumentChanged();
                    setState(101);
                    closed = true;
                } else {
                    int row;
                    if ((row = (y - bounds.y) / select.height) < select.maxItems && select.width + row < select.getChildCount()) {
                        select.depth = select.width + row;
                        this.lastPointerY = y;
                        requestRepaint();
                    }
                }
            } else if (261 == event) {
                // Dragging at least one row scrolls the list, upward movement showing later rows.
                // Example: from 200 to 150 with 20-pixel rows gives 2 rows; the top row stays
                // between 0 and the child count minus maxItems.
                if (Math.abs(y - this.lastPointerY) >= select.height) {
                    this.dragged = true;
                    if (select.getChildCount() > select.maxItems) {
                        int rows = (this.lastPointerY - y) / select.height;
                        select.width += rows;
                        if (select.width + select.maxItems > select.getChildCount()) {
                            select.width = select.getChildCount() - select.maxItems;
                        }
                        if (select.width < 0) {
                            select.width = 0;
                        }
                        this.lastPointerY = y;
                        requestRepaint();
                    }
                }
            } else if (262 == event) {
                // A release without a drag on the cursor's row toggles a multi-select option or
                // commits a single select.
                int top;
                int listTop = (top = select.bounds.y) + doc.scrollY;
                if (!this.dragged && (y - listTop) / select.height == select.depth - select.width) {
                    if (select.multiple) {
                        selectNextChoiceInternal();
                    } else {
                        selectPrevChoiceInternal();
                    }
                }
                this.lastPointerY = -1;
                this.dragged = false;
            }
            return closed;
        }
        return false;
    }

    /**
     * Page pointer handling. A press on the scroll bar pages by its height; other presses focus
     * the item under the point; moves over 5 pixels drag-scroll; a release without a drag on a
     * pressed item activates it.
     */
    private boolean handlePagePointer(int event, int x, int y) {
        boolean hit = false;
        PageView doc = this.document;
        if (260 == event) {
            if (this.scrollbarVisible && this.scrollBar.contains(x, y)) {
                int oldScroll = doc.scrollY;
                int offset = -doc.scrollY;
                int limit = doc.scrollLimit;
                Rect bar = this.scrollBar;
                if (limit > bar.height) {
                    int thumb;
                    // Thumb height is bar height squared over limit with a floor of 14, and its
                    // top is scaled by the offset. Example: bar 320 and limit 1280 give thumb 80;
                    // offset 480 gives top 119, so a press at 50 pages up to 160 and one at 300
                    // pages down to 800.
                    if ((thumb = bar.height * bar.height / limit) < 14) {
                        thumb = 14;
                    }
                    int thumbTop = bar.y + (bar.height - thumb) * offset / (limit - bar.height + 1);
                    if (y < thumbTop) {
                        if ((offset -= bar.height) < 0) {
                            offset = 0;
                        }
                    } else if (y > thumbTop + thumb && (offset += bar.height) > limit - bar.height) {
                        offset = limit - bar.height;
                    }
                }
                // A press on the bar is consumed even when the offset does not change.
                doc.scrollY = -offset;
                if (oldScroll != doc.scrollY) {
                    Browser.getSession().scroll(oldScroll - doc.scrollY);
                    requestRepaint();
                }
                return true;
            }
            this.lastPointerY = y;
            this.pressedOnItem = doc.focusAt(x, y);
            if (this.pressedOnItem) {
                hit = true;
                requestRepaint();
            }
            this.pointerDown = true;
        } else if (261 == event) {
            // Drag moves the page by the pointer delta and clamps scrollY between height -
            // scrollLimit and 0, so the top never shows a gap and the page does not scroll past
            // its end.
            if (this.pointerDown && Math.abs(y - this.lastPointerY) > 5) {
                this.dragged = true;
                int oldScroll = doc.scrollY;
                doc.scrollY += y - this.lastPointerY;
                if (doc.scrollY < 0 && doc.scrollY < this.height - doc.scrollLimit) {
                    doc.scrollY = this.height - doc.scrollLimit;
                }
                if (doc.scrollY > 0) {
                    doc.scrollY = 0;
                }
                this.lastPointerY = y;
                requestRepaint();
                Browser.getSession().scroll(oldScroll - doc.scrollY);
            }
        } else if (262 == event) {
            // inClick is true only around this activation so back() asks the host for text instead
            // of entering numeric mode.
            if (this.pressedOnItem && !this.dragged) {
                this.inClick = true;
                setScrollable(true);
                this.inClick = false;
            }
            this.dragged = false;
            this.pressedOnItem = false;
            this.pointerDown = false;
            this.lastPointerY = -1;
        }
        return hit;
    }

    /**
     * Reports whether an earlier history entry exists.
     */
    public final boolean isLoading() {
        return this.historyStack.hasPrevious();
    }

    /**
     * True when a forward entry exists or the document has a first match, the two cases isEmpty
     * acts on.
     */
    public final boolean hasNext() {
        if (!this.historyStack.hasNext() && this.document.getFirstMatch() == null) {
            return false;
        }
        return true;
    }

    /**
     * On the current view, relayout refreshes the document, calls markStale(true) on the history
     * and clears the current entry's flag; on another view only markStale(false) is called. open
     * checks the flag when the page is shown again.
     */
    public final void setFullScreen(boolean relayout) {
        if (isCurrentView()) {
            if (relayout) {
                applyNode(this.document, null);
                this.historyStack.markStale(true);
                this.currentEntry.stale = false;
            }
            markDocumentChanged();
            return;
        }
        if (relayout) {
            this.historyStack.markStale(false);
        }
    }

    /**
     * Trims the history to the current entry and requests a repaint.
     */
    public final void saveState() {
        this.historyStack.trimToCurrent();
        requestRepaint();
    }

    /**
     * If the current history entry's title equals s it is removed; pendingDocument is then pointed
     * at document so no swap follows, and the headers go to the host.
     */
    public final void saveEntryWithHeaders(String s, String s1, String s2, Hashtable hashtable) {
        if (this.historyStack.current().title.equals(s)) {
            this.historyStack.removeEntry(this.historyStack.current());
            this.currentEntry = this.historyStack.current();
        }
        this.pendingDocument = this.document;
        this.host.onHeaders(s, s1, s2, hashtable);
    }

    public final void showMessage(String s, String s1) {
        this.host.onUpdate(s, s1);
    }

    /**
     * The argument is not read; the document's search text is cleared and it is marked changed.
     */
    public final void navigateTo(String s) {
        if (this.document != null) {
            this.document.setSearchText((String) null);
            markDocumentChanged();
        }
    }

    public final void openLink(String s) {
        String source = "";
        if (s.startsWith("download://save")) {
            source = DownloadPage.formHtml;
        } else if (s.startsWith("download://tip")) {
            source = DownloadPage.tipHtml;
        } else {
            if (s.startsWith("download://install")) {
                String target = s.substring("download://install".length() + 1);
                this.host.onNotify(target);
                return;
            }
            if (s.startsWith("download://savatonetdisk")) {
                s.substring("download://savatonetdisk".length() + 1);
                this.host.onDestroy();
                return;
            }
            if (s.startsWith("appscheme://networkerror")) {
                source = DownloadPage.tipHtml;
            }
        }
        // The parsed tree is delivered as if loaded: a history entry is recorded for the URL, then
        // sendRecord(100) lays it out.
        Download builder = new Download();
        HtmlParser parser;
        parser = new TagBuilder(builder);
        System.currentTimeMillis();
        parser.parse(source);
        builder.setDestroyed(true);
        TreeStore tree = builder.snapshot();
        recordRequest(new HttpRequest2(s));
        sendRecord(100, tree, null);
    }

    /**
     * Serializes the shown page. Without a dirty pending view, onEnter first cancels any pending
     * swap, with its side effects such as setting loading; pending content is then swapped in and
     * each image URL is registered with Browser before the bytes are produced.
     */
    public final byte[] getData() {
        if (!this.pendingDocument.isDirty()) {
            onEnter();
        }
        swapDocuments();
        PageView doc;
        Vector urls = (doc = this.document).imageUrls;
        int size = urls.size();
        for (int i = 0; i < size; i++) {
            Browser.getInstance().recordUrl((String) urls.elementAt(i));
        }
        return this.document.toStreamBytes();
    }

    /**
     * Rebuilds the document from bytes, reports its title, pushes a history entry for its current
     * URL and makes it current, then registers each image URL with PageLoader2 under the key
     * joining page id and URL.
     */
    public final void setData(byte[] bs) {
        this.document.fromStreamBytes(bs);
        String s;
        if ((s = this.document.getPageTitle()) != null && !s.equals("")) {
            this.host.onRemove(this.document.getPageTitle());
        }
        PageView doc;
        HttpRequest2 request = new HttpRequest2((doc = this.document).currentUrl);
        HistoryItem entry = new HistoryItem(request);
        this.historyStack.push(entry);
        this.currentEntry = entry;
        PageView doc1;
        Vector urls = (doc1 = this.document).imageUrls;
        int size = urls.size();
        for (int i = 0; i < size; i++) {
            PageView doc2;
            String key = CacheUtil.joinKey(this.pageId, (doc2 = this.document).currentUrl);
            PageLoader2.getInstance().writeBytes(key, (String) urls.elementAt(i), null, false);
        }
    }

    /**
     * Returns true only when both login fields have values and host.onVerify takes the submission
     * over; callers then send nothing.
     */
    private boolean confirmSubmit() {
        boolean handled = false;
        InputField[] loginFields;
        if ((loginFields = this.document.getLoginFields())[0] != null && loginFields[0].value != null && loginFields[0].value.length() > 0 && loginFields[1] != null && loginFields[1].value != null
                && loginFields[1].value.length() > 0) {
            handled = this.host.onVerify(loginFields[0].value, loginFields[1].value);
        }
        return handled;
    }

    /**
     * Sends a script event for the current page: the script id and event code travel as headers,
     * changed form values as parts, and the body is the decimal hash code of that parts vector.
     * The request is recorded in history like a navigation and sent without changing loading back.
     */
    private void sendJsEvent(String s, byte event, boolean confirm) {
        if (confirm && confirmSubmit()) {
            return;
        }
        HttpRequest2 request;
        (request = new HttpRequest2(this.document.currentUrl)).setHeader("BrokerRequestType", "Js");
        request.setHeader("iJSNode", s);
        request.setHeader("cJSEvent", String.valueOf(event));
        Vector vector;
        collectFormValues(vector = new Vector(), this.document.inputs);
        request.parts = vector;
        request.setBody(String.valueOf(vector.hashCode()).getBytes());
        setReferer(request, HttpRequest2.baseUrlOf(this.document));
        recordRequest(request);
        this.loading = false;
        HttpRequest2.sendRequest(this.pageId, request);
    }

    /**
     * Collects controls with a pageDescription, whose numeric value becomes iKey. Checkboxes,
     * radios, text fields and text areas are sent only when changed; select lists always. A
     * non-numeric key throws inside the try, so that control is printed and skipped.
     */
    private static void collectFormValues(Vector vector, ItemList items) {
        int count = items.size();
        Object placeholder1 = null;
        Object placeholder2 = null;
        Object placeholder3 = null;
        for (int i = 0; i < count; i++) {
            Node node;
            if ((node = items.get(i)).pageDescription != null) {
                switch (node.getType()) {
                    case -730: {
                        InputField field;
                        switch ((field = (InputField) node).inputType) {
                            // Checkboxes and radios send "1" or "0" when checked differs from
                            // defaultChecked.
                            case 1:
                            case 6:
                                if (field.defaultChecked != field.checked) {
                                    MttStruct struct = MttStruct.create((short) 35);
                                    try {
                                        struct.put("iKey", new Integer(Integer.parseInt(node.pageDescription)));
                                        if (field.checked) {
                                            struct.put("vValue", StringUtil.toBytes("1"));
                                        } else {
                                            struct.put("vValue", StringUtil.toBytes("0"));
                                        }
                                        vector.addElement(struct);
                                    } catch (Exception e) {
                                        Exception e1 = e;
                                        e.printStackTrace();
                                    }
                                }
                                continue;
                            // Types 5 and 9 compare value with defaultValue, treating null as ""
                            // on both sides.
                            case 5:
                            case 9: {
                                String s;
                                if ((s = field.defaultValue) == null) {
                                    s = "";
                                }
                                String s1;
                                if ((s1 = field.value) == null) {
                                    s1 = "";
                                }
                                if (!s.equals(s1)) {
                                    MttStruct struct = MttStruct.create((short) 35);
                                    try {
                                        struct.put("iKey", new Integer(Integer.parseInt(node.pageDescription)));
                                        struct.put("vValue", StringUtil.toBytes(field.value));
                                        if (struct.get("vValue") == null) {
                                            struct.put("vValue", new byte[0]);
                                        }
                                        vector.addElement(struct);
                                    } catch (Exception e) {
                                        Exception e1 = e;
                                        e.printStackTrace();
                                    }
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    // Single selects send selectedIndex in decimal. Multi-selects send the indices
                    // of committed options joined with '&', counting only option children: options
                    // 0 and 2 give "0&2", and none gives an empty byte array.
                    case -111:
                    case 111: {
                        TextItem textItem;
                        if (!(textItem = (TextItem) node).multiple) {
                            MttStruct struct = MttStruct.create((short) 35);
                            try {
                                struct.put("iKey", new Integer(Integer.parseInt(node.pageDescription)));
                                struct.put("vValue", StringUtil.toBytes(String.valueOf(textItem.selectedIndex)));
                                if (struct.get("vValue") == null) {
                                    struct.put("vValue", new byte[0]);
                                }
                                vector.addElement(struct);
                                break;
                            } catch (Exception e) {
                                Exception e1 = e;
                                e.printStackTrace();
                                break;
                            }
                        }
                        int index = 0;
                        StringBuffer buffer = new StringBuffer();
                        int hasSelection = 0;
                        int chosen = 0;
                        for (Node c = textItem.firstChild; c != null; c = c.nextSibling) {
                            if (c.getType() == -356) {
                                ContainerNode option;
                                if ((option = (ContainerNode) c).wrapped) {
                                    chosen++;
                                    hasSelection = 1;
                                    if (chosen > 1) {
                                        buffer.append("&");
                                    }
                                    buffer.append(index);
                                }
                                index++;
                            }
                        }
                        byte[] bs;
                        if (hasSelection == 0 || (bs = StringUtil.toBytes(buffer.toString())) == null) {
                            bs = new byte[0];
                        }
                        MttStruct struct = MttStruct.create((short) 35);
                        try {
                            struct.put("iKey", new Integer(Integer.parseInt(node.pageDescription)));
                            struct.put("vValue", bs);
                            vector.addElement(struct);
                            break;
                        } catch (Exception e) {
                            Exception e1 = e;
                            e.printStackTrace();
                            break;
                        }
                    }
                    // Text areas are sent when value differs from format.
                    case 493: {
                        FormField area;
                        if (!(area = (FormField) node).format.equals(area.value)) {
                            MttStruct struct = MttStruct.create((short) 35);
                            try {
                                struct.put("iKey", new Integer(Integer.parseInt(node.pageDescription)));
                                struct.put("vValue", StringUtil.toBytes(area.value));
                                if (struct.get("vValue") == null) {
                                    struct.put("vValue", new byte[0]);
                                }
                                vector.addElement(struct);
                            } catch (Exception e) {
                                Exception e1 = e;
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Schedules a task for this page on the shared scheduler, creating it on first use; the task
     * carries the current URL in path and pageId in url, which sweep matches. i times 1000 is
     * passed as the third constructor argument.
     */
    public final void setProgress(int i) {
        if (timer == null) {
            timer = new TaskScheduler();
            synchronized (timerLock) {
                timerCount = 0;
            }
        }
        UrlHelper task;
        PageView doc;
        (task = new UrlHelper(this.pageId.hashCode(), (byte) 1, i * 1000, -2147483647, this)).path = (doc = this.document).currentUrl;
        task.url = this.pageId;
        timer.schedule(task);
        synchronized (timerLock) {
            if (!this.timerActive) {
                timerCount++;
            }
            this.timerActive = true;
        }
    }

    /**
     * Removes the tasks named by pageId; this page's count is dropped once, and when no active
     * page remains the scheduler is cancelled and cleared so the next setProgress recreates it.
     */
    public final void stop() {
        if (timer == null) {
            return;
        }
        timer.removeByName(this.pageId);
        synchronized (timerLock) {
            if (!this.timerActive) {
                return;
            }
            timerCount--;
            this.timerActive = false;
            if (timerCount <= 0) {
                timer.cancelAll();
                timer = null;
                timerCount = 0;
            }
        }
    }

    /**
     * A task for this page exits it through onExit; any other task only stops this page's timer.
     */
    public final void sweep(UrlHelper task) {
        if (task.url.equalsIgnoreCase(this.pageId)) {
            onExit();
            return;
        }
        stop();
    }

    /**
     * Reports whether this page currently holds a timer count.
     */
    public final boolean isSecure() {
        return this.timerActive;
    }

    /**
     * Fills the login fields with the given values and relays out when PageView reports them
     * filled.
     */
    public final boolean hasPermission(String s, String s1) {
        if (this.document.fillLoginFields(s, s1)) {
            markDocumentChanged();
            return true;
        }
        return false;
    }

    /**
     * True when focus is on either login field; false without a document.
     */
    public final boolean isBusy() {
        if (this.document != null) {
            InputField[] loginFields;
            if ((loginFields = this.document.getLoginFields())[0] != this.document.focusedNode && loginFields[1] != this.document.focusedNode) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Login field values, "" for fields that do not exist, and both entries null without a
     * document.
     */
    public final String[] getHistory() {
        String[] ss = new String[2];
        if (this.document != null) {
            InputField[] loginFields = this.document.getLoginFields();
            ss[0] = loginFields[0] == null ? "" : loginFields[0].value;
            ss[1] = loginFields[1] == null ? "" : loginFields[1].value;
        }
        return ss;
    }

    public final String getCookie() {
        if (this.document != null) {
            return this.document.pageInfo.name;
        }
        return null;
    }

    /**
     * Gateway hosts only: the numeric value of the KmttWap_Act query parameter, and -1 for other
     * hosts, absent or empty values and non-numbers. Example: "?KmttWap_Act=3" gives 3.
     */
    private static int parseActionType(String s) {
        try {
            String s1;
            if (!ServerGateway.containsName(UrlHelper.getHostName(s)) || (s1 = CodecUtils.getQueryParam("KmttWap_Act", s)) == null || s1.length() <= 0) {
                return -1;
            }
            return Integer.parseInt(s1);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Adds a Referer except when the referring URL has protocol type 5 and the target type 1.
     */
    private static void setReferer(HttpRequest2 request, String s) {
        if (5 == UrlHelper.getProtocolType(s) && 1 == UrlHelper.getProtocolType(request.getUrl())) {
            return;
        }
        request.setHeader("Referer", s);
    }

    /**
     * Returns the document's currentUrl, or null without a document.
     */
    public final String getUserAgent() {
        if (this.document == null) {
            return null;
        }
        PageView doc;
        return (doc = this.document).currentUrl;
    }

    /**
     * Hands a NavigateAction in mode 7 to the host.
     */
    public final void clearCache() {
        this.host.onSelect(new NavigateAction(this, 7));
        requestRepaint();
    }

    /**
     * Swaps two dial slots. SpeedDialScreen returns the target slot; inside the snapshot container
     * the nodes for slots i and target exchange data[0] to data[2] while data[5] keeps each slot
     * number, so stored snapshot paths are rewritten for their new slot and focus moves to the
     * target.
     */
    public final void swapSnapshot(int i, int i1) {
        int target = SpeedDialScreen.swapDials(i, i1);
        Node container = null;
        if (this.document != null && this.document.anchors != null) {
            for (int i2 = 0; i2 < this.document.anchors.size(); i2++) {
                ImageArea area = (ImageArea) this.document.anchors.elementAt(i2);
                if (area.moreLabel.equalsIgnoreCase("mttsnapshot")) {
                    container = area;
                    break;
                }
            }
        }
        Node first = null;
        Node second = null;
        // container stays null if the document has no matching image area. first and second stay
        // null when the slots are missing, and then nothing is swapped or refocused.
        for (Node c = container == null ? null : container.firstChild; c != null; c = c.nextSibling) {
            if (c.getType() == 1000) {
                int slot;
                if ((slot = CodecUtils.readInt(c.data[5], 0)) == i) {
                    first = c;
                }
                if (slot == target) {
                    second = c;
                }
                if (first != null && second != null) {
                    break;
                }
            }
        }
        // Nothing is exchanged unless both slot nodes were found, but the document is marked
        // changed either way.
        if (first != null && second != null) {
            byte[] bs = first.data[0];
            first.data[0] = second.data[0];
            second.data[0] = bs;
            byte[] bs1 = first.data[1];
            first.data[1] = second.data[1];
            second.data[1] = bs1;
            byte[] bs2 = first.data[2];
            first.data[2] = second.data[2];
            second.data[2] = bs2;
            rewriteSnapshotUrl(first);
            rewriteSnapshotUrl(second);
            first.setChecked(false);
            this.document.focusedNode = second;
            this.document.focusedNode.setChecked(true);
        }
        markDocumentChanged();
    }

    private static void rewriteSnapshotUrl(Node node) {
        String s;
        if ((s = CodecUtils.bytesToString(node.data[2])) != null && s.startsWith("file://rms")) {
            s = new StringBuffer("file://rms/mttsnapshot/").append(CodecUtils.readInt(node.data[5], 0)).toString();
        }
        node.data[2] = CodecUtils.stringToBytes(s);
    }

    /**
     * Starts text selection: a TextCursor becomes the document listener, a hint shows for 2
     * seconds and the host gets a SelectEndAction in mode 8.
     */
    public final void clearHistory() {
        Browser.getRenderer().setVisible(true);
        this.document.listener = new TextCursor(this.document);
        GameCanvas.getInstance().showMessageAt("Specify start point", 2000L, -1, -1, true);
        this.host.onSelect(new SelectEndAction(this, 8));
        requestRepaint();
    }

    /**
     * Hands a SelectionResetAction in mode 9 to the host.
     */
    public final void showSelectPage() {
        this.host.onSelect(new SelectionResetAction(this, 9));
        requestRepaint();
    }

    /**
     * The second element of the listener's selected-text result; text selection must have been
     * started.
     */
    public final String getReferer() {
        return (String) this.document.listener.getSelectedText(true)[1];
    }

    /**
     * Static helpers used by the action objects this page hands to the host. This one closes a
     * select list, putting the cursor back on the selection.
     */
    static void resetSelection(BrowserPage page) {
        if (page.document.isOnSpecialNode()) {
            TextItem select;
            (select = (TextItem) page.document.focusedNode).depth = select.selectedIndex;
            page.setState(101);
            page.requestRepaint();
        }
    }

    /**
     * Same as resetSelection, but the document is also marked changed.
     */
    static void resetScrollSelection(BrowserPage page) {
        if (page.document.isOnSpecialNode()) {
            TextItem select;
            (select = (TextItem) page.document.focusedNode).depth = select.selectedIndex;
            page.markDocumentChanged();
            page.setState(101);
        }
    }

    /**
     * Commits a list: every option's working flag is copied to its committed flag. For a
     * multi-select, selectedIndex becomes the first committed option, else the default option's
     * index, else 0; flags no, yes, yes give 1.
     */
    static void selectFirstChoice(BrowserPage page) {
        if (page.document.isOnSpecialNode()) {
            TextItem select;
            for (ContainerNode c = (ContainerNode) (select = (TextItem) page.document.focusedNode).firstChild; c != null; c = (ContainerNode) c.nextSibling) {
                c.wrapped = c.multiline;
            }
            TextItem select2 = select;
            if (select.multiple && select2.firstChild != null) {
                select2.selectedIndex = -1;
                int i = 0;
                ContainerNode c = (ContainerNode) select2.firstChild;
                int i1 = 0;
                while (c != null) {
                    if (c.wrapped) {
                        select2.selectedIndex = i1;
                        break;
                    }
                    if (c.equals(select2.defaultOption)) {
                        i = i1;
                    }
                    c = (ContainerNode) c.nextSibling;
                    i1++;
                }
                if (select2.selectedIndex < 0) {
                    select2.selectedIndex = i;
                }
            }
            page.setState(101);
            page.markDocumentChanged();
            return;
        }
    }

    static void selectPrevChoice(BrowserPage page) {
        page.selectPrevChoiceInternal();
    }

    static void selectNextChoice(BrowserPage page) {
        page.selectNextChoiceInternal();
    }

    /**
     * Moves a list cursor: key 1 up, 6 down, and any other key returns false. One adjacent child
     * of type 343 is skipped. The first visible row centres the cursor on first use (lastTop < 0)
     * and afterwards moves only when the cursor leaves the window.
     */
    static boolean moveChoice(BrowserPage page, int i, int key) {
        boolean moved = false;
        switch (key) {
            case 1: {
                TextItem select;
                if ((select = (TextItem) page.document.focusedNode).depth <= select.getChildCount() - 1 && select.depth > 0) {
                    select.depth--;
                } else {
                    select.depth = 0;
                }
                // Only one step is skipped; two such children in a row leave the cursor on the
                // second.
                if (select.getChild(select.depth).getType() == 343) {
                    if (select.depth <= select.getChildCount() - 1 && select.depth > 0) {
                        select.depth--;
                    } else {
                        select.depth = 0;
                    }
                }
                // Example: 10 options, 4 visible, lastTop 3; moving up from 3 to 2 sets the top to
                // 2, while moving down to 7 satisfies 3 <= 7 - 4, so the top becomes 4.
                int visible = select.maxItems > select.getChildCount() ? select.getChildCount() : select.maxItems;
                if (select.lastTop < 0) {
                    select.width = select.depth - visible / 2;
                    if (select.width < 0) {
                        select.width = 0;
                    } else if (select.width + visible > select.getChildCount()) {
                        select.width = select.getChildCount() - visible;
                    }
                } else if (select.lastTop > select.depth) {
                    select.width = select.depth;
                } else if (select.lastTop <= select.depth - visible) {
                    select.width = select.depth - visible + 1;
                } else {
                    select.width = select.lastTop;
                }
                select.lastTop = select.width;
                moved = true;
                page.requestRepaint();
                break;
            }
            case 6: {
                TextItem select;
                // From depth -1, left after a commit, moving down jumps to the last option, while
                // moving up goes to 0.
                if ((select = (TextItem) page.document.focusedNode).depth < select.getChildCount() - 1 && select.depth >= 0) {
                    select.depth++;
                } else {
                    select.depth = select.getChildCount() - 1;
                }
                if (select.getChild(select.depth).getType() == 343) {
                    if (select.depth < select.getChildCount() - 1 && select.depth >= 0) {
                        select.depth++;
                    } else {
                        select.depth = select.getChildCount() - 1;
                    }
                }
                int visible = select.maxItems > select.getChildCount() ? select.getChildCount() : select.maxItems;
                if (select.lastTop < 0) {
                    select.width = select.depth - visible / 2;
                    if (select.width < 0) {
                        select.width = 0;
                    } else if (select.width + visible > select.getChildCount()) {
                        select.width = select.getChildCount() - visible;
                    }
                } else if (select.lastTop > select.depth) {
                    select.width = select.depth;
                } else if (select.lastTop <= select.depth - visible) {
                    select.width = select.depth - visible + 1;
                } else {
                    select.width = select.lastTop;
                }
                select.lastTop = select.width;
                moved = true;
                page.requestRepaint();
                break;
            }
            default:
                break;
        }
        return moved;
    }

    /**
     * The second argument is not read; the page returns to page mode.
     */
    static void resetState(BrowserPage page, int i) {
        page.setState(101);
    }

    static void repaintFromStatic(BrowserPage page) {
        page.requestRepaint();
    }

    static PageView getDocument(BrowserPage page) {
        return page.document;
    }

    static void markChangedStatic(BrowserPage page) {
        page.markDocumentChanged();
    }

    /**
     * Deletes the character left of the cursor: "1234" with cursor 2 becomes "134" with cursor 1;
     * at position 0 nothing changes.
     */
    static void deleteChar(BrowserPage page) {
        InputField field;
        if (page.document.focusedNode.getType() == -730 && (field = (InputField) page.document.focusedNode).value.length() > 0) {
            if (field.columns < field.value.length() && field.columns > 0) {
                field.value = new StringBuffer(String.valueOf(field.value.substring(0, field.columns - 1))).append(field.value.substring(field.columns, field.value.length())).toString();
                field.columns--;
            } else if (field.columns == field.value.length()) {
                field.value = field.value.substring(0, field.value.length() - 1);
                field.columns--;
            }
        }
        page.requestRepaint();
    }

    /**
     * Leaves numeric entry for a focused input field and marks the document changed.
     */
    static void cancelInput(BrowserPage page) {
        if (page.document.focusedNode.getType() == -730) {
            InputField field = (InputField) page.document.focusedNode;
            page.setState(101);
            field.awaitingInput = false;
            page.markDocumentChanged();
        }
    }

    /**
     * Edits a numeric field in mode 103, returning true for any key when an input field is focused
     * and false otherwise. Digits insert at the cursor up to maxInputLength, actions 2 and 5 move
     * it, and 1 or 6 leave entry and move focus backward or forward. Example: "12" with cursor 1
     * and key '7' gives "172" with cursor 2.
     */
    static boolean handleKeyInput(BrowserPage page, int keyCode, int action) {
        if (page.document.focusedNode.getType() != -730) {
            return false;
        }
        InputField field = (InputField) page.document.focusedNode;
        if (field.value == null) {
            field.value = "";
        }
        if (keyCode >= 48 && keyCode <= 57) {
            if (field.value.length() < page.maxInputLength) {
                if (field.columns == field.value.length()) {
                    String s = field.value;
                    field.value = new StringBuffer(String.valueOf(s)).append(keyCode - 48).toString();
                } else {
                    field.value = new StringBuffer(String.valueOf(field.value.substring(0, field.columns))).append(keyCode - 48).append(field.value.substring(field.columns)).toString();
                }
                field.columns++;
            }
            page.requestRepaint();
        } else if (action == 2) {
            if (field.columns > 0) {
                field.columns--;
            }
            page.requestRepaint();
        } else if (action == 5) {
            if (field.columns < field.value.length()) {
                field.columns++;
            }
            page.requestRepaint();
        } else if (action == 1 || action == 6) {
            page.setState(101);
            field.awaitingInput = false;
            if (action == 1) {
                page.document.scrollBackward();
            } else {
                page.document.scrollForward();
            }
            page.markDocumentChanged();
        }
        return true;
    }

    /**
     * Shows a history entry: the current view's state is saved into the current entry, then a new
     * view rebuilt from the entry's fields and body becomes both document and pendingDocument, so
     * no swap follows.
     */
    private void restoreEntry(HistoryItem entry) {
        if (this.currentEntry != null && this.document != null) {
            this.currentEntry.loadFrom(this.document);
        }
        try {
            HistoryItem item = entry;
            PageView view;
            (view = new PageView()).focusIndex = item.statusCode;
            view.scrollLimit = item.contentLength;
            view.scrollX = item.headers.x;
            view.scrollY = item.headers.y;
            view.homeUrl = item.url;
            view.currentUrl = item.title;
            view.pageInfo = item.source;
            view.setAutoLoad(item.cached);
            view.restore(item.body);
            view.setDirty(true);
            // The stored body is released once restored.
            item.body = null;
            this.document = view;
            // A missing root or any exception makes the entry current and reports host.onTimeout,
            // skipping the remaining steps.
            if (this.document.getRootNode() == null) {
                this.currentEntry = entry;
                this.host.onTimeout();
                return;
            }
        } catch (Exception e) {
            this.currentEntry = entry;
            this.host.onTimeout();
            return;
        }
        // A stale entry is relaid out once and its flag cleared.
        if (entry.stale) {
            entry.stale = false;
            applyNode(this.document, null);
        }
        this.host.onRemove(this.document.getPageTitle());
        PageView doc = this.document;
        doc.viewWidth = this.width;
        this.document.viewHeight = this.height;
        this.pendingDocument = this.document;
        markDocumentChanged();
        this.currentEntry = entry;
    }
}
