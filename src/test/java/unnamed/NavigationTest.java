package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NavigationTest {
    @Test
    public void focusTheNextLinkFollowItGoBackAndNext() throws Exception {
        BrowserCanvas browser = Emulator.start();
        // WML decks: an empty event, and a size in percent
        BrowserPage page = Emulator.open(browser, WebServer.serve("/event.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\">"
                + "<onevent type=\"ontimer\"></onevent><p>Deck shown</p></card></wml>"));
        // waitForText gives each text run followed by '|'. The empty onevent must not keep the
        // card from showing.
        assertEquals("Deck shown|", Emulator.waitForText(page, "Deck"));
        page = Emulator.open(browser, WebServer.serve("/size.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\">"
                + "<p>before<img src=\"a.png\" alt=\"x\" width=\"50%\"/>after</p></card></wml>"));
        // The image with a percent width adds no text run, so only the runs on either side of it
        // appear.
        assertEquals("before|after|", Emulator.waitForText(page, "after"));
        // Must be served before the link is followed, or the request gets a 404.
        WebServer.serve("/second.html", "text/html", "<html><body><p>Second page</p></body></html>");
        String first = WebServer.serve("/first.html", "text/html",
                "<html><body><p>First page</p><a href=\"/second.html\">to second</a></body></html>");
        page = Emulator.open(browser, first);
        assertEquals("First page|to second|", Emulator.waitForText(page, "to second"));
        Emulator.press(-2); // Down: from the tab strip, which has the focus in a new window, into the page
        Emulator.press(-5); // fire: follow the focused link
        assertEquals("Second page|", Emulator.waitForText(page, "Second"));
        Emulator.press(-7); // Back (right soft key)
        assertEquals("First page|to second|", Emulator.waitForText(page, "First"));
        ((WebPageScreen) browser.getSelected()).handleCommand(10, 0); // Navigation > Next
        // Next must bring back the second page from history after Back, with no link pressed.
        assertEquals("Second page|", Emulator.waitForText(page, "Second"));

        // a '#' before the '?', an image by a local name that does not load, and an unquoted link with two "&amp;"
        String odd = WebServer.serve("/odd.html", "text/html", "<html><body><p>before <img localsrc=\"nosuch.png\"> after</p>"
                + "<a href=/t/p.html?a=1&amp;b=2&amp;c=3>go</a></body></html>");
        // Everything after '#' is fragment, "?x=1" included, so the page must still load as
        // /odd.html.
        page = Emulator.open(browser, odd + "#s?x=1");
        assertEquals("before|after|go|", Emulator.waitForText(page, "go"));
        // Down focuses the only link and fire follows it.
        Emulator.press(-2);
        Emulator.press(-5);
        // The request line must carry the query with each "&amp;" turned into '&'.
        assertNotNull(Emulator.waitFor(WebServer.REQUESTS, "GET /t/p.html?a=1&b=2&c=3\n"));
    }
}
