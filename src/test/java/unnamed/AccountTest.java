package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

public class AccountTest {
    private static final String LOGIN = "<html><head><title>Club</title></head><body><p>Sign in</p><form action=\"/inside.html\" method=\"post\">"
            + "<input type=\"text\" name=\"user\"><br><input type=\"password\" name=\"pass\"><br><input type=\"submit\" value=\"Go\"></form></body></html>";

    /** Moves the focus down to node, as the user does with the Down key. */
    private static void focus(BrowserPage page, Node node) throws Exception {
        // At most 10 presses, so a node that cannot be reached fails the assert and the loop
        // always ends.
        for (int i = 0; i < 10 && BrowserPage.getDocument(page).focusedNode != node; i++) {
            Emulator.press(-2);
        }
        assertTrue(BrowserPage.getDocument(page).focusedNode == node);
    }

    /** Fires on the focused text field and types text into the text box it opens. */
    private static void type(String text) throws Exception {
        Emulator.press(-5);
        ((TextBox) Emulator.screen()).setString(text);
        Emulator.command("OK");
    }

    @Test
    public void aSavedAccountIsOfferedAndFillsTheLoginFormOnTheNextVisit() throws Exception {
        BrowserCanvas browser = Emulator.start();
        WebServer.serve("/inside.html", "text/html", "<p>Welcome</p>");
        String url = WebServer.serve("/club.html", "text/html", LOGIN);
        BrowserPage page = Emulator.open(browser, url);
        Emulator.waitForText(page, "Sign in");
        Emulator.press(-2); // from the tab strip, which has the focus in a new window, into the page
        InputField[] fields = BrowserPage.getDocument(page).getLoginFields();
        focus(page, fields[0]);
        type("ann");
        focus(page, fields[1]);
        type("secret");
        // Down from the password field moves the focus to the Go button.
        Emulator.press(-2);
        // Go: the program offers to save the account; OK opens the account form, Save stores it
        Emulator.press(-5);
        assertEquals(MainController.sessionIdP, browser.dialog.getId());
        Emulator.pressLeft("OK");
        Emulator.pressLeft("Save");
        Vector stored = new Vector();
        BookmarkStore.getInstance().load(stored, (byte) 6);
        // The account is stored as name, user and password, where the name is the page title, a
        // dash and the user.
        assertEquals("Club-ann ann secret", String.join(" ", (String[]) stored.elementAt(0)));
        // The form is still posted with both fields after the account is saved.
        assertTrue(Emulator.waitFor(WebServer.REQUESTS, "POST /inside.html\n").endsWith("\n\nuser=ann&pass=secret"));

        // the next visit: fire on the user field, pick the account the menu offers
        page = Emulator.open(browser, url);
        Emulator.waitForText(page, "Sign in");
        Emulator.press(-2); // from the tab strip, which has the focus in a new window, into the page
        fields = BrowserPage.getDocument(page).getLoginFields();
        focus(page, fields[0]);
        Emulator.press(-5);
        assertEquals(3, browser.submenu.getItemCount()); // Enter Manually, All auto-complete accounts, ann
        // Two Downs move from Enter Manually to the ann entry.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-6);
        // Picking the account fills both fields, not just the focused one.
        assertEquals("ann secret", fields[0].value + " " + fields[1].value);
    }
}
