package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;

public class HistoryTest {
    /** The history as "title url" lines: the list shown, then as store "D1" holds it. */
    private static String listed() {
        Vector stored = new Vector();
        BookmarkStore.getInstance().load(stored, (byte) 1);
        // The shown list and the stored one must match line for line.
        return Emulator.lines(HistoryScreen.getHistory()) + "stored:\n" + Emulator.lines(stored);
    }

    @Test
    public void visitedPagesAreListedNewestFirstAndDeleteAllEmptiesTheList() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        String a = Emulator.openTitled(browser, "/one.html", "One");
        String b = Emulator.openTitled(browser, "/two.html", "Two");
        String c = Emulator.openTitled(browser, "/three.html", "Three");
        // a page visited again moves to the top with its new title, it is not listed twice
        Emulator.openTitled(browser, "/one.html", "Uno");
        browser.handleCommand(7, 0);
        TabbedScreen tabs = (TabbedScreen) GameCanvas.getInstance().getScene();
        // Command 7 must open the tabbed screen with its second tab selected.
        assertEquals(tabs.secondTab, tabs.getSelected());
        // Newest first, three entries, not four; One is replaced by Uno at the top.
        String list = "Uno " + a + "\nThree " + c + "\nTwo " + b + "\n";
        assertEquals(list + "stored:\n" + list, listed());

        // Menu > Delete All, OK
        tabs.handleCommand(44, -1);
        // Waits for the confirmation's OK soft key before pressing it.
        Emulator.pressLeft("OK");
        // Both the list shown and the store are empty.
        assertEquals("stored:\n", listed());
    }
}
