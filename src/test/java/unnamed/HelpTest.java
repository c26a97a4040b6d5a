package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import org.junit.Test;

/** Traffic data and help: Instruction and About (Share with Friends is CallSmsTest's SMS form). */
public class HelpTest {
    /** Menu > Help > Traffic Data; returns the traffic of this start that it shows. */
    private static String traffic(BrowserCanvas browser) throws Exception {
        browser.handleCommand(60, 0);
        // A private static field, read reflectively; it holds the text shown for this start.
        Field current = TrafficScreen.class.getDeclaredField("currentTrafficText");
        current.setAccessible(true);
        return (String) current.get(null);
    }

    @Test
    public void trafficGrowsAfterAPageAndClearResetsIt() throws Exception {
        BrowserCanvas browser = Emulator.start();
        String before = traffic(browser);
        ((Screen) GameCanvas.getInstance().getScene()).handleCommand(0, 0); // Back
        String url = WebServer.serve("/traffic.html", "text/html", "<html><body><p>Counted bytes</p></body></html>");
        Emulator.waitForText(Emulator.open(browser, url), "Counted");
        // Loading a page must change the figure shown.
        assertFalse(before.equals(traffic(browser)));
        Screen screen = (Screen) GameCanvas.getInstance().getScene();
        screen.handleCommand(100, 0); // Clear
        screen.handleCommand(98, 0); // OK
        // Back after Clear; traffic() then reopens the screen.
        screen.handleCommand(0, 0);
        // Compared with formatSize(0L), so the unit text does not matter.
        assertEquals(UiUtils.formatSize(0L), traffic(browser));
        ((Screen) GameCanvas.getInstance().getScene()).handleCommand(0, 0);
    }

    @Test
    public void instructionAndAbout() throws Exception {
        BrowserCanvas browser = Emulator.start();
        browser.handleCommand(57, 0); // Menu > Help > Instruction
        assertEquals("Instruction", Emulator.screen().getTitle());
        Emulator.command("Back");
        browser.handleCommand(62, 0); // Menu > Help > About
        assertEquals("About", Emulator.screen().getTitle());
        Emulator.command("Back");
    }
}
