package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;

public class HistoryTest {
    /** The history as "title url" lines: the list shown, then as store "D1" holds it. */
    private static String listed() {
        Vector stored = new Vector();
        BookmarkStore.getInstance().load(stored, (byte) 1);
        return lines(HistoryScreen.getHistory()) + "stored:\n" + lines(stored);
    }

    private static String lines(Vector v) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            s.append(((String[]) v.elementAt(i))[0]).append(' ').append(((String[]) v.elementAt(i))[1]).append('\n');
        }
        return s.toString();
    }

    private static String visit(BrowserCanvas browser, String path, String title) throws Exception {
        String url = WebServer.serve(path, "text/html", "<html><head><title>" + title + "</title></head><body><p>" + title
                + " page</p></body></html>");
        Emulator.waitForText(Emulator.open(browser, url), title + " page");
        return url;
    }

    @Test
    public void visitedPagesAreListedNewestFirstAndDeleteAllEmptiesTheList() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        String a = visit(browser, "/one.html", "One");
        String b = visit(browser, "/two.html", "Two");
        String c = visit(browser, "/three.html", "Three");
        // a page visited again moves to the top with its new title, it is not listed twice
        visit(browser, "/one.html", "Uno");
        browser.handleCommand(7, 0);
        TabbedScreen tabs = (TabbedScreen) GameCanvas.getInstance().getScene();
        assertEquals(tabs.secondTab, tabs.getSelected());
        String list = "Uno " + a + "\nThree " + c + "\nTwo " + b + "\n";
        assertEquals(list + "stored:\n" + list, listed());

        // Menu > Delete All, OK
        tabs.handleCommand(44, -1);
        Emulator.pressLeft("OK");
        assertEquals("stored:\n", listed());
    }
}
