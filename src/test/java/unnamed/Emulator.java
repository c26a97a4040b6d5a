package unnamed;

import org.microemu.app.Headless;

/** Boots MicroEmulator headless once per JVM and starts the real MIDlet; its classes are this JVM's. */
final class Emulator {
    private static boolean booted;

    private Emulator() {
    }

    static synchronized void boot() {
        if (!booted) {
            booted = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--usesystemclassloader", "com.qq.main.MainMidlet" });
        }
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
