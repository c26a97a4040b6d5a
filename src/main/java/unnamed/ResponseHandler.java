/*
 * Receives HTTP callbacks for the download screen's current request and turns them into file
 * writes, follow-up requests and status changes on the owner's active task. onResponse sniffs the
 * first chunk of each request. Payloads that ContentSniffer reports as a document are buffered,
 * parsed through WmlTagHandler and searched by findRedirect for a URL to fetch next; all other
 * payloads are written to the task. firstChunk, textMode and chunks are shared across the
 * callbacks of one request, so reset must run before each new request is fetched, as both this
 * class and TaskScreen do.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseHandler implements ResponseListener {
    /**
     * Screen whose activeTask and pendingRequest every callback reads or replaces, and which is
     * asked to start the next request.
     */
    private TaskScreen owner = null;
    /**
     * True until the first non-empty, matching chunk of the current request has been sniffed;
     * reset sets it back so each request is sniffed once.
     */
    private boolean firstChunk = true;
    /**
     * Decided from the first chunk: true writes chunks straight into the task, false buffers them
     * as a page to search for a redirect.
     */
    private boolean textMode = true;
    /**
     * byte[] pieces of a buffered page, in arrival order; readBody concatenates them.
     */
    private Vector chunks = new Vector();

    public ResponseHandler(TaskScreen owner) {
        this.owner = owner;
    }

    /**
     * Without this before a new fetch, the next response would inherit the previous content
     * decision and buffered bytes.
     */
    public final void reset() {
        this.firstChunk = true;
        this.textMode = true;
        this.chunks.removeAllElements();
    }

    /**
     * Only event 6009 is acted on: the task is marked as not resumable and the same URL is fetched
     * again with the failed request's headers. Other ids are ignored.
     */
    public final void onEventList(int eventId, HttpRequest request, Vector items) {
        if (eventId == 6009) {
            // Retry the download from the start without a range header.
            this.owner.activeTask.supportsResume = false;
            HttpRequest retry = new HttpRequest(56, this.owner.activeTask.url, (byte[])null);
            Hashtable headers;
            (headers = request.getHeaders()).remove("range");
            retry.setHeaders(headers);
            retry.setMethod(this.owner.activeTask.httpMethod);
            retry.setAborted(true);
            retry.setRetryCount(1);
            // The counter is shared with TaskScreen; the new label makes onResponse drop late
            // chunks still tagged with the old request's label.
            ++TaskScreen.requestCounter;
            retry.setLabel("" + TaskScreen.requestCounter);
            this.owner.pendingRequest = retry;
            this.reset();
            Clock.getInstance().fetch(retry);
        }
    }

    public final void onHeaders(HttpRequest request, Vector items) {
    }

    /**
     * Handles every chunk of the active request. Any exception thrown while processing is caught
     * and dropped, so a failing chunk just ends this call.
     */
    public final void onResponse(HttpRequest response) {
        try {
            response.getResponseBytes();
            byte[] data;
            // An empty chunk carries no data; if isResponseReady is false and the task is not in
            // status 2, 3 or 4, the owner requests the task again through startDownload.
            if ((data = response.getRawBytes()) == null || data.length == 0) {
                if (!response.isResponseReady() && this.owner.activeTask.status != 3 && this.owner.activeTask.status != 2 && this.owner.activeTask.status != 4 && response.getLabel() == this.owner.pendingRequest.getLabel()) {
                    this.owner.startDownload(this.owner.activeTask);
                }
                return;
            }

            // Counted before the label check, so bytes of dropped responses are still recorded.
            StatsCollector.getInstance().recordResourceFlow(data.length);
            if (this.owner.pendingRequest == null || !this.owner.pendingRequest.getLabel().equals(response.getLabel()) || this.owner.activeTask == null) {
                return;
            }

            // Sniffing uses the Content-Type header and the first chunk's bytes only; later chunks
            // of the same request follow that decision.
            if (this.firstChunk) {
                this.textMode = !ContentSniffer.isDocument(response.getHeader("Content-Type"), data);
                this.firstChunk = false;
            }

            if (!this.textMode) {
                // Collect the page and follow the redirect it names, if any.
                this.chunks.addElement(data);
                // The buffered page is parsed only on a call where isResponseReady is false;
                // otherwise the chunk is just kept.
                if (response.isResponseReady()) {
                    return;
                }
                String redirect;
                // A non-blank target starts a new request for that URL, carrying the page
                // response's headers; a blank one sets the task to status 4.
                if (!(redirect = this.readBody()).trim().equals("")) {
                    HttpRequest next;
                    (next = new HttpRequest(56, redirect, (byte[])null)).setHeaders(response.getHeaders());
                    next.setMethod(this.owner.activeTask.httpMethod);
                    next.setAborted(true);
                    next.setRetryCount(1);
                    ++TaskScreen.requestCounter;
                    next.setLabel("" + TaskScreen.requestCounter);
                    this.owner.pendingRequest = next;
                    this.reset();
                    Clock.getInstance().fetch(next);
                    return;
                }

                this.owner.activeTask.status = 4;
            } else {
                // Content-Length is read from the request, and a Content-Range total overrides it,
                // e.g. "bytes 0-307200/900000" gives 900000. This runs only while pauseCount is 0;
                // an unparsable value leaves totalBytes unchanged.
                String contentLength = this.owner.pendingRequest.getHeader("Content-Length");
                String contentRange = response.getHeader("Content-Range");
                if (contentLength != null && !contentLength.trim().equals("") && this.owner.activeTask.pauseCount == 0) {
                    int slash;
                    if (contentRange != null && (slash = contentRange.indexOf("/")) > 0) {
                        contentLength = contentRange.substring(slash + 1);
                    }

                    try {
                        this.owner.activeTask.totalBytes = Integer.parseInt(contentLength);
                    } catch (Exception e) {
                    }
                }

                // Only a task in status 1, the status startNextDownload gives the task it starts,
                // receives data.
                if (data.length > 0 && this.owner.activeTask.status == 1) {
                    this.owner.activeTask.writeData(data);
                    this.owner.onError();
                }

                // Completion sets status 3, starts the next queued task and rebuilds the list with
                // its last row selected.
                if (this.owner.activeTask.isDone()) {
                    this.owner.activeTask.closeStreams();
                    this.owner.activeTask.status = 3;
                    this.owner.startNextDownload();
                    this.owner.rebuildList(0, 0);
                }

                // A task in status 4 has its streams closed and its request cancelled before the
                // queue moves on.
                if (this.owner.activeTask.status == 4) {
                    this.owner.activeTask.closeStreams();
                    this.owner.pendingRequest.cancel();
                    this.owner.startNextDownload();
                }

                // Otherwise, while isResponseReady is false and the task is still in progress, the
                // next piece is requested through startDownload.
                if (!response.isResponseReady() && this.owner.activeTask.status != 3 && this.owner.activeTask.status != 2 && this.owner.activeTask.status != 4) {
                    this.owner.startDownload(this.owner.activeTask);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Concatenates the buffered chunks, decodes them with the platform default charset, parses the
     * text into a fresh Download, and returns findRedirect's target, or an empty string if there
     * is none.
     */
    private String readBody() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int index = 0;

        while(true) {
            if (index >= this.chunks.size()) {
                byte[] body = stream.toByteArray();

                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Download document = new Download();
                WmlTagHandler handler = new WmlTagHandler(document);
                System.currentTimeMillis();
                handler.parse(new String(body));
                return findRedirect(document);
            }

            byte[] chunk = (byte[])this.chunks.elementAt(index);
            stream.write(chunk, 0, chunk.length);
            ++index;
        }
    }

    /**
     * A text event ends the request: if downloadedBytes differs from totalBytes, the task gets
     * status 4, its streams are closed and the queue advances. The handler is reset in every case.
     */
    public final void onEventText(int eventId, HttpRequest request, String text) {
        if (this.owner.activeTask.downloadedBytes != this.owner.activeTask.totalBytes) {
            this.owner.activeTask.status = 4;
            this.owner.activeTask.closeStreams();
            this.owner.startNextDownload();
        }

        this.reset();
    }

    /**
     * Scans the nodes of document.cacheC in order and keeps the target of the last matching node,
     * so a later match overrides an earlier one. Returns an empty string for a null document or
     * when nothing matches.
     */
    private static String findRedirect(Download document) {
        if (document == null) {
            return "";
        } else {
            String target = "";
            if (document.cacheC != null && document.cacheC.size() > 0) {
                for (int index = 0; index < document.cacheC.size(); ++index) {
                    Node node;
                    switch((node = document.cacheC.get(index)).getType()) {
                    // Type -527 nodes test data[2] against the patterns in data[0] and then
                    // data[1] with StringUtil.matches; on a match, a first child of type -497
                    // supplies its data[0] as the target.
                    case -527:
                        String value = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(node.data[2]));
                        String first = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(node.data[0]));
                        String second = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(node.data[1]));
                        if (StringUtil.matches(value.trim(), first) && node.getChildCount() > 0) {
                            Node child;
                            // This branch reads child 0 only when the node has children, like
                            // the second branch.
                            switch((child = node.getChild(0)).getType()) {
                            case -497:
                                target = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(child.data[0]));
                                break;
                            default:
                                break;
                            }
                        } else if (StringUtil.matches(value.trim(), second) && node.getChildCount() > 0) {
                            Node child;
                            switch((child = node.getChild(0)).getType()) {
                            case -497:
                                target = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(child.data[0]));
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    // Type -39 nodes give their data[4] directly as the target.
                    case -39:
                        target = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(node.data[4]));
                        break;
                    default:
                        break;
                    }
                }
                return target;
            } else {
                return target;
            }
        }
    }
}
