/*
 * Loads browser pages and their resources. It builds HttpRequest objects, registers each under a
 * Download entry in the page cache, and either passes them to the request sender or, for locally
 * built pages, parses the content here and posts the result to the event queue. A single lazily
 * created instance owns a worker thread that drains a message queue, sending task type 1 to the
 * homepage builder and type 2 to the rule-based loader. Public calls share the service references
 * taken from Manager, which refreshServices reads again. Failure paths hand the Download back
 * through releaseEntry, while a request passed to the sender returns the entry's uid and keeps the
 * entry.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Singleton loader: obtainInstance creates the one instance on first use, and the static
 * prefetchLink relies on that instance already existing.
 */
public final class PageLoader2 implements RecordStore2, LoadListener, Runnable, Lifecycle {
    /**
     * Download entries keyed by page name; most methods fetch an entry with getEntry and give it
     * back with releaseEntry(entry, true).
     */
    private EntryCache pageCache;
    private Manager appContext;
    private MemCache resourceCache;
    /**
     * Rule store queried in loadFromRules with the key CacheUtil.joinKey(rulesKey, resourceKey).
     */
    private ResourceCache2 redirectRules;
    /**
     * Receives every outgoing request through fetch, either from execute or directly from copy.
     */
    private Clock requestSender;
    private StatsCollector methodTable;
    /**
     * Event queue that carries the progress, error and result messages posted by this class.
     */
    private EventQueue dispatcher;
    private SessionCache cookieStore;
    /**
     * Consumed only by run; it is created before the worker starts, so the thread never sees it
     * null.
     */
    private MessageQueue taskQueue;
    private Thread worker;
    /**
     * Loop flag for run; the worker ends after its current turn once this is false.
     */
    private boolean running;
    private static PageLoader2 instance;

    /**
     * Resolves every service from Manager and then starts the worker. Starting the thread last
     * means run already sees the queue and the service fields assigned.
     */
    private PageLoader2() {
        pageCache = null;
        appContext = null;
        resourceCache = null;
        redirectRules = null;
        requestSender = null;
        methodTable = null;
        dispatcher = null;
        cookieStore = null;
        taskQueue = new MessageQueue();
        running = false;
        running = true;
        appContext = Manager.instance();
        resourceCache = appContext.getResourceCache().getMemCache();
        redirectRules = appContext.getResourceCache().getSessionCache();
        requestSender = appContext.getCacheHandle();
        methodTable = appContext.getBridge();
        dispatcher = appContext.getEventQueue();
        pageCache = appContext.getSessions();
        cookieStore = appContext.getSessionCache();
        // The worker thread is started from inside the constructor, so creating the singleton also
        // starts background processing.
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Returns the singleton through its RecordStore2 interface and creates it if needed.
     */
    public static RecordStore2 getInstance() {
        return obtainInstance();
    }

    protected static PageLoader2 obtainInstance() {
        if (instance == null) {
            instance = new PageLoader2();
        }
        return instance;
    }

    /**
     * Reads the same eight service references that the constructor reads, so callers can pick up
     * whatever Manager currently returns. The worker thread and the task queue are left untouched.
     */
    protected final void refreshServices() {
        appContext = Manager.instance();
        resourceCache = appContext.getResourceCache().getMemCache();
        redirectRules = appContext.getResourceCache().getSessionCache();
        requestSender = appContext.getCacheHandle();
        methodTable = appContext.getBridge();
        dispatcher = appContext.getEventQueue();
        pageCache = appContext.getSessions();
        cookieStore = appContext.getSessionCache();
    }

    /**
     * Worker loop: it takes a task, dispatches it by type and ignores any other type. Every
     * exception is swallowed, so one failing task does not end the thread.
     */
    public final void run() {
        while (this.running) {
            try {
                // A null result skips to the next turn. The task's pair holds the arguments in the
                // order the target method expects.
                PairComparator task = (PairComparator) this.taskQueue.take(0, null, 0L);
                if (task == null) {
                    continue;
                }
                ArgList args = task.pair;
                switch (task.type) {
                    case 1:
                        // Type 1: argument 0 is the homepage name and argument 1 is its HTML, both
                        // passed to loadHomepageData.
                        this.loadHomepageData((String) args.get(0), (String) args.get(1));
                        continue;
                    case 2:
                        // Type 2: five arguments in loadFromRules order, with the last one being
                        // the POST body bytes.
                        this.loadFromRules((String) args.get(0), (String) args.get(1), (String) args.get(2),
                                (String) args.get(3), (byte[]) args.get(4));
                        continue;
                    default:
                        continue;
                }
            } catch (Exception e) {
                // keep the worker alive
            }
        }
    }

    /**
     * Plain GET through store, with no headers, body, connection or chunked encoding.
     */
    public final String getRecord(String name, String url) {
        return this.store(name, url, "GET", null, null, null, false);
    }

    /**
     * Builds a kind 51 request and runs it through execute with useProtocolFallback set, so any
     * existing entry for name is replaced. The chunked flag is set only when enableEncryption is
     * true and CipherKeys accepts the URL's host. A null conn keeps the request's own connection.
     */
    public final String store(String name, String url, String method, Hashtable headers, byte[] body, PendingBuffer conn, boolean enableEncryption) {
        HttpRequest v0 = new HttpRequest(51, url, body);
        v0.setHeaders(headers);
        v0.setMethod(method);
        if (enableEncryption) {
            if (CipherKeys.isTrustedHost(UrlHelper.getHostName(url))) {
                v0.chunked = true;
            }
        }

        if (conn != null) {
            v0.connection = conn;
        }

        return this.execute(name, v0, true, false);
    }

    /**
     * Like store, but it always marks the request secure and attaches formFields. It never sets a
     * connection or the chunked flag.
     */
    public final String storeAll(String name, String url, String method, Hashtable headers, byte[] body, Vector formFields) {
        HttpRequest v0 = new HttpRequest(51, url, body);
        v0.setHeaders(headers);
        v0.setMethod(method);
        v0.setSecure(true);
        v0.fields = formFields;
        return this.execute(name, v0, true, false);
    }

    /**
     * Derives the method from the body. A non-empty body forces POST and adds a form content type
     * if none is set; a null or zero-length body forces GET. Silent requests get 5 retries and
     * others 10. Caching is only ever turned on here, for hosts ServerGateway lists, and never
     * turned off.
     */
    private static void prepareHeaders(HttpRequest request) {
        // The kind is reset to 51 even if the caller used another kind, which is why copy()
        // sets 55 again afterwards.
        request.setKind(51);
        byte[] body = request.getBody();
        if (body != null && body.length > 0) {
            request.setMethod("POST");
            String contentType = request.getHeader("Content-Type");
            // A Content-Type made only of whitespace counts as missing and is replaced by the form
            // default.
            if (contentType == null || contentType.trim().equals("")) {
                request.putHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        } else {
            request.setMethod("GET");
        }

        request.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
        if (request.isSilent()) {
            request.setRetryCount(5);
        }
        else {
            request.setRetryCount(10);
        }

        if (ServerGateway.containsName(UrlHelper.getHostName(request.getUrl()))) {
            request.setCacheEnabled(true);
        }
    }

    /**
     * Always returns a newly created Download. Before that it releases the caller's previous
     * entry, removes the name from the loader and evicts any cached entry under key, so the new
     * entry is the only one under that name when addEntry runs. The new entry starts with the
     * request's URL as referer and the request's key.
     */
    private Download createCacheEntry(Download previousEntry, String key, HttpRequest request) {
        if (previousEntry != null) {
            this.pageCache.releaseEntry(previousEntry, true);
        }

        Manager.instance().getLoader().removeByName(key);
        if (this.pageCache.getEntry(key) != null) {
            this.pageCache.evictEntry(key);
        }

        Download newEntry = new Download();
        newEntry.name = key;
        newEntry.setReferer(request.getUrl());
        newEntry.setKey(request.getKey());
        this.pageCache.addEntry(newEntry);
        return newEntry;
    }

    /**
     * Returns null when StatsCollector has no entry type for the request kind (-1), and callers
     * treat that as failure. The request's content type becomes the entry name and its key becomes
     * the entry uid, which ties the response back to the entry. A label is generated only if none
     * exists.
     */
    private HttpRequest attachCacheEntry(Download entry, HttpRequest request) {
        int entryType = StatsCollector.toEntryType(request.getKind());
        if (entryType == -1) {
            return null;
        }

        request.setContentType(entry.name);
        request.setKey(entry.uid);
        if (request.getLabel() == null) {
            request.setLabel(CacheUtil.nextIdString());
        }

        this.pageCache.addChild(entry.name, request);
        return request;
    }

    /**
     * Central send path; it returns the entry uid when the request reaches the sender and null
     * otherwise. With useProtocolFallback a fresh entry replaces any existing one under key;
     * without it an existing entry is required, or the request is rejected.
     * allowSecureResourceCheck is copied into entry.done and suppresses the start message.
     */
    protected final String execute(String key, HttpRequest request, boolean useProtocolFallback, boolean allowSecureResourceCheck) {
        boolean releaseEntry = false;
        Download entry = null;
        // Breaking out of this block jumps to the final cleanup, which releases the entry only
        // when releaseEntry was set.
        rejected: {
            try {
                entry = this.pageCache.getEntry(key);
                // Missing or empty URL: a silent request is dropped quietly. Otherwise error 6002
                // is queued and showError receives 5010, with a temporary Download named key if
                // the cache had none.
                if (request == null || request.getUrl() == null || request.getUrl().length() <= 0) {
                    if (request != null && request.isSilent()) {
                        break rejected;
                    }
                    request.setErrorCode(6002);
                    this.dispatcher.enqueueText(6002, request.getContentType(), request.getKey(), (String) null, 5);
                    if (entry == null) {
                        entry = new Download();
                        entry.name = key;
                    }
                    PageLoader.getInstance().showError(entry, 5010, request.getUrl());
                    releaseEntry = true;
                    break rejected;
                }

                if (useProtocolFallback) {
                    Download newEntry = this.createCacheEntry(entry, key, request);
                    if (entry != null && entry == newEntry) {
                        return entry.uid;
                    }
                    entry = newEntry;
                    newEntry.setFlag2(request.isSilent());
                } else if (entry == null) {
                    releaseEntry = true;
                    break rejected;
                }

                // The entry is unpaused before attaching, and its done flag records whether the
                // secure resource check was allowed.
                entry.paused = false;
                entry.done = allowSecureResourceCheck;
                if (this.attachCacheEntry(entry, request) != null) {
                    // Ampersand escapes are removed before the protocol type is read, so both the
                    // check and the sender use the unescaped URL.
                    String url = UrlHelper.unescapeAmpersand(request.getUrl(), 0);
                    request.setUrl(url);
                    // Only protocol types 1, 5 and 9 are sent; any other type returns null.
                    switch (UrlHelper.getProtocolType(url)) {
                        case 1:
                        case 5:
                        case 9: {
                            // For non-silent requests without the secure check, kind 51 posts
                            // message 510 and kind 57 posts 710. For example, a visible
                            // fetchResource request (kind 57) posts 710.
                            if (request.getKind() == 51 || request.getKind() == 57) {
                                if (!allowSecureResourceCheck && !request.isSilent()) {
                                    int messageId = 510;
                                    if (request.getKind() == 57) {
                                        messageId = 710;
                                    }
                                    this.dispatcher.enqueueList(messageId, request.getContentType(), request.getKey(), (Vector) null, 5);
                                }
                                // Only kind 51 goes through prepareHeaders. The compression
                                // setting then becomes the request's aborted flag, except for
                                // silent requests, which always get false.
                                if (request.getKind() == 51) {
                                    prepareHeaders(request);
                                    boolean compress = Config.compressionEnabled;
                                    if (request.getKind() == 57) {
                                        compress = false;
                                    }
                                    request.setAborted(compress);
                                    if (request.isSilent()) {
                                        request.setAborted(false);
                                    }
                                }
                            }
                            this.requestSender.fetch(request);
                            return entry.uid;
                        }
                        default:
                            return null;
                    }
                }
            } catch (Exception e) {
                try {
                    if (entry != null) {
                        this.pageCache.releaseEntry(entry, true);
                    }
                    return null;
                } catch (Exception e1) {
                    return null;
                }
            } catch (Throwable e) {
                try {
                    if (entry != null && releaseEntry) {
                        this.pageCache.releaseEntry(entry, true);
                    }
                } catch (Exception e1) {
                }
                throw e;
            }
            // Reached when attachCacheEntry returns null: the unsupported request's entry is
            // released and null returned.
            try {
                if (entry != null) {
                    this.pageCache.releaseEntry(entry, true);
                }
            } catch (Exception e) {
            }
            return null;
        }
        try {
            if (entry != null && releaseEntry) {
                this.pageCache.releaseEntry(entry, true);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds a page from a stored rule instead of the network. When no rule exists for
     * joinKey(rulesKey, resourceKey), it returns null and does nothing else. Otherwise it creates
     * a fresh entry, feeds the rule's data to a kind 51 request as its response text, and hands
     * the request to the cookie store. It returns null on every path that gets past the identity
     * check.
     */
    private String loadFromRules(String rulesKey, String resourceKey, String resourceUrl,
            String parentUrl, byte[] postData) {
        boolean releaseEntry = false;
        Download entry = null;
        failed: {
            done: {
                try {
                    String ruleKey = CacheUtil.joinKey(rulesKey, resourceKey);
                    if (!this.redirectRules.contains(ruleKey)) {
                        break done;
                    }

                    // The request URL is resourceKey and its Referer is resourceUrl. postData
                    // becomes the request body.
                    HttpRequest request = new HttpRequest(51, resourceKey, postData);
                    request.putHeader("Referer", resourceUrl);
                    entry = this.pageCache.getEntry(rulesKey);
                    Download newEntry = this.createCacheEntry(entry, rulesKey, request);
                    if (entry != null && entry == newEntry) {
                        return entry.name;
                    }
                    entry = newEntry;

                    CacheEntry2 rule = this.redirectRules.get(ruleKey);
                    if (rule == null) {
                        break done;
                    }

                    // Priority 1 marks the content as WML; every other value is served as HTML.
                    if (rule.priority == 1) {
                        request.putHeader("Content-Type", "text/vnd.wap.wml");
                    }
                    else {
                        request.putHeader("Content-Type", "text/html");
                    }

                    // The rule's data stands in for a network response. Its url becomes the entry
                    // encoding and its priority the entry state, and the entry is marked cancelled
                    // and paused.
                    request.setResponseText(rule.data, false);
                    entry.setEncoding(rule.url);
                    entry.setState(rule.priority);
                    entry.cancelled = true;
                    entry.paused = true;
                    // No data means an error page. A negative rule.index becomes 5011; otherwise
                    // the index itself is the error code, so index 7 shows error 7.
                    if (rule.data == null) {
                        int errorCode;
                        if (rule.index < 0) {
                            errorCode = 5011;
                        } else {
                            errorCode = rule.index;
                        }
                        PageLoader.getInstance().showError(entry, errorCode, resourceKey);
                        releaseEntry = true;
                        break done;
                    }

                    // On success the entry keeps the request's final URL and key, and the entry
                    // stays held because releaseEntry is still false at the done exit.
                    if (this.attachCacheEntry(entry, request) != null) {
                        entry.setReferer(request.getUrl());
                        entry.setKey(request.getKey());
                        this.cookieStore.onResponse(request);
                        break done;
                    }
                } catch (Exception e) {
                    break failed;
                } catch (Throwable e) {
                    try {
                        if (entry != null && releaseEntry) {
                            this.pageCache.releaseEntry(entry, true);
                        }
                    } catch (Exception e1) {
                    }
                    throw e;
                }
                // Reached when attachCacheEntry returns null: the entry is released.
                try {
                    if (entry != null) {
                        this.pageCache.releaseEntry(entry, true);
                    }
                } catch (Exception e) {
                }
                return null;
            }
            try {
                if (entry != null && releaseEntry) {
                    this.pageCache.releaseEntry(entry, true);
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }
        // Exception path: any entry obtained is released.
        try {
            if (entry != null) {
                this.pageCache.releaseEntry(entry, true);
            }
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Runs loadHomepageData on the caller's thread; enabled is not read.
     */
    public final void setFlag(String id, String url, boolean enabled) {
        this.loadHomepageData(id, url);
    }

    private String loadHomepageData(String homeName, String htmlContent) {
        Download entry = null;
        try {
            HttpRequest request = new HttpRequest(51, "app://homepage/", null);
            // The aborted flag is cleared explicitly; this request never reaches execute, where
            // that flag would otherwise be set.
            request.setAborted(false);
            request.setResponseText(htmlContent, false);
            entry = this.pageCache.getEntry(homeName);
            Download newEntry = this.createCacheEntry(entry, homeName, request);
            if (entry != null && entry == newEntry) {
                return entry.name;
            }
            entry = newEntry;
            // Paused before attaching so the entry is not treated as a live network load.
            newEntry.paused = true;
            entry.setEncoding("utf-8");
            if (this.attachCacheEntry(entry, request) == null) {
                return null;
            }
            if (request.getResponseText() == null) {
                return null;
            }

            String html = request.getResponseText();
            HtmlParser parser = new WmlTagHandler(entry);
            System.currentTimeMillis();
            parser.parse(html);
            // The parser is reset after parsing. The areas it produced are held in entry.events
            // and searched by moreLabel below.
            parser.reset();

            // append a text item and a line break for every configured name/value pair
            Hashtable tableA = this.appContext.getTableA();
            // Items are added only when names and values have the same length. For example, names
            // {"A","B"} and values {"x",""} give two text nodes, and the second one's map text
            // falls back to "B".
            if (tableA != null && tableA.size() > 0) {
                Enumeration items = tableA.elements();
                while (items.hasMoreElements()) {
                    ResourceInfo info = (ResourceInfo) items.nextElement();
                    String itemKey = info.key;
                    String[] names = info.names;
                    String[] values = info.values;
                    int length = names.length;
                    if (entry != null && entry.events != null && names != null && values != null
                            && length == values.length) {
                        for (int i = 0; i < entry.events.size(); i++) {
                            ImageArea area = (ImageArea) entry.events.elementAt(i);
                            // The break stops after the first area whose moreLabel matches, so
                            // only that area receives the items.
                            if (area.moreLabel.equals(itemKey)) {
                                for (int j = 0; j < length; j++) {
                                    TextNode textNode = new TextNode();
                                    textNode.setType((short) -246);
                                    String name = names[j];
                                    textNode.chars = name == null ? null : name.toCharArray();
                                    ImageMap map = new ImageMap();
                                    map.setType((short) -464);
                                    String value = values[j];
                                    // An empty value falls back to the name; when both are empty,
                                    // text3 stays unset.
                                    if (value != null && value.length() > 0) {
                                        map.text3 = value.toCharArray();
                                    } else {
                                        String fallback = names[j];
                                        if (fallback != null && fallback.length() > 0) {
                                            map.text3 = fallback.toCharArray();
                                        }
                                    }
                                    textNode.addChild(map);
                                    area.addChild(textNode);
                                    Node lineBreak = new Node();
                                    lineBreak.setType((short) -67);
                                    area.addChild(lineBreak);
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // Each table B item becomes one three-field ImageMap, added to the first area whose
            // label matches the item key.
            Hashtable tableB = this.appContext.getTableB();
            if (tableB != null && tableB.size() > 0) {
                Enumeration items = tableB.elements();
                while (items.hasMoreElements()) {
                    ResourceInfo info = (ResourceInfo) items.nextElement();
                    String itemKey = info.key;
                    short type = info.type;
                    String text = info.text;
                    String source = info.source;
                    String tooltip = info.tooltip;
                    if (entry != null && entry.events != null) {
                        for (int i = 0; i < entry.events.size(); i++) {
                            ImageArea area = (ImageArea) entry.events.elementAt(i);
                            if (area.moreLabel.equals(itemKey)) {
                                ImageMap map = new ImageMap((short) 196, 3);
                                map.data[0] = CodecUtils.intToBytes(0);
                                map.data[1] = CodecUtils.stringToBytes(source);
                                map.text3 = text == null ? null : text.toCharArray();
                                map.data[2] = CodecUtils.stringToBytes(tooltip);
                                // Field 0 is written twice, and the type's short bytes written
                                // here replace the int written first.
                                map.data[0] = CodecUtils.shortToBytes(type);
                                area.addChild(map);
                                break;
                            }
                        }
                    }
                }
            }

            // fill the snapshot area with eight speed dial slots, four per row
            Vector dials = SpeedDialScreen.getDials();
            // The snapshot area is matched without regard to case, and every matching area
            // receives its own eight slots.
            String snapshotId = "mttsnapshot";
            if (entry != null && entry.events != null) {
                for (int i = 0; i < entry.events.size(); i++) {
                    ImageArea area = (ImageArea) entry.events.elementAt(i);
                    if (area.moreLabel.equalsIgnoreCase(snapshotId)) {
                        SnapshotItem[] slots = new SnapshotItem[8];
                        for (int j = 0; j < 8; j++) {
                            // The dials vector needs at least eight elements. Items stay at their
                            // list position j. One with a slot outside 0 to 7 leaves a gap; for
                            // example, the dial at j=3 with slot 9 yields a blank node recording
                            // position 3.
                            SnapshotItem item = (SnapshotItem) dials.elementAt(j);
                            if (item.slot >= 0 && item.slot < 8) {
                                slots[j] = item;
                            }
                        }

                        // Each slot is a type 1000 node with six fields: url, name, image URL,
                        // kind, flags and position. Blank slots use empty strings, zeros and j.
                        for (int j = 0; j < 8; j++) {
                            Node slot = new Node((short) 1000, 6);
                            if (slots[j] != null) {
                                slot.data[0] = CodecUtils.stringToBytes(slots[j].url);
                                slot.data[1] = CodecUtils.stringToBytes(slots[j].name);
                                slot.data[2] = CodecUtils.stringToBytes(slots[j].imageUrl);
                                slot.data[3] = CodecUtils.intToBytes(slots[j].kind);
                                slot.data[4] = CodecUtils.intToBytes(slots[j].flags);
                                slot.data[5] = CodecUtils.intToBytes(slots[j].slot);
                            }
                            else {
                                slot.data[0] = CodecUtils.stringToBytes("");
                                slot.data[1] = CodecUtils.stringToBytes("");
                                slot.data[2] = CodecUtils.stringToBytes("");
                                slot.data[3] = CodecUtils.intToBytes(0);
                                slot.data[4] = CodecUtils.intToBytes(0);
                                slot.data[5] = CodecUtils.intToBytes(j);
                            }

                            area.addChild(slot);
                            // A line break follows j=3 and j=7, which splits the eight slots into
                            // two rows.
                            if ((j + 1) % 4 == 0) {
                                Node lineBreak = new Node();
                                lineBreak.setType((short) -67);
                                area.addChild(lineBreak);
                            }
                        }
                    }
                }
            }

            // The stored fragment is used only when autoSave is on and the secondary store holds a
            // payload for that record id.
            if (Settings.getInstance().autoSave && RmsUtil.getSecondaryStore() != null
                    && RmsUtil.getSecondaryStore().getPayload(2097153) != null) {
                try {
                    byte[] record = RmsUtil.getSecondaryStore().getPayload(2097153);
                    // The record is decoded as modified UTF-8 and parsed into a separate Download,
                    // which serves only as a source for its root node.
                    String storedHtml = CodecUtils.decodeModifiedUtf(record, 0, record.length);
                    Download stored = new Download();
                    HtmlParser storedParser = new WmlTagHandler(stored);
                    storedParser.parse(storedHtml);
                    storedParser.popElement();
                    stored.setDestroyed(true);

                    // find the node linking to the page's last node: its parent or its previous sibling
                    Node lastNode = entry.findLastNode();
                    Node parent;
                    Node previous;
                    // previous ends up as the parent when lastNode is the first child; otherwise
                    // it is the sibling just before lastNode.
                    if (lastNode != null && (parent = lastNode.parent) != null) {
                        Node child = parent.firstChild;
                        if (child != null && child.equals(lastNode)) {
                            previous = parent;
                        } else {
                            // Walks the sibling chain until the next sibling is lastNode.
                            while (child.nextSibling != null && !child.nextSibling.equals(lastNode)) {
                                child = child.nextSibling;
                            }
                            previous = child;
                        }
                    } else {
                        previous = null;
                    }

                    // replace the last node with the stored fragment's root
                    if (lastNode != null && previous != null) {
                        Node lastParent = lastNode.parent;
                        Node next = lastNode.nextSibling;
                        Node root = stored.getRoot();
                        // The root takes over lastNode's parent and next sibling, and the single
                        // link that pointed at lastNode is redirected. For children A, B, L, C,
                        // previous is B, B.nextSibling becomes the root and root.nextSibling is C.
                        // lastNode is then detached.
                        root.nextSibling = next;
                        root.parent = lastParent;
                        if (previous == lastParent) {
                            previous.firstChild = root;
                        } else {
                            previous.nextSibling = root;
                        }
                        lastNode.parent = null;
                        lastNode.nextSibling = null;
                    }
                } catch (Exception e) {
                    // the stored fragment is optional
                }
            }

            // The entry is marked destroyed before its snapshot is taken and posted with message
            // 100.
            entry.setDestroyed(true);
            Vector snapshotArgs = new Vector(2);
            snapshotArgs.addElement(entry.snapshot());
            // Message 518 with the entry key ends the load, as for a fetched page.
            this.dispatcher.enqueueListAt(100, entry.name, entry.uid, snapshotArgs, 10);
            Vector keyArgs = new Vector(1);
            keyArgs.addElement(entry.key);
            this.dispatcher.enqueueList(518, entry.name, entry.uid, keyArgs, 5);
        } catch (Exception e) {
            // the entry is released below
        } finally {
            try {
                if (entry != null) {
                    this.pageCache.releaseEntry(entry, true);
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Returns false when either argument is null, or when a cached entry under k matches r neither
     * as referer nor as key (ignoring case). A matching entry posts its uid right away and is
     * released. With no entry, k and r are queued as a pair for the worker. Both of those cases
     * return true.
     */
    public final boolean exists(String k, String r) {
        if (k != null && r != null) {
            boolean found = false;
            Download entry = this.pageCache.getEntry(k);
            if (entry != null) {
                if (!r.equalsIgnoreCase(entry.referer) && !r.equalsIgnoreCase(entry.key)) {
                    return found;
                }

                String uid = entry.uid;
                if (uid != null) {
                    this.dispatcher.postNow(uid);
                }
                this.pageCache.releaseEntry(entry, true);
            }
            else {
                String[] task = new String[2];
                task[0] = k;
                task[1] = r;
                this.taskQueue.add(task);
            }

            found = true;
            return found;
        }

        return false;
    }

    /**
     * Does nothing unless Manager reports link prefetch enabled. The request URL is the html
     * argument, its Referer is description, and url serves as both content type and page key.
     * Silent means execute sends no start message and prepareHeaders gives it 5 retries.
     */
    public final void save(String url, String html, String description) {
        if (!Manager.instance().isLinkPrefetch()) {
            return;
        }

        HttpRequest v1 = new HttpRequest(51, html, null);
        v1.setSilent(true);
        v1.setAborted(false);
        v1.putHeader("Referer", description);
        v1.setContentType(url);
        v1.setLabel(CacheUtil.nextIdString());
        // The label set here survives attachCacheEntry, but the key is replaced there by the entry
        // uid.
        v1.setKey(CacheUtil.nextSeqString());
        this.execute(url, v1, true, false);
    }

    /**
     * Kind 55 bypasses execute and goes straight to the sender. prepareHeaders resets the kind
     * to 51, so 55 is set again at the end, after the forced method and retry count are
     * overridden.
     */
    public final void copy(String dstUrl, String url) {
        HttpRequest v0 = new HttpRequest(55, url, null);
        prepareHeaders(v0);
        v0.setAborted(false);
        // The Referer is the request's own URL.
        v0.putHeader("Referer", url);
        v0.setContentType(dstUrl);
        v0.setMethod("GET");
        v0.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
        v0.setRetryCount(5);
        v0.setLabel(CacheUtil.nextIdString());
        v0.setKey(CacheUtil.nextSeqString());
        v0.setKind(55);
        this.requestSender.fetch(v0);
    }

    /**
     * Only records url as the current URL in the application context.
     */
    public final void remove(String url) {
        this.appContext.setCurrentUrl(url);
    }

    /**
     * A null key is ignored. If key is the current URL, the current URL is cleared. The page
     * entry, the resource cache entry and the sender's filter URL are then updated for key, in
     * that order.
     */
    public final void clear(String key) {
        if (key == null) {
            return;
        }

        if (key.equals(this.appContext.getCurrentUrl())) {
            this.appContext.setCurrentUrl(((String)null));
        }

        this.pageCache.evictEntry(key);
        Manager.instance().getResourceCache().clearKey(key);
        Manager.instance().getCacheHandle().setFilterUrl(key);
        return;
    }

    /**
     * A null name returns null without touching the resource cache.
     */
    public final Image loadImage(String name) {
        return name == null ? null : this.resourceCache.getImage(name);
    }

    public final byte[] readBytes(String name) {
        return name == null ? null : this.resourceCache.readBytes(name);
    }

    /**
     * A null name reports 0.
     */
    public final long lastModified(String name) {
        return name == null ? 0 : this.resourceCache.lastModified(name);
    }

    /**
     * Writes through the resource cache; trackAccess is not passed on.
     */
    public final void writeBytes(String url, String filename, byte[] buf, boolean trackAccess) {
        this.resourceCache.writeBytes(url, filename, buf);
    }

    /**
     * Silently does nothing when the resource cache is missing or removeEntry throws.
     */
    public final void rename(String oldName, String newName) {
        try {
            if (this.appContext.getResourceCache() == null) {
                return;
            }

            this.appContext.getResourceCache().removeEntry(oldName, newName);
        }
        catch(Exception e) {
        }

        return;
    }

    /**
     * Posts message 1003 to senderId with the message as its only argument.
     */
    public final void onEvict(String senderId, String message) {
        Vector v0 = new Vector(1);
        v0.addElement(message);
        this.dispatcher.enqueueListAt(1003, senderId, ((String)null), v0, 5);
    }

    /**
     * Posts 5004 for the current URL with no key or text.
     */
    public final void onLowMemory() {
        String v0 = this.appContext.getCurrentUrl();
        this.dispatcher.enqueueText(5004, v0, ((String)null), ((String)null), 10);
        return;
    }

    /**
     * Posts 5005 for the current URL, as onLowMemory does with 5004.
     */
    public final void onMemoryWarning() {
        String v0 = this.appContext.getCurrentUrl();
        this.dispatcher.enqueueText(5005, v0, ((String)null), ((String)null), 10);
        return;
    }

    /**
     * Uses the static instance, so obtainInstance must have run first. It sends a kind 53 request
     * with useProtocolFallback false, so an entry named download.name must already exist or
     * execute rejects it. A null or empty url is ignored.
     */
    protected static void prefetchLink(Download download, String url) {
        if (url == null) {
            return;
        }

        String v0 = url;
        if (url == null || v0.length() <= 0) {
            return;
        }

        HttpRequest v1 = new HttpRequest(53, v0, null);
        v1.setRetryCount(10);
        v1.setAborted(false);
        v1.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
        instance.execute(download.name, v1, false, false);
        return;
    }


    /**
     * Resolves the images listed in download.cacheA. Images already in the resource cache are
     * attached at once and counted in priorityLevel. Missing ones are requested, in batches of up
     * to eight when the download is ready and one by one otherwise. When the count reaches the
     * list size, the download is flagged and marked destroyed if it is both finished and complete.
     */
    protected final void loadImages(Download download) {
        if (download == null) {
            return;
        }

        ItemList images = download.cacheA;
        if (images != null && images.size() > 0) {
            // A flagged download posts 803 before the scan and reports cached images with 105
            // instead of 101.
            if (download.isFlag()) {
                this.dispatcher.enqueueList(803, download.name, download.uid, (Vector) null, 5);
            }
            int count = images.size();
            boolean[] handled = new boolean[count];
            Vector reported = new Vector();
            HttpRequest request = null;
            int batchSize = 0;
            for (int index = 0; index < count; index++) {
                // A closed download stops the scan at once, without setting the final flags.
                if (download.closed) {
                    return;
                }
                ImageNode node = (ImageNode) images.get(index);
                if (node == null || node.alt == null) {
                    continue;
                }
                String src = node.alt.trim();
                if (src != null && src.length() > 0) {
                    if (handled[index]) {
                        continue;
                    }

                    boolean cached = false;
                    Image image;
                    if (this.resourceCache.hasImage(src) && (image = this.resourceCache.getImage(src)) != null) {
                        node.image = image;
                        cached = true;
                    }

                    if (cached) {
                        // The source is recorded under joinKey(name, key) unless the download was
                        // cancelled.
                        if (!download.cancelled) {
                            String cacheKey = CacheUtil.joinKey(download.name, download.key);
                            this.resourceCache.put(cacheKey, src);
                        }

                        download.priorityLevel++;
                        // Each source is reported once; the arguments are the source, the current
                        // priorityLevel and the total image count.
                        if (!reported.contains(src)) {
                            int messageId = 101;
                            if (download.isFlag()) {
                                messageId = 105;
                            }

                            reported.addElement(src);
                            Vector args = new Vector(3);
                            args.addElement(src);
                            args.addElement(String.valueOf(download.priorityLevel));
                            args.addElement(String.valueOf(count));
                            this.dispatcher.enqueueListAt(messageId, download.name, download.uid, args, 5);
                        }
                    }
                    else {
                        if (download.ready) {
                            // missing images are requested in batches of up to eight
                            if (++batchSize == 1) {
                                request = new HttpRequest(52, src, null);
                                request.setKey(download.uid);
                                request.setMethod("GET");
                                request.setSecure(true);
                                request.putHeader("Referer", download.key);
                                request.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
                                request.setRetryCount(5);
                                request.setAborted(true);
                                request.parts = new Vector();
                                request.parts.addElement(src);
                                request.setLabel(CacheUtil.nextIdString());
                            }
                            else if (batchSize == 8) {
                                batchSize = 0;
                                request.parts.addElement(src);
                                this.execute(download.name, request, false, false);
                            }
                            else {
                                request.parts.addElement(src);
                            }
                        }
                        else {
                            // Without the ready flag, each missing source gets its own unbatched,
                            // non-secure request.
                            request = new HttpRequest(52, src, null);
                            request.setKey(download.uid);
                            request.setMethod("GET");
                            request.setSecure(download.ready);
                            request.putHeader("Referer", download.key);
                            request.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
                            request.setRetryCount(5);
                            request.setAborted(false);
                            this.execute(download.name, request, false, false);
                        }

                        String label = request.getLabel();
                        if (label != null) {
                            // Integer.parseInt expects the label from CacheUtil.nextIdString to be
                            // numeric; any other label would throw.
                            int requestId = Integer.parseInt(label);
                            node.align = requestId;
                            // later images with the same source share this request
                            for (int other = index; other < count; other++) {
                                ImageNode sibling = (ImageNode) images.get(other);
                                if (sibling != null && node.alt.equals(sibling.alt)) {
                                    sibling.align = requestId;
                                    handled[other] = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // An empty source counts as loaded right away and marks the node animated.
                    node.animated = true;
                    int loaded = ++download.priorityLevel;
                    if (loaded == download.cacheA.size()) {
                        download.flagged = true;
                        download.setDestroyed(download.finished && download.complete);
                    }
                }
            }

            // Sends the final partial batch, which would otherwise never leave.
            if (download.ready && batchSize > 0) {
                this.execute(download.name, request, false, false);
            }

            // Checked again after the loop, since cached images and empty sources raise
            // priorityLevel without setting the flags.
            if (download.priorityLevel == download.cacheA.size()) {
                download.flagged = true;
                download.setDestroyed(download.finished && download.complete);
            }
            return;
        }

        // With no images, the download is flagged at once.
        download.flagged = true;
        download.setDestroyed(download.finished && download.complete);
    }

    /**
     * For a secure target, a kind 51 request is executed with the secure resource check allowed,
     * so the entry's done flag is set and no start message is posted. Any other target posts
     * message 1000 with the path and data instead.
     */
    public final void sweep(UrlHelper nav) {
        if (nav.isSecure) {
            HttpRequest v1 = new HttpRequest(51, nav.path, null);
            v1.setSilent(false);
            v1.putHeader("Referer", nav.data);
            this.execute(nav.url, v1, true, true);
            return;
        }

        Vector v0 = new Vector(2);
        v0.addElement(nav.path);
        v0.addElement(nav.data);
        this.dispatcher.enqueueListAt(1000, nav.url, nav.host, v0, 5);
    }

    /**
     * Sends a kind 57 request with caching on and replaces any entry under key. The request is
     * returned even when execute rejects it, so the caller can inspect its state.
     */
    public final HttpRequest fetchResource(String key, String url, String method,
            Hashtable headers, byte[] postData) {
        HttpRequest request = new HttpRequest(57, url, postData);
        request.setHeaders(headers);
        request.setMethod(method);
        request.setCacheEnabled(true);
        this.execute(key, request, true, false);
        return request;
    }
}
