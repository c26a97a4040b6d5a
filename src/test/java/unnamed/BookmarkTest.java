package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

public class BookmarkTest {
    /** The stored bookmarks as "name url" lines, read back from store "D1" as the next start reads them. */
    private static String stored() {
        Vector v = new Vector();
        BookmarkStore.getInstance().load(v, (byte) 2);
        return Emulator.lines(v);
    }

    /** Opens a page titled title and saves it as a bookmark (Menu > Bookmarks > Save as Bookmark, Save). */
    private static String save(BrowserCanvas browser, String path, String title) throws Exception {
        String url = Emulator.openTitled(browser, path, title);
        browser.handleCommand(29, 0);
        Emulator.pressLeft("Save");
        return url;
    }

    @Test
    public void savedPagesAreListedEditedAndDeletedAndAnEmptyNameIsRefused() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        String a = save(browser, "/alpha.html", "Alpha");
        String b = save(browser, "/beta.html", "Beta");
        // Bookmarks are stored in the order they were saved.
        assertEquals("Alpha " + a + "\nBeta " + b + "\n", stored());

        // the Bookmarks tab lists them; the second is renamed (Edit, name field, OK, Save)
        browser.handleCommand(108, 0);
        TabbedScreen tabs = (TabbedScreen) GameCanvas.getInstance().getScene();
        assertTrue(tabs.getSelected() == tabs.firstTab);
        // Two Downs move from the tab to the second bookmark.
        Emulator.press(-2);
        Emulator.press(-2);
        tabs.handleCommand(41, -1);
        // Fires on the name field, which opens a text box.
        Emulator.press(-5);
        ((TextBox) Emulator.screen()).setString("Second");
        Emulator.command("OK");
        Emulator.pressLeft("Save");
        assertEquals("Alpha " + a + "\nSecond " + b + "\n", stored());

        // Delete the first, OK
        Emulator.press(-1);
        tabs.handleCommand(42, -1);
        Emulator.pressLeft("OK");
        assertEquals("Second " + b + "\n", stored());

        // New with an empty name: Save is refused with a notice
        tabs.handleCommand(39, -1);
        BookmarkScreen form = tabs.firstTab;
        Emulator.pressLeft("Save");
        // The notice stays on screen and the store keeps only the earlier bookmark.
        assertTrue(form.dialog.isVisible());
        assertEquals("Second " + b + "\n", stored());
    }
}
