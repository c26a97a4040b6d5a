/*
 * Processes each chunk of an HTTP response for a browsing session and decides whether the content
 * is shown as a page or handed off as a download. Page text is decoded, then fed into a shared WML
 * handler or HTML builder. Style sheets and images are parsed or stored in the caches taken from
 * Manager. Results leave as numbered events on the event queue, and the session entry is released
 * once a response ends or fails. A single lazily created instance keeps those parser objects
 * between pages, so handleResponse is meant to be called once per chunk, in order, with the
 * first-chunk and last-chunk flags set correctly.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Singleton that holds the collaborators fetched from Manager at construction, plus parser objects
 * reused from page to page; the constructor is protected and getInstance is the way in.
 */
public final class PageLoader {
    /**
     * Computed once at class load. The multiplication happens before the division so that the 5/4
     * factor is not truncated to 1 in integer arithmetic; a limit of 8000 gives 10000.
     */
    private static long renewInterval = Config.cacheSizeLimit * 5 / 4;
    private EntryCache sessions = null;
    private Manager appContext = null;
    private MemCache requestFactory = null;
    private TokenStore cacheStore = null;
    private ResourceCache2 downloadQueue = null;
    private StatsCollector trafficStats = null;
    private PageLoader2 requestDispatcher = null;
    private TaskScheduler scheduler = null;
    private EventQueue eventLogger = null;
    /**
     * Monitor held by updatePageBuffer, updatePageWriter and updateBuffer while they touch
     * pageBuffer or pageWriter; the CSS parser and decoder are used without it.
     */
    private final Object bufferLock = new Object();
    /**
     * Created lazily the first time an HTML page or error page is written, then reused through
     * begin and reset; stays null until then and after reset().
     */
    private TagBuilder pageWriter = null;
    /**
     * Same lifecycle as pageWriter, but used for WML content and WML error cards.
     */
    private WmlTagHandler pageBuffer = null;
    /**
     * Shared CSS parser; each user rebinds it to the current session with reset(session) before
     * parsing.
     */
    private CssParser htmlParser = null;
    /**
     * Text decoder carried across the chunks of one response; resolveContentType resets it on each
     * first chunk.
     */
    private TextDecoder contentDecoder = null;
    /**
     * Holds a deadline rather than a past time: the current time plus renewInterval, set by the
     * constructor and pushed forward by each renewAndFlush.
     */
    private long lastActivity = 0;

    /**
     * Set by the first getInstance call and never cleared in this class.
     */
    private static PageLoader instance = null;

    /**
     * Requires Manager.instance() to be ready, because every collaborator except the dispatcher
     * comes from it or from its resource cache.
     */
    protected PageLoader() {
        this.appContext = Manager.instance();
        this.requestFactory = this.appContext.getResourceCache().getMemCache();
        this.cacheStore = this.appContext.getResourceCache().getDiskCache();
        this.downloadQueue = this.appContext.getResourceCache().getSessionCache();
        this.trafficStats = this.appContext.getBridge();
        this.scheduler = this.appContext.getLoader();
        this.eventLogger = this.appContext.getEventQueue();
        this.sessions = this.appContext.getSessions();
        this.requestDispatcher = PageLoader2.obtainInstance();
        // Starts the activity deadline at construction, in the same way renewAndFlush refreshes
        // it.
        this.lastActivity = System.currentTimeMillis() + PageLoader.renewInterval;
    }

    /**
     * The first call builds the instance; later calls return that same object.
     */
    protected static PageLoader getInstance() {
        if (PageLoader.instance == null) {
            PageLoader.instance = new PageLoader();
        }
        return PageLoader.instance;
    }

    /**
     * Extends the activity deadline, then resets any parser that exists. The objects are kept so
     * the next page reuses them, and a parser that was never created is skipped.
     */
    public final void renewAndFlush() {
        this.lastActivity = System.currentTimeMillis() + PageLoader.renewInterval;
        if (this.pageWriter != null) {
            this.pageWriter.reset();
        }
        if (this.pageBuffer != null) {
            this.pageBuffer.reset();
        }
        if (this.htmlParser != null) {
            this.htmlParser.clear();
        }
        if (this.contentDecoder != null) {
            this.contentDecoder.reset();
        }
    }

    /**
     * Has exactly the same effect as renewAndFlush.
     */
    public final void renew() {
        this.renewAndFlush();
    }

    /**
     * After flushing, drops every parser, so the next use builds a fresh one bound to whichever
     * session is current at that time.
     */
    public final void reset() {
        this.renewAndFlush();
        this.pageWriter = null;
        this.pageBuffer = null;
        this.htmlParser = null;
        this.contentDecoder = null;
    }

    /**
     * Handles one chunk. Kind 55 goes straight to the memory cache; otherwise the session and its
     * pending child request are looked up, the content is approved or turned into a download, and
     * it is routed by type to the WML, HTML, image, CSS or kind-57 path. The finally block
     * releases the session whenever err was set. Returns quietly on a null response and swallows
     * every exception.
     */
    public final void handleResponse(HttpRequest response, boolean isFirstChunk, boolean isLastChunk) {
        // Used only as a flag: any non-null value makes the finally block release the session
        // entry; its text is never read.
        String err = null;
        // Content type of this response, reused as the first argument of the 1005 event and of the
        // cookie event in the finally block.
        String owner = null;
        Download session = null;
        boolean isDownloading = false;
        // Becomes true when handleActions scheduled or started follow-up work, which suppresses
        // the 518 event in the finally block.
        boolean handled = false;
        // Returns before the try, so neither the finally block nor the sleep at the end runs.
        if (response == null) {
            return;
        }
        try {
            owner = response.getContentType();
            // Kind 55 needs no session. The body is cached under joinKey(content type, Referer)
            // with the response's expiry, and event 101 is queued with the URL and two "1"
            // strings. The finally block then finds session null and does nothing.
            if (response.getKind() == 55) {
                // store the body directly in the cache
                String referer = response.getHeader("Referer");
                byte[] body = response.getRawBytes();
                String cacheKey = CacheUtil.joinKey(response.getContentType(), referer);
                ByteArrayData cached = this.requestFactory.put(cacheKey, response.getDisplayUrl(), body);
                cached.expireTime = CacheUtil.expiryOf(response);
                Vector params = new Vector(3);
                params.addElement(response.getUrl());
                params.addElement("1");
                params.addElement("1");
                this.eventLogger.enqueueListAt(101, response.getContentType(), response.getKey(), params, 5);
                return;
            }
            // The response key names the owning session. Without one, the key is added to the
            // Clock cache exclusions and the chunk is dropped.
            session = sessions.findEntryByName(response.getKey());
            if (session == null) {
                Clock.getInstance().addCacheExclusion(response.getKey());
                return;
            }
            // When this flag is set, user-facing events and error pages are skipped across the
            // method, and the entry is released without the cookie step.
            isDownloading = session.isFlag();
            HttpRequest parentResponse;
            // The child request is removed once its response is finished: for secure responses
            // when isDone reports true, otherwise on the last chunk. Earlier chunks only look it
            // up, so later chunks still find it.
            if (response.isSecure()) {
                if (response.isDone()) {
                    parentResponse = sessions.removeChild(response.getLabel());
                } else {
                    parentResponse = sessions.getChild(response.getLabel());
                }
            } else {
                if (isLastChunk)
                    parentResponse = sessions.removeChild(response.getLabel());
                else
                    parentResponse = sessions.getChild(response.getLabel());
            }
            // A missing child means the request was already finished or withdrawn, for example by
            // reportStatus, so this chunk is ignored.
            if (parentResponse == null) {
                return;
            }

            // Adds each chunk's length to a running total on the session's request; chunks of 1000
            // and 500 bytes add 1500 in all.
            session.request.id += response.getContentLength();
            err = null;
            // decide whether the content is shown as a page or handed over as a download
            boolean approved = false;
            // Approval is judged only on the first chunk, and every later chunk passes. Kinds 52,
            // 53 and 57 pass, as does kind 51 over a secure response. A non-secure kind 51 passes
            // only when ContentSniffer accepts the Content-Type header and body bytes, and any
            // other kind fails.
            if (isFirstChunk) {
                if (response.getKind() == 52 || response.getKind() == 53) {
                    approved = true;
                } else if (response.getKind() == 51) {
                    if (!response.isSecure()) {
                        approved = ContentSniffer.isDocument(response.getHeader("Content-Type"), response.getRawBytes());
                    } else {
                        approved = true;
                    }
                } else if (response.getKind() == 57) {
                    approved = true;
                }
            } else {
                approved = true;
            }
            // Rejected content becomes a download. Unless the session is already downloading, it
            // is marked destroyed, event 1004 is posted with the disposition, length and referer
            // headers, and a flow of 1024 bytes of type 3 is recorded. err is then set so that the
            // finally block releases the entry.
            if (!approved) {
                if (!isDownloading) {
                    session.setDestroyed(true);
                    String disposition = response.getHeader("content-disposition");
                    String contentLength = response.getHeader("Content-Length");
                    String referer = response.getHeader("Referer");
                    this.postDownload(session.name, session.uid, response.getUrl(), response.getContentType(), disposition, contentLength, referer, null);
                    response.rawBytes = 1024;
                    Manager.instance().getBridge().recordFlow((byte) 3, response, true);
                }
                err = "OK";
                return;
            } else {
                // Returns {charset, content type}; the result is never null here because session
                // and response were both checked above.
                String[] mt = PageLoader.parseContentType(response, session);

                String mimeType = mt[0];
                String contentType = mt[1];

                // An empty content type falls through to the download and release handling further
                // down.
                if (contentType != null && contentType.length() > 0) {
                    // Kinds 52 and 53 and CSS keep their bytes; everything else is decoded to text
                    // here, and on a first chunk the type may be rewritten by sniffing.
                    if (!(response.getKind() == 52 || response.getKind() == 53 || StringUtil.matches(contentType, "text/css"))) {
                        contentType = this.resolveContentType(session, response, mimeType, contentType, isFirstChunk);

                        ServerConfig req = session.request;
                        // Stores the request's name and value as a bookmark when its value passes
                        // the MainController filter and both are present.
                        if (MainController.getInstance().matchesFilter(req.value) && req.name != null && req.value != null) {
                            MainController.getInstance().rememberBookmark(req.name, req.value);
                        }

                        // If decoding yielded no text by the last chunk, an error page with code
                        // 5012 replaces the page, unless downloading, and the session is released.
                        if (session.contentType == null && isLastChunk) {
                            if (!isDownloading) {
                                this.showError(session, 5012, response.getDisplayUrl());
                            }
                            err = "OK";
                        }
                    }

                    // WML path. The session queue is cleared on the first chunk and collects each
                    // chunk's decoded text; the last chunk also records a cache entry. After
                    // parsing, onPageLoaded runs only if the session is still open. On the last
                    // chunk, the time since the request started is added to the stats, so two
                    // pages taking 300 and 500 ms give a total of 800 and a count of 2.
                    if (isWmlType(contentType, response.getKind())) {
                        if (!session.closed) {
                            if (response.isSecure()) {
                                session.ready = true;
                            }
                            // A secure response makes later HTML parsing strict (see
                            // updatePageWriter); the recorded flow type is 1 here and 2 on the
                            // HTML path.
                            this.trafficStats.recordFlow((byte) 1, response, isLastChunk);
                            if (isFirstChunk) {
                                session.queue.removeAllElements();
                            }
                            session.queue.addElement(session.contentType);
                            if (isLastChunk) {
                                this.enqueueResource(session, response);
                            }
                            // Parses under bufferLock; on the last chunk it also marks the page
                            // complete and finished.
                            this.updatePageBuffer(session, isFirstChunk, isLastChunk);
                            if (!session.closed) {
                                this.onPageLoaded(session, response, isLastChunk);
                                if (isLastChunk) {
                                    this.trafficStats.totalValue += System.currentTimeMillis() - response.getStartTime();
                                    this.trafficStats.count += 1L;
                                }
                            }
                        }
                    } else if (isHtmlType(contentType, response.getKind())) {
                        // HTML path, the same sequence as WML but using flow type 2 and the HTML
                        // builder, which also handles inline and linked style sheets on the last
                        // chunk.
                        if (!session.closed) {
                            if (response.isSecure()) {
                                session.ready = true;
                            }
                            this.trafficStats.recordFlow((byte) 2, response, isLastChunk);
                            if (isFirstChunk) {
                                session.queue.removeAllElements();
                            }
                            session.queue.addElement(session.contentType);
                            if (isLastChunk) {
                                this.enqueueResource(session, response);
                            }
                            this.updatePageWriter(session, response, isFirstChunk, isLastChunk);
                            if (!session.closed) {
                                this.onPageLoaded(session, response, isLastChunk);
                                if (isLastChunk) {
                                    this.trafficStats.totalValue += System.currentTimeMillis() - response.getStartTime();
                                    this.trafficStats.count += 1L;
                                }
                            }
                        }
                    } else if (response.getKind() == 52) {
                        // Kind 52 bytes are gathered by handleImage. For a finished secure
                        // response with no parts, image loading starts for the session; with parts
                        // and no headers left, the session is simply marked destroyed.
                        this.handleImage(session, response, isFirstChunk, isLastChunk);
                        if (response.isSecure()) {
                            if (response.isDone()) {
                                if (response.parts == null) {
                                    this.loadImages(session);
                                } else if (!session.headers.elements().hasMoreElements()) {
                                    session.setDestroyed(true);
                                }
                            }
                        }
                    } else if (StringUtil.matches(contentType, "text/css") || response.getKind() == 53) {
                        // CSS or kind 53. The page counts as complete, but the session is
                        // destroyed only if image loading has also set flagged and the page has
                        // set finished.
                        this.trafficStats.recordFlow((byte) 3, response, isLastChunk);
                        session.complete = true;
                        session.setDestroyed(session.flagged && session.finished);
                        if (response.getRawBytes() != null) {
                            // The bytes become a String in the platform default charset, then are
                            // parsed into the shared CSS parser, bound to this session.
                            String cssContent = new String(response.getRawBytes());
                            if (this.htmlParser == null) {
                                this.htmlParser = new CssParser(session);
                            } else {
                                this.htmlParser.reset(session);
                            }
                            this.htmlParser.parse(cssContent.toCharArray(), (byte) 0);
                            Entry entry;
                            // The CSS text is cached under session name plus session key with the
                            // response's expiry, the session is optimised, and a snapshot is
                            // published as event 100.
                            String cacheKey = CacheUtil.joinKey(session.name, session.key);
                            entry = this.cacheStore.put(cacheKey, response.getDisplayUrl(), cssContent);
                            entry.expireTime = CacheUtil.expiryOf(response);
                            CodeWalker.getInstance().optimize(session);
                            Vector params = new Vector();
                            params.addElement(session.snapshot());
                            this.eventLogger.enqueueListAt(100, session.name, session.uid, params, 1);
                        }
                    } else {
                        // Kind 57 is streamed: each chunk queues event 712 with kilobytes received
                        // and kilobytes expected, and event 104 with a Resource holding the chunk.
                        // The last chunk destroys the session and adds event 713. The early return
                        // skips the closed and destroyed checks below, but the finally block still
                        // runs.
                        if (response.getKind() == 57) {
                            if (!session.closed) {
                                String contentLength = response.getHeader("Content-Length");
                                long totalSize = 0;
                                // A missing or unparsable Content-Length leaves the total at 0,
                                // and the parse error is printed.
                                if (contentLength != null) {
                                    try {
                                        totalSize = Long.parseLong(contentLength);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Vector params = new Vector();
                                // Integer division rounds down to whole kilobytes: 5120 bytes
                                // received and a length of 20480 give "5" and "20".
                                params.addElement(String.valueOf(response.rawBytes / 1024));
                                params.addElement(String.valueOf(totalSize / 1024));
                                eventLogger.enqueueList(712, session.name, session.uid, params, 5);
                                if (isLastChunk) {
                                    session.setDestroyed(true);
                                    eventLogger.enqueueList(713, session.name, session.uid, params, 5);
                                }
                                Resource resource;
                                resource = new Resource();
                                resource.data = response.getRawBytes();
                                // Receivers can tell the final chunk of the stream by the ready
                                // flag.
                                resource.ready = isLastChunk;
                                resource.mimeType = response.getLabel();
                                Vector params2 = new Vector();
                                params2.addElement(resource);
                                eventLogger.enqueueListAt(104, session.name, session.uid, params2, 5);
                            }
                            return;
                        }
                    }
                } else if (isDownloading) {
                    // A session that is already downloading is just released.
                    err = "OK";
                } else {
                    // With no content type and no download in progress, the response is handed off
                    // as a download on its last chunk, and images are still collected by
                    // handleImage.
                    if (isFirstChunk) {
                        session.queue.removeAllElements();
                    }
                    String headerDisp = response.getHeader("Content-Disposition");
                    String headerLength = response.getHeader("Content-Length");
                    boolean needsDispatch = false;
                    if (isLastChunk && response.getKind() == 52) {
                        this.handleImage(session, response, isFirstChunk, isLastChunk);
                    }
                    // Kinds 52 and 53 never become downloads here.
                    if (isLastChunk && (response.getKind() != 52) && (response.getKind() != 53)) {
                        String path = response.getUrl();
                        String urlPath = path;
                        int urlQueryIndex = urlPath.indexOf('?');
                        if (urlQueryIndex < 0) urlQueryIndex = urlPath.length();
                        boolean ignoreUrl = false;
                        // A URL that starts with '?' gives an index of 0 and skips the extension
                        // check.
                        if (urlQueryIndex > 0) {
                            urlPath = urlPath.substring(0, urlQueryIndex);
                            int fileNameIndex = urlPath.lastIndexOf('.');
                            fileNameIndex++;
                            String fileExt = urlPath.substring(fileNameIndex, urlPath.length());
                            // These four extensions are posted with the marker type
                            // "openDownloadFile" and the path without its query.
                            if (StringUtil.matches(fileExt, "jar")
                                    || StringUtil.matches(fileExt, "sis")
                                    || StringUtil.matches(fileExt, "sisx")
                                    || StringUtil.matches(fileExt, "jad")) {
                                this.postDownload(session.name, session.uid, urlPath, "openDownloadFile", headerDisp, headerLength, "", null);
                                ignoreUrl = true;
                            }
                        }
                        // Any other URL has its content type set to "unknown" and is posted with
                        // empty header strings.
                        if (!ignoreUrl) {
                            response.setContentType("unknown");
                            String headerType = "";
                            String headerNC = "";
                            this.postDownload(session.name, session.uid, response.getUrl(), response.getContentType(), headerType, headerNC, "", null);
                        }
                        needsDispatch = true;
                    }
                    // A handed-off response is recorded as a 1024-byte type 3 flow and the session
                    // is released.
                    if (needsDispatch) {
                        response.rawBytes = 1024;
                        Manager.instance().getBridge().recordFlow((byte) 3, response, true);
                        err = "OK";
                    }
                }
            }

            // A closed session is always released, whatever branch ran above.
            if (session.closed) {
                err = "OK";
            }
            // A finished session is released. If it was neither closed, cancelled nor downloading,
            // handleActions runs its pending timer and onevent actions; if none scheduled work or
            // navigated, event 1005 is queued with the request name and session key.
            if (session.isDestroyed()) {
                err = "OK";
                if ((!session.closed) && (!session.cancelled) && (!isDownloading)) {
                    if (!(handled = this.handleActions(session))) {
                        Vector params = new Vector();
                        params.addElement(session.request.name);
                        params.addElement(session.key);
                        this.eventLogger.enqueueListAt(1005, owner, response.getKey(), params, 5);
                    }
                }
            }

        } catch (Exception e) {
            // Only kind 51 failures set err and show error page 5009 (unless downloading);
            // failures of other kinds leave err as it was, so the session is not released because
            // of the exception.
            if ((response != null)
                    && (response.getKind() == 51)) {
                err = "failed to fetch content";
                if (!isDownloading) {
                    this.showError(session, 5009, response.getUrl());
                }
            }
        } catch (OutOfMemoryError e) {
            // Out of memory only triggers a garbage collection request; other Throwables are
            // ignored.
            System.gc();
        } catch (Throwable t) {
        } finally {
            // Runs for every non-null response, including early returns. Exceptions raised here
            // are swallowed.
            try {
                if (session != null) {
                    // Event 518 announces a finished session unless handleActions already took
                    // over.
                    if (session.isDestroyed()) {
                        if (!handled) {
                            Vector params;
                            params = new Vector();
                            params.addElement(session.key);
                            this.eventLogger.enqueueList(518, session.name, session.uid, params, 5);
                        }
                    }
                    // Release depends on state: a closed session is released with true, a
                    // downloading one with false, and any other session with false after its
                    // pending cookie data is captured.
                    if (err != null) {
                        if (session.closed) {
                            this.sessions.releaseEntry(session, true);
                        } else {
                            if (isDownloading) {
                                this.sessions.releaseEntry(session, false);
                            } else {
                                // The source, referer, name and uid are copied into locals, and
                                // source is cleared, before releaseEntry is called.
                                String postCookies;
                                postCookies = session.source;
                                String urlString = null;
                                String cookieDomain = null;
                                String at = null;
                                // The cookie event and save happen only for a session that
                                // finished normally, meaning destroyed, neither closed nor
                                // cancelled, and holding source data.
                                boolean isOkack = session.isDestroyed();
                                boolean isCancelled = session.closed;
                                boolean isReset = session.cancelled;
                                if (postCookies != null) {
                                    urlString = session.referer;
                                    cookieDomain = session.name;
                                    at = session.uid;
                                    session.source = null;
                                }
                                this.sessions.releaseEntry(session, false);
                                // Event 802 carries the source and the referer, and the dispatcher
                                // then saves them for the session's name.
                                if (!isCancelled && !isReset && isOkack && postCookies != null) {
                                    this.postCookieEvent(owner, at, postCookies, urlString, 802);
                                    this.requestDispatcher.save(cookieDomain, postCookies, urlString);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // A 5 ms pause follows every non-null response; an interrupt is ignored.
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns {charset, content type} taken from the Content-Type header,
     * or from the task when its page type is already known.
     */
    private static String[] parseContentType(HttpRequest response, Download task) {
        // Returns null when either argument is missing; handleResponse never passes null for
        // either.
        if (task == null || response == null) {
            return null;
        }
        String[] result = new String[2];
        String contentType = response.getHeader("Content-Type");
        String charset = null;
        // A state other than -1 means the page type is already known. The stored encoding is then
        // used, and the type is forced to WML if isActive reports true, otherwise to HTML, so the
        // header is ignored. The forced strings contain no ';', so the parameter parsing below is
        // skipped.
        if (task.getState() != -1) {
            charset = task.getEncoding();
            if (task.isActive()) {
                contentType = "text/vnd.wap.wml";
            } else {
                contentType = "text/html";
            }
        }
        int separator;
        // The separator must be past index 0. For "text/html; charset=UTF-8" the parameters are
        // "charset=UTF-8", '=' is at 7, the end is 13, so the charset is "UTF-8" and the type is
        // "text/html".
        if (contentType != null && contentType.length() > 0 && (separator = contentType.indexOf(';')) > 0) {
            String parameters;
            // A charset already taken from the task is never overwritten by the header.
            if (charset == null && (parameters = contentType.substring(separator + 1).trim())
                    .toLowerCase().indexOf("charset") >= 0) {
                int start = parameters.indexOf('=');
                if (start < 0) {
                    start = 0;
                }
                int end = parameters.indexOf(';');
                if (end < 0) {
                    end = parameters.length();
                }
                charset = parameters.substring(start + 1, end).trim();
            }
            // The type is cut at ';' even when the parameters contain no charset.
            contentType = contentType.substring(0, separator);
        }
        result[0] = charset;
        result[1] = contentType;
        return result;
    }

    /**
     * Decodes the chunk into task.contentType, updates the task's key, referer and encoding, and
     * on a first chunk may replace the declared type with the one ContentSniffer detects. Returns
     * the type string to route on.
     */
    private String resolveContentType(Download task, HttpRequest
            response, String charset,
                                      String contentType, boolean isFirstChunck) {
        try {
            // Resetting on the first chunk keeps decoder state from an earlier response from
            // leaking into this one; later chunks continue the same decoding state.
            if (contentDecoder == null) {
                contentDecoder = new TextDecoder();
            } else if (isFirstChunck) {
                contentDecoder.reset();
            }
            // An empty type defaults by task state: 1 gives WML, any other state gives HTML.
            if (contentType == null || contentType.length() == 0) {
                if (task.getState() == 1) {
                    contentType = "text/vnd.wap.wml";
                } else {
                    contentType = "text/html";
                }
            }
            ServerConfig request = task.request;
            request.path = charset;
            response.getContentLength();
            task.setKey(response.getDisplayUrl());
            task.setReferer(response.getUrl());
            // Text the response already holds is used directly; otherwise the raw bytes are
            // decoded and the charset the decoder found is kept as the task encoding.
            if (response.getResponseText() == null) {
                task.contentType = contentDecoder.decode(charset, response.getRawBytes(), isFirstChunck, response.isSecure());
                if (task.contentType != null) {
                    task.setEncoding(contentDecoder.getCharset());
                }
            } else {
                task.contentType = response.getResponseText();
            }
        } catch (Exception e) {
        }
        // Any exception above is swallowed, so no text simply means the type is returned
        // unchanged.
        if (task.contentType == null) {
            return contentType;
        }
        // Sniffing happens only on the first chunk. WML proposes 1 and HTML proposes 3, with -1
        // meaning neither.
        if (isFirstChunck) {
            byte proposedMimeType = -1;
            if (PageLoader.isWmlType(contentType, response.getKind())) {
                proposedMimeType = 1;
            }
            if (PageLoader.isHtmlType(contentType, response.getKind())) {
                proposedMimeType = 3;
            }

            // A detected value other than -1 overrides the server's type. The final string is WML
            // for 1 and HTML for any other value, and the task state is set to match. For example,
            // "application/xhtml+xml" proposes 3; if the sniffer returns -1, the result is
            // "text/html" with state 3.
            byte detectedType = ContentSniffer.detectType(proposedMimeType, task.contentType);
            if (detectedType != -1) {
                // Override the content type value proposed by the server
                proposedMimeType = detectedType;
            }
            if (proposedMimeType != -1) {
                if (proposedMimeType == 1) {
                    contentType = "text/vnd.wap.wml";
                } else {
                    contentType = "text/html";
                }
                task.setState(proposedMimeType);
            }
        }
        return contentType;
    }

    /**
     * Collects a response's chunks under its label in task.attributes. On the last chunk the
     * image's bytes are stored once for every page node that references the URL, the task's loaded
     * count is advanced, and progress events are queued. Expects that the first chunk for a label
     * arrived before any later one; otherwise the stored vector is missing.
     */
    private void handleImage(Download task, HttpRequest response, boolean isFirstChunk, boolean isLastChunk) {
        boolean b_isDownloading = task.isFlag();
        byte langType = 3;
        // Every chunk counts as a type 3 flow, whether it is the first, a middle or the last
        // chunk.
        this.trafficStats.recordFlow(langType, response, isLastChunk);
        String uniqueReqKey = null;
        uniqueReqKey = String.valueOf(response.getLabel());
        Vector containerChunks = null;
        // Each first chunk starts a fresh list, replacing any earlier one under the same label.
        if (isFirstChunk) {
            containerChunks = new Vector();
            task.attributes.put(uniqueReqKey, containerChunks);
        }
        containerChunks = (Vector) task.attributes.get(uniqueReqKey);
        containerChunks.addElement(response.getRawBytes());
        // The entry is removed before processing and again at the end, so even a failure here does
        // not leave the chunks in attributes.
        if (isLastChunk) {
            int totalImages = 0;
            try {
                boolean updateUrl = false;
                task.attributes.remove(uniqueReqKey);
                ItemList localVector = task.cacheA;
                totalImages = localVector.size();
                // priorityLevel counts image nodes already served; when it has reached the list
                // size, there is nothing left to match.
                if (task.priorityLevel < totalImages) {
                    for (int iter = 0; iter < totalImages; iter++) {
                        ImageNode record = (ImageNode) localVector.get(iter);
                        if ((record != null)
                                && (record.alt != null)) {
                            String imageUrl = null;
                            imageUrl = UrlHelper.unescapeAmpersand(record.alt, 0);
                            // The alt value is unescaped for "&amp;" before it is compared with
                            // the display URL. Each matching node raises the count, so three nodes
                            // sharing one URL add three.
                            if (imageUrl.equals(response.getDisplayUrl())) {
                                task.priorityLevel++;
                                // Only the first matching node triggers the cache write; later
                                // nodes with the same URL are cleared from the list.
                                if (updateUrl) {
                                    // the same image is only stored once
                                    localVector.clearAt(null, iter);
                                } else {
                                    updateUrl = true;
                                    // The chunks are joined into one array. A single chunk is used
                                    // as it is, and no chunks give null, which marks the node as
                                    // having no image.
                                    byte[] images = containerChunks != null ? PageLoader.concatChunks(containerChunks) : null;
                                    if (images == null) {
                                        record.image = null;
                                        record.animated = true;
                                    } else if (images == null) {
                                        record.image = null;
                                        record.animated = true;
                                    } else {
                                        try {
                                            // Bytes of a redirected response go through
                                            // DomainCookies.unmaskBytes before caching.
                                            if (response.redirected) {
                                                images = DomainCookies.unmaskBytes(images);
                                            }
                                            String fullUrl = null;
                                            fullUrl = CacheUtil.joinKey(task.name, task.key);
                                            ByteArrayData imageCache = null;
                                            // The image is cached under task name plus task key
                                            // with the response's expiry; if this fails, the node
                                            // is marked as having no image.
                                            imageCache = requestFactory.put(fullUrl, response.getDisplayUrl(), images);
                                            imageCache.expireTime = CacheUtil.expiryOf(response);
                                        } catch (Exception e) {
                                            record.image = null;
                                            record.animated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Once every listed image is accounted for, event 517 is queued (519 when
                // downloading) with loaded and total counts, flagged is set, and the task is
                // destroyed if it is both finished and complete.
                if (task.priorityLevel >= totalImages) {
                    int progressEvent = 517;
                    if (b_isDownloading) {
                        progressEvent = 519;
                    }
                    Vector progressInfo = new Vector();
                    progressInfo.addElement(String.valueOf(task.priorityLevel));
                    progressInfo.addElement(String.valueOf(totalImages));
                    this.eventLogger.enqueueList(progressEvent, task.name, task.uid, progressInfo, 5);
                    task.flagged = true;
                    task.setDestroyed(task.finished && task.complete);
                }
                // A stored image is announced with event 101, or 105 when downloading, with the
                // URL, the loaded count and the total.
                if (updateUrl) {
                    int finishedEvent = 101;
                    if (b_isDownloading) {
                        finishedEvent = 105;
                    }
                    Vector params = new Vector();
                    params.addElement(response.getUrl());
                    params.addElement(String.valueOf(task.priorityLevel));
                    params.addElement(String.valueOf(totalImages));
                    this.eventLogger.enqueueListAt(finishedEvent, task.name, task.uid, params, 5);
                }
            } catch (Exception e) {
            } catch (Throwable t) {
                t.printStackTrace();
            }
            task.attributes.remove(uniqueReqKey);
        }
    }

    /**
     * Forwards a progress or notice event for a request that is still registered; it only looks up
     * the child, so the request stays pending. Codes are remapped first: 5001 becomes 701 for any
     * kind, 5000 becomes 511 and 5002 becomes 512 for kind 51 only, and 5003 is always dropped.
     * Any other code passes through unchanged.
     */
    public final void dispatchEvent(int eventType, HttpRequest
            original, Vector userEvents) {
        if (original == null) {
            return;
        }
        HttpRequest response = this.sessions.getChild(original.getLabel());
        if (response == null) {
            return;
        }
        Download task = this.sessions.findEntryByName(original.getKey());
        if (task == null) {
            return;
        }

        int eventTypeRemapped = eventType;
        int originalFlags = original.getKind();
        // For 5000 and 5002, kinds other than 51 return without an event.
        switch (eventType) {
            case 5001:
                eventTypeRemapped = 701;
                break;
            case 5000:
                if (originalFlags == 51) {
                    eventTypeRemapped = 511;
                } else if (originalFlags == 52) {
                    return;
                } else {
                    return;
                }
                break;
            case 5002:
                if (originalFlags == 51) {
                    eventTypeRemapped = 512;
                } else if (originalFlags == 52) {
                    return;
                } else {
                    return;
                }
                break;
            case 5003:
                if (originalFlags == 51) {
                    return;
                } else if (originalFlags == 52) {
                    return;
                }
                return;
            default:
                break;
        }
        // Nothing is sent for a closed session, even after remapping.
        if (task.closed) return;
        eventLogger.enqueueList(eventTypeRemapped, original.getContentType(), original.getKey(), userEvents, 5);
    }

    /**
     * Reports a failed or ended request. It removes the child request, so later chunks for it are
     * ignored, then updates the session according to the request kind and queues a text event with
     * the message.
     */
    public final void reportStatus(int eventType,
                                   HttpRequest original, String briefMsg) {
        if (original == null) {
            return;
        }
        // Returning when the child is gone means the status of a request is reported at most once.
        HttpRequest response = this.sessions.removeChild(original.getLabel());
        if (response == null) {
            return;
        }
        Download task = this.sessions.findEntryByName(original.getKey());
        if (task == null) {
            return;
        }
        int type = eventType;
        // Codes -1, 6000 to 6005 and 6007 are all sent as 5001 and are not counted. Any other
        // code, 6006 included, is counted by recordError and sent under its own number.
        switch (eventType) {
            case -1:
            case 6007:
            case 6005:
            case 6004:
            case 6003:
            case 6002:
            case 6001:
            case 6000:
                type = 5001;
                break;
            default:
                this.trafficStats.recordError();
                break;
        }
        // Kind 51 records a cache entry holding the error position and shows an error page; 52
        // counts one more image; 53 marks the page complete.
        switch (original.getKind()) {
            case 51: {
                int pos = -1;
                // The request's own error code is preferred when it is 0 or more; otherwise the
                // incoming event code is used as the page's error code.
                if (original.getErrorCode() >= 0) {
                    pos = original.getErrorCode();
                } else {
                    pos = eventType;
                }
                String uid = CacheUtil.joinKey(task.name, original.getUrl());
                CacheEntry2 resource = null;
                resource = new CacheEntry2(task.name, uid, task.referer, task.getState(), task.getEncoding(), null);
                resource.index = pos;
                this.downloadQueue.put(resource);
                this.showError(task, pos, original.getDisplayUrl());
                break;
            }
            // A failed image still counts as handled, so the progress logic can finish. This check
            // uses equality with the list size, whereas handleImage uses at least the size.
            case 52:
                task.priorityLevel++;
                if (task.priorityLevel == task.cacheA.size()) {
                    int progressEvent = 517;

                    Vector progressInfo = new Vector();
                    progressInfo.addElement(String.valueOf(task.priorityLevel));
                    progressInfo.addElement(String.valueOf(task.cacheA.size()));
                    eventLogger.enqueueList(progressEvent, task.name, task.uid, progressInfo, 5);
                    task.flagged = true;
                    task.setDestroyed(task.finished && task.complete);
                }
                break;
            case 53:
                task.complete = true;
                task.setDestroyed(task.finished && task.flagged);
                break;
            default:
                break;
        }
        // The text event goes out for every kind, followed by 518 if the session has now finished.
        eventLogger.enqueueText(type, original.getContentType(), original.getKey(), briefMsg, 5);
        if (task.isDestroyed()) {
            Vector params = new Vector();
            params.addElement(task.key);
            this.eventLogger.enqueueList(518, task.name, task.uid, params, 5);
        }
        // Kind 51 failures release the session even when it is not destroyed.
        if ((original.getKind() == 51) || (task.isDestroyed())) {
            this.sessions.releaseEntry(task, true);
        }

    }

    /**
     * Accepts only the exact WML type, and never for kinds 52 or 53, so images and style sheets
     * are not treated as pages.
     */
    private static boolean isWmlType(String
                                             mimeType, int controlByte) {
        if (StringUtil.matches(mimeType, "text/vnd.wap.wml") && (controlByte != 52) && (controlByte != 53)) {
            return true;
        }
        return false;
    }

    /**
     * Also treats "application/octet-stream" and any type containing "xhtml+xml", in any case, as
     * HTML. Kinds 52 and 53 are excluded, and mimeType must not be null.
     */
    private static boolean isHtmlType(String
                                               mimeType, int controlByte) {
        if ((StringUtil.matches(mimeType, "text/html")
                || StringUtil.matches(mimeType, "application/xhtml+xml")
                || StringUtil.matches(mimeType, "application/vnd.wap.xhtml+xml")
                || StringUtil.matches(mimeType, "application/octet-stream")
                || mimeType.toLowerCase().indexOf("xhtml+xml") != -1)
                && (controlByte != 52 && controlByte != 53)) {
            return true;
        }
        return false;
    }

    /**
     * Records a finished page in the session cache under session name plus URL, together with its
     * referer, state, encoding and expiry. Cancelled sessions record nothing.
     */
    private void enqueueResource(Download task,
                                 HttpRequest res) {
        if (task.cancelled) return;
        // For a task marked done, the entry keyed by the response's Referer is removed from the
        // resource cache first.
        if (task.done) {
            String ref = res.getHeader("Referer");
            appContext.getResourceCache().removeEntry(task.name, ref);
        }
        String uid = CacheUtil.joinKey(task.name, res.getUrl());
        CacheEntry2 resource = null;
        resource = new CacheEntry2(task.name, uid, task.referer, task.getState(), task.getEncoding(), null);
        resource.expireTime = CacheUtil.expiryOf(res);
        this.downloadQueue.put(resource);
    }

    /**
     * WML chunk handler, run entirely under bufferLock.
     */
    private void updatePageBuffer(Download task, boolean isFirstChunck,
                                  boolean isLastChunck) {
        synchronized (this.bufferLock) {
            if (pageBuffer == null) {
                pageBuffer = new WmlTagHandler(task);
            }
            // The first chunk rebinds the handler to this task and sets the task's state to true;
            // each chunk then parses the text decoded for it.
            if (isFirstChunck) {
                pageBuffer.begin(task);
                System.currentTimeMillis();
                task.setState(true);
            }
            pageBuffer.parse(task.contentType);
            // The last chunk marks the page complete and finished and clears the queue and decoded
            // text. If parsing produced no tree, a placeholder root is set, and the handler is
            // reset for the next page.
            if (isLastChunck) {
                task.complete = true;
                PageLoader.setMetaInfo(task);
                if (task.getRoot() == null) {
                    task.setRoot(new Node((short) -548, 1));
                }
                pageBuffer.reset();
            }
        }
    }

    /**
     * HTML chunk handler. Only parsing is done under bufferLock; the style sheet work on the last
     * chunk runs outside it.
     */
    private void updatePageWriter(Download task, HttpRequest response, boolean isFirstChunck,
                                  boolean isLastChunck) {
        synchronized (this.bufferLock) {
            if (pageWriter == null) {
                pageWriter = new TagBuilder(task);
            }
            if (isFirstChunck) {
                pageWriter.begin(task);
                System.currentTimeMillis();
                task.setState(false);
            }
            // Strict mode follows task.ready, which handleResponse sets for secure responses.
            pageWriter.strictMode = task.ready;
            pageWriter.parse(task.contentType);
        }
        // On the last chunk, inline styles and a linked style sheet are applied. The page is
        // marked complete only when both were resolved now; a sheet that has to be fetched leaves
        // completion to the CSS path in handleResponse.
        if (isLastChunck) {
            boolean processAsciiHeads;
            // With no pending nodes there are no inline styles, which counts as resolved.
            if (task.pending != null) {
                if (htmlParser == null) {
                    htmlParser = new CssParser(task);
                } else {
                    htmlParser.reset(task);
                }
                Vector contentChunks = task.pending;
                boolean found = false;

                Enumeration enumeration = contentChunks.elements();
                while (enumeration.hasMoreElements()) {
                    Node node = (Node) enumeration.nextElement();
                    // Nodes of type 295 count as found; if the first child is of type -464, its
                    // text is parsed in CSS mode 1. The session is optimised once if any were
                    // found.
                    if (node.getType() == 295) {
                        Node n;
                        if (node.getChildCount() > 0 && (n = node.firstChild).getType() == -464) {
                            ImageMap t = (ImageMap) n;
                            htmlParser.parse(t.text3,
                                    (byte) 1);
                        }
                        found = true;
                    }
                }
                processAsciiHeads = found;
                if (processAsciiHeads) {
                    CodeWalker.getInstance().optimize(task);
                }
            } else {
                processAsciiHeads = true;
            }
            boolean decodeHeadChunks;
            // data[0] of the current node holds an identifier. If the disk cache has it, the
            // cached text is parsed in mode 0 and, unless cancelled, linked to the referer;
            // otherwise PageLoader2 prefetches it and the sheet counts as unresolved.
            if (task.currentNode != null) {
                Node n = task.currentNode;
                boolean decoded = false;
                String ss = CodecUtils.bytesToString(n.data[0]);
                if (ss != null) {
                    String headId = ss;
                    String headData;
                    if (cacheStore.remove(headId) && (headData = cacheStore.take(headId)) != null) {
                        if (!task.cancelled) {
                            cacheStore.matches(task.referer, headId);
                        }
                        if (htmlParser == null) {
                            htmlParser = new CssParser(task);
                        } else {
                            htmlParser.reset(task);
                        }
                        htmlParser.parse(headData.toCharArray(), (byte) 0);
                        decoded = true;
                    } else {
                        PageLoader2.prefetchLink(task, ss);
                    }
                    // data[3] of the node is set to true once an identifier was present, whether
                    // it was found in the cache or not.
                    n.data[3] = CodecUtils.booleanToBytes(true);
                }
                decodeHeadChunks = decoded;
                if (decoded) {
                    CodeWalker.getInstance().optimize(task);
                }
            } else {
                decodeHeadChunks = true;
            }
            if ((processAsciiHeads) && (decodeHeadChunks)) {
                task.complete = true;
            }
            PageLoader.setMetaInfo(task);
            // A placeholder root is added only when the response carried no bytes; otherwise a
            // missing root makes onPageLoaded show error 5008.
            if (task.getRoot() == null) {
                if (response.rawBytes == 0) {
                    task.setRoot(new Node((short) 474, 2));
                }
            }
            pageWriter.reset();
        }
    }

    /**
     * Joins the chunks in order into one array, so chunks of 3 and 2 bytes fill offsets 0 and 3 of
     * a 5-byte result. A single chunk is returned as the same array, and a null or empty vector
     * returns null.
     */
    private static byte[] concatChunks(Vector
                                               responses) {
        if (responses == null || responses.size() == 0) {
            return null;
        }
        if (responses.size() == 1) {
            return (byte[]) responses.elementAt(0);
        }
        // The total length is computed first so the result is allocated once.
        int total = 0;
        int i;
        for (i = 0; i < responses.size(); i++) {
            total += ((byte[]) responses.elementAt(i)).length;
        }
        int totalLen = total;
        byte[] b = new byte[totalLen];
        int offset = 0;
        for (i = 0; i < responses.size(); i++) {
            byte[] chunk = (byte[]) responses.elementAt(i);
            System.arraycopy(chunk, 0, b, offset, chunk.length);
            offset += chunk.length;
        }
        return b;
    }

    /**
     * Ends the parse of a page: it clears the queue and the decoded text and sets finished. Null
     * or closed tasks are left untouched.
     */
    private static void setMetaInfo(Download task) {
        if (task == null) {
            return;
        }
        if (task.closed) return;
        try {
            task.queue.removeAllElements();
            task.contentType = null;
            // finished is set before the root check, so a page without a tree still counts as
            // finished for the destroy checks.
            task.finished = true;
            Node root = task.getRoot();
            if (root == null) {
                return;
            }
            Node node = root.firstChild;
            while (node != null) {
                if (node.getType() == -224) {
                    for (Node content = node.firstChild; content != null; content = content.nextSibling) {
                        if (content.getType() == -74) {
                            String propertyName = null;
                            propertyName = CodecUtils.bytesToString(content.data[2]);
                            if (propertyName != null) {
                                propertyName.equals("");
                            }
                        }
                    }
                }
                node = node.nextSibling;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits a form node: data[0] is the target, data[2] the method, and the form body is built
     * from the task's cacheB values. POST sends the body; GET appends it to the URL before any
     * fragment. The request goes out through the dispatcher with the task's referer, or a fixed
     * default one.
     */
    private void navigateTo(Download task,
                            Node node) {
        String targetUrl = CodecUtils.bytesToString(node.data[0]).trim();
        if (node == null) {
            return;
        }
        boolean useTo = false;
        // A UTF-8 task encoding makes the href and body be built and sent as UTF-8.
        useTo = TextDecoder.isUtf8(task.getEncoding());

        String refUrl = null;
        if ((task == null) || (task.referer == null)) {
            refUrl = "http://portal.example/";
        } else {
            refUrl = task.referer;
        }

        // An empty target shows error 5006 with the node's text instead of sending anything.
        if (targetUrl == null || targetUrl.length() == 0) {
            this.showError(task, 5006, node.text);
            return;
        }

        String href = ContentSniffer.buildFormUrl(task.cacheB, targetUrl, useTo);
        String url = ContentSniffer.buildFormBody(node, task.cacheB, useTo);

        // Strips one trailing "&" or "&amp;" so that joining does not double the separator.
        if (url != null && url.length() > 0 && url.charAt(url.length() - 1) == '&') {
            url = url.substring(0, url.length() - 1);
        } else if ((url != null) && (url.length() >= 5) &&
                (url.substring(url.length() - 5, url.length())).compareTo("&amp;") == 0) {
            url = url.substring(0, url.length() - 5);
        }

        HttpRequest request;
        String scheme = CodecUtils.bytesToString(node.data[2]).toUpperCase();
        // The method comparison ignores case, because the value is upper-cased first; anything
        // other than POST is sent as GET.
        if ("POST".equals(scheme)) {
            if (useTo) {
                request = new HttpRequest(51, href, CodecUtils.encodeUtf8(url));
            } else {
                request = new HttpRequest(51, href, url.getBytes());
            }
            request.setMethod("POST");
        } else {
            // An empty body leaves the href unchanged.
            if (url != null && url.length() != 0) {
                String hashmark = "";
                // A '#' that comes after the last '/' starts a fragment, which is moved back to
                // the end after the query is added.
                int idx = href.lastIndexOf('#');
                int idx2 = href.lastIndexOf('/');
                if ((idx > 0) && (idx > idx2)) {
                    hashmark = href.substring(idx);
                    href = href.substring(0, idx);
                }
                String query;
                if (href.indexOf('?') < 0) {
                    // don't end with: // or http://xx.com/
                    if (idx2 < 7) {
                        href += '/';
                    }
                    query = href + '?' + url;
                } else {
                    if (href.charAt(href.length() - 1) != '&') {
                        href += '&';
                    }
                    query = href + url;
                }
                href = query + hashmark;
            }
            request = new HttpRequest(51, href, null);
            request.setMethod("GET");
        }
        // Both flags passed to execute are true here and in handleActions.
        request.putHeader("Referer", refUrl);
        requestDispatcher.execute(task.name, request, true, true);
    }

    /**
     * Looks at the node itself if it is of type -39, otherwise at its parent, and returns the
     * first child of type -235, or null if there is none.
     */
    private static Node findParam(Node
                                          opTag) {
        Node colTag = null;
        if (opTag.type == -39) {
            colTag = opTag;
        } else {
            colTag = opTag.parent;
        }
        if (colTag != null) {
            for (Node optOption = colTag.firstChild; optOption != null; optOption = optOption.nextSibling) {
                if (optOption.type == -235) {
                    return optOption;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Runs the page's pending actions once, after which cacheC is cleared. Timer nodes (-39) and
     * matching event nodes (-527) build UrlHelper tasks for the scheduler or issue navigation
     * requests. Returns true when anything was scheduled or navigated, which tells handleResponse
     * not to send event 1005.
     */
    private boolean handleActions(Download task) {
        if (task == null) {
            return false;
        }
        boolean r = false;
        Vector v = new Vector(1);
        boolean navigated = false;
        // A missing or empty action list returns false without touching the task.
        if ((task.cacheC != null) && (task.cacheC.size() > 0)) {
            Node action;
            String currentUrl = null;
            if (task != null) {
                currentUrl = task.referer;
            }
            if (currentUrl == null) {
                currentUrl = "http://portal.example/";
            }
            for (int iter = 0; iter < task.cacheC.size(); iter++) {
                action = task.cacheC.get(iter);
                String text;
                switch (action.getType()) {
                    case -39: {
                        text = null;
                        // data[6] holds the timer text; with a parameter node, the number in that
                        // node's data[0] scales the helper's third argument, so "3" gives 300 and
                        // marks the helper secure because it is below 10. A value that is not a
                        // number throws, and handleResponse's catch absorbs it.
                        text = CodecUtils.bytesToString(action.data[6]);
                        if (text != null) {
                            int indexInParent = 0;
                            Node indexCell = PageLoader.findParam(action);
                            if (indexCell != null) {
                                indexInParent =
                                        Integer.parseInt(CodecUtils.bytesToString(indexCell.data[0]));
                            }
                            UrlHelper helper = new UrlHelper(action.hashCode(),
                                    (byte) 1, indexInParent * 100, 1, PageLoader2.obtainInstance());
                            helper.url = task.name;
                            helper.host = task.uid;
                            helper.path = text;
                            helper.data = task.referer;
                            if (indexInParent < 10) {
                                helper.isSecure = true;
                            }
                            v.addElement(helper);
                        }
                        // A paused task navigates to data[5], any other task to data[4]; a missing
                        // or empty target means no request is sent.
                        String href = null;
                        String referer = CodecUtils.bytesToString(action.data[4]);
                        String root = CodecUtils.bytesToString(action.data[5]);
                        if ((referer != null) && (!task.paused)) {
                            href = referer;
                        } else if ((root != null) && (task.paused)) {
                            href = root;
                        }
                        if ((href != null)
                                && (href.length() > 0)) {
                            String fnext = href;
                            if ((fnext != null) && (fnext.length() > 0)) {
                                HttpRequest request = new HttpRequest(51, fnext, null);
                                request.putHeader("Referer", currentUrl);
                                requestDispatcher.execute(task.name, request, true, true);
                                navigated = true;
                            }
                        }
                        break;
                    }

                    // data[2] is compared with data[0] and data[1]. A match on data[0] schedules a
                    // helper from a first child of type -497; a match on data[1] submits that
                    // child through navigateTo.
                    case -527: {
                        Node d = action;
                        String postcmd = CodecUtils.bytesToString(action.data[2]);
                        String loadcmd = CodecUtils.bytesToString(d.data[0]);
                        String postaction = CodecUtils.bytesToString(d.data[1]);
                        // postcmd must be non-null here or trim throws. A matching event with no
                        // children has no target and is passed over.
                        if (StringUtil.matches(postcmd.trim(), loadcmd) && d.getChildCount() > 0) {
                            int indexInParent = 0;
                            Node indexCell = PageLoader.findParam(action);
                            if (indexCell != null) {
                                indexInParent =
                                        Integer.parseInt(CodecUtils.bytesToString(indexCell.data[0]));
                            }
                            Node urlText = d.getChild(0);
                            switch (urlText.getType()) {
                                case -497: {
                                    text = CodecUtils.bytesToString(urlText.data[0]);
                                    UrlHelper helper = new UrlHelper(d.hashCode(),
                                            (byte) 1, indexInParent * 100, 1, PageLoader2.obtainInstance());
                                    helper.url = task.name;
                                    helper.host = task.uid;
                                    helper.path = text;
                                    helper.data = task.referer;
                                    if (indexInParent < 10) {
                                        helper.isSecure = true;
                                    }
                                    v.addElement(helper);
                                    break;
                                }
                            }
                        } else if (StringUtil.matches(postcmd.trim(), postaction)) {
                            if (d.getChildCount() > 0) {
                                Node targetNode = d.getChild(0);
                                switch (targetNode.getType()) {
                                    case -497:
                                        this.navigateTo(task, targetNode);
                                        navigated = true;
                                        break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // Clearing the list keeps a later call from running the same actions again.
            task.cacheC.clear();
            if (v.size() > 0) {
                r = true;
                for (int i = 0; i < v.size(); i++) {
                    UrlHelper helper = (UrlHelper) v.elementAt(i);
                    this.scheduler.schedule(helper);
                }
            }
        }
        if (navigated) {
            r = true;
        }

        return r;
    }

    /**
     * modify is the last-chunk flag. On a last chunk it announces the page, shows error 5008 if no
     * tree was built, publishes a snapshot, and starts image loading. On other chunks it publishes
     * a snapshot whenever decoded text is present, so the page renders progressively.
     */
    private void onPageLoaded(Download task, HttpRequest response, boolean modify) {
        if (task != null
                && !task.closed) {
            boolean b_isDownloading = task.isFlag();
            if (modify) {
                if (!b_isDownloading) {
                    this.eventLogger.enqueueList(514, task.name, task.uid, null, 5);
                }
                if (task.getRoot() == null) {
                    if (!b_isDownloading) {
                        this.showError(task, 5008, task.referer);
                    }
                    return;
                }
                // A cancelled task still publishes its snapshot but is marked destroyed and loads
                // no images.
                if (task.cancelled) {
                    task.setDestroyed(true);
                    Vector params = new Vector();
                    params.addElement(task.snapshot());
                    eventLogger.enqueueListAt(100, task.name, task.uid, params, 5);
                    return;
                }
                if (task.closed) {
                    return;
                }
                Vector params = new Vector();
                params.addElement(task.snapshot());
                eventLogger.enqueueListAt(100, task.name, task.uid, params, 5);

                // Non-secure pages start image loading at once; secure ones wait until the
                // response reports it is done.
                if (!response.isSecure()) {
                    this.loadImages(task);
                    return;
                } else if (response.isDone()) {
                    this.loadImages(task);
                    return;
                }
            } else if ((task.contentType != null)
                    && (!task.contentType.equals(""))) {
                Vector params = new Vector();
                params.addElement(task.snapshot());
                eventLogger.enqueueListAt(100, task.name, task.uid, params, 5);
            }
        }
    }

    /**
     * When images are enabled and the page lists some, it queues event 515 (unless downloading)
     * and asks the dispatcher to fetch them, leaving flagged to the completion logic. Otherwise
     * the page is flagged straight away and destroyed if it is both finished and complete.
     */
    private void loadImages(Download task) {
        if (appContext.isImagesEnabled()) {
            if (task.cacheA.size() > 0) {
                boolean isDownloading = task.isFlag();
                if (!isDownloading) {
                    this.eventLogger.enqueueList(515, task.name, task.uid, null, 5);
                }
                requestDispatcher.loadImages(task);
                if (task.closed) {
                    return;
                }
                // If the dispatcher's work already flagged the task, event 517 (519 when
                // downloading) is queued with no list.
                if (task.flagged) {
                    int stagePayload = 517;
                    if (isDownloading) {
                        stagePayload = 519;
                    }
                    Vector params = new Vector();
                    String laststring = "0";
                    if (task.priorityLevel > 0) {
                        laststring = String.valueOf(task.priorityLevel);
                    }
                    params.addElement(laststring);
                    params.addElement(laststring);
                    eventLogger.enqueueList(stagePayload, task.name, task.uid, null, 5);

                }
                return;
            }
        }
        task.flagged = true;
        task.setDestroyed(task.finished && task.complete);
    }

    /**
     * Renders a whole document in one pass: mode 1 uses the WML handler, any other mode the HTML
     * builder. An existing object is rebound with begin, while a new one gets the task through its
     * constructor.
     */
    private void updateBuffer(Download task, String text, int
            mode) {
        synchronized (this.bufferLock) {
            if (1 == mode) {
                if (pageBuffer == null) {
                    pageBuffer = new WmlTagHandler(task);
                } else {
                    pageBuffer.begin(task);
                }
                System.currentTimeMillis();
                pageBuffer.parse(text);
            } else {
                if (pageWriter == null) {
                    pageWriter = new TagBuilder(task);
                } else {
                    pageWriter.begin(task);
                }
                System.currentTimeMillis();
                pageWriter.parse(text);
            }
        }
    }

    /**
     * Replaces the session's page with a generated error document, then marks the session
     * destroyed and publishes its snapshot. Code 6007 yields a WML card; every other code yields
     * an HTML page showing the code. A null task is ignored.
     */
    protected final void showError(Download task, int
            errorCode, String pattern) {
        if (task == null) {
            return;
        }
        if (6007 != errorCode) {
            StringBuffer msg = new StringBuffer();
            msg.append("<html><head>");
            msg.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
            msg.append("<title>" + "Error" + "</title></head>");
            msg.append("<body><div style=\"background:#fff4bd\" >");
            msg.append("<img localsrc=\"/error_qq.png\" alt=\"Sorry!\" />");
            msg.append("<br/><span style=\"color:#d77014;font-size:lager\" >");
            msg.append("Network error.<br/>Error code:");
            msg.append(errorCode + "</span></div><br/><br/>");
            msg.append("You can <br/><button value=\"Refresh\" type=\"button\" mttonclick=\"refresh\"/><br/> or <br/>");
            msg.append("<button value=\"Check Network\" type=\"button\" mttonclick=\"networktest\"/>");
            msg.append("<div><br/><br/></body></html>");

            // Mode 2 sends the HTML page to the HTML builder.
            updateBuffer(task, msg.toString(), 2);
        } else {
            StringBuffer msg = new StringBuffer();
            msg.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            msg.append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" ");
            msg.append("\"" + "http://www.wapforum.org/DTD/wml_1.xml"
                    + "\">");
            msg.append("<wml><card id=\"error\" title=\"" + "Error"
                    + "\">");
            msg.append("<p><table columns=\"2\">");
            msg.append("<tr><td><img localsrc=\"/error_qq.png\" alt=\"Sorry!\"/></td>");
            msg.append("<td>Error code: ");
            msg.append(errorCode + "</td></tr>"
                    + "</table></p>");
            msg.append("<br/>Reason: ");
            msg.append("<br/>" + "*Network busy. Please try again later.");
            msg.append("<br/>" + "*Invalid URL");
            msg.append("<br/>" + "*Invalid DNS Domain");
            msg.append("<br/>" + "*Webpage or file not found");
            msg.append("<br/><anchor>" + "Refresh"
                    + "<refresh/></anchor> " + "or try again later"
                    + "<br/>");
            msg.append("<br/>" + "You can also: ");
            // The pattern is XML-escaped into the prefilled search field; only the 6007 card uses
            // it.
            msg.append("<br/><input name=\"soso\" size=\"20\" value=\""
                    + StringUtil.escapeXml(pattern) + "\"/>");
            // The search link is the ServerGateway string at index 0 followed by the WML variable
            // $(soso), which the browser fills in from the input field.
            String tempURL = ServerGateway.getString(0);
            msg.append("<br/><anchor>" + "search " + "<go href=\""
                    + tempURL + "$(soso)" + "\"/></anchor>");
            msg.append("</card></wml>");
            updateBuffer(task, msg.toString(), 1);
        }
        // Destroying the task after rendering lets handleResponse's finally block release it.
        task.setDestroyed(true);
        Vector params = new Vector();
        params.addElement(task.snapshot());
        eventLogger.enqueueListAt(100, task.name, task.uid, params, 5);
    }


    /**
     * Returns the deadline, a future time, set by the constructor and renewAndFlush.
     */
    protected final long getLastActivity() {
        return lastActivity;
    }

    /**
     * Hands a request's response off as a download: the owning session is marked destroyed and
     * released first, then event 1004 is queued and a 1024-byte type 3 flow is recorded. The
     * request's key must name an existing session.
     */
    public final void handleDownload(HttpRequest request, Vector
            pathList) {
        Download task = this.sessions.findEntryByName(request.getKey());
        task.setDestroyed(true);
        this.sessions.releaseEntry(task, true);
        String disposition = request.getHeader("content-disposition");
        String contentLength = request.getHeader("Content-Length");
        String referer = request.getHeader("Referer");
        // When Content-Range is present, the text after '/' replaces Content-Length as the total,
        // so "0-99/500" gives "500".
        String composite = request.getHeader("Content-Range"); //e.g. 0-43856/43857
        if (composite != null && composite != null) {
            int pos = composite.indexOf("/");
            if (pos > 0) {
                contentLength = composite.substring(pos + 1);
            }
        }
        // pathList, when not null, must hold a Boolean as its first element, which is forwarded by
        // postDownload.
        this.postDownload(task.name, task.uid, request.getUrl(), request.getContentType(), disposition, contentLength, referer, pathList);
        request.rawBytes = 1024;
        Manager.instance().getBridge().recordFlow((byte) 3, request, true);
    }

    /**
     * Queues event 1004 whose list holds, in order, the URL, content type, derived file name,
     * length, referer and a Boolean. Every caller passes the session name and uid as fileUrl and
     * pageUrl.
     */
    private void postDownload(String fileUrl, String pageUrl, String fullUrl, String contentType, String disposition, String
            contentLength, String referer,
                              Vector extParam) {
        Vector filePara = new Vector(2);
        // The file name is derived from both the URL and the disposition header.
        String fileName = CodecUtils.getFileName(fullUrl, disposition);
        filePara.addElement(fullUrl);
        filePara.addElement(contentType);
        filePara.addElement(fileName);
        filePara.addElement(contentLength);
        filePara.addElement(referer);
        // The Boolean defaults to true; a non-null extParam supplies it from element 0 instead.
        Boolean all = new Boolean(true);
        if (extParam != null) {
            all = (Boolean) extParam.elementAt(0);
        }
        filePara.addElement(all);
        this.eventLogger.enqueueListAt(1004, fileUrl, pageUrl, filePara, 5);
    }

    /**
     * Queues an event whose list holds fullUrl then fileName. handleResponse passes the response
     * content type, the session uid, the session source and its referer, with code 802.
     */
    private void postCookieEvent(String
                                         fileUrl, String pageUrl, String fullUrl, String fileName, int eventType) {
        Vector filePara = new Vector(2);
        filePara.addElement(fullUrl);
        filePara.addElement(fileName);
        this.eventLogger.enqueueList(eventType, fileUrl, pageUrl, filePara, 5);
    }
}
