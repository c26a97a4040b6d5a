/*
 * Runs the browser's lifecycle and most of its native LCDUI screens from one singleton. startApp
 * shows a splash on first launch and starts a worker; initialize configures platform offsets,
 * stores, the network gateway and the window bar, then restores windows saved in the "hib" record
 * store; shutdown calls hibernate to write them back. As listener for several forms (SMS, search,
 * theme, refresh interval, update notice, call confirm), it dispatches on which Command instance
 * fired. Downloads queue through addDownload, nextDownload and startCurrentDownload, one at a
 * time. SMS fields filled by the send paths are read later by the static sendSms.
 */
package unnamed;

import com.qq.main.MainMidlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements both listener interfaces so that commands on whole screens and on single items such
 * as a TextField are routed to the same controller.
 */
public final class MainController implements CommandListener, ItemCommandListener {

    /**
     * Created in initialize and used afterwards for favorites, the home page title, and the update
     * URL and forced-update check behind the update notice.
     */
    public LoginStatManager navigation;

    /**
     * Static initializers run in textual order, so these ids are drawn from IdGenerator one after
     * another. The static block further down then continues the same sequence, so every dialog id
     * here differs from the others drawn by this class.
     */
    public static final int confirmIdB = IdGenerator.nextId();
    public static final int sendConfirmId = IdGenerator.nextId();
    public static final int smsSentId = IdGenerator.nextId();
    public static final int smsFailedId = IdGenerator.nextId();
    public static final int callConfirmId = IdGenerator.nextId();
    public static final int noticeIdG = IdGenerator.nextId();
    public static final int DLG_DELETE_DIAL = IdGenerator.nextId();
    public static final int noticeIdI = IdGenerator.nextId();
    public static final int fileExistsId = IdGenerator.nextId();
    public static final int DLG_TASK_DONE = IdGenerator.nextId();
    public static final int DLG_DELETE_TASK = IdGenerator.nextId();
    public static final int taskListFullId = IdGenerator.nextId();
    /**
     * Blank finals assigned in the static block, after one id has been drawn and discarded.
     */
    public static final int sessionIdN;
    public static final int sessionIdO;
    public static final int sessionIdP;
    public static final int DLG_RESTART_TASK;
    public static final int DLG_OPEN_FILE;
    public static boolean ready;

    /**
     * Replaced at the end of initialize: it becomes true only when the primary store's int at key
     * 524303 is 0.
     */
    public boolean pendingRefresh = true;
    public boolean skipNextRefresh;
    private MIDlet midlet;
    /**
     * Fetched when sInstance is built inside the static block, so the GameCanvas singleton exists
     * as soon as this class is loaded.
     */
    public GameCanvas screenManager = GameCanvas.getInstance();
    /**
     * Ordered window list. Index 0 is the blank page created in initialize and is never replaced
     * by URL entry. Later indices hold WebPageScreen windows and, at most at the end, a
     * TaskScreen.
     */
    public BrowserCanvas statusBar;

    /**
     * MIDP command types: 4 is Command.OK, 2 is Command.BACK, 1 is Command.SCREEN and 3 is
     * Command.CANCEL. The last argument is the priority.
     */
    private Command sendConfirmCommand = new Command("Send", 4, 0);
    private Command cancelConfirmCommand = new Command("Cancel", 2, 0);
    private Form smsConfirmForm = null;
    private TextField smsNumberField = null;
    private TextField smsContentField = null;

    private Command backCommand = new Command("Back", 2, 1);
    private Command pasteCommand = new Command("Paste", 1, 3);
    private Command detailsCommand = new Command("Details", 1, 1);
    /**
     * Set to 2005 by showCallConfirm. The OK handler dials only when it still holds that value.
     */
    private int pendingDialogId = 0;

    private Command confirmOkCommand = new Command("OK", 1, 1);
    /**
     * Shared by the call-confirm form. Pressing it also clears statusBar.dialog, not just the
     * form.
     */
    private Command confirmCancelCommand = new Command("Cancel", 3, 1);

    /**
     * Built lazily by startDownload and then reused, so later download windows are the same
     * TaskScreen object.
     */
    private TaskScreen downloadManager;

    /**
     * Filled by sendSmsRequest or by the SMS form's Send command. validateNumber checks them and
     * sendSms reads them.
     */
    private String smsNumber;
    private String smsText;
    public String smsTag;
    /**
     * An instance field, so its id is drawn when sInstance is constructed at the end of the static
     * block, after infoId. onSmsResult ignores any other id.
     */
    private int smsResultId = IdGenerator.nextId();
    private String telNumber = "";
    /**
     * Set by callNumber. callConfirmed loads it into the current page and then empties it.
     */
    private String pendingUrl = "";

    private Form searchForm;
    private int searchType;
    private TextField searchField;
    /**
     * Kept between searches, so a rebuilt search form preselects the last engine if it is still in
     * range.
     */
    private int selectedSearchIndex = 0;
    private Command searchBackCommand = new Command("Back", 2, 1);
    private Command searchCommand = new Command("Search", 1, 1);
    private Command clearInputCommand = new Command("Clear Input", 1, 2); //clear input
    private Command copyCommand = new Command("Copy", 1, 3);    //copy to clipboard
    private Command searchPasteCommand = new Command("Paste", 1, 4);
    private ChoiceGroup searchTypeChoice;

    private Command exitOkCommand = new Command("OK", 1, 1);  //through link
    private Command exitCancelCommand = new Command("Cancel", 1, 1);

    private Form themeForm;
    private ChoiceGroup themeChoice;
    /**
     * The chosen index goes straight to ColorTheme.setTheme, and ColorTheme.getTheme is used as
     * the preselected index, so theme numbers must stay within these three entries.
     */
    private String[] themeNames = {"Blue", "Pink", "Evening mode"};
    private Command themeSaveCommand = new Command("Save", 1, 0);
    private Command themeBackCommand = new Command("Back", 2, 0);

    public static final int noticeId;
    public static final int warningId;
    public static final int infoId;

    private static MainController sInstance;

    public boolean busy;
    DownloadPage newTask;
    /**
     * Guards hibernate so it saves at most once per activation. initialize sets it to true;
     * hibernate and exitToLauncher clear it.
     */
    private boolean active = true;
    public Clock renderer;
    public long lastStartTime = 0L;
    public boolean started;
    /**
     * Only the first startApp call builds the canvas and starts the startup worker. Later resumes
     * only record the MIDlet.
     */
    private boolean firstLaunch = true;

    private Command refreshOkCommand = new Command("OK", 1, 1);
    private Command refreshCancelCommand = new Command("Cancel", 2, 1);

    public MenuItem linkInfo = null;
    public String pendingText = null;
    /**
     * In-memory copy of [title, url] pairs. loadBookmarks reloads it from BookmarkStore before
     * every rememberBookmark.
     */
    private Vector bookmarks = new Vector();
    /**
     * Non-null while a download is active or waiting for the "file exists" answer. Until it is
     * cleared, nextDownload starts nothing new.
     */
    DownloadTask currentDownload = null;
    private Vector downloadQueue = new Vector();
    private DownloadPage downloadTask = null;
    /**
     * Filled from CipherKeys on first use by matchesFilter.
     */
    private Vector filterKeywords = new Vector();

    static {
        // skips one id
        IdGenerator.nextId();
        // Continues the id sequence after the static fields above, because static initializers and
        // this block run in source order.
        sessionIdN = IdGenerator.nextId();
        sessionIdO = IdGenerator.nextId();
        sessionIdP = IdGenerator.nextId();
        DLG_RESTART_TASK = IdGenerator.nextId();
        DLG_OPEN_FILE = IdGenerator.nextId();
        ready = true;
        noticeId = IdGenerator.nextId();
        warningId = IdGenerator.nextId();
        infoId = IdGenerator.nextId();
        // Built last, so instance initializers such as smsResultId draw their ids after infoId.
        sInstance = new MainController();
    }

    /**
     * Private so that getInstance is the only way to reach the controller.
     */
    private MainController() {
    }

    public static MainController getInstance() {
        return sInstance;
    }

    /**
     * Initialize the engine
     */
    final void initialize() {
        // One try covers the whole start sequence. Any exception is printed and the remaining
        // steps are skipped, including marking the engine as started.
        try {
            lastStartTime = System.currentTimeMillis();

            // Platform types 2 and 4 share the same text offset and also disable Browser. An
            // unlisted type leaves the text offset unchanged.
            switch (PlatformInfo.getPlatformType()) {
                case 1:
                    TextRenderer.setYOffset(-1);
                    break;
                case 2:
                case 4:
                    TextRenderer.setYOffset(1);
                    Browser.enabled = false;
                    break;
                case 3:
                    TextRenderer.setYOffset(0);
                    break;
            }
            //init rms
            RmsUtil.checkRmsVersion();

            //init modules and objects
            BookmarkStore store = BookmarkStore.getInstance();
            store.load();

            ServerGateway.initialize();
            // The gateway receives the viewport width and then its height.
            ServerGateway.setMode(screenManager.getViewport().width);
            ServerGateway.setCounter(screenManager.getViewport().height);
            LoginStatManager.loadGuid();
            Browser.startThread();

            this.renderer = Clock.getOrCreate(1, 10);
            Clock clock = this.renderer;
            int width = this.screenManager.getWidth();
            int height = this.screenManager.getHeight();
            int fontHeight = TextRenderer.smallFont.getHeight();
            // The user-agent extra is built from the canvas width, its height and the small font
            // height, so it depends on the canvas already having its size.
            clock.setUserAgentExtra(LoginStatManager.buildQua(width, height, fontHeight));
            this.renderer.setUserAgent(PlatformInfo.getPlatformName());
            this.renderer.startWorker(true);

            TrafficScreen.restoreTraffic();

            KeyHandler.resetBindings();
            // Read before applySettings, which repaints through screenManager, so the first frames
            // use the saved theme.
            int theme = RmsUtil.getPrimaryStore().getInt(65538);
            ColorTheme.setTheme(theme);
            navigation = new LoginStatManager();
            applySettings();

            statusBar = new BrowserCanvas();
            // With auto-login, the bar starts flipped in mode 1. Later code switches to mode 3
            // only when the mode is not 1.
            if (Settings.getInstance().autoLogin) {
                statusBar.flipped = true;
                statusBar.setMode(1);
            }

            // This first window becomes index 0. Every restored or newly opened window is placed
            // after it.
            WebPageScreen webPageScreen = new WebPageScreen(-1, "Blank Page");
            statusBar.addItem(webPageScreen);
            UiScreen b = webPageScreen.controller;
            //immediately parse the html code
            b.setEnabled(true);
            statusBar.setDirty(false);
            statusBar.selectItem(0);
            this.active = true;

            int firstOrSecondPage;
            byte frameNum;
            byte currentPage;
            byte[] pageData;

            // Layout matches hibernate: record 1 holds the page count, record 2 the focus index,
            // then one record per page, then the recent-URL record. Example: two pages with the
            // second focused gives records 1=[2], 2=[2], 3 and 4 as page states, and 5 as URLs.
            // The counter advances even when a page record is null, so the URL record is still
            // found.
            IndexedRecordStore store1 = new IndexedRecordStore();
            boolean opened = store1.open("hib", false);
            try {
                if (opened && store1.getMaxKey() > 0) {
                    firstOrSecondPage = 1;
                    pageData = store1.getPayload(firstOrSecondPage++);
                    frameNum = pageData[0];
                    pageData = store1.getPayload(firstOrSecondPage++);
                    currentPage = pageData[0];

                    for (int loop = 0; loop < frameNum; loop++) {
                        pageData = store1.getPayload(firstOrSecondPage++);
                        if (pageData != null) {
                            WebPageScreen pn = new WebPageScreen(-1, "Blank Page");
                            statusBar.addItem(pn);
                            pn.setState(pageData);
                        }
                    }

                    byte[] recentUrl = store1.getPayload(firstOrSecondPage);
                    Browser.restoreUrls(recentUrl);

                    // A focus of 0 means the home page was active, so no restored window is
                    // selected. Otherwise, because index 0 is the home page, the value equals the
                    // restored window's bar index.
                    if (currentPage != 0) {
                        statusBar.selectItem(currentPage);
                        statusBar.setDirty(true);
                        Browser.getRenderer().setVisible(false);
                        if (1 != statusBar.mode) {
                            statusBar.mode = 3;
                        }
                    }
                    store1.close();
                    // The store is deleted after reading so that the same windows are not restored
                    // again on the next start.
                    RmsUtil.deleteStore("hib");
                }
            } catch (Exception exception) {
            }

            this.refreshFirstPage();
            this.started = true;

            // Polls every 500 ms until another scene has replaced the splash, so favorites are
            // refreshed only after the splash has gone.
            while (screenManager.getScene() instanceof SplashScreen) {
                Thread.sleep(500L);
            }

            //Set default favorite address
            this.navigation.refreshFavorites();
            this.pendingRefresh = RmsUtil.getPrimaryStore().getInt(524303) == 0;
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Saves the open windows before pausing the engine
     */
    public final void hibernate() {
        int pageCount;
        int activeFrame;
        byte[] pageData;
        // Returns at once after an earlier hibernate or exitToLauncher, so windows are saved at
        // most once.
        if (!this.active) {
            return;
        }

        this.active = false;
        // Swaps to splash type 3 before saving, so the user sees a waiting screen while states are
        // serialized.
        SplashScreen splashScreen = new SplashScreen(3);
        screenManager.setScene(splashScreen, false);

        try {
            WebPageScreen webPageScreen = null;

            int frameCount = statusBar.size2();
            activeFrame = statusBar.getSelectedIndex();
            // pageCount starts as the last bar index. It excludes index 0, the home page, which is
            // never saved.
            pageCount = frameCount - 1;
            // A trailing download window is not saved. If it was the selected window, the focus
            // falls back to 0, which means the home page on restore.
            if (frameCount > 1 && statusBar.getItem(pageCount) instanceof TaskScreen) {
                if (statusBar.getSelected() instanceof TaskScreen) {
                    activeFrame = 0;
                }
                pageCount--;
            }
            // When only the home page is left, the method returns without opening or writing the
            // "hib" store.
            if (pageCount <= 0) {
                return;
            }
            int arrayIndex = 1;

            IndexedRecordStore store = new IndexedRecordStore();
            boolean loadHibernationRecord = store.open("hib", true);
            if (loadHibernationRecord) {
                int written = 0;
                int focus = 0;
                arrayIndex = 3;
                // Page states go into records 3 onward. A window whose state is null is skipped,
                // and the records that follow it shift down.
                for (int loop = 1; loop < pageCount + 1; loop++) {
                    if (statusBar.getItem(loop) instanceof WebPageScreen) {
                        webPageScreen = (WebPageScreen) statusBar.getItem(loop);
                        pageData = webPageScreen.getState();
                        if (pageData != null) {
                            store.putBytes(arrayIndex++, pageData, true);
                            written++;
                            // The focus is the window's 1-based position among the saved pages,
                            // not its bar index. Example: windows [home, A, B with null state, C]
                            // with C active save A as record 3 and C as record 4, so written=2 and
                            // focus=2.
                            if (loop == activeFrame) {
                                focus = written;
                            }
                        }
                    }
                }
                // The count and focus are each stored as a single byte, which initialize reads
                // back as the first byte of records 1 and 2.
                pageData = new byte[]{(byte) written};
                store.putBytes(1, pageData, true);
                pageData = new byte[]{(byte) focus};
                store.putBytes(2, pageData, true);

                //save recent urls
                byte[] recentUrl = Browser.getInstance().serializeUrls();
                // The recent URLs go in the record right after the last saved page, where
                // initialize looks for them.
                store.putBytes(arrayIndex, recentUrl, true);
            } else {
                return;
            }
        } catch (Exception ioException) {
        }
    }

    /**
     * Returns element 0 of the int array that BookmarkScreen.parseBookmarks builds from the bytes.
     */
    public static int parseHeaderInt(byte array[]) {
        return BookmarkScreen.parseBookmarks(array)[0];
    }


    /**
     * Rebuilds the form each time. It keeps the previously typed keyword and the last chosen
     * engine.
     */
    public final void showSearchForm(int type) {
        String[] nameList;

        searchType = type;
        nameList = ServerGateway.getNameList(0);
        searchTypeChoice = new ChoiceGroup("", Choice.EXCLUSIVE, nameList, null);
        // Restores the old engine choice only while it is still a valid index into the current
        // name list.
        if (selectedSearchIndex < nameList.length) {
            searchTypeChoice.setSelectedIndex(selectedSearchIndex, true);
        }

        String keepText = "";
        if (searchField != null) {
            keepText = searchField.getString();
        }

        searchForm = new Form("Search");

        // Max size is 30 characters. Constraint 0 is TextField.ANY.
        searchField = new TextField("Enter keyword", keepText, 30, 0);
        searchForm.append(searchField);
        searchForm.append(searchTypeChoice);

        searchForm.addCommand(searchBackCommand);
        searchForm.addCommand(searchCommand);
        searchForm.addCommand(copyCommand);
        // Paste is offered only when TextInserter reports itself active.
        if (TextInserter.isActive()) {
            searchForm.addCommand(searchPasteCommand);
        }
        searchForm.addCommand(clearInputCommand);
        searchForm.setCommandListener(this);

        screenManager.showScreen(searchForm, true);
    }

    /**
     * Synchronized with nextDownload because both change downloadQueue and currentDownload.
     */
    public final synchronized void addDownload(String url, String title, String size, Hashtable httpHeaders) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.saveDirectory = RecentFileStore.getBasePath();
        task.fileName = title;

        if (httpHeaders != null) {
            task.extraData = (String) httpHeaders.get("Referer");

            Object rangeTest = httpHeaders.get("supportRange");
            if (rangeTest != null) {
                // The header table may carry a Boolean under "supportRange"; any other type there
                // throws ClassCastException.
                task.supportsResume = ((Boolean) rangeTest).booleanValue();
            }
        }

        // A missing, blank or non-numeric size leaves totalBytes at 0. Example: "12ab" throws
        // NumberFormatException and the size stays 0.
        int iSize = 0;
        if ((size != null) && (!size.trim().equals(""))) {

            try {
                iSize = Integer.parseInt(size);
            } catch (NumberFormatException numberFormatException) {
                numberFormatException.printStackTrace();
            }
        }
        task.totalBytes = iSize;
        this.downloadQueue.addElement(task);
        this.nextDownload();
    }

    public final synchronized void nextDownload() {
        // Only one download runs at a time. Queued tasks wait until currentDownload is cleared.
        if (currentDownload != null) {
            return;
        }
        if (downloadQueue.size() <= 0) {
            return;
        }
        // Takes the oldest queued task first, so tasks start in the order they were added.
        currentDownload = (DownloadTask) downloadQueue.firstElement();
        downloadQueue.removeElement(currentDownload);

        RecentFileStore rfstore = RecentFileStore.getInstance();
        // For a URL already in the recent-file list, the user is asked first. currentDownload
        // stays set meanwhile, which blocks the rest of the queue.
        boolean isfileDownloaded = rfstore.containsEntry(currentDownload.url);
        if (isfileDownloaded) {
            sInstance.showDialog("File exists. Do you want to download again? ", 1, fileExistsId);
            return;
        }
        startCurrentDownload();
    }

    public final void startCurrentDownload() {
        // Returns without showing anything when no task is current, or when the existing download
        // page is still in tip mode.
        if ((currentDownload == null) || ((downloadTask != null) && (downloadTask.isTipMode()))) {
            return;
        }

        try {
            DownloadPage task = new DownloadPage(statusBar);
            this.downloadTask = task;
            task.setTask(currentDownload);
            task.showDownloadTip();
            screenManager.setScene(task, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void showNewDownload() {
        try {
            // Builds a download page with no task that only shows the network-error view. It is
            // kept in newTask.
            DownloadPage task = new DownloadPage(this.statusBar);
            this.newTask = task;
            task.setTask(null);
            task.showNetworkError();
            this.screenManager.setScene(task, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    public final void showSmsForm(String number, String content) {
        smsConfirmForm = new Form("Send SMS");
        smsConfirmForm.addCommand(sendConfirmCommand);
        smsConfirmForm.addCommand(cancelConfirmCommand);
        // The fields are reset before the new ones are built, so the Send handler never reads
        // fields from an older form.
        smsContentField = null;
        smsNumberField = null;

        StringItem stringItem = new StringItem("Mobile Number of Receiver: ", "", 0);
        smsConfirmForm.append(stringItem);
        // The number field takes up to 20 characters; constraint 2 is TextField.PHONENUMBER. The
        // content field takes up to 240 characters with no constraint.
        smsNumberField = new TextField("", number, 20, 2);
        smsConfirmForm.append(smsNumberField);

        StringItem label = new StringItem("Content", "", 0);
        smsConfirmForm.append(label);

        smsContentField = new TextField("", content, 240, 0);
        smsConfirmForm.append(smsContentField);

        smsConfirmForm.setCommandListener(this);
        screenManager.showScreen(smsConfirmForm, true);
    }

    //address bar in text browser
    public final boolean openUrlInWindow(int kind, int type, String url) {
        // Index 0 is the fixed home window, so typed URLs open in a new window instead of
        // replacing it.
        if (statusBar.getSelectedIndex() == 0) {
            return openUrlInNewWindow(kind, type, url);
        }
        Screen current = statusBar.getSelected();
        // Returns false when the selected window is not a web page, for example the download
        // manager.
        if (!(current instanceof WebPageScreen)) {
            return false;
        }
        String urlWithHttp = UrlHelper.resolveUrlPlus(url, "http://");
        ((WebPageScreen) current).controller.setUrl(urlWithHttp);

        //statistics
        StatsCollector.getInstance().recordUrlEntry(kind, type, urlWithHttp);
        return true;
    }

    public final boolean openUrlInNewWindow(int kind, int type, String url) {

        //object creation
        int fnum = statusBar.selected;
        // The new window goes directly after the selected one. Example: with window 2 selected, it
        // is inserted and selected at 3.
        fnum = fnum + 1;
        WebPageScreen wps = new WebPageScreen(-1, "Blank Page");
        statusBar.insertItem(wps, fnum);

        int focusIndex = fnum;
        statusBar.selectItem(focusIndex);

        // Switches the bar to mode 3 and marks it dirty, unless it is in mode 1, the mode set for
        // auto-login.
        if (1 != statusBar.mode) {
            statusBar.setMode(3);
            statusBar.setDirty(true);
        }

        //set url and initialize the parser
        String theurl = UrlHelper.resolveUrlPlus(url, "http://");
        UiScreen b = wps.controller;
        b.setUrl(theurl);

        //Counter >10 Show limit warning
        int count = statusBar.size2();
        // Only warns past ten windows. The window is still opened.
        if (count > 10) {
            GameCanvas.getInstance().showMessageTimed("Too many open windows. May slow the page performance. ", 2000L);
        }

        //statistics
        StatsCollector.getInstance().recordUrlEntry(kind, type, theurl);

        // When the bar holds exactly four windows after the insert, a key press is fed through
        // KeyHandler.
        if (statusBar.size2() == 4) {
            KeyHandler.handleKeyPress((byte) 8, 1);
        }
        return true;
    }

    public final void commandAction(Command command, Item item) {
        if (command.equals(pasteCommand)) {
            if (item instanceof TextField) {
                TextField textField = (TextField) item;
                // A result of -1 means the pending text does not fit the field, and an error alert
                // is shown instead.
                int result = TextInserter.insertPendingText(textField);

                if (result == -1) {
                    Alert alert = new Alert("Error", "Content is too long", null, AlertType.ERROR);
                    screenManager.showAlert(alert);
                }
            }
        }
    }

    /**
     * Dispatches by which Command object fired. Several commands share labels such as "Back", "OK"
     * or "Cancel", so they are told apart by instance, not by text.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(confirmCancelCommand)) {
            // restores the previous Displayable object and makes it the
            // current screen
            screenManager.restoreScreen();
            // Also clears statusBar.dialog, since this cancel belongs to the call confirm that
            // shares dialog state.
            statusBar.dialog.clear();
            screenManager.repaintAll();
            return;
        }
        //Concerning paste command
        if (command.equals(pasteCommand)) {
            if (displayable instanceof TextBox) {
                TextBox textInput = (TextBox) displayable;
                int errorFlag = TextInserter.insertPendingText(textInput);
                if (errorFlag == -1) {
                    Alert alert = new Alert("Error", "Content is too long", null, AlertType.ERROR);
                    screenManager.showAlert(alert);
                }
            }
            return;
        }

        if (command.equals(confirmOkCommand)) {
            int dialogId = this.pendingDialogId;
            // Only the call-confirm form sets 2005. For any other pending id, OK does nothing.
            if (dialogId == 2005) {
                dialTel(telNumber);
                screenManager.restoreScreen();
            }
            return;
        }

        if (command.equals(sendConfirmCommand)) {
            // Ignores Send if the SMS form was never built.
            if (smsNumberField == null || smsContentField == null) {
                return;
            }
            if (smsConfirmForm == null) {
                return;
            } else {
                String number = smsNumberField.getString();
                String content = smsContentField.getString();
                if (number == null || number.length() == 0) {
                    Alert alert = new Alert("Note: ", "Invalid mobile number", null, AlertType.INFO);
                    screenManager.showAlert(alert);
                    return;
                }
                if (content == null || content.length() == 0) {
                    Alert alert = new Alert("Note: ", "Enter content first", null, AlertType.INFO);
                    screenManager.showAlert(alert);
                    return;
                }

                // Gateway text is appended to the user's message before it is stored for sending.
                content = content + ServerGateway.getEntries();
                // Strips a leading country prefix: "86123" becomes "123" and "+86123" becomes
                // "123"; other numbers stay unchanged.
                String serviceCode = number;
                if (serviceCode != null) {
                    if (serviceCode.length() > 0) {
                        if ((serviceCode == null) || (!serviceCode.startsWith("86"))) {
                            if (serviceCode.startsWith("+86")) {
                                serviceCode = serviceCode.substring(3);
                            }
                        }
                        else {
                            serviceCode = serviceCode.substring(2);
                        }
                    }
                }
                smsNumber = serviceCode;
                smsText = content;
                smsTag = "";
                // Sends only if the stripped number passes validateNumber. The form closes either
                // way, so an invalid number fails without a message.
                validateNumber();
                screenManager.restoreScreen();
                return;
            }
        }
        if (command.equals(cancelConfirmCommand)) {
            screenManager.restoreScreen();
            return;
        }

        if (command.equals(searchBackCommand)) {
            // Remembers the engine choice even when the search is cancelled.
            selectedSearchIndex = searchTypeChoice.getSelectedIndex();
            screenManager.restoreScreen();
            return;
        }

        if (command.equals(searchCommand)) {
            if (searchField == null) {
                return;
            }
            String inputText = searchField.getString();
            if (inputText == null || inputText.length() <= 0) {
                Alert alert = new Alert("Error", "Invalid content. Please enter again .", null, AlertType.INFO);
                screenManager.showAlert(alert);
                return;
            }
            // The chosen index selects a URL prefix from getStringArray(0), so that array must be
            // at least as long as the name list shown in the form.
            String[] suffix = ServerGateway.getStringArray(0);
            selectedSearchIndex = searchTypeChoice.getSelectedIndex();
            inputText = UrlHelper.urlEncode(inputText, true);
            String url = suffix[selectedSearchIndex];
            String urlWithSuffix = new StringBuffer(String.valueOf(url)).append(inputText).toString();
            screenManager.restoreScreen();
            // Results open in a new window, with the form's searchType as the kind and 7 as the
            // type for statistics.
            openUrlInNewWindow(searchType, 7, urlWithSuffix);
            return;
        } else if (command.equals(clearInputCommand)) {
            if (searchField == null) {
                return;
            }
            searchField.setString("");
            return;
        } else if (command.equals(copyCommand)) {
            if (searchField == null) {
                return;
            }
            String inputString = searchField.getString();
            // An empty field leaves the clipboard text as it was.
            if (inputString == null || inputString.length() <= 0) {

                return;
            }
            TextInserter.setPendingText(inputString);
            return;
        } else if (command.equals(searchPasteCommand)) {
            if (searchField == null) {
                return;
            }

            int maxLength = searchField.getMaxSize();
            int cursorPos = searchField.getCaretPosition();
            String pasteText = TextInserter.getPendingText();
            String currentField = searchField.getString();
            // Inserts at the caret and cuts the result to the field's max size. Example: "abcd"
            // with caret 2, pasting "XYZ" into a 5-character field gives "abXYZcd", which is cut
            // to "abXYZ".
            String pasteInputString = currentField.substring(0, cursorPos) + pasteText + currentField.substring(cursorPos);
            if (pasteInputString.length() > maxLength) {
                pasteInputString = pasteInputString.substring(0, maxLength);
            }
            searchField.setString(pasteInputString);
            return;
        }

        if (command.equals(backCommand)) {
            screenManager.restoreScreen();
            return;
        }

        if (command.equals(detailsCommand)) {
            // Opens gateway string 3 in the current window, or in a new one when the home window
            // is selected.
            openUrlInWindow(-1, -1, ServerGateway.getString(3));
            screenManager.restoreScreen();
            return;
        }
        //Concerning url through link
        if (command == exitCancelCommand) {
            // When an update is forced, cancelling the notice exits the app instead of returning
            // to it.
            if (navigation.isForceUpdate()) {
                exitToLauncher();
                return;
            }
            screenManager.restoreScreen();
            return;
        }

        if (command == exitOkCommand) {
            String urlString = navigation.getUpdateUrl();
            if (urlString != null) {
                try {
                    if (urlString.indexOf("://") < 0) {
                        urlString = "http://" + urlString;
                    }
                    urlString = UrlHelper.encodeQuery(urlString, true);
                    screenManager.getMidlet().platformRequest(urlString);
                    // Exits right after the platform request. If no handler is found, the
                    // exception is printed and the app stays open.
                    exitToLauncher();
                } catch (ConnectionNotFoundException te) {
                    te.printStackTrace();
                }
                return;
            }
            screenManager.restoreScreen();
            return;
        }


        //concerning color theme operation
        if (command.equals(themeSaveCommand)) {
            int prev_index = ColorTheme.getTheme();
            ColorTheme.setTheme(themeChoice.getSelectedIndex());
            // Writes the store only when the theme actually changed.
            if (prev_index != ColorTheme.getTheme()) {
                RmsUtil.getPrimaryStore().setInt(65538, ColorTheme.getTheme());
            }
            screenManager.restoreScreen();

            if (Settings.getInstance().isLoaded()) {
                GameCanvas.getInstance().showMessage("0 - Change Theme");
            }
            return;
        } else if (command.equals(themeBackCommand)) {
            screenManager.restoreScreen();
            return;
        }


        if (command.equals(refreshOkCommand)) {
            String topText = ((TextBox) displayable).getString();
            if (topText != null && topText.length() > 0) {
                try {
                    int lefto = Integer.parseInt(topText);
                    // Intervals under 20 seconds show a 2-second alert and leave the text box open
                    // for another try.
                    if (lefto < 20) {
                        Alert alert = new Alert("");
                        alert.setString("The interval should be 20 seconds at least. ");
                        alert.setTimeout(2000);
                        screenManager.showScreen(alert, false);
                        return;
                    }
                    Screen he1 = statusBar.getSelected();
                    ((WebPageScreen) he1).controller.setProgress(lefto);
                    screenManager.restoreScreen();
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
        } else if (command.equals(refreshCancelCommand)) {
            screenManager.restoreScreen();
            return;
        }
    }

    public final void startBackgroundTask() {
        // Starts worker mode 2 on a new thread.
        MarkWorker markWorker = new MarkWorker(this, 2);
        markWorker.start();
    }

    public final void exitToLauncher() {
        // Clearing active also makes a later hibernate return without saving windows.
        this.active = false;
        ((MainMidlet) screenManager.getMidlet()).exitApp();
    }


    /**
     * Pushes every current Settings value into the renderer and Browser statics. renderer.reset
     * runs after all values are set, so the reflow uses them, and then the screen is repainted.
     */
    public final void applySettings() {
        Renderer renderer = Browser.getRenderer();
        Settings settings = Settings.getInstance();
        renderer.setFontSize(settings.fontSize);
        renderer.setLineSpacing(settings.lineSpacing);
        renderer.setStyleCode(settings.pageImageQuality);
        Browser.setPageImageQuality(settings.pageImageQuality);
        Browser.setCookiesEnabled(settings.cookiesEnabled);
        Browser.setLinkPrefetch(settings.linkPrefetch);
        StyleAttributes.underline = settings.showUnderline;
        renderer.reset();

        screenManager.repaintAll();
        Clock.networkSpeedup = settings.networkSpeedup;
        Browser.setAnimation(settings.animation);
    }

    private void onSmsResult(boolean success, int resultId) {
        // Only results tagged with this controller's smsResultId produce a dialog.
        if (resultId == smsResultId) {
            if (success) {
                statusBar.dialog.show("SMS sent", 1, smsSentId, true);
            } else {
                statusBar.dialog.show("SMS failed", 1, smsFailedId, true);
            }
        }
    }

    public final void showAbout() {
        // Static About form. Its Back command goes to the shared restoreScreen branch.
        Form localForm = new Form("About");
        localForm.append("Northwind iBrowser 2.0(Java)_Build0006\n\nCopyright @ 2011 Northwind.\nAll Rights Reserved.\n\nThis version is for mobiles with Java operation system. Northwind assumes no responsibility for any problems caused by using it on other operation system platforms. This software is free to download, install and use however operators will charge for mobile internet service. The installation and usage of this software should comply with Northwind iBrowser Permission Licence Agreement.");

        localForm.addCommand(backCommand);
        localForm.setCommandListener(this);
        screenManager.showScreen(localForm, true);
    }

    public final void showCallConfirm(String paramString) {
        String str = StringUtil.replaceFrom("Do you want to call %U?", 0, "%U", paramString);
        String title = "Notice: ";
        Form form = new Form(title);
        form.addCommand(confirmOkCommand);
        form.addCommand(confirmCancelCommand);
        form.append(str);
        form.setCommandListener(this);
        // The id is set before the form is shown, so the OK branch recognises the call confirm.
        pendingDialogId = 2005;
        screenManager.showScreen(form, true);
        telNumber = paramString;
    }

    public final void callConfirmed() {
        // A URL passed to callNumber is loaded into the current web window first and then cleared,
        // so it is used only once.
        if ((pendingUrl != null) && (pendingUrl.length() > 0)) {
            Screen he1 = statusBar.getSelected();
            if ((he1 instanceof WebPageScreen)) {
                ((WebPageScreen) he1).controller.setUrl(pendingUrl);
            }
            pendingUrl = "";
        }
        dialTel(telNumber);
    }

    private void dialTel(String tel) {
        try {
            String uri = "tel:" + tel;
            // Under MIDP, platformRequest returns true when the MIDlet must exit before the
            // request can be carried out. Only then is the exit notice shown.
            boolean dialing = screenManager.getMidlet().platformRequest(uri);
            if (!dialing) {
                return;
            } else {
                Alert alert = new Alert("Note: ", "Click OK to exit the program and start update. ", null, AlertType.INFO);
                screenManager.showAlert(alert);
            }
        } catch (ConnectionNotFoundException ce) {
            ce.printStackTrace();
        }
    }


    public final void showUpdateNotice() {
        // The OK and Cancel commands are handled in commandAction through navigation's update URL
        // and forced-update flag.
        Form notice = new Form("Note: ");
        notice.addCommand(exitOkCommand);
        notice.addCommand(exitCancelCommand);
        notice.append("Click OK to exit the program and start update. ");
        notice.setCommandListener(this);
        screenManager.showScreen(notice, false);
    }


    public final void refreshFirstPage() {
        LoginStatManager.refreshFavorites();
        LoginStatManager.refreshLayout();

        // Assumes window 0 is a WebPageScreen, as initialize creates it.
        UiScreen controller = ((WebPageScreen) statusBar.getItem(0)).controller;
        controller.setTitle(navigation.getServerAddress());
    }

    public final void showDialog(String str, int x, int y) {
        // Forwards the text, dialog type and dialog id to the bar's dialog, always with the final
        // flag true.
        statusBar.dialog.show(str, x, y, true);
    }

    public final void showThemeChooser() {
        themeChoice = new ChoiceGroup("", Choice.EXCLUSIVE, themeNames, null);
        // When settings are loaded, the title advertises the 0 key shortcut. The save branch also
        // shows that hint.
        boolean e = Settings.getInstance().isLoaded();

        if (e) {
            themeForm = new Form("Theme [Press 0]");
        } else {
            themeForm = new Form("Change Theme");
        }

        themeForm.append(themeChoice);

        // Preselects the active theme, so ColorTheme.getTheme must return an index below the three
        // names.
        int index = ColorTheme.getTheme();
        themeChoice.setSelectedIndex(index, true);

        themeForm.addCommand(themeSaveCommand);
        themeForm.addCommand(themeBackCommand);
        themeForm.setCommandListener(this);

        screenManager.showScreen(themeForm, true);
    }

    public final void showInstructions() {
        Form helpForm = new Form("Instruction");

        helpForm.append("I. Mobile Settings\n1.If you are prompted with Network Connection frequently, please do the following.\n\nStart Northwind iBrowser in App list. Select Options -> Permissions (or similar settings, like App Internet Access like Internet Access and Network Access). Choose Prompt Once Only.\n\nII. Shortcut Description\nPress and hold the direction key to speed up the cursor move.\n\n[Classic]\n1: Page Up\n2: Forward\n3: Top\n4: Page Down\n5: Shortcut Menu\n6: End\n7: Switch to Left Window\n8: Refresh\n9: Switch to Right Window\n0: Change Skin\n*: Full Screen\n#: Window List\n\n[Scroll Page]\n1: Shortcut Menu\n2: Move Up\n3: Switch to Right Window\n4: Page Up\n5: OK\n6: Page Down\n7: Back\n8: Move Down\n9: Forward\n0: Homepage\n*: Refresh\n\nIII. Rating\nYou may need to pay for the network service. For detailed rates, please consult your service provider. \n\nIV. Program Settings\nFont Size: \n\nLine Space: Specify the space between two lines.\n\nLink Underlined: Set whether or not hyperlinked text appears underlined \n\nImage Display: If disabled, only description text of images will appear.\n\nClock: Show current time at the bottom of screen\n\nPage Prefetch: If enabled, while you are browsing a webpage, the browser will automatically pre-fetch a subsequent page and open it without delay. \n\nCookies: Cookies are encrypted data stored in the device to identify the user. It's recommended to enable it. \n\nShortcuts: Select from the two preset shortcut styles, Classic and Flipping. Each style provides different shortcut settings. \n\nAuto-complete: Whether to enable auto-complete\n\n5. Others \nAuto-complete: You can save your frequent accounts, and enable auto-complete when you need to enter account. Account and password are encrypted to ensure security. ");

        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        screenManager.showScreen(helpForm, true);
    }

    public final void showLoadingScreen() {
        SplashScreen loading = new SplashScreen(1);
        screenManager.setScene(loading, false);
    }


    public static void flushFoStore() {
        SettingsMenu.getInstance().showSettings();
    }

    public static void showShortcutSettings() {
        ShortcutSettings.getInstance().show();
    }

    public final void showBookmarks(int flag) {
        showBookmarksAndHistory(flag, 1);
    }

    public static void showMenu(int dummy) {
        // The argument is ignored. Constructing DownloadHistory with 2 is the whole action.
        new DownloadHistory(2);
    }

    public static void addBookmark(String url, String fav) {
        BookmarkScreen bs;
        byte destFlag = 0;
        // Destination flag 0 with open type 1.
        bs = new BookmarkScreen(destFlag, 1);
        bs.addBookmark(url, fav);
    }

    public static boolean canAddBookmark() {
        byte destFlag = 0;
        new BookmarkScreen(destFlag, 1);
        Vector fobook = BookmarkScreen.getBookmarkList();
        int counter = fobook.size();
        // The cap is 50: it returns false once the static bookmark list holds 50 or more entries.
        if (counter >= 50) {
            return false;
        } else {
            return true;
        }
    }

    public static void clearFoStore() {
        SettingsMenu.getInstance().showClearHistory();
    }

    public final void showHistory(int flag) {
        showBookmarksAndHistory(flag, 0);
    }


    /**
     * Both tabs share one open type. The tab argument is passed to selectTab, which is given 1 by
     * showBookmarks and 0 by showHistory.
     */
    private static void showBookmarksAndHistory(int dummy, int tab) {
        int openType = dummy;
        TabbedScreen ts = new TabbedScreen();
        BookmarkScreen bs;
        bs = new BookmarkScreen((byte) 0, openType);
        bs.title = "Bookmarks";
        ts.firstTab = bs;

        ts.addItem(bs);
        // Each tab is laid out after it has been added to the tabbed screen.
        bs.layout2();

        HistoryScreen hs = new HistoryScreen(openType);
        hs.title = "History";

        ts.secondTab = hs;
        ts.addItem(hs);
        hs.layoutList();

        ts.setDirty(true);
        ts.selectTab(tab);
        ts.show();
    }

    public static void showTabs(int flag) {
        UrlInputScreen tabList = new UrlInputScreen(flag);
        tabList.show();
    }

    public static void openPage(PageRequest pr) {
        FileBrowserScreen fileBrowser = new FileBrowserScreen();
        fileBrowser.startPick(pr, "浏览");
    }

    public static void openPageWithTitle(PageRequest pr, String url) {
        FileBrowserScreen fileBrowser = new FileBrowserScreen();
        fileBrowser.startSave(pr, url, false, "浏览");
    }

    public final void sendSmsRequest(String number, String content, String command, String title) {
        // A null or empty number or content returns without storing anything, so older SMS fields
        // stay as they were.
        if (number == null || content == null) {
            return;
        }

        if (number.length() == 0 || content.length() == 0) {
            return;
        }
        smsNumber = number;
        smsText = content;
        smsTag = command;

        if ((title == null || title.length() == 0)) {
            // The default prompt puts the raw number into the "%U" placeholder.
            title = StringUtil.replaceFrom("Do you want to send SMS to %U?", 0, "%U", number);
        }

        // Type 2 dialog under sendConfirmId. Sending is left to whoever handles that dialog's
        // answer.
        statusBar.dialog.show(title, 2, sendConfirmId, true);
    }

    public final void callNumber(String url, String number, String title) {
        // Both values are kept so that callConfirmed can load the URL and dial after the dialog is
        // confirmed.
        pendingUrl = url;
        telNumber = number;
        String text5;
        if (title != null && title.length() != 0) {
            text5 = title;
        } else {
            text5 = StringUtil.replaceFrom("Do you want to call %U?", 0, "%U", number);
        }
        statusBar.dialog.show(text5, 2, callConfirmId, true);
    }

    public final void startDownload(DownloadTask task) {
        int num_windows = statusBar.size2();
        Screen current = null;
        int downloadWindowPos = -1;

        //check status_bar and traversal for a previous downloading
        for (int position = statusBar.size2() - 1; position > 0; position--) {
            current = statusBar.getItem(position);
            if (current instanceof TaskScreen) {
                downloadWindowPos = position;
                break;
            }
        }

        //find task succeed
        if (downloadWindowPos >= 0) {
            current = statusBar.getItem(downloadWindowPos);
            if (task != null) {
                // When the list is full but canAddTask allows it, the task goes to the
                // downloadManager field and the method returns without reselecting. When it is
                // refused, a full-list dialog appears.
                if (TaskScreen.isTaskListFull()) {
                    if (TaskScreen.canAddTask()) {
                        downloadManager.addTask(task);
                    } else {
                        statusBar.dialog.show("Task list is full. Please remove some first.", 2, taskListFullId, true);
                    }
                    return;
                } else {
                    TaskScreen dask = (TaskScreen) current;
                    dask.addTask(task);
                }
            }
            // An existing download window is reselected even when no task was given.
            statusBar.selectItem(downloadWindowPos);
            return;
        }

        if (downloadManager == null) {
            downloadManager = new TaskScreen(num_windows + 1, "Download Management");
        }
        // A new or reused manager is appended at the end of the bar and selected.
        statusBar.insertItem(downloadManager, num_windows);
        statusBar.selectItem(num_windows);

        if (task != null) {
            if (!TaskScreen.isTaskListFull()) {
                downloadManager.addTask(task);
            } else {
                if (TaskScreen.canAddTask()) {
                    downloadManager.addTask(task);
                } else {
                    statusBar.dialog.show("Task list is full. Please remove some first.", 2, taskListFullId, true);
                }
            }
        } else {
            // With no task, the bar is only switched to mode 3 and marked dirty, unless it is in
            // mode 1.
            if (1 != statusBar.mode) {
                statusBar.setMode(3);
                statusBar.setDirty(true);
            }
        }
    }

    public final void openSearchUrl(String queryString) {
        String hostname = ServerGateway.getString(0);
        // The query is appended directly to gateway string 0 without encoding.
        openUrlAuto(1, null, new StringBuffer(String.valueOf(hostname)).append(queryString).toString());
    }

    public final void openUrlAuto(int f, String url_prefix, String url) {
        // The kind and prefix arguments are ignored. Every call opens a new window with -1 for
        // both statistics fields.
        openUrlInNewWindow(-1, -1, url);
    }

    public final void openLink(String theUrl) {
        String url = null;
        if (theUrl != null) {
            // With explicit text, the text is saved in pendingText and the gateway's token URL is
            // opened.
            this.pendingText = theUrl;
            url = ServerGateway.getTokenUrl();
        } else {
            // Otherwise the current page's link info is read, which assumes a web window is
            // selected. Type 2 opens the footer URL and any other type the token URL.
            this.linkInfo = ((WebPageScreen) this.statusBar.getSelected()).controller.getPage();
            if (this.linkInfo != null) {
                if (this.linkInfo.type == 2) {
                    url = ServerGateway.getFooter();
                } else {
                    url = ServerGateway.getTokenUrl();
                }
            }
        }
        openUrlInNewWindow(-1, -1, url);
    }

    public static void showList() {
        BookmarkScreen ss = new BookmarkScreen((byte) 1, 1);
        ss.layout2();
    }

    public static void addBookmarkWithTitle(String url, String title, String url2) {
        BookmarkScreen res = new BookmarkScreen((byte) 1, 1);
        res.addAccount(url, title, url2);
    }

    public final boolean submitFormField(String name, String value) {
        Screen current = statusBar.getSelected();
        boolean loginSuccess = false;
        if ((current instanceof WebPageScreen)) {
            // Returns false unless the selected window is a web page that accepts the name/value
            // pair.
            loginSuccess = ((WebPageScreen) current).controller.hasPermission(name, value);
        }
        return loginSuccess;
    }

    public final void startApp(MIDlet midlet1) {
        this.midlet = midlet1;
        if (this.firstLaunch) {
            this.firstLaunch = false;
            // Binds the canvas to the MIDlet, shows splash type 0 and makes the canvas current
            // before starting it.
            GameCanvas canvas = GameCanvas.getInstance().setMidlet(this.midlet);
            SplashScreen splash = new SplashScreen(0);
            canvas.setScene(splash, false);

            Display.getDisplay(this.midlet).setCurrent(canvas);
            canvas.start();

            // Worker mode 1 runs on its own thread, so startup work does not block startApp.
            MarkWorker markWorker = new MarkWorker(this, 1);
            markWorker.start();
        }
    }

    public final void refreshDisplay() {
        screenManager.reset();
    }

    public final void shutdown() {
        // The browser thread stops first. The recent-file save ignores failures so that shutdown
        // continues.
        Browser.stopThread();
        try {
            RecentFileStore.getInstance().save();
        } catch (Exception exception) {
        }

        StatsCollector.getInstance().flush();
        // Hibernate runs before the canvas is stopped and the stores are unloaded and closed.
        hibernate();

        screenManager.stop();
        Browser.cleanup();
        CookieManager.getInstance().shutdown();
        BookmarkStore bs = BookmarkStore.getInstance();
        bs.unload();
        RmsUtil.getPrimaryStore().close();
    }


    public final void validateNumber() {
        // Nothing is sent unless both fields are set, the number has at most 20 characters, and
        // every character is a digit. Example: "123a" fails the digit check and the method returns
        // silently.
        if (smsText == null || smsNumber == null) {
            return;
        }
        // Enforce maximum length
        if (smsNumber.length() > 20) {
            return;
        }

        // Verify each character is a digit
        boolean allDigits = true;
        char[] chars = smsNumber.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!Character.isDigit(chars[i])) {
                allDigits = false;
                break;
            }
        }
        if (allDigits) {
            // All digits - send in the background
            MarkWorker w = new MarkWorker(this, 3);
            w.start();
        }
    }

    public final void showHelp() {
        openUrlAuto(1, null, ServerGateway.getAltHost());
    }

    public final void showRefreshInterval() {
        // Starts at "30", accepts up to 6 characters, with numeric input only.
        TextBox textbox = new TextBox("Set refresh interval (by second)", "30", 6, TextField.NUMERIC);
        textbox.addCommand(refreshOkCommand);
        textbox.addCommand(refreshCancelCommand);
        textbox.setCommandListener(this);
        screenManager.showScreen(textbox, false);
    }

    public static void showSettings(int i) {
        // Opens the speed-dial editor for slot i.
        SpeedDialScreen sd = new SpeedDialScreen();
        sd.openEditor(i);
    }

    public final void rememberBookmark(String title, String url) {
        // Reloads from the store first, so the check and the save work on the persisted list, not
        // on stale memory.
        loadBookmarks();
        if (url == null || url.length() == 0) {
            return;
        }

        // Normalize title
        if (title == null) {
            title = "";
        }

        // Create entry
        String[] entry = new String[2];
        entry[0] = title.trim();
        entry[1] = url.trim();

        // Check if already exists (by URL)
        for (int i = 0; i < bookmarks.size(); i++) {
            String[] item = (String[]) bookmarks.elementAt(i);

            // Skip if URL already saved
            if (entry[1].equals(item[1])) {
                return;
            }

            // For certain URL patterns, try to match by ID
            String id1 = extractBookId(item[1]);
            String id2 = extractBookId(entry[1]);

            // URLs with the same non-empty bookid value replace the old entry in place, so its
            // position in the list is kept.
            if (!id1.equals("") && !id2.equals("") && id1.equals(id2)) {
                // Same book ID - update existing entry
                bookmarks.setElementAt(entry, i);
                saveBookmarks();
                return;
            }
        }

        // Enforce maximum bookmark limit (20)
        int maxBookmarks = 20;
        // The cap is 20. When full, the oldest entry at index 0 is dropped before the new one is
        // appended, so the size stays 20.
        if (bookmarks.size() >= maxBookmarks) {
            // Remove oldest (first) entry
            bookmarks.removeElementAt(0);
            bookmarks.addElement(entry);
            saveBookmarks();
        } else {
            // Add new entry
            bookmarks.addElement(entry);
            saveBookmarks();
        }
    }


    /**
     * Returns the text between "bookid=" and the next "&". Example: "a?bookid=42&p=1" gives "42".
     * Without "bookid=", or without a later "&", substring throws, the exception is swallowed and
     * the result is "".
     */
    private static String extractBookId(String url) {
        String queryParam = "bookid=";
        String bookId = "";
        try {
            String queryString = url.substring(url.indexOf(queryParam));
            int paramEnd = queryString.indexOf("&");
            bookId = queryString.substring(queryParam.length(), paramEnd);
        } catch (Exception exception) {
        }
        return bookId;
    }

    private void saveBookmarks() {
        // Writes the whole list under the same byte key that loadBookmarks reads.
        BookmarkStore.getInstance().save(bookmarks, (byte) 100);
    }

    public final Vector loadBookmarks() {
        if (bookmarks == null) {
            bookmarks = new Vector();
        }
        // Clears the list before loading, so stored entries are not appended to old ones.
        bookmarks.removeAllElements();
        BookmarkStore.getInstance().load(bookmarks, (byte) 100);
        return bookmarks;
    }

    public final boolean matchesFilter(String url) {
        boolean hasKeyword = false;
        boolean hasBookId = false;

        // Lazy load keywords if empty
        if (filterKeywords.size() == 0) {
            // Loads only while the list is empty, so if no keywords are stored, the load is tried
            // again on every call.
            CipherKeys.loadStringList(filterKeywords, 524313);
        }

        // Check if URL contains any keyword
        for (int i = 0; i < filterKeywords.size(); i++) {
            String keyword = (String) filterKeywords.elementAt(i);
            // Blank keywords are skipped, so an empty entry cannot match every URL.
            if (!keyword.trim().equals("") && url.indexOf(keyword) != -1) {
                hasKeyword = true;
                break;
            }
        }

        // Check if URL contains "bookid="
        if (url.indexOf("bookid=") != -1) {
            hasBookId = true;
        }

        // Require both conditions to be true
        if (hasKeyword && hasBookId) {
            return true;
        }
        return false;
    }

    public final void showWelcome() {
        openUrlAuto(1, null, ServerGateway.getRootPath());
    }

    static void sendSms(MainController mainController) {
        MessageConnection messageconnect = null;
        String destination = null;
        try {
            destination = "sms://" + mainController.smsNumber;
            messageconnect = (MessageConnection) Connector.open(destination);
            TextMessage txtmessage = (TextMessage) messageconnect.newMessage(MessageConnection.TEXT_MESSAGE);
            txtmessage.setPayloadText(mainController.smsText);
            if (destination != null) {
                txtmessage.setAddress(destination);
            }
            messageconnect.send(txtmessage);
            // Success and any exception are both reported with smsResultId, so exactly one result
            // dialog follows each attempt.
            mainController.onSmsResult(true, mainController.smsResultId);
        } catch (Exception ex) {
            mainController.onSmsResult(false, mainController.smsResultId);
        } finally {
            // The connection is closed in finally on both paths, and close errors are ignored.
            if (messageconnect != null) {
                try {
                    messageconnect.close();
                } catch (Exception exc) {

                }
            }
        }
    }

}
