package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;

public class StatsTest {
    private static Vector listOf(Object element) {
        Vector v = new Vector();
        v.addElement(element);
        return v;
    }

    @Test
    public void theStatPostCountsThePagesOpened() throws Exception {
        // the stand-in's statistics switch turns per-URL (1) and per-domain (4) statistics on
        System.setProperty("standin.stat", "5");
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        // the splash request follows the login reply, which set the switch
        assertNotNull(Emulator.waitFor(Emulator.server.frames, "getSplash"));
        // "?q=" plus 300 'x' makes each URL about 340 characters long, so five per-URL records
        // come to about 1,700 bytes, over 1024.
        StringBuffer query = new StringBuffer("?q=");
        for (int i = 0; i < 300; i++) {
            query.append('x');
        }
        String url = WebServer.serve("/stat.html", "text/html", "<html><body><p>Counted</p></body></html>");
        // the program posts its statistics once their packet passes 1024 bytes, looked at after the first
        // page and then after the fifth: the per-URL records of five long addresses pass it
        for (int i = 0; i < 5; i++) {
            // Appending i makes each URL distinct, so each open gets its own per-URL record.
            Emulator.waitForText(Emulator.open(browser, url + query + i), "Counted");
        }
        for (int i = 0; i < 100 && Emulator.server.stats.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(Emulator.server.stats.isEmpty());
        // read back with the program's own stored-data cipher and packet codec: STStat, its totals (STTotal:
        // APN, WAP, web and resource views ...), per-domain records (STPV) and per-URL records (ETPV)
        Field key = LoginStatManager.class.getDeclaredField("statKey");
        key.setAccessible(true);
        byte[] plain = new Encryptor().transform((byte[]) key.get(null), (byte[]) Emulator.server.stats.elementAt(0), 2);
        // These templates give readFrom the field types: "" for a string, 0 for an int, and a
        // one-element Vector as the prototype for a list.
        StandInServer.Fields total = new StandInServer.Fields(new Object[] { "", 0, 0, 0, 0, 0, 0, 0 });
        StandInServer.Fields domain = new StandInServer.Fields(new Object[] { "", 0, 0, 0, 0 });
        StandInServer.Fields entry = new StandInServer.Fields(new Object[] { "", listOf(new StandInServer.Fields(new Object[] { 0, 0, 0 })) });
        StandInServer.Fields stat = new StandInServer.Fields(new Object[] { null, null, listOf(total), listOf(domain), null, null, listOf(entry) });
        stat.readFrom(new JceInputStream(plain));
        // Each of the five opens must be counted in total.v[2], and stat.v[6] must hold five
        // per-URL records.
        assertEquals(5, total.v[2]);
        assertEquals(5, ((Vector) stat.v[6]).size());
        // the web server's host is the one domain (its views are counted after each post is built)
        assertEquals(1, ((Vector) stat.v[3]).size());
        assertEquals(url.substring(7, url.indexOf("/stat")), domain.v[0]);
    }
}
