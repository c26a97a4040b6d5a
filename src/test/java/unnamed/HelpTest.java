package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** J21 traffic data and J29 help: Instruction, About, Share with Friends. */
public class HelpTest {
    /** Menu > Help > Traffic Data; returns the traffic of this start that it shows. */
    private static String traffic(BrowserCanvas browser) throws Exception {
        browser.handleCommand(60, 0);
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
        assertFalse(before.equals(traffic(browser)));
        Screen screen = (Screen) GameCanvas.getInstance().getScene();
        screen.handleCommand(100, 0); // Clear
        screen.handleCommand(98, 0); // OK
        screen.handleCommand(0, 0);
        assertEquals(UiUtils.formatSize(0L), traffic(browser));
        ((Screen) GameCanvas.getInstance().getScene()).handleCommand(0, 0);
    }

    @Test
    public void instructionAboutAndShareWithFriends() throws Exception {
        BrowserCanvas browser = Emulator.start();
        browser.handleCommand(57, 0); // Menu > Help > Instruction
        assertEquals("Instruction", Emulator.screen().getTitle());
        Emulator.command("Back");
        browser.handleCommand(62, 0); // Menu > Help > About
        assertEquals("About", Emulator.screen().getTitle());
        Emulator.command("Back");
        browser.handleCommand(79, 0); // Menu > Help > Share with Friends
        ((TextField) ((Form) Emulator.screen()).get(1)).setString("5550100");
        Emulator.command("Send");
        for (int i = 0; i < 100 && org.microemu.cldc.sms.Connection.SENT.isEmpty(); i++) {
            Thread.sleep(100);
        }
        String[] sent = (String[]) org.microemu.cldc.sms.Connection.SENT.elementAt(0);
        assertEquals("5550100", sent[0]);
        assertTrue(sent[1].startsWith("Hi, I'm using"));
    }
}
