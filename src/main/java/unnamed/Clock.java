/*
 * Runs HTTP requests on a fixed pool of worker threads and reports progress, results and failures
 * as ranked events through a RequestDispatcher. fetch only queues a request in a MessageQueue and
 * returns its label, while executeRequest runs one request on a given WorkerThread. executeRequest
 * opens the connection with openConnection, either directly or through a gateway chosen by the
 * persisted mode, then writes any POST body, follows redirects and hands successful replies to
 * readResponse, which streams the body and posts it. Static fields are shared by every caller: the
 * mode, the probe flag, per-origin failure counts and the download and upload byte totals, which
 * are written back to the primary RMS store on each change. start must run before fetch accepts
 * anything, and stop makes in-flight requests abort at their next check.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

/**
 * One shared instance is created by getOrCreate, and its WorkerThreads call back into
 * executeRequest with the connection they hold.
 */
public final class Clock {
    /**
     * Failure counters keyed by the origin that UrlHelper.getOrigin returns, each an Integer.
     * Every IOException in executeRequest increments one, and any successful status read clears
     * the whole table. Access is synchronized on the table itself.
     */
    private static Hashtable refCounts = new Hashtable(3);
    /**
     * Becomes true on the first successful status read, which also persists the mode that worked;
     * stop looks at it to decide whether to fall back to mode 1.
     */
    private static boolean probed = false;
    /**
     * Start time in milliseconds of the most recent executeRequest call; -1 until one has run.
     * stop compares it with the current time.
     */
    private static long lastRequestTime = -1L;
    public static final Object lock = new Object();
    private static boolean threadStarted = false;
    private String hostOverride = null;
    /**
     * Filled by fetch, cleared by stop and pruned by addCacheExclusion.
     */
    private MessageQueue responseStore = new MessageQueue();
    private WorkerThread[] workers;
    /**
     * Number of workers created at thread priority 10; the constructor drops it to 0 when it is
     * not smaller than the total thread count.
     */
    private int highPriorityCount = 1;
    private final int threadCount;
    private boolean started = false;
    /**
     * Connection mode: 1 connects directly, and any other value routes through the gateway in
     * openConnection, where 3 selects port 9201 and every other value port 80.
     */
    private static int mode = 1;
    /**
     * Mode as read from the store; 0 there means nothing has been saved.
     */
    private static int rawMode = 0;
    /**
     * Running byte totals, loaded in the constructor and written back to the store every time they
     * change.
     */
    private static long downloadedBytes = 0L;
    private static long uploadedBytes = 1L;
    private String userAgentExtra = "";
    private String authToken = "";
    private String guid = "";
    private String userAgent = "KQB";
    private boolean useCookies = Config.cacheEnabled;
    private boolean acceptGzip = Config.logEnabled;
    public CookieManager cookies = CookieManager.getInstance();
    /**
     * Receives StringKeyComparator events whose rank is the event id and whose items carry the
     * request and its data, always posted with priority 5.
     */
    private RequestDispatcher eventQueue = new RequestDispatcher();
    private boolean useSmartCache = Config.soundEnabled;
    private static Clock instance = null;
    /**
     * Counts retries of requests flagged as failed, and is sent as the Q-REP header on such
     * requests.
     */
    public int retryCount;
    /**
     * When true, one extra worker at the lowest priority is added on top of the requested count.
     */
    private boolean extraThread = true;
    /**
     * Read once when the class loads. When true, connections stay open after each request and are
     * closed just before the next one opens; when false they are closed on every exit from
     * executeRequest.
     */
    public static boolean networkSpeedup = Settings.getInstance().networkSpeedup;
    /**
     * Prepares requests and inspects bodies when useSmartCache is on, and decodes the bodies of
     * secure requests.
     */
    private HttpBridge responseFilter;

    /**
     * Builds the thread array without starting it; start does that. Example: workers 3 with
     * extraThread true gives 4 threads, slot 0 at priority 10, slots 1 and 2 at 5 and slot 3 at 1.
     * With workers 0 there is one thread: highPriorityCount drops to 0, no normal slots are made,
     * and only the low-priority slot is filled. The byte totals and the mode are then loaded from
     * the store.
     */
    private Clock(int workers, int poolSize) {
        if (extraThread) {
            workers++;
        }
        this.threadCount = workers;
        if (this.highPriorityCount >= workers) {
            this.highPriorityCount = 0;
        }
        this.workers = new WorkerThread[workers];
        for (int i = 0; i < this.highPriorityCount; i++) {
            this.workers[i] = new WorkerThread(this);
            this.workers[i].setPriority(10);
        }
        int normalCount = workers;
        if (extraThread) {
            normalCount = workers - 1;
        }
        for (int i = this.highPriorityCount; i < normalCount; i++) {
            this.workers[i] = new WorkerThread(this);
            this.workers[i].setPriority(5);
        }
        if (extraThread) {
            this.workers[workers - 1] = new WorkerThread(this);
            this.workers[workers - 1].setPriority(1);
        }
        downloadedBytes = RmsUtil.getPrimaryStore().getLong(262145);
        uploadedBytes = RmsUtil.getPrimaryStore().getLong(262146);
        rawMode = RmsUtil.getPrimaryStore().getInt(65539);
        // A stored 0 means no mode was ever saved, so direct connection (1) is used.
        if (rawMode == 0) {
            mode = 1;
        } else {
            mode = rawMode;
        }
        this.responseFilter = new HttpBridge();
    }

    /**
     * Creates the shared instance on the first call; later calls return it unchanged whatever
     * arguments they pass.
     */
    public static Clock getOrCreate(int workers, int poolSize) {
        if (instance == null) {
            instance = new Clock(workers, 10);
        }
        return instance;
    }

    /**
     * Returns null until getOrCreate has run.
     */
    public static Clock getInstance() {
        return instance;
    }

    /**
     * Reads the stored value, not the in-memory mode, so it stays true after setMode only until a
     * mode is persisted.
     */
    public static boolean isDefaultMode() {
        if (RmsUtil.getPrimaryStore().getInt(65539) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Posts an event of the given id whose items are the request and data, in that order; data may
     * be null. The ids used here are 5000 for a status received, 5001 for upload progress, 5002
     * for a body chunk, 5003 for the end, and 6008 and 6009.
     */
    private void postEvent(int eventId, HttpRequest request, Vector data) {
        StringKeyComparator event = new StringKeyComparator();
        event.rank = eventId;
        event.items = new Vector(2);
        event.items.addElement(request);
        event.items.addElement(data);
        this.eventQueue.post(event, 5);
    }

    /**
     * With reset set, all origins are cleared; otherwise the count for the URL's origin goes up by
     * one, so a second failure on the same origin stores 2.
     */
    private static void adjustRefCount(String url, boolean reset) {
        synchronized (refCounts) {
            if (reset) {
                refCounts.clear();
                return;
            }
            String host = UrlHelper.getOrigin(url);
            if (refCounts.containsKey(host)) {
                Integer count = (Integer) refCounts.get(host);
                Integer newCount = new Integer(count.intValue() + 1);
                refCounts.put(host, newCount);
            } else {
                Integer count = new Integer(1);
                refCounts.put(host, count);
            }
        }
    }

    // True when the communicator is stopped, the caller forces it or the request was cancelled.
    private boolean shouldAbort(HttpRequest request, boolean force) {
        if (this.started && !force && !request.isCancelled()) {
            return false;
        }
        return true;
    }

    /**
     * Copies selected response headers into the request, stores cookies, starts receivedBytes at
     * the header-size estimate, then reads the body in 2048-byte chunks until end of stream.
     * Secure requests are buffered and passed to responseFilter.handleResponse; others are
     * appended to the request itself. Each reply is then posted as a rank 1000 event.
     */
    private void readResponse(HttpRequest request, WorkerThread worker, boolean skipRedirect) throws IOException {
        HttpConnection connection = worker.connection;
        DataInputStream dataStream = null;
        InputStream inputStream = null;
        String mimeType = ((ContentConnection) connection).getType();
        String contentEncoding = ((ContentConnection) connection).getEncoding();
        try {
            if (mimeType == null) {
                mimeType = "";
            }
            mimeType = mimeType.toLowerCase();
            // For kind 100 with skipRedirect, a WML content type restarts the request through
            // executeRequest with probeRequired false, so this branch cannot trigger again for the
            // restarted run.
            if (skipRedirect && request.getKind() == 100) {
                if (mimeType.indexOf("text/vnd.wap.wml") != -1 || mimeType.indexOf("application/vnd.wap.wmlc") != -1) {
                    executeRequest(request, worker, false);
                    return;
                }
            }
            // A failure while copying headers stops the copying but not the read.
            try {
                request.putHeader("Content-Type", mimeType);
                String header;
                if ((header = connection.getHeaderField("cache-control")) != null) {
                    request.putHeader("cache-control", header);
                }
                // getLastModified gives 0 when the server sends no date, so "0" is stored then.
                request.putHeader("last-modified", Long.toString(connection.getLastModified()));
                header = connection.getHeaderField("Content-Length");
                request.putHeader("Content-Length", header);
                header = connection.getHeaderField("content-disposition");
                request.putHeader("content-disposition", header);
                header = connection.getHeaderField("Content-Range");
                request.putHeader("Content-Range", header);
            } catch (Exception e) {
            }
            if (this.useCookies && !request.isSecure() && request.getKind() != 100) {
                this.cookies.storeCookies(request.getDisplayUrl(), connection);
            }
            // receivedBytes holds the header estimate and rawBytes the body, and both are added to
            // downloadedBytes at the end.
            request.receivedBytes = headerSize(connection);
            dataStream = connection.openDataInputStream();
            byte[] buffer = new byte[2048];
            boolean peekHeaders = true;
            boolean compressed = false;
            // A "qzip" encoding only marks the request as redirected. An encoding naming neither
            // gzip nor deflate is read raw, and setting dataStream to null when inputStream takes
            // it makes the finally block close it just once.
            if (contentEncoding != null) {
                if (contentEncoding.indexOf("qzip") >= 0) {
                    request.redirected = true;
                }
                if (contentEncoding.indexOf("gzip") < 0 && contentEncoding.indexOf("deflate") < 0) {
                    inputStream = dataStream;
                    dataStream = null;
                } else {
                    // rawBytes for an inflated stream is replaced, not summed, with the count the
                    // inflater reports.
                    inputStream = new InflateInputStream(dataStream, 1024, 1, true);
                    compressed = true;
                }
            } else {
                inputStream = dataStream;
                dataStream = null;
            }
            // A one-element array lets handleResponse report back; a 1 there ends readResponse
            // without any end events or byte accounting.
            byte[] firstHeaderFlag = new byte[1];
            firstHeaderFlag[0] = (byte) 0;
            ArgList headerBuffer = null;
            boolean isEnd;
            do {
                // The abort check runs both before and after each read, so a cancel or stop during
                // a blocking read is seen as soon as the read returns.
                if (shouldAbort(request, false)) {
                    throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.getUrl());
                }
                int bytesRead;
                try {
                    bytesRead = inputStream.read(buffer);
                } catch (Exception e2) {
                    // A read failure before any data arrived becomes an IOException; after data it
                    // is treated as end of stream, so the partial body is still delivered with its
                    // end events.
                    if (peekHeaders) {
                        throw new IOException("IO Exception...");
                    }
                    bytesRead = -1;
                }
                isEnd = bytesRead < 0;
                if (shouldAbort(request, false)) {
                    throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.getUrl());
                } else if (bytesRead == 0) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e3) {
                    }
                } else {
                    if (bytesRead > 0) {
                        if (compressed) {
                            request.rawBytes = ((InflateInputStream) inputStream).getBytesRead();
                        } else {
                            request.rawBytes += (long) bytesRead;
                        }
                    }
                    // This check runs only on the first non-empty read (peekHeaders), for kind
                    // 51, non-secure, non-dttp requests. A redirect verdict marks the request
                    // secure and runs it again on the same worker, abandoning this body.
                    if (this.useSmartCache && !request.getDisplayUrl().startsWith("dttp://") && peekHeaders && request.getKind() == 51 && !request.isSecure()) {
                        String snippet = null;
                        if (bytesRead > 0) {
                            snippet = new String(buffer, 0, bytesRead);
                        }
                        String total = connection.getHeaderField("Content-Length");
                        if (this.responseFilter.needsWapRedirect(request.getUrl(), mimeType, total, snippet)) {
                            request.setSecure(true);
                            executeRequest(request, worker, false);
                            return;
                        }
                    }
                    peekHeaders = false;
                    Object[] replies = null;
                    boolean hasMore = !isEnd;
                    if (request.isSecure()) {
                        if (headerBuffer == null) {
                            headerBuffer = new ArgList((byte) 1, Config.bufferSize);
                            headerBuffer.setGrowSize(512);
                        }
                        if (bytesRead > 0) {
                            headerBuffer.write(buffer, 0, bytesRead);
                        }
                        // A secure body keeps accumulating until it reaches Config.bufferSize or
                        // the stream ends. A full buffer is handed over only when isAborted is
                        // true, and otherwise it keeps growing until the end.
                        if (!isEnd && headerBuffer.size() < Config.bufferSize) {
                            continue;
                        }
                        if (request.isAborted() || isEnd) {
                            byte[] chunk = headerBuffer.toByteArray();
                            if (isEnd) {
                                // The buffer is released at the end, but only reset between chunks
                                // so it can be reused for the next one.
                                headerBuffer.release();
                                headerBuffer = null;
                            } else {
                                headerBuffer.reset();
                            }
                            replies = this.responseFilter.handleResponse(request, chunk, 0, chunk.length, hasMore, firstHeaderFlag);
                            if (firstHeaderFlag[0] == 1 || replies == null) {
                                return;
                            }
                        }
                    } else {
                        request.appendData(buffer, 0, bytesRead, hasMore);
                        // A non-secure body keeps reading unless the stream has ended or isAborted
                        // holds and the request buffer has reached Config.bufferSize. Example:
                        // with bufferSize 4096, an aborted request reads on until it holds 4096
                        // bytes, then posts.
                        if (!isEnd && (request.isAborted() && request.getBufferSize() < Config.bufferSize || !request.isAborted())) {
                            continue;
                        }
                        replies = new Object[1];
                        replies[0] = request;
                    }
                    // Event 5002 carries the size in whole KB, so 5000 raw bytes gives "4". At the
                    // end bytesRead is -1, so only 5003 is posted. Each reply is posted on its own
                    // with only the reply as item, followed by a 5 ms pause.
                    if (request.isAborted() || isEnd) {
                        Vector<String> stats = new Vector<>(1);
                        stats.addElement(String.valueOf(request.rawBytes / 1024));
                        if (bytesRead > 0) {
                            postEvent(5002, request, stats);
                        }
                        if (isEnd) {
                            postEvent(5003, request, stats);
                        }
                        if (replies != null) {
                            for (int i = 0; i < replies.length; i++) {
                                HttpRequest reply = (HttpRequest) replies[i];
                                StringKeyComparator event = new StringKeyComparator();
                                event.rank = 1000;
                                event.items = new Vector(1);
                                event.items.addElement(reply);
                                this.eventQueue.post(event, 5);
                            }
                            try {
                                Thread.sleep(5L);
                            } catch (InterruptedException e4) {
                            }
                        }
                    }
                    if (isEnd) {
                        // Downloaded totals are updated and persisted once per request, at end of
                        // stream; secure requests also release the filter engine held under their
                        // label.
                        downloadedBytes += request.rawBytes + request.receivedBytes;
                        RmsUtil.getPrimaryStore().setLong(262145, downloadedBytes);
                        if (request.isSecure()) {
                            try {
                                if (this.responseFilter != null) {
                                    this.responseFilter.releaseEngine(request.getLabel());
                                }
                            } catch (Exception e5) {
                            }
                        }
                    }
                }
            } while (!isEnd);
        } finally {
            // dataStream is non-null here only when it was wrapped by the inflater.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Exception e6) {
            }
        }
    }

    /**
     * Stores cookies from the redirect reply, then points the request at the Location header.
     * Protocol type 5 marks it secure, relative locations are resolved against the current display
     * URL, the old URL becomes the Referer and the method becomes GET. A missing Location throws
     * an IOException instead of returning.
     */
    private boolean handleRedirect(HttpRequest request, WorkerThread worker) throws IOException {
        String location = worker.connection.getHeaderField("Location");
        if (this.useCookies && !request.isSecure() && request.getKind() != 100) {
            this.cookies.storeCookies(request.getDisplayUrl(), worker.connection);
        }
        if (location != null) {
            if (!networkSpeedup) {
                worker.close();
            }
            short protocol = UrlHelper.getProtocolType(location);
            if (protocol == 5) {
                request.setSecure(true);
            }
            location = UrlHelper.resolveUrl(location, protocol, request.getDisplayUrl());
            request.putHeader("Referer", request.getDisplayUrl());
            request.setDisplayUrl(location);
            request.setMethod("GET");
            return true;
        }
        throw new IOException("Redirect failed!");
    }

    /**
     * Sends the request and follows at most 5 redirects with 301 or 302, then reads 200 and 206
     * replies and turns every other outcome into a failure event. Exceptions are mapped to codes:
     * 6002 for IllegalArgumentException, 6001 for ConnectionNotFoundException, 6007 for
     * IOException, 6003 for SecurityException and 6000 for anything else. probeRequired is passed
     * on to readResponse as skipRedirect.
     */
    protected final void executeRequest(HttpRequest request, WorkerThread worker, boolean probeRequired) {
        String errorMsg = "";
        boolean failed = false;
        boolean ioError = false;
        int currentMode = mode;
        int attempt = 0;
        int redirectCount = 0;
        int statusCode = -1;
        lastRequestTime = System.currentTimeMillis();
        request.setStartTime(lastRequestTime);
        request.reset();
        try {
            while (true) {
                // Breaking out of this labeled block skips sending and jumps to status handling
                // with statusCode at its last value, -1 if nothing was sent yet, which is then
                // reported as a failure.
                send: {
                    try {
                        boolean testFlag = true;
                        HttpRequest workingRequest = request;
                        if (this.useSmartCache) {
                            if ((workingRequest = this.responseFilter.prepareRequest(request)) == null) {
                                break send;
                            }
                            request.setSecure(workingRequest.isSecure());
                            if (workingRequest.isSecure()) {
                                testFlag = false;
                            }
                        }
                        // With network speed-up the previous connection is closed here, before opening a
                        // new one, instead of after each attempt.
                        if (networkSpeedup) {
                            worker.close();
                        }
                        // testFlag is false for secure working requests, so those are opened
                        // without the User-Agent, Q-* and cookie headers.
                        worker.connection = openConnection(workingRequest, currentMode, true, testFlag);
                        if (worker.connection == null) {
                            throw new IOException("get http connection fail.");
                        }
                        // Content-Length is set from getTotalSize before the output stream opens.
                        // A file upload runs first when request.connection is set, and if it sends
                        // nothing the plain Exception thrown there ends in the Throwable catch as
                        // code 6000.
                        if (workingRequest.getMethod().equals("POST")) {
                            worker.connection.setRequestProperty("Content-Length", String.valueOf(workingRequest.getTotalSize()));
                            worker.output = worker.connection.openOutputStream();
                            if (request.connection != null) {
                                int sent = writeUploadFile(request, worker);
                                if (sent <= 0) {
                                    throw new Exception("http send file fail.");
                                }
                                setUploadedBytes(uploadedBytes + ((long) sent));
                            }
                            byte[] postData = workingRequest.getBody();
                            if (postData != null) {
                                worker.output.write(postData);
                                // Upload totals also include sentBytes, the header estimate that
                                // openConnection built up.
                                setUploadedBytes(uploadedBytes + ((long) postData.length) + workingRequest.sentBytes);
                            } else {
                                worker.connection.setRequestProperty("Content-Length", "0");
                                setUploadedBytes(uploadedBytes + workingRequest.sentBytes);
                            }
                            if (worker.output != null) {
                                worker.output.close();
                                worker.output = null;
                            }
                        }
                        try {
                            statusCode = worker.connection.getResponseCode();
                        } catch (Exception ex) {
                            // A failed status read is rethrown for kind 56, kind 100 or
                            // secure requests. Otherwise a HEAD probe runs, and if it finds a
                            // large or attachment response, event 6008 carries result[1] and no
                            // error event follows.
                            if (request.getKind() == 56) {
                                throw ex;
                            } else if (request.getKind() == 100 || request.isSecure()) {
                                throw ex;
                            } else {
                                boolean[] result = probeRange(request, true, testFlag);
                                if (result[0]) {
                                    Vector vector = new Vector();
                                    vector.addElement(new Boolean(result[1]));
                                    postEvent(6008, request, vector);
                                    return;
                                }
                                throw ex;
                            }
                        }
                        if (shouldAbort(request, false)) {
                            throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.getUrl());
                        }
                        // Event 5000 is posted only for the first hop, not after a redirect.
                        if (redirectCount == 0) {
                            postEvent(5000, request, null);
                        }
                        // The first successful status read in the process persists the mode that
                        // was in use.
                        if (!probed) {
                            probed = true;
                            setMode(currentMode);
                        }
                        // The attempt count restarts at 0 after each success, so every redirect
                        // hop gets its own attempts, and any success clears the failure counts of
                        // every origin.
                        attempt = 0;
                        adjustRefCount(request.getDisplayUrl(), true);
                    } catch (IOException e) {
                        // The header estimate is reset because the retry will rebuild it in
                        // openConnection.
                        request.sentBytes = 0;
                        // Only kind 56 gets up to 3 attempts; every other request fails on its
                        // first IOException.
                        int maxAttempts = 1;
                        if (request.getKind() == 56) {
                            maxAttempts = 3;
                        }
                        if (++attempt < maxAttempts) {
                            if (!networkSpeedup) {
                                worker.close();
                            }
                            if (request.failed) {
                                this.retryCount++;
                            }
                            worker.close();
                            continue;
                        }
                        throw e;
                    }
                    // A sixth redirect status is not followed; it reaches the status check below
                    // and fails as, say, "Response code: 302".
                    if ((statusCode == 302 || statusCode == 301) && redirectCount < 5) {
                        handleRedirect(request, worker);
                        redirectCount++;
                        worker.close();
                        continue;
                    }
                }
                String rangeHeader;
                // For kind 56 with a non-empty "range" header, a 200 or 416 reply is not read.
                // Event 6009 with false is posted instead, and no failure is reported.
                if (statusCode != 200 && statusCode != 416 || request.getKind() != 56 || (rangeHeader = request.getHeader("range")) == null || rangeHeader.length() <= 0) {
                    // Any status other than 200 or 206 fails with its message; for example 404
                    // "Not Found" becomes "Response code: 404 Not Found".
                    if (statusCode != 200 && statusCode != 206) {
                        failed = true;
                        if (worker.connection != null) {
                            errorMsg = worker.connection.getResponseMessage();
                        } else {
                            errorMsg = "";
                        }
                        errorMsg = new StringBuffer().append("Response code: ").append(statusCode).append(" ").append(errorMsg).toString();
                        break;
                    }
                    readResponse(request, worker, probeRequired);
                    break;
                }
                Vector vector2 = new Vector();
                vector2.addElement(new Boolean(false));
                postEvent(6009, request, vector2);
                return;
            }
        } catch (IllegalArgumentException e1) {
            ioError = true;
            failed = true;
            statusCode = 6002;
            errorMsg = new StringBuffer().append("IllegalArgumentException: ").append(e1.getMessage()).toString();
        } catch (ConnectionNotFoundException e2) {
            ioError = true;
            failed = true;
            statusCode = 6001;
            errorMsg = new StringBuffer().append("ConnectionNotFoundException: ").append(e2.getMessage()).toString();
        } catch (IOException e3) {
            ioError = true;
            failed = true;
            statusCode = 6007;
            errorMsg = new StringBuffer().append("IOException: ").append(e3.getMessage()).toString();
            adjustRefCount(request.getDisplayUrl(), false);
        } catch (SecurityException e4) {
            failed = true;
            statusCode = 6003;
            errorMsg = new StringBuffer().append("SecurityException: ").append(e4.getMessage()).toString();
        } catch (Throwable t) {
            failed = true;
            statusCode = 6000;
            errorMsg = new StringBuffer().append("Throwable(").append(t.getClass().getName()).append("): ").append(t.getMessage()).toString();
        } finally {
            // Without network speed-up the connection is closed on every exit, including returns from
            // inside the loop.
            if (!networkSpeedup) {
                worker.close();
            }
        }
        try {
            // Failures of a request that was cancelled, or while stopped, are not reported. A
            // secure request that hit an I/O-type error while ServerGateway flag 5 is unset has
            // that item reset and runs again from the start.
            if (failed && !shouldAbort(request, false)) {
                if (ioError && request.isSecure() && !ServerGateway.hasFlag(5)) {
                    ServerGateway.resetItem(5);
                    executeRequest(request, worker, probeRequired);
                    return;
                }
                // The error text is stored with setEncoding, and the failure event carries the
                // error code as its rank, with the request and message as items.
                postEvent(5003, request, null);
                request.setEncoding(errorMsg);
                request.setErrorCode(statusCode);
                StringKeyComparator event = new StringKeyComparator();
                event.rank = statusCode;
                event.items = new Vector(2);
                event.items.addElement(request);
                event.items.addElement(errorMsg);
                this.eventQueue.post(event, 5);
            }
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
    }

    /**
     * Sends a HEAD copy of the request asking for the first 307201 bytes. result[1] starts true
     * and becomes false on a 200 reply. result[0] becomes true when the total length exceeds
     * 307200 or a content-disposition header is present. The total comes from after the slash in
     * Content-Range when there is one, so "bytes 0-307200/900000" gives 900000 and result[0] true.
     * Any exception is printed and the flags set so far are returned, and the Content-Range and
     * Content-Length values are copied into the original request.
     */
    private boolean[] probeRange(HttpRequest request, boolean testConnection, boolean needsHeaders) {
        HttpRequest probe = new HttpRequest(request.getKind(), request.getUrl(), request.getBody());
        probe.setMethod("HEAD");
        probe.setHeaders(request.getHeaders());
        HttpConnection conn = null;
        boolean[] result = new boolean[2];
        result[1] = true;
        try {
            try {
                probe.putHeader("range", "bytes=0-307200");
                conn = openConnection(probe, mode, true, needsHeaders);
                int status = conn.getResponseCode();
                if (status == 200) {
                    result[1] = false;
                }
                String contentRange = conn.getHeaderField("Content-Range");
                String contentLength = conn.getHeaderField("Content-Length");
                String contentDisposition = conn.getHeaderField("content-disposition");
                request.putHeader("Content-Range", contentRange);
                request.putHeader("Content-Length", contentLength);
                int slashIndex = -1;
                if (contentRange != null) {
                    slashIndex = contentRange.indexOf("/");
                    if (slashIndex > 0) {
                        contentLength = contentRange.substring(slashIndex + 1);
                        request.putHeader("Content-Length", contentLength);
                    }
                }
                if (contentLength != null) {
                    long totalLength = Long.parseLong(contentLength);
                    if (totalLength > 307200) {
                        result[0] = true;
                    }
                }
                if (contentDisposition != null) {
                    result[0] = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

    private HttpConnection openConnection(HttpRequest request, int mode, boolean addHeaders, boolean addCookies) throws IOException {
        String url = request.getDisplayUrl();
        if (url.startsWith("dttp://")) {
            url = url.substring(7);
        }
        String target = UrlHelper.encodeQuery(url, true);
        HttpConnection conn = null;
        if (target.indexOf(":", 7) > 0) {
            int slashIndex = target.indexOf('/', 8);
            if (slashIndex <= 0) {
                if (UrlHelper.getOrigin(target).indexOf(":", 7) < 0) {
                    target = new StringBuffer(String.valueOf(target)).append(":80").toString();
                }
            } else if (UrlHelper.getOrigin(target).indexOf(":", 7) < 0) {
                target = new StringBuffer(String.valueOf(target.substring(0, slashIndex))).append(":80").append(target.substring(slashIndex)).toString();
            }
        }
        if (mode == 1) {
            conn = (HttpConnection) Connector.open(target, 3, true);
        } else {
            // Route through the operator's WAP gateway, passing the real host in X-Online-Host
            int hostStart = "http://".length();
            int pathStart = target.indexOf(47, hostStart);
            String host;
            String path;
            if (pathStart < 0) {
                host = target.substring(hostStart);
                path = "";
            } else {
                host = target.substring(hostStart, pathStart);
                path = target.substring(pathStart);
            }
            String port = "80";
            if (mode == 3) {
                port = "9201";
            }
            target = new StringBuffer("http://10.0.0.172:").append(port).append(path).toString();
            conn = (HttpConnection) Connector.open(target, 3, true);
            if (conn != null) {
                conn.setRequestProperty("X-Online-Host", host);
            }
        }
        // The byte estimate counts the URL length, 28 for Accept-Encoding, and for each request
        // header its name and value (4 each when null) plus 4. For example "range" with
        // "bytes=0-307200" adds 5+14+4 = 23.
        request.sentBytes += target.length();
        if (conn == null) {
            return null;
        }
        // Compressed replies are never requested for kind 56.
        if (this.acceptGzip && request.getKind() != 56) {
            conn.setRequestProperty("Accept-Encoding", "gzip, qzip");
            request.sentBytes += 28;
        }
        // With addHeaders false, only Accept-Encoding is set and the method is left at the
        // connection's default; every call in this class passes true.
        if (!addHeaders) {
            return conn;
        }
        Enumeration names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = request.getHeader(name);
            conn.setRequestProperty(name, value);
            request.sentBytes += name == null ? 4 : name.length();
            request.sentBytes += value == null ? 4 : value.length();
            request.sentBytes += 4;
        }
        conn.setRequestMethod(request.getMethod());
        // This flag controls User-Agent, the Q-* headers and the cookies, each with its own fixed
        // overhead in the estimate: 14, 100 for Q-AUTH and Q-GUID together, 10, 8, and 10 or 11
        // for the cookies.
        if (addCookies) {
            conn.setRequestProperty("User-Agent", this.userAgent);
            request.sentBytes += this.userAgent.length() + 14;
            if (request.isCacheEnabled()) {
                conn.setRequestProperty("Q-AUTH", this.authToken);
                conn.setRequestProperty("Q-GUID", this.guid);
                request.sentBytes += 100;
                if (request.failed) {
                    conn.setRequestProperty("Q-REP", String.valueOf(this.retryCount));
                    request.sentBytes += 10;
                }
            }
            conn.setRequestProperty("Q-UA", this.userAgentExtra);
            request.sentBytes += this.userAgentExtra.length() + 8;
            if (this.useCookies) {
                Hashtable cookieHeaders = this.cookies.getHeaders(request.getDisplayUrl(), request.chunked);
                Object cookieValue = cookieHeaders.get("Cookie");
                if (cookieValue != null) {
                    conn.setRequestProperty("Cookie", cookieValue.toString());
                    request.sentBytes += cookieValue.toString().length();
                    request.sentBytes += 10;
                }
                Object cookieValue2 = cookieHeaders.get("QCookie");
                if (cookieValue2 != null) {
                    conn.setRequestProperty("QCookie", cookieValue2.toString());
                    request.sentBytes += cookieValue2.toString().length();
                    request.sentBytes += 11;
                }
            }
        }
        return conn;
    }

    public static boolean isThreadStarted() {
        return threadStarted;
    }

    public static boolean isProbed() {
        return probed;
    }

    /**
     * Always clears the flag and returns false.
     */
    public static boolean resetProbed(boolean reset) {
        probed = false;
        return false;
    }

    /**
     * Any response code counts as reachable, and any exception while opening or reading the status
     * counts as unreachable. The connection is closed whatever the outcome.
     */
    private boolean testConnection(int mode) {
        Connection conn = null;
        boolean reachable;
        try {
            // The application property Login-Server, where set, stands in for the built-in address.
            HttpConnection httpConn = openConnection(new HttpRequest(51, CipherKeys.loginServer != null ? CipherKeys.loginServer + "/" : "http://m.portal.example/", null), mode, true, true);
            conn = httpConn;
            httpConn.getResponseCode();
            reachable = true;
        } catch (IOException e) {
            reachable = false;
        } catch (Exception e3) {
            reachable = false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e4) {
                }
            }
        }
        return reachable;
    }

    /**
     * Starts at most one PollTask thread per process; clearThreadStarted allows another one to
     * start.
     */
    public final void startWorker(boolean flag) {
        if (!threadStarted) {
            threadStarted = true;
            Boolean notify = new Boolean(true);
            new Thread(new PollTask(this, notify)).start();
        }
    }

    /**
     * Returns null for a null request or when not started; otherwise it queues the request with
     * its retry count and returns its label. An exception while queuing is printed and yields
     * null.
     */
    public final String fetch(HttpRequest request) {
        if (request == null) {
            return null;
        }
        try {
            if (!this.started) {
                return null;
            }
            this.responseStore.add(request, request.getRetryCount());
            return request.getLabel();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts every worker and the dispatcher; the started flag also gates fetch and makes
     * shouldAbort pass.
     */
    public final void start() {
        if (this.started) {
            throw new IllegalStateException("HttpCommunicator already in using or disposed!");
        }
        this.started = true;
        for (int i = 0; i < this.threadCount; i++) {
            this.workers[i].start();
        }
        this.eventQueue.start();
    }

    /**
     * Clears the queue, failure counts, cookies and dispatcher, and requests still in flight abort
     * at their next shouldAbort check. If no status read has ever succeeded and the last request
     * began at least 90 s ago, say 95000 ms, the mode falls back to 1 and is persisted.
     */
    public final void stop() {
        this.started = false;
        this.responseStore.clear();
        if (refCounts != null) {
            refCounts.clear();
        }
        if (this.cookies != null) {
            this.cookies.shutdown();
        }
        if (this.eventQueue != null) {
            this.eventQueue.stop();
        }
        if (!probed && lastRequestTime > 0) {
            long idleTime = System.currentTimeMillis() - lastRequestTime;
            if (idleTime >= 90000) {
                mode = 1;
                setMode(mode);
            }
        }
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Updates the in-memory mode and writes it to the store at once.
     */
    private synchronized void setMode(int value) {
        mode = value;
        RmsUtil.getPrimaryStore().setInt(65539, mode);
    }

    /**
     * Removes the URL's entry from the request queue; null is ignored.
     */
    public final void addCacheExclusion(String url) {
        if (url == null) {
            return;
        }
        this.responseStore.remove(url);
    }

    /**
     * Passes the URL to the filter's removeTab; null is ignored.
     */
    public final void setFilterUrl(String url) {
        if (url == null) {
            return;
        }
        if (this.responseFilter != null) {
            this.responseFilter.removeTab(url);
        }
    }

    public static long getDownloadedBytes() {
        return downloadedBytes;
    }

    public static long getUploadedBytes() {
        return uploadedBytes;
    }

    /**
     * Every update is persisted right away.
     */
    private static void setUploadedBytes(long value) {
        uploadedBytes = value;
        RmsUtil.getPrimaryStore().setLong(262146, uploadedBytes);
    }

    public final void setUserAgentExtra(String value) {
        this.userAgentExtra = value;
    }

    public final void setAuthToken(String value) {
        this.authToken = value;
    }

    public final String getAuthToken() {
        return this.authToken;
    }

    public final void setGuid(String value) {
        this.guid = value;
    }

    /**
     * Null or empty values are ignored, keeping the previous agent, "KQB" by default.
     */
    public final void setUserAgent(String value) {
        if (value != null && value.length() > 0) {
            this.userAgent = value;
        }
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    /**
     * Registers the listener with the dispatcher for events of the given request type.
     */
    public final void addListener(int requestType, ResponseListener listener) {
        if (this.eventQueue != null) {
            this.eventQueue.register(requestType, listener);
        }
    }

    public final void removeListener(ResponseListener listener) {
        if (this.eventQueue != null) {
            this.eventQueue.removeListener(listener);
        }
    }

    /**
     * The host goes both to the dispatcher's context and to the field that getHost returns.
     */
    public final void setHost(String host) {
        if (this.eventQueue != null) {
            this.eventQueue.setContext(host);
        }
        this.hostOverride = host;
    }

    public final void setUseCookies(boolean enable) {
        this.useCookies = enable;
    }

    public final boolean getUseCookies() {
        return this.useCookies;
    }

    /**
     * Estimates header bytes as 15 plus, for each header, its key length plus 2 and its value
     * length plus 2. For example a single "Server: x" gives 15 + 8 + 3 = 26. Reading stops at the
     * first null key or IOException, and the count so far is returned.
     */
    private static int headerSize(HttpConnection conn) {
        int bytes = 0 + 15;
        int index = 0;
        try {
            while (true) {
                String key = conn.getHeaderFieldKey(index);
                if (key != null) {
                    String value = conn.getHeaderField(index);
                    bytes += key.length() + 2;
                    if (value != null) {
                        bytes += value.length() + 2;
                    }
                    index++;
                } else {
                    return bytes;
                }
            }
        } catch (IOException e) {
            return bytes;
        }
    }

    /**
     * Writes the pending prefix bytes, then the file in Config.maxItems-sized reads until end or
     * abort, then CRLF. After each read, event 5001 carries the KB sent and the KB of extraBytes.
     * It returns the number of file bytes written, excluding the prefix and CRLF. An IOException
     * returns -1, any other Throwable returns the partial sum, and an unopened file returns 0,
     * which the caller treats as failure. The request is released in every case.
     */
    private int writeUploadFile(HttpRequest request, WorkerThread worker) {
        int sum = 0;
        try {
            PendingBuffer pendingBuffer;
            InputStream stream;
            if ((stream = FileUtil.openInput((pendingBuffer = request.connection).slotId)) != null && worker.output != null) {
                worker.output.write(pendingBuffer.extraData, 0, pendingBuffer.extraData.length);
                byte[] buffer = new byte[Config.maxItems];
                int length;
                while ((length = stream.read(buffer)) > 0 && !shouldAbort(request, false)) {
                    worker.output.write(buffer, 0, length);
                    sum += length;
                    Vector<String> progress = new Vector<>(1);
                    progress.addElement(String.valueOf(sum / 1024));
                    progress.addElement(String.valueOf(pendingBuffer.extraBytes / 1024));
                    postEvent(5001, request, progress);
                }
                byte[] endBytes = CodecUtils.encodeUtf8("\r\n");
                worker.output.write(endBytes, 0, endBytes.length);
            }
        } catch (IOException e) {
            return -1;
        } catch (Throwable th) {
            return sum;
        } finally {
            request.release();
        }
        return sum;
    }

    /**
     * Package accessors that let other classes in this package read and change this class's
     * private state.
     */
    static boolean isStarted(Clock communicator) {
        return communicator.started;
    }

    static boolean isThreadRunning() {
        return threadStarted;
    }

    static MessageQueue getResponseStore(Clock communicator) {
        return communicator.responseStore;
    }

    static String getHost(Clock communicator) {
        return communicator.hostOverride;
    }

    static boolean runConnectionTest(Clock communicator, int connectionMode) {
        return communicator.testConnection(connectionMode);
    }

    static void setProbed(boolean value) {
        probed = value;
    }

    static void applyMode(Clock communicator, int connectionMode) {
        communicator.setMode(connectionMode);
    }

    /**
     * Sets the mode to 1 in memory only, without persisting it.
     */
    static void resetMode(int value) {
        mode = 1;
    }

    /**
     * Clears the flag so startWorker can start another poll thread.
     */
    static void clearThreadStarted(boolean value) {
        threadStarted = false;
    }
}
