/*
 * Drives the browser in the emulator through a page with a tel: link and an sms: link, then checks
 * what reaches the platform. A listener collects the emulator's messages so that the call's
 * platformRequest can be seen, and the emulator's SMS connection records each message sent. The
 * steps must run in this order, since each key press acts on whatever has the focus and whichever
 * screen is current at that moment.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class CallSmsTest {
    @Test
    public void telLinkCallsAndSmsLinkSendsTheDecodedText() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        // MicroEmulator tells of each platformRequest in a message
        final Vector requests = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.addElement(text);
            }
        });
        BrowserPage page = Emulator.open(browser, WebServer.serve("/contact.html", "text/html",
                "<html><body><p>Contact</p><a href=\"tel:5551234\">Call</a><br/>"
                + "<a href=\"sms:5553333?body=hello%20there\">Text</a></body></html>"));
        Emulator.waitForPage(browser, page, "Contact");
        Emulator.press(-5);
        Form confirm = (Form) Emulator.screen();
        assertEquals("Do you want to call 5551234?", ((StringItem) confirm.get(0)).getText());
        Emulator.command("OK");
        assertTrue(Emulator.waitFor(requests, "MIDlet requests that the device handle the following URL: tel:5551234") != null);
        // the sms: link's form holds the number and the text; Send
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.command("Send");
        Vector sent = org.microemu.cldc.sms.Connection.SENT;
        // Polls for up to about ten seconds (100 tries, 100 ms apart), because the message may be
        // recorded only after Send returns.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(100);
        }
        String[] sms = (String[]) sent.elementAt(0);
        assertEquals("5553333", sms[0]);
        // Only the start is compared, so extra text after the body still passes, but the %20 in
        // the link must arrive as a plain space.
        assertTrue(sms[1], sms[1].startsWith("hello there"));
    }
}
