/*
 * Keeps one shared browser instance that owns the page renderer session, the active Renderer, the
 * open views and the current and previous view, and exposes them through static calls. startThread
 * starts the Manager and a loop that scrolls the previous view to the top and then waits on LOCK.
 * stopThread pauses the Manager and wakes that loop so it ends. Settings calls go to Manager and
 * resource reads go to PageLoader2. Recorded URLs are written with their cached bytes by
 * serializeUrls and handed back to PageLoader2 by restoreUrls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Main browser controller: runs the background thread, tracks the open
 * views and the active renderer, and serializes recorded URLs together
 * with their cached data. Singleton accessed via getInstance().
 */
public final class Browser implements Runnable {

    /**
     * Created eagerly, so every static method can reach it without a null check.
     */
    private static Browser instance = new Browser();

    // the renderer's session
    private PageRenderer session = new PageRenderer();

    // active renderer
    private Renderer renderer = new LabelPainter();

    // vector of views
    private Vector views = new Vector(0);

    // current and last views
    private UiScreen currentView;
    /**
     * Filled from currentView by setCurrentView. The run loop scrolls it to the top, and
     * removeView clears it when that view is closed.
     */
    private UiScreen previousView;

    private Browser() {
    }

    static boolean ready = false;

    // object returned by getLock()
    private Object lock = new Object();

    public static boolean enabled = true;

    /**
     * running is set before the thread starts, so a loop started again after stopThread does not
     * exit at once.
     */
    public static void startThread() {
        Manager.getInstance().start();
        instance.running = true;
        new Thread(getInstance(), "").start();
    }

    /**
     * Exceptions from pausing the Manager are swallowed so the loop is still stopped. running is
     * cleared under LOCK, and notifyAll wakes the waiting loop so it can see false and break.
     */
    public static void stopThread() {
        try {
            Manager.getInstance().pause();
        } catch (Exception e) {
        }
        synchronized (LOCK) {
            instance.running = false;
            LOCK.notifyAll();
        }
    }

    public static Browser getInstance() {
        return instance;
    }

    // renderer-related callbacks -------------------------------------------

    public static PageRenderer getSession() {
        return instance.session;
    }

    public static void setAnimation(boolean flag) {
        instance.session.getBuffer().setEnabled(flag);
    }

    /**
     * The old renderer is compared with the new one before the swap. Only when a current view
     * exists does every open view get full screen set to that result.
     */
    public static void setRenderer(Renderer s) {

        if (instance.currentView != null) {
            boolean same = instance.renderer.isSameAs(s);

            int size = instance.views.size();
            for (int i = 0; i < size; i++) {
                ((UiScreen) instance.views.elementAt(i)).setFullScreen(same);
            }
        }

        // switch to the new renderer
        instance.renderer = s;
    }

    public static Renderer getRenderer() {
        return instance.renderer;
    }

    /**
     * The new page gets a pointer press at x,y and is appended to views. It becomes current only
     * through setCurrentView.
     */
    public static UiScreen openDocument(BrowserListener pd, int x, int y) {
        BrowserPage viewport = new BrowserPage(pd);

        viewport.onPointerPressed(x, y);

        instance.views.addElement(viewport);

        return viewport;
    }

    static void setCurrentView(UiScreen viewport) {
        instance.previousView = instance.currentView;
        instance.currentView = viewport;
    }

    static UiScreen getCurrentView() {
        return instance.currentView;
    }


    // GUI-specific callbacks -----------------------------------------------

    public static void setCookiesEnabled(boolean enabled) {
        Manager.getInstance().setCookiesEnabled(enabled);
    }

    public static void setLinkPrefetch(boolean prefetch) {
        Manager.getInstance().setLinkPrefetch(prefetch);
    }

    public static void clearPageCache() {
        // save the state of every view and clear its document
        int size = instance.views.size();
        // Each view saves its state before navigateTo(null) clears its document, and only then
        // does the Manager drop its page cache.
        for (int i = 0; i < size; i++) {
            ((UiScreen) instance.views.elementAt(i)).saveState();
            ((UiScreen) instance.views.elementAt(i)).navigateTo(null);
        }
        Manager.getInstance().clearPageCache();
    }

    public static void clearCookies() {
        Manager.getInstance().clearCookies();
    }

    /**
     * The renderer gets the code either way. A code of 0 turns images off in the Manager, and any
     * other value turns them on.
     */
    public static void setPageImageQuality(byte b) {
        instance.renderer.setStyleCode(b);

        boolean enabled = b != 0;
        Manager.getInstance().setImagesEnabled(enabled);
    }

    public static void registerHandler(String parent, String[] src, String[] vales) {
        Manager.getInstance().openDocument(parent, src, vales);
    }

    public static void registerHandlerDefault(String url, short type, String mime, String src, String types) {
        Manager.getInstance().openLink(url, (short) 1, mime, src, types);
    }

    /**
     * The run loop waits on this monitor and stopThread notifies it. It is a different object from
     * the one getLock returns.
     */
    static Object LOCK = new Object();
    private boolean running = true;

    /**
     * running is checked inside the synchronized block, so the thread never waits after stopThread
     * has already notified. An interrupt just starts another pass.
     */
    public final void run() {
        // main event loop
        while (running) {
            try {
                UiScreen last = previousView;
                if (last != null) {
                    last.scrollToTop();
                }

                // wait for more events
                synchronized (LOCK) {
                    if (running) {
                        LOCK.wait();
                    }
                }
                if (!running) {
                    break;
                }

            } catch (InterruptedException e) {
                continue;
            }
        }
    }

    public static Image loadImage(String imageURL) {
        return PageLoader2.getInstance().loadImage(imageURL);
    }

    public static long getResourceLength(String url) {
        return PageLoader2.getInstance().lastModified(url);
    }

    public static byte[] readResource(String baseURL) {
        return PageLoader2.getInstance().readBytes(baseURL);

    }

    /**
     * Removes the view from the opened views list.
     */
    public static void removeView(UiScreen viewport) {
        if (instance.views == null || viewport == null) {
            return;
        }

        viewport.reload();

        instance.views.removeElement(viewport);

        // drop the last Page reference if necessary
        if (viewport == instance.previousView) {
            // This stops the run loop from scrolling a view that has been closed.
            instance.previousView = null;
        }
    }

    /**
     * Removes every opened view (shutdown).
     */
    public static void cleanup() {
        while (instance.views.size() > 0) {
            removeView((UiScreen) instance.views.elementAt(0));
        }
    }

    public final Object getLock() {
        return lock;
    }

    private Vector urls;

    /**
     * The list is created on first use. Null URLs and URLs already present (compared with equals)
     * are ignored, so each URL is kept once, in insertion order.
     */
    final void recordUrl(String proto) {
        if (this.urls == null) {
            this.urls = new Vector();
        }
        if (proto != null && !this.urls.contains(proto)) {
            this.urls.addElement(proto);
        }
    }

    /**
     * The output is an int with the number of recorded URLs, then one entry per URL for which
     * readResource returned bytes. Each entry holds the URL in modified UTF, an int length and the
     * raw bytes. For one URL with 3 cached bytes: 4 + (2 + URL bytes) + 4 + 3. An IOException
     * returns whatever was written so far.
     */
    public final byte[] serializeUrls() {
        if (this.urls == null) {
            this.urls = new Vector(0);
        }

        // prepare a data output stream
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(back);

        byte[] bytes;

        Enumeration e = this.urls.elements();

        String parmsStr;
        try {
            // write the URL count
            data.writeInt(this.urls.size());

            while (e.hasMoreElements()) {
                parmsStr = (String) e.nextElement();

                bytes = Browser.readResource(parmsStr);
                // write the data
                if (bytes != null) {
                    // write each pair (key, value) and key = URL and value = bytearray
                    data.writeUTF(parmsStr);
                    data.writeInt(bytes.length);
                    data.write(bytes);
                }
            }
        } catch (IOException ioe) {
        }

        return back.toByteArray();
    }

    /**
     * Reads the leading count, then that many url, length and bytes triples, and passes each one
     * to PageLoader2.writeBytes. Running out of data or any other exception ends the loop, and
     * entries already stored stay in place.
     */
    public static void restoreUrls(byte[] b) {

        ByteArrayInputStream s = new ByteArrayInputStream(b);
        DataInputStream i = new DataInputStream(s);

        try {
            String url;
            byte[] bytes;
            for (int j = i.readInt(); j > 0; j--) {
                url = i.readUTF();
                bytes = new byte[i.readInt()];
                i.read(bytes);
                PageLoader2.getInstance().writeBytes(null, url, bytes, false);
            }
        } catch (EOFException e) {
            // end of data: stop restoring
        } catch (Exception e) {
            // ignore malformed data
        }

    }

    public final byte[] serializeSettings() {

        return session.captureArgb();

    }

}
