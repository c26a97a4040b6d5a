package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NavigationTest {
    @Test
    public void focusTheNextLinkFollowItGoBackAndNext() throws Exception {
        BrowserCanvas browser = Emulator.start();
        WebServer.serve("/second.html", "text/html", "<html><body><p>Second page</p></body></html>");
        String first = WebServer.serve("/first.html", "text/html",
                "<html><body><p>First page</p><a href=\"/second.html\">to second</a></body></html>");
        BrowserPage page = Emulator.open(browser, first);
        assertEquals("First page|to second|", Emulator.waitForText(page, "to second"));
        Emulator.press(-2); // Down: from the tab strip, which has the focus in a new window, into the page
        Emulator.press(-5); // fire: follow the focused link
        assertEquals("Second page|", Emulator.waitForText(page, "Second"));
        Emulator.press(-7); // Back (right soft key)
        assertEquals("First page|to second|", Emulator.waitForText(page, "First"));
        ((WebPageScreen) browser.getSelected()).handleCommand(10, 0); // Navigation > Next
        assertEquals("Second page|", Emulator.waitForText(page, "Second"));
    }
}
