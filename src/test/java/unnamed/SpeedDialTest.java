/*
 * Opens a titled page, runs Add as Speed Dial (command 171) again and again, and reads the stored
 * dials back through BookmarkStore. Eight slots hold three presets and five free places. The first
 * add must fill slot 3 and four more fill the rest; the next add must then show the notice dialog
 * and leave both the store and the list of dials unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import org.junit.Test;

public class SpeedDialTest {
    /** The url and name of each stored dial, as store "D1" holds them for the next start. */
    private static String stored() throws Exception {
        // Records of kind 7 each hold two UTF strings, url then name; an empty slot gives two
        // empty strings, which appear as a line holding one space.
        Vector records = BookmarkStore.getInstance().loadVectors((byte) 7);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < records.size(); i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
            s.append(in.readUTF()).append(' ').append(in.readUTF()).append('\n');
        }
        return s.toString();
    }

    @Test
    public void addAsSpeedDialFillsAFreeSlotAndIsRefusedWhenAllAreFull() throws Exception {
        BrowserCanvas browser = Emulator.start();
        String url = WebServer.serve("/dial.html", "text/html", "<html><head><title>Dial</title></head><body><p>dial page</p></body></html>");
        Emulator.waitForText(Emulator.open(browser, url), "dial page");
        String before = stored();
        // slots 0-2 hold the presets, 3-7 are free
        assertTrue(before, before.endsWith("\n \n \n \n \n \n"));
        browser.handleCommand(171, 0);
        SnapshotItem dial = (SnapshotItem) SpeedDialScreen.getDials().elementAt(3);
        assertEquals(url + " Dial", dial.url + " " + dial.name);
        String one = stored();
        // Cutting 10 characters removes the five " \n" lines; the new dial's line and four empty
        // lines take their place.
        assertEquals(before.substring(0, before.length() - 10) + url + " Dial\n \n \n \n \n", one);

        for (int i = 4; i < 8; i++) {
            browser.handleCommand(171, 0);
            // Slots 4 to 7 are still free, so none of these adds may bring up a dialog.
            assertFalse(browser.dialog.isVisible());
        }
        String full = stored();
        browser.handleCommand(171, 0);
        assertTrue(browser.dialog.isVisible());
        assertEquals(MainController.noticeIdG, browser.dialog.getId());
        assertEquals(full, stored());
        assertEquals(8, SpeedDialScreen.getDials().size());
    }
}
