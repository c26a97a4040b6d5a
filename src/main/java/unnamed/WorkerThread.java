/*
 * Runs a pooled worker that, while Clock.isStarted reports its Clock as started, takes a request
 * for its own thread priority and the Clock's host from the response store. Each request it gets
 * is passed to executeRequest with the worker itself. close() closes whatever output stream and
 * connection are held in its fields.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

// ----------------------------------------------------------------------------
//  WorkerThread
//
//  A single worker thread in the pool. Each worker polls the shared request
//  queue for its priority and hands the request it receives to the dispatcher.
// ----------------------------------------------------------------------------
final class WorkerThread extends Thread {

    volatile boolean running;
    HttpConnection connection;
    OutputStream output;

    private Clock queue;

    WorkerThread(Clock d) {
        this.queue = d;
        running = false;
        connection = null;
        output = null;
    }

    // ── Run loop ──────────────────────────────────────────────────────────

    public final void run() {
        HttpRequest request = null;

        while (Clock.isStarted(this.queue)) {
            try {
                // While Clock reports a thread running, the worker holds the lock for a 1 ms sleep
                // and then wakes all waiters before taking work.
                if (Clock.isThreadRunning()) {
                    synchronized (Clock.lock) {
                        try {
                            Thread.sleep(1L);
                        } catch (Exception ie) {
                            Exception e = ie;
                            e.printStackTrace();
                        }
                        Clock.lock.notifyAll();
                    }
                }

                // Priorities 10 and 5 take from the matching level; any other priority takes from
                // level 1.
                if (this.getPriority() == 10) {
                    request = (HttpRequest) Clock.getResponseStore(this.queue)
                            .take(10, Clock.getHost(this.queue), 0L);
                } else if (this.getPriority() == 5) {
                    request = (HttpRequest) Clock.getResponseStore(this.queue)
                            .take(5, Clock.getHost(this.queue), 0L);
                } else {
                    request = (HttpRequest) Clock.getResponseStore(this.queue)
                            .take(1, Clock.getHost(this.queue), 0L);
                }

                // Null and cancelled requests are skipped; running is cleared before the request
                // is executed.
                if (request != null && !request.isCancelled()) {
                    this.running = false;
                    this.queue.executeRequest(request, this, true);
                }
            } catch (Throwable th) {}
        }
    }

    /**
     * Each close is tried separately, so an output failure does not stop the connection close; a
     * field is nulled only after its close succeeds.
     */
    public final void close() {
        try {
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
        } catch (Exception io) {}
        try {
            if (this.connection == null) return;
            ((Connection)this.connection).close();
            this.connection = null;
        } catch (Exception ic) {}
    }
}
