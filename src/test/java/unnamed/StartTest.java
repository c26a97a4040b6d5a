package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startEndsOnTheBrowserScreenWithWindowZero() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        assertTrue(browser.getItem(0) instanceof WebPageScreen);
        // the first start shows the network tip over window 0; its OK (left soft key) closes it
        assertTrue(browser.dialog.isVisible());
        Emulator.press(-6);
        // With the tip closed, the soft keys must show the browser's own Menu and Bookmarks.
        assertEquals("Menu", browser.leftItem.getLabel());
        assertEquals("Bookmarks", browser.rightItem.getLabel());
    }
}
