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
}
