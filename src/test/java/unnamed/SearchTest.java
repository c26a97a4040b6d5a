/*
 * Points search engine slot 0 at the local web server with two choices, "one" and "two", then
 * checks the requests that reach /found. One test fills the Search form and picks the second
 * engine. The other types words as an address, opens a page, and uses the URL input screen's
 * suggestions first to copy the visited URL and then to search.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

public class SearchTest {
    /** The engines are fixed outside hosts: the test points them at the local web server, as a config reply may. */
    private static BrowserCanvas boot() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        String base = WebServer.serve("/found", "text/html", "<html><body><p>Found</p></body></html>");
        // Each engine is the base URL plus "?one=" or "?two=", so a request line shows both which
        // engine ran and how the words were encoded.
        CipherKeys.putEngine(0, new String[] {"one", "two"}, new String[] {base + "?one=", base + "?two="});
        return browser;
    }

    @Test
    public void theSearchFormOpensTheChosenEngineWithTheWords() throws Exception {
        BrowserCanvas browser = boot();
        browser.handleCommand(35, 0); // Menu > Open > Search
        Thread.sleep(300);
        Form form = (Form) Emulator.screen();
        ((TextField) form.get(0)).setString("hello there");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        Emulator.command("Search");
        // The Search form escapes the space as %20, while the typed-address search below escapes
        // it as '+'; each expected request line holds its own form.
        assertNotNull(Emulator.waitFor(WebServer.REQUESTS, "GET /found?two=hello%20there\n"));
    }

    @Test
    public void typedWordsSearchAndAVisitedPageIsSuggested() throws Exception {
        BrowserCanvas browser = boot();
        Emulator.open(browser, "hello there");
        assertNotNull(Emulator.waitFor(WebServer.REQUESTS, "GET /found?one=hello+there\n"));
        String visited = WebServer.serve("/visited.html", "text/html", "<html><body><p>Visited</p></body></html>");
        Emulator.waitForText(Emulator.open(browser, visited), "Visited");
        browser.handleCommand(8, 0); // Menu > Open > Enter URL
        UrlInputScreen input = (UrlInputScreen) GameCanvas.getInstance().getScene();
        TextInserter.setPendingText(visited.substring("http://".length(), visited.length() - 5)); // "127.0.0.1:port/visited"
        input.handleCommand(66, -1);
        Thread.sleep(300);
        Emulator.press(-2); // Down: the suggestions, "Search: ..." first
        // The second Down moves past the "Search: ..." entry onto the visited page's suggestion.
        Emulator.press(-2);
        Emulator.press(-6); // Select
        input.handleCommand(65, -1); // Copy
        input.handleCommand(67, -1); // Back
        // Copy put the chosen suggestion's full URL into the pending text, so it equals visited
        // with its prefix and ending back.
        assertEquals(visited, TextInserter.getPendingText());
        // Select on the first suggestion, "Search: ...", searches for the words typed
        browser.handleCommand(8, 0);
        input = (UrlInputScreen) GameCanvas.getInstance().getScene();
        TextInserter.setPendingText("news");
        input.handleCommand(66, -1);
        Thread.sleep(300);
        Emulator.press(-2);
        // One Down leaves focus on the first suggestion, "Search: news", which goes to engine
        // "one".
        Emulator.press(-6);
        assertNotNull(Emulator.waitFor(WebServer.REQUESTS, "GET /found?one=news\n"));
    }
}
