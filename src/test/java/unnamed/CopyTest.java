/*
 * Copies all text of a page, pastes it into the Enter URL field and copies the field back to read
 * what was pasted. The result holds the body text runs, each followed by a space, but not the
 * title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CopyTest {
    @Test
    public void allTextCopiesEachTextOnceAndPastesIntoTheUrlField() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        String url = WebServer.serve("/copy.html", "text/html",
                "<html><head><title>Title</title></head><body><p>One</p><p>Two <b>three</b></p></body></html>");
        Emulator.waitForText(Emulator.open(browser, url), "three");
        ((WebPageScreen) browser.getSelected()).handleCommand(30, 0); // Tools > Copy > All Text
        browser.handleCommand(8, 0); // Menu > Open > Enter URL
        UrlInputScreen input = (UrlInputScreen) GameCanvas.getInstance().getScene();
        input.handleCommand(66, -1); // Paste
        input.handleCommand(65, -1); // Copy: what the field holds
        assertEquals("One Two three ", TextInserter.getPendingText());
    }
}
