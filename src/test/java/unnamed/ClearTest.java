/*
 * Stores one history entry, one type-2 entry and one lasting cookie through the emulated browser.
 * It then ticks Cookies beside History on the Clear History form. History, the live cookie and
 * record store "C1" must be emptied while the type-2 entry stays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ClearTest {
    /**
     * Loads every entry of one type from BookmarkStore into a fresh Vector and counts it; here
     * type 1 empties together with the history list.
     */
    private static int stored(byte type) {
        Vector v = new Vector();
        BookmarkStore.getInstance().load(v, type);
        return v.size();
    }

    /**
     * Opening with create set to true makes an absent store count as 0 instead of throwing.
     */
    private static int cookieRecords() throws Exception {
        RecordStore store = RecordStore.openRecordStore("C1", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    @Test
    public void clearWithHistoryAndCookiesTickedEmptiesThoseAndKeepsTheBookmarks() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        String url = WebServer.serve("/keep.html", "text/html", "<html><head><title>Keep</title></head><body><p>keep page</p></body></html>");
        // The far-future expires makes the cookie lasting, so it is written to "C1" as well as
        // kept in memory.
        WebServer.HEADERS.put("/keep.html", new String[] {"Set-Cookie", "id=7; expires=Fri, 01 Jan 2100 00:00:00 GMT"});
        Emulator.waitForText(Emulator.open(browser, url), "keep page");
        browser.handleCommand(29, 0);
        Emulator.pressLeft("Save");
        // "1 1 id=7 1" means one type-1 entry, one type-2 entry, the cookie sent back for url, and
        // one cookie record.
        assertEquals("1 1 id=7 1", stored((byte) 1) + " " + stored((byte) 2) + " " + CookieManager.getInstance().getHeaders(url, false).get("Cookie")
                + " " + cookieRecords());

        // Menu > Tools > Clear History: History (ticked already) and Cookies, Clear, OK
        browser.handleCommand(70, 0);
        ChoiceGroup items = (ChoiceGroup) ((Form) Emulator.screen()).get(0);
        // The label is checked before ticking index 4, so a reordered form fails here rather than
        // clearing the wrong item.
        assertEquals("Cookies", items.getString(4));
        items.setSelectedIndex(4, true);
        Emulator.command("Clear");
        Emulator.command("OK");
        assertEquals(0, HistoryScreen.getHistory().size());
        assertEquals("0 1", stored((byte) 1) + " " + stored((byte) 2));
        assertNull(CookieManager.getInstance().getHeaders(url, false).get("Cookie"));
        // nor does the next start find it in the cookie store
        assertEquals(0, cookieRecords());
    }
}
