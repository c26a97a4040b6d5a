package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Boots MicroEmulator headless once per JVM (one JVM per test class) and starts the real MIDlet; its classes are this JVM's.
 * The stand-in server runs on loopback and the MIDlet's Login-Server property points at it.
 */
final class Emulator {
    /**
     * Guards one boot per JVM; boot is synchronized so concurrent callers cannot boot twice.
     */
    private static boolean booted;
    static StandInServer server;

    private Emulator() {
    }

    static synchronized void boot() throws IOException {
        if (!booted) {
            booted = true;
            // Port 0 takes any free port; the one chosen is written into the JAD below.
            server = StandInServer.start(0);
            // The JAD holds only Login-Server and is passed by --propertiesjad, so the MIDlet
            // reads it as its own property.
            File jad = File.createTempFile("browser", ".jad");
            jad.deleteOnExit();
            FileWriter w = new FileWriter(jad);
            w.write("Login-Server: http://127.0.0.1:" + server.getPort() + "\n");
            w.close();
            // Must be set before Headless.main starts AWT.
            System.setProperty("java.awt.headless", "true");
            // the memory card: file-system root e: under a home of this JVM's own in target/ (JSR-75 roots are in ~/.microemulator/filesystem)
            File home = File.createTempFile("home", "", new File("target"));
            home.delete();
            new File(home, ".microemulator/filesystem/e:").mkdirs();
            // Set before Headless.main, since the file system reads its roots from this home when
            // it starts.
            System.setProperty("user.home", home.getPath());
            System.setProperty("fileconn.dir.memorycard", "file:///e:/");
            System.setProperty("microedition.io.file.FileConnection.version", "1.0");
            // --usesystemclassloader loads the MIDlet with the test's class loader, so the statics
            // the tests read are the MIDlet's own.
            Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad.getPath(),
                    "com.qq.main.MainMidlet" });
        }
    }

    /** Waits (at most 20 s) until the list holds an element that starts with prefix, and returns it. */
    static String waitFor(Vector list, String prefix) throws InterruptedException {
        // 200 × 100 ms = 20 s; the sleep runs after each check, so the first check is immediate.
        // null means it timed out.
        for (int i = 0; i < 200; i++, Thread.sleep(100)) {
            for (int j = 0; j < list.size(); j++) {
                if (((String) list.elementAt(j)).startsWith(prefix)) {
                    return (String) list.elementAt(j);
                }
            }
        }
        return null;
    }

    /** Adds n, its siblings and all their descendants to nodes, depth first, and returns nodes. */
    static Vector nodes(Node n, Vector nodes) {
        // Siblings are walked by the loop, children by recursion, so depth of recursion equals
        // tree depth.
        for (; n != null; n = n.nextSibling) {
            nodes.addElement(n);
            nodes(n.firstChild, nodes);
        }
        return nodes;
    }

    /** Waits (at most 20 s) until the splash has given way to the browser screen, and returns it. */
    static BrowserCanvas waitForBrowser() throws InterruptedException {
        // On timeout the cast below throws ClassCastException.
        for (int i = 0; i < 200 && !(GameCanvas.getInstance().getScene() instanceof BrowserCanvas); i++) {
            Thread.sleep(100);
        }
        return (BrowserCanvas) GameCanvas.getInstance().getScene();
    }

    /** Presses and releases a key as the user does, then gives the UI thread time to handle it. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(keyCode);
        GameCanvas.getInstance().keyReleased(keyCode);
        Thread.sleep(300);
    }

    /** Menu > Open > Enter URL, Paste the address, Open, as the user opens a typed URL; returns the window's page. */
    static BrowserPage open(BrowserCanvas browser, String url) throws InterruptedException {
        browser.handleCommand(8, 0);
        UrlInputScreen input = (UrlInputScreen) GameCanvas.getInstance().getScene();
        // The pending text is what Paste (66) inserts; 63 then opens it.
        TextInserter.setPendingText(url);
        input.handleCommand(66, -1);
        input.handleCommand(63, -1);
        // The selected window's controller, the page just opened.
        return (BrowserPage) ((WebPageScreen) browser.getSelected()).controller;
    }

    /** The text runs the page shows, each followed by '|' (a style sheet's text, under 295, is not shown). */
    static String text(BrowserPage page) {
        StringBuffer text = new StringBuffer();
        Vector nodes = nodes(BrowserPage.getDocument(page).getRootNode(), new Vector());
        for (int j = 0; j < nodes.size(); j++) {
            Node n = (Node) nodes.elementAt(j);
            // Only ImageMap nodes with non-empty text3 count.
            if (n instanceof ImageMap && ((ImageMap) n).text3 != null && ((ImageMap) n).text3.length > 0
                    && n.getParent().getType() != 295) {
                text.append(((ImageMap) n).text3).append('|');
            }
        }
        return text.toString();
    }

    /** Waits (at most 20 s) until the page's text holds part, and returns the text. */
    static String waitForText(BrowserPage page, String part) throws InterruptedException {
        String text = "";
        // Returns the last text read even if part never appeared; callers must check it.
        for (int i = 0; i < 200 && text.indexOf(part) < 0; i++, Thread.sleep(100)) {
            text = text(page);
        }
        return text;
    }

    /**
     * Waits (at most 20 s) for the page's text to hold part, OKs the network tip the run's first page load shows,
     * and goes down from the tab strip, which has the focus in a new window, into the page.
     */
    static void waitForPage(BrowserCanvas browser, BrowserPage page, String part) throws InterruptedException {
        waitForText(page, part);
        // Waits at most 10 s for the tip, then presses regardless.
        for (int i = 0; i < 100 && !browser.dialog.isVisible(); i++) {
            Thread.sleep(100);
        }
        press(-6);
        press(-2);
    }

    /** The native screen (Form, TextBox, Alert) shown now. */
    static Displayable screen() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Fires the command labelled label on the native screen shown now, as its soft key does. */
    static void command(String label) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // Labels match exactly; the first match is fired.
            if (c.getLabel().equals(label)) {
                display.commandAction(c, display.getCurrent());
                Thread.sleep(300);
                return;
            }
        }
        // Fails the test with the label asked for.
        throw new AssertionError("no command " + label);
    }

    /** Waits (at most 10 s) until the screen shown has painted label on its left soft key, then presses that key. */
    static void pressLeft(String label) throws InterruptedException {
        // After 10 s without a match the key is still pressed.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            BaseScreen scene = GameCanvas.getInstance().getScene();
            if (scene instanceof Screen && ((Screen) scene).leftItem != null && label.equals(((Screen) scene).leftItem.getLabel())) {
                break;
            }
        }
        press(-6);
    }

    /** Boots the program, waits for the browser screen and OKs the first start's network tip when it shows. */
    static BrowserCanvas start() throws Exception {
        boot();
        BrowserCanvas browser = waitForBrowser();
        // Checked once without waiting; a tip shown later is not pressed.
        if (browser.dialog.isVisible()) {
            press(-6);
        }
        return browser;
    }

    /** Opens (as typed) a page of the web server titled title, with the text "title page"; returns its URL. */
    static String openTitled(BrowserCanvas browser, String path, String title) throws Exception {
        String url = WebServer.serve(path, "text/html", "<html><head><title>" + title + "</title></head><body><p>" + title
                + " page</p></body></html>");
        waitForText(open(browser, url), title + " page");
        return url;
    }

    /** Stored entries ({name, url, ...}) as "name url" lines. */
    static String lines(Vector v) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            // Each element must be a String[] of at least two entries.
            s.append(((String[]) v.elementAt(i))[0]).append(' ').append(((String[]) v.elementAt(i))[1]).append('\n');
        }
        return s.toString();
    }
}
