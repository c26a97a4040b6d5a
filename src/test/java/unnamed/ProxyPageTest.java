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
        // the proxy address (list 5) comes with the login reply
        String proxy = "http://127.0.0.1:" + Emulator.server.getPort() + "/wup";
        for (int i = 0; i < 200 && !proxy.equals(ServerGateway.getString(5)); i++) {
            Thread.sleep(100);
        }
        assertEquals(proxy, ServerGateway.getString(5));
        String url = WebServer.serve("/hello.html", "text/html",
                "<html><head><title>Hello</title><style>p.hi { color: #ff0000 }</style></head>"
                + "<body><p class=\"hi\">Greetings from the web server</p></body></html>");
        // Menu > Open > Enter URL; Paste the address; Open
        browser.handleCommand(8, 0);
        UrlInputScreen input = (UrlInputScreen) GameCanvas.getInstance().getScene();
        TextInserter.setPendingText(url);
        input.handleCommand(66, -1);
        input.handleCommand(63, -1);
        BrowserPage page = (BrowserPage) ((WebPageScreen) browser.getSelected()).controller;
        StringBuffer text = new StringBuffer();
        Node paragraph = null;
        for (int i = 0; i < 200 && text.indexOf("Greetings") < 0; i++, Thread.sleep(100)) {
            text.setLength(0);
            Vector nodes = Emulator.nodes(BrowserPage.getDocument(page).getRootNode(), new Vector());
            for (int j = 0; j < nodes.size(); j++) {
                Node n = (Node) nodes.elementAt(j);
                // the text runs the page shows: a style sheet's text (under 295) is not shown
                if (n instanceof ImageMap && ((ImageMap) n).text3 != null && ((ImageMap) n).text3.length > 0
                        && n.getParent().getType() != 295) {
                    text.append(((ImageMap) n).text3).append('|');
                } else if (n.getType() == 326 && paragraph == null) {
                    paragraph = n;
                }
            }
        }
        assertEquals("Greetings from the web server|", text.toString());
        // the page's style sheet reached the paragraph
        assertEquals(0xff0000, paragraph.shared.color);
        assertTrue(Emulator.server.fetched.contains(url));
    }
}
