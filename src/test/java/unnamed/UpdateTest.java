package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qq.main.MainMidlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class UpdateTest {
    /** Waits (at most 20 s) until the browser shows the dialog with this id. */
    private static void waitForDialog(BrowserCanvas browser, int id) throws InterruptedException {
        // Both conditions must hold, since another dialog may be visible first. Waits up to 20 s.
        for (int i = 0; i < 200 && !(browser.dialog.isVisible() && browser.dialog.getId() == id); i++) {
            Thread.sleep(100);
        }
        assertTrue(browser.dialog.isVisible());
        assertEquals(id, browser.dialog.getId());
    }

    @Test
    public void optionalUpdateLetsTheUserBrowseAndForcedUpdateOnlyLetsHimLeave() throws Exception {
        // the stand-in knows a newer version than the program's (build 200006 in its QUA), not required
        System.setProperty("standin.version", "200007");
        System.setProperty("standin.url", "http://127.0.0.1:1/new.jad");
        System.setProperty("standin.text", "A new version is out");
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        // the login reply offers it: Learn more / Cancel; Cancel goes on browsing
        waitForDialog(browser, MainController.warningId);
        // The right soft key answers Cancel in the optional dialog.
        Emulator.press(-7);
        assertFalse(browser.dialog.isVisible());
        String url = WebServer.serve("/after.html", "text/html", "<html><body><p>Still browsing</p></body></html>");
        assertEquals("Still browsing|", Emulator.waitForText(Emulator.open(browser, url), "Still"));
        // now the stand-in requires it: Menu > Check for updates brings the forced dialog
        Emulator.server.required = true;
        browser.handleCommand(61, 0);
        waitForDialog(browser, MainController.infoId);
        // no key gets past it: focus, fire, digits, '#' and '*' leave it up and open no menu
        int[] keys = { -1, -2, -3, -4, -5, '1', '5', '0', '#', '*' };
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
        assertEquals(MainController.infoId, browser.dialog.getId());
        assertTrue(browser.dialog.isVisible());
        // No key may open a menu or a submenu behind the forced dialog.
        assertNull(browser.activeMenu);
        assertNull(browser.submenu);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
        // Exit leaves: the program's MIDlet is destroyed
        Emulator.press(-7);
        // Destroying the MIDlet takes a moment, so this waits up to 10 s for the current MIDlet to
        // change.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof MainMidlet; i++) {
            Thread.sleep(100);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    }
}
