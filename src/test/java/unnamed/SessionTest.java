package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SessionTest {
    /** The windows' URLs (TASK for the download manager), the focused one marked with '*'. */
    private static String windows(BrowserCanvas browser) {
        StringBuffer s = new StringBuffer();
        // Starts from item 1, so item 0 is never listed.
        for (int i = 1; i < browser.size2(); i++) {
            Screen w = browser.getItem(i);
            s.append(browser.getSelectedIndex() == i ? "*" : "").append(w instanceof WebPageScreen ? ((WebPageScreen) w).controller.getUserAgent() : "TASK").append(' ');
        }
        return s.toString();
    }

    @Test
    public void exitWithYesStoresTheWindowsForTheRestoreAndNoStoresNothing() throws Exception {
        BrowserCanvas browser = Emulator.start();
        String a = WebServer.serve("/first.html", "text/html", "<p>first window</p>");
        String b = WebServer.serve("/second.html", "text/html", "<p>second window</p>");
        Emulator.waitForText(Emulator.open(browser, a), "first window");
        browser.handleCommand(111, 0); // Download Management, a window between the pages, which is not stored
        Emulator.waitForText(Emulator.open(browser, b), "second window");
        // Two left switches move the focus from b, past the download task, back to a.
        browser.handleCommand(51, 0); // Windows > Left Switch, twice
        browser.handleCommand(51, 0);
        assertEquals("*" + a + " TASK " + b + " ", windows(browser));
        // Expected after the restore: the download task is gone and a keeps the focus.
        String open = "*" + a + " " + b + " ";

        // Menu > Exit: "save the current page?" Yes
        browser.handleCommand(37, 0);
        Emulator.pressLeft(" Yes ");
        // Waits up to 10 s for the splash screen that the exit leads to.
        for (int i = 0; i < 100 && !(GameCanvas.getInstance().getScene() instanceof SplashScreen); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000); // the program has ended

        // the next start (MainController.initialize, as MainMidlet.startApp runs it) restores them; it then waits
        // for a splash that the ended program's canvas no longer moves on, which leaves this JVM's state as it is
        final MainController program = MainController.getInstance();
        program.started = false; // as before a start
        new Thread() {
            public void run() {
                program.initialize();
            }
        }.start();
        for (int i = 0; i < 100 && !program.started; i++) {
            Thread.sleep(100);
        }
        // The restore must build a new browser canvas and not reuse the old one.
        assertFalse(browser == program.statusBar);
        assertEquals(open, windows(program.statusBar));
        // open with false must fail for "hib" once the restore has run.
        assertFalse(new IndexedRecordStore().open("hib", false));

        // Exit again, No: nothing is stored for the next start
        program.statusBar.handleCommand(37, 0);
        // The dialog must be the session question before command 145 answers No.
        assertEquals(MainController.sessionIdO, program.statusBar.dialog.getId());
        program.statusBar.handleCommand(145, -1);
        assertFalse(new IndexedRecordStore().open("hib", false));
    }
}
