/*
 * Drives the browser through HTML and WML forms served by the test web server and checks the
 * request each submission sends. The submit helper opens a page, waits for its "Form" text, moves
 * focus into the page and steps right until a matching control has the focus, then fires on it.
 * The test then waits for the expected request line in WebServer.REQUESTS. Field values travel
 * percent-encoded and in document order: in the query for GET, after the blank line for POST.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormTest {
    /** Opens url and presses Right until a submit button (type -730) or a WML anchor (-456) has the focus, then fires on it. */
    private static void submit(BrowserCanvas browser, String url, int type) throws InterruptedException {
        BrowserPage page = Emulator.open(browser, url);
        Emulator.waitForText(page, "Form");
        Emulator.press(-2); // from the tab strip, which has the focus in a new window, into the page
        // At most 12 Right presses are tried; if no match turns up by then, the fire press still
        // goes to whatever holds the focus at that point.
        for (int i = 0; i < 12; i++) {
            Node n = BrowserPage.getDocument(page).focusedNode;
            // For -730 the node must also be an InputField with inputType 8, so other nodes of
            // type -730 are stepped over.
            if (n != null && n.getType() == type && (type != -730 || ((InputField) n).inputType == 8)) {
                break;
            }
            Emulator.press(-4);
        }
        Emulator.press(-5);
    }

    @Test
    public void formsSendTheirValuesByGetAndPostAndAWmlDeckPostsItsPostfield() throws Exception {
        BrowserCanvas browser = Emulator.start();
        WebServer.serve("/done", "text/html", "<html><body><p>Done</p></body></html>");
        submit(browser, WebServer.serve("/get.html", "text/html", "<html><body><p>Form</p><form action=\"/done\">"
                + "<input type=\"text\" name=\"q\" value=\"a b&amp;c\"><input type=\"checkbox\" name=\"c\" value=\"1\" checked>"
                + "<select name=\"s\"><option value=\"x\">X</option><option value=\"y\" selected>Y</option></select>"
                + "<input type=\"submit\" value=\"Go\"></form></body></html>"), -730);
        // The entity in "a b&amp;c" is decoded to "a b&c" before encoding, giving a%20b%26c; the
        // checked box adds c=1, and the select sends y, the value of its selected option.
        assertNotNull(Emulator.waitFor(WebServer.REQUESTS, "GET /done?q=a%20b%26c&c=1&s=y\n"));
        submit(browser, WebServer.serve("/post.html", "text/html", "<html><body><p>Form</p><form action=\"/done\" method=\"post\">"
                + "<input type=\"hidden\" name=\"h\" value=\"1\"><input type=\"password\" name=\"p\" value=\"pw\">"
                + "<textarea name=\"t\">two words</textarea><input type=\"submit\" value=\"Send\"></form></body></html>"), -730);
        // Hidden and password fields are sent like text fields, and the textarea's content becomes
        // its value; the submit button's own value is not in the body.
        assertTrue(Emulator.waitFor(WebServer.REQUESTS, "POST /done\n").endsWith("\n\nh=1&p=pw&t=two%20words"));
        submit(browser, WebServer.serve("/deck.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\"><p>Form"
                + "<input name=\"who\" value=\"Ann\"/><anchor>Send<go href=\"/wml\" method=\"post\">"
                + "<postfield name=\"name\" value=\"$(who)\"/></go></anchor></p></card></wml>"), -456);
        // The postfield's $(who) is replaced by the value of the input named who before the deck
        // posts.
        assertTrue(Emulator.waitFor(WebServer.REQUESTS, "POST /wml\n").endsWith("\n\nname=Ann"));
        // a form without an action sends to its own page
        submit(browser, WebServer.serve("/self.html", "text/html", "<html><body><p>Form</p><form>"
                + "<input type=\"text\" name=\"q\" value=\"x\"><input type=\"submit\" value=\"Go\"></form></body></html>"), -730);
        assertNotNull(Emulator.waitFor(WebServer.REQUESTS, "GET /self.html?q=x\n"));
        // Reset checks a box again that is checked by default
        BrowserPage page = Emulator.open(browser, WebServer.serve("/reset.html", "text/html", "<html><body><p>Form</p>"
                + "<form action=\"/done\"><input type=\"checkbox\" name=\"r\" value=\"1\" checked>"
                + "<input type=\"reset\" value=\"Reset\"><input type=\"submit\" value=\"Go\"></form></body></html>"));
        Emulator.waitForText(page, "Form");
        Emulator.press(-2); // onto the box, and unchecks it
        Emulator.press(-5);
        Emulator.press(-4); // Reset
        Emulator.press(-5);
        Emulator.press(-4); // Go
        Emulator.press(-5);
        // r=1 can only arrive if Reset brought back the box's default checked state after the
        // first fire press unchecked it, so the press order above matters.
        assertNotNull(Emulator.waitFor(WebServer.REQUESTS, "GET /done?r=1\n"));
    }
}
