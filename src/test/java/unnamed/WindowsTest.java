package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Windows and the context menu on a link. */
public class WindowsTest {
    /** Boots the program, closes the first start's network tip and focuses window 0. */
    private static BrowserCanvas start() throws Exception {
        BrowserCanvas browser = Emulator.start();
        browser.selectItem(0);
        WebServer.serve("/two.html", "text/html", "<html><body><p>Page two</p></body></html>");
        return browser;
    }

    private static UiScreen page(BrowserCanvas browser) {
        return ((WebPageScreen) browser.getSelected()).controller;
    }

    @Test
    public void windowsOpenSwitchCloseAndRefresh() throws Exception {
        BrowserCanvas browser = start();
        String url = WebServer.serve("/one.html", "text/html", "<html><body><a href=\"/two.html\">To two</a></body></html>");
        int windows = browser.size2();
        // from window 0 a typed address opens in a new window after it
        Emulator.waitForText(Emulator.open(browser, url), "To two");
        assertEquals(windows + 1, browser.size2());
        assertEquals(1, browser.getSelectedIndex());
        Emulator.press(-2); // down from the tab strip onto the link
        Emulator.press(-6); // Menu
        Emulator.press(51); // 3. Windows
        Emulator.press(49); // 1. Open in New Window
        assertEquals(windows + 2, browser.size2());
        assertEquals(2, browser.getSelectedIndex());
        assertEquals("Page two|", Emulator.waitForText((BrowserPage) page(browser), "Page two"));
        browser.handleCommand(51, 0); // Left Switch
        assertEquals(1, browser.getSelectedIndex());
        browser.handleCommand(52, 0); // Right Switch
        assertEquals(2, browser.getSelectedIndex());
        // a switch slides out a snapshot of the old page, not of the background the new one starts from
        ScrollBuffer buffer = new ScrollBuffer();
        buffer.setBounds(0, 0, 10, 10);
        buffer.setEnabled(true);
        buffer.setBackgroundColor(0xFFFFFF);
        Graphics old = buffer.beginFrame();
        old.setColor(0);
        old.fillRect(0, 0, 10, 10);
        buffer.endFrame();
        buffer.reset();
        buffer.startSlide(2, 10);
        buffer.beginFrame();
        Field snapshot = ScrollBuffer.class.getDeclaredField("snapshot");
        snapshot.setAccessible(true);
        int[] pixel = new int[1];
        ((Image) snapshot.get(buffer)).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        // Periodic Refresh refuses fewer than 20 seconds and takes 30
        browser.handleCommand(148, 0);
        ((TextBox) Emulator.screen()).setString("5");
        Emulator.command("OK");
        assertEquals("The interval should be 20 seconds at least. ", ((Alert) Emulator.screen()).getString());
        assertFalse(page(browser).isSecure());
        browser.handleCommand(148, 0);
        Emulator.command("OK");
        assertTrue(page(browser).isSecure());
        browser.handleCommand(149, 0); // Cancel Periodic Refresh
        assertFalse(page(browser).isSecure());
        browser.handleCommand(53, 0); // Close Current Window
        assertEquals(windows + 1, browser.size2());
        browser.handleCommand(54, 0); // Close All Windows: window 0 stays
        assertEquals(1, browser.size2());
        assertEquals(0, browser.getSelectedIndex());
    }

    @Test
    public void linkContextMenuRightAfterANewWindow() throws Exception {
        BrowserCanvas browser = start();
        String url = WebServer.serve("/hold.html", "text/html", "<html><body><a href=\"/two.html\">Hold me</a></body></html>");
        BrowserPage page = Emulator.open(browser, url);
        Emulator.waitForText(page, "Hold me");
        int windows = browser.size2();
        Vector nodes = Emulator.nodes(BrowserPage.getDocument(page).getRootNode(), new Vector());
        Bounds link = null;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.elementAt(i) instanceof ImageMap && "Hold me".equals(new String(((ImageMap) nodes.elementAt(i)).text3))) {
                link = ((Node) nodes.elementAt(i)).getLayout();
            }
        }
        // a pointer hold on the link, right after its window opened, gives the link's context menu
        GameCanvas.getInstance().pointerPressed(link.x + 2, browser.bounds2.y + link.y + 2);
        Thread.sleep(1500);
        GameCanvas.getInstance().pointerReleased(link.x + 2, browser.bounds2.y + link.y + 2);
        Thread.sleep(300);
        assertEquals(5, browser.submenu.getItemCount());
        Emulator.press(49); // 1. Open in New Window
        assertEquals(windows + 1, browser.size2());
        assertEquals("Page two|", Emulator.waitForText((BrowserPage) page(browser), "Page two"));
    }
}
