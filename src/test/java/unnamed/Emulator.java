package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator headless once per JVM (one JVM per test class) and starts the real MIDlet; its classes are this JVM's.
 * The stand-in server runs on loopback and the MIDlet's Login-Server property points at it.
 */
final class Emulator {
    private static boolean booted;
    static StandInServer server;

    private Emulator() {
    }

    static synchronized void boot() throws IOException {
        if (!booted) {
            booted = true;
            server = StandInServer.start(0);
            File jad = File.createTempFile("browser", ".jad");
            jad.deleteOnExit();
            FileWriter w = new FileWriter(jad);
            w.write("Login-Server: http://127.0.0.1:" + server.getPort() + "\n");
            w.close();
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "com.qq.main.MainMidlet" });
        }
    }

    /** Waits (at most 20 s) until the list holds an element that starts with prefix, and returns it. */
    static String waitFor(Vector list, String prefix) throws InterruptedException {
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
        for (; n != null; n = n.nextSibling) {
            nodes.addElement(n);
            nodes(n.firstChild, nodes);
        }
        return nodes;
    }

    /** Waits (at most 20 s) until the splash has given way to the browser screen, and returns it. */
    static BrowserCanvas waitForBrowser() throws InterruptedException {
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
}
