package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class ProxyPageTest {
    @Test
    public void htmlPageReachesTheViewThroughTheProxy() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        // the Login-Server property points the proxy list (5) at the stand-in
        String proxy = "http://127.0.0.1:" + Emulator.server.getPort() + "/wup";
        // Polls up to 200 times at 100 ms, about 20 s, because the property reaches the proxy list
        // some time after boot; the assert after the loop fails if it never does.
        for (int i = 0; i < 200 && !proxy.equals(ServerGateway.getString(5)); i++) {
            Thread.sleep(100);
        }
        assertEquals(proxy, ServerGateway.getString(5));
        String url = WebServer.serve("/hello.html", "text/html",
                "<html><head><title>Hello</title><style>p.hi { color: #ff0000 }</style></head>"
                + "<body><p class=\"hi\">Greetings from the web server</p></body></html>");
        BrowserPage page = Emulator.open(browser, url);
        assertEquals("Greetings from the web server|", Emulator.waitForText(page, "Greetings"));
        // the paragraph's text run is drawn in the colour the page's style sheet gives the paragraph
        Vector nodes = Emulator.nodes(BrowserPage.getDocument(page).getRootNode(), new Vector());
        Node paragraph = null;
        // Takes the first node of type 326 in the order nodes collected them, and stops looking
        // once one is found.
        for (int j = 0; j < nodes.size() && paragraph == null; j++) {
            if (((Node) nodes.elementAt(j)).getType() == 326) {
                paragraph = (Node) nodes.elementAt(j);
            }
        }
        Node run = paragraph.firstChild;
        // shared stays null until layout has styled the run, so this waits up to about 10 s before
        // the colour is read.
        for (int i = 0; i < 100 && run.shared == null; i++) {
            Thread.sleep(100); // the layout gives it its style
        }
        assertEquals(0xff0000, run.shared.color);
        assertTrue(run.shared.priority > 0);
        assertTrue(Emulator.server.fetched.contains(url));
    }
}
