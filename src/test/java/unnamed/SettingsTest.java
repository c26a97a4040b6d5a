/*
 * Drives the settings screens of the running browser and checks their effects. Show Underline
 * changes the drawn page area and is read back by a freshly constructed Settings. The theme
 * changes ColorTheme's palette and the stored theme number, Full Screen changes the canvas mode,
 * and a customised shortcut key opens the URL input screen. draw renders the canvas offscreen so
 * that pixel arrays can be compared before and after a change.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Settings, theme and full screen, customised shortcuts. */
public class SettingsTest {
    /** The page area of the browser screen as it is drawn now. */
    private static int[] draw(BrowserCanvas browser) throws InterruptedException {
        // Gives the browser half a second to apply the change before painting.
        Thread.sleep(500);
        Rect r = browser.bounds2;
        // The image reaches to the page area's far corner so getRGB can read the area at its own
        // offset, row by row with a scan length of r.width.
        Image image = Image.createImage(r.x + r.width, r.y + r.height);
        browser.paint(image.getGraphics());
        int[] rgb = new int[r.width * r.height];
        image.getRGB(rgb, 0, r.width, r.x, r.y, r.width, r.height);
        return rgb;
    }

    /** Menu > Settings > Settings, Show Underline set to choice, Save Settings. */
    private static void underline(BrowserCanvas browser, int choice) throws InterruptedException {
        browser.handleCommand(4, 0);
        Form form = (Form) Emulator.screen();
        // Checks the label first, so that a change in the form's item order fails here instead of
        // setting some other choice.
        assertEquals("Show Underline", form.get(2).getLabel());
        ((ChoiceGroup) form.get(2)).setSelectedIndex(choice, true);
        Emulator.command("Save Settings");
    }

    @Test
    public void savedUnderlineSettingChangesTheLinksAndComesBackFromTheStore() throws Exception {
        BrowserCanvas browser = Emulator.start();
        String url = WebServer.serve("/links.html", "text/html", "<html><body><a href=\"/links.html\">A link</a></body></html>");
        Emulator.waitForText(Emulator.open(browser, url), "A link");
        int[] hidden = draw(browser);
        underline(browser, 0); // Show
        assertFalse(Arrays.equals(hidden, draw(browser)));
        // the next start reads the setting back from the store
        Constructor next = Settings.class.getDeclaredConstructor();
        next.setAccessible(true);
        assertTrue(((Settings) next.newInstance()).showUnderline);
        underline(browser, 1); // Hide
        // After Hide, the page must draw pixel for pixel as it did before Show.
        assertArrayEquals(hidden, draw(browser));
    }

    @Test
    public void themeChangesTheColoursAndFullScreenToggles() throws Exception {
        BrowserCanvas browser = Emulator.start();
        // Cloned so that the later comparison still sees the old palette even if ColorTheme
        // changes the array in place.
        int[] colours = (int[]) ColorTheme.palette.clone();
        // Takes the theme after the current one among three, e.g. theme 2 wraps to 0, so the
        // choice always differs from the current theme.
        int theme = (ColorTheme.getTheme() + 1) % 3;
        browser.handleCommand(71, 0); // Menu > Settings > Theme
        ((ChoiceGroup) ((Form) Emulator.screen()).get(0)).setSelectedIndex(theme, true);
        Emulator.command("Save");
        assertFalse(Arrays.equals(colours, ColorTheme.palette));
        assertEquals(theme, RmsUtil.getPrimaryStore().getInt(65538));
        browser.handleCommand(1, 0); // Menu > Settings > Full Screen
        // Two Full Screen commands in a row must leave mode 1 and then mode 2.
        assertEquals(1, browser.mode);
        browser.handleCommand(1, 0);
        assertEquals(2, browser.mode);
    }

    @Test
    public void customisedShortcutKeyRunsItsCommand() throws Exception {
        BrowserCanvas browser = Emulator.start();
        browser.handleCommand(162, 0); // Menu > Settings > Customize Shortcut
        ShortcutSettings shortcuts = (ShortcutSettings) GameCanvas.getInstance().getScene();
        Emulator.press(-2);
        Emulator.press(-2); // down to "Enter URL"
        Emulator.press(55); // key 7 for it
        shortcuts.handleCommand(163, 0); // Menu > Enable
        // Enable must return to the browser screen, so the key presses that follow reach it.
        assertEquals(browser, GameCanvas.getInstance().getScene());
        Emulator.press(35); // '#': the shortcut menu
        Emulator.press(55); // 7: Enter URL
        assertTrue(GameCanvas.getInstance().getScene() instanceof UrlInputScreen);
    }
}
