/*
 * Opens a page the server never served and expects the network error page with code 404. It then
 * opens a loopback port that nothing listens on and expects error code 6007.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

public class ErrorPageTest {
    @Test
    public void aMissingPageAndAnUnreachableAddressShowTheErrorPage() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        // Only /here.html is served, so the rewritten /missing.html path is unknown to the server.
        String missing = WebServer.serve("/here.html", "text/html", "<p>here</p>").replace("here", "missing");
        assertTrue(Emulator.waitForText(Emulator.open(browser, missing), "Error code").startsWith("Network error.|Error code:404|"));
        // Binding to port 0 picks a free port; closing the socket at once leaves that port
        // refusing connections.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close(); // nobody listens on its port now
        String text = Emulator.waitForText(Emulator.open(browser, "http://127.0.0.1:" + socket.getLocalPort() + "/"), "Error code");
        assertTrue(text, text.startsWith("Error code: 6007|Reason:|"));
    }
}
