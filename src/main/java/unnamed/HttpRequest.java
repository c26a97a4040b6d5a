/*
 * Holds one network request's settings (URL, method, headers, body and assorted flags) and
 * collects its response as it arrives. Incoming bytes go through appendData into a shared buffer,
 * and getResponseBytes drains that buffer into responseBytes. These buffer methods and reset all
 * lock the same object. The connection field links to a PendingBuffer: release closes its slot
 * handle, and its extraBytes add to getTotalSize. As a ValueComparator, a request can be matched
 * against a plain key string.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpRequest implements ValueComparator {
    private boolean secure;
    private int kind;
    private String url;
    /**
     * Kept apart from url: setUrl resets both, while setDisplayUrl changes only this one.
     */
    private String displayUrl;
    private String method;
    private Hashtable headers;
    private byte[] body;
    /**
     * Starts true and is recomputed on each drain from finalChunk; setResponseText clears it and
     * reset sets it back to true.
     */
    private boolean responseReady;
    private byte[] responseBytes;
    /**
     * Mirrors the isFinal flag of the most recent appendData call.
     */
    private boolean finalChunk;
    /**
     * Accumulates appended response bytes until getResponseBytes copies them out and empties it.
     */
    private ArgList buffer;
    private String responseText;
    /**
     * Starts at -1 until setErrorCode stores another value.
     */
    private int errorCode;
    private String encoding;
    public long rawBytes;
    private boolean cacheEnabled;
    private int retryCount;
    private boolean silent;
    private boolean aborted;
    private long startTime;
    private boolean cancelled;
    private String contentType;
    private String key;
    private String label;
    public boolean failed;
    public int sentBytes;
    public int receivedBytes;
    private boolean done;
    public Vector fields;
    public Vector parts;
    /**
     * Null until assigned from outside; release and getTotalSize skip their connection steps while
     * it is null.
     */
    public PendingBuffer connection;
    public boolean redirected;
    public boolean chunked;

    /**
     * A null body stays null here; getBody substitutes an empty array when reading.
     */
    public HttpRequest(int kind, String url, byte[] body) {
        this.secure = false;
        this.kind = 50;
        this.method = "GET";
        this.headers = new Hashtable();
        this.responseReady = true;
        this.finalChunk = true;
        this.buffer = new ArgList((byte) 1);
        this.responseText = null;
        this.errorCode = -1;
        this.encoding = null;
        this.rawBytes = 0L;
        this.cacheEnabled = false;
        this.retryCount = 1;
        this.silent = false;
        this.aborted = false;
        this.startTime = 0L;
        this.cancelled = false;
        this.contentType = "";
        this.key = null;
        this.label = null;
        this.failed = false;
        this.done = false;
        this.connection = null;
        this.kind = kind;
        this.url = url;
        this.displayUrl = url;
        if (body == null) {
            this.body = null;
        } else {
            this.body = body;
        }
        // Start time in milliseconds from the system clock; setStartTime can override it later.
        this.startTime = System.currentTimeMillis();
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        // Surrounding whitespace is removed, and the display URL is reset to match, discarding any
        // earlier setDisplayUrl value.
        this.url = url.trim();
        this.displayUrl = this.url;
    }

    public final void setDisplayUrl(String url) {
        this.displayUrl = url;
    }

    public final String getDisplayUrl() {
        return this.displayUrl;
    }

    /**
     * Never returns null: with no body it returns a fresh empty array, otherwise the stored array
     * itself.
     */
    public final byte[] getBody() {
        byte[] body;
        if (this.body == null) {
            body = new byte[0];
        } else {
            body = this.body;
        }
        return body;
    }

    public final void clearBody(byte[] body) {
        this.body = null;
    }

    public final String getKey() {
        return this.key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final int getKind() {
        return this.kind;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public final String getEncoding() {
        return this.encoding;
    }

    public final String getMethod() {
        return this.method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    /**
     * A null argument empties the current table in place; a non-null table is adopted by
     * reference, so later putHeader calls write into the caller's table.
     */
    public final void setHeaders(Hashtable headers) {
        if (headers == null) {
            this.headers.clear();
        } else {
            this.headers = headers;
        }
    }

    public final Hashtable getHeaders() {
        return this.headers;
    }

    /**
     * Null names and values are skipped because Hashtable.put throws NullPointerException on
     * either.
     */
    public final void putHeader(String name, String value) {
        if (value == null || name == null) {
return;
}
        this.headers.put(name, value);
    }

    public final String getHeader(String name) {
        return (String) this.headers.get(name);
    }

    public final Enumeration getHeaderNames() {
        return this.headers.keys();
    }

    public final boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    public final void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public final boolean isAborted() {
        return this.aborted;
    }

    public final void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isResponseReady() {
        return this.responseReady;
    }

    public final void setResponseText(String text, boolean ready) {
        this.responseText = text;
        this.responseReady = false;
        this.finalChunk = false;
    }

    public final String getResponseText() {
        return this.responseText;
    }

    /**
     * Null data or a non-positive length appends nothing but still updates finalChunk. The lock
     * keeps appends from interleaving with a drain or reset.
     */
    public final synchronized void appendData(byte[] data, int offset, int length, boolean isFinal) {
        if (data != null && this.buffer != null && length > 0) {
            this.buffer.append(data, offset, length);
            // The buffer's trim is invoked only after its size exceeds Config.bufferSize.
            if (this.buffer.size() > Config.bufferSize) {
                this.buffer.trim();
            }
        }
        this.finalChunk = isFinal;
    }

    protected final int getBufferSize() {
        return this.buffer.size();
    }

    /**
     * Returns every byte appended since the previous drain; isResponseReady then reports true only
     * if the last appended chunk was marked final.
     */
    public final synchronized byte[] getResponseBytes() {
        return drain(Integer.MAX_VALUE);
    }

    /**
     * With no buffer it returns whatever responseBytes already held.
     */
    private synchronized byte[] drain(int size) {
        if (this.buffer != null) {
            if (this.buffer.size() > Integer.MAX_VALUE) {
                this.responseBytes = this.buffer.copyRange(0, Integer.MAX_VALUE);
                this.responseReady = true;
            } else {
                // Copies the data out before the buffer is reset, so the next drain returns only
                // bytes appended after this one.
                this.responseBytes = this.buffer.toByteArray();
                this.responseReady = this.finalChunk;
                this.buffer.reset();
            }
        }
        return this.responseBytes;
    }

    /**
     * Returns the last drained array without draining again; null before the first drain or after
     * reset.
     */
    public final byte[] getRawBytes() {
        return this.responseBytes;
    }

    /**
     * Text takes precedence over bytes. For example, text "abc" gives 3 even when 10 drained bytes
     * are also held.
     */
    public final int getContentLength() {
        if (this.responseText != null) {
            return this.responseText.length();
        } else if (this.responseBytes != null) {
            return this.responseBytes.length;
        } else {
            return 0;
        }
    }

    /**
     * Returns the response side to its constructed state: no bytes, nothing buffered, ready and
     * final.
     */
    public final synchronized void reset() {
        this.responseReady = true;
        this.responseBytes = null;
        this.finalChunk = true;
        this.buffer.reset();
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final void setSecure(boolean secure) {
        this.secure = secure;
    }

    public final boolean isSecure() {
        return this.secure;
    }

    public final void setSilent(boolean silent) {
        this.silent = silent;
    }

    public final boolean isSilent() {
        return this.silent;
    }

    /**
     * Sets the cancelled flag first, then releases the connection's handle.
     */
    public final void cancel() {
        this.cancelled = true;
        release();
    }

    public final void release() {
        if (this.connection != null) {
            // The handle is closed through FileUtil and the slot is then marked -1.
            FileUtil.closeHandle(this.connection.slotId);
            this.connection.slotId = -1;
        }
    }

    /**
     * Yields 0 when b is a string equal to a's key and -1 otherwise, never a positive value; a
     * null b never matches.
     */
    public final int compare(Object a, Object b) {
        HttpRequest request = (HttpRequest) a;
        String key = (String) b;
        if (key != null && key.equals(request.key)) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Gives the same result as compare for the same arguments.
     */
    public final int compareReversed(Object a, Object b) {
        HttpRequest request = (HttpRequest) a;
        String key = (String) b;
        if (key != null && key.equals(request.key)) {
            return 0;
        } else {
            return -1;
        }
    }

    public final void setErrorCode(int code) {
        this.errorCode = code;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Once set, done is never cleared by this class.
     */
    public final void markDone(boolean flag) {
        this.done = true;
    }

    public final boolean isDone() {
        return this.done;
    }

    /**
     * Extra bytes count only when a body exists and extraBytes is positive. For example, a
     * 200-byte body with 50 extra bytes gives 250, and no body gives 0.
     */
    public final int getTotalSize() {
        int size = 0;
        if (this.body != null) {
            size = this.body.length;
            if (this.connection != null && this.connection.extraBytes > 0) {
                size += this.connection.extraBytes;
            }
        }
        return size;
    }
}
