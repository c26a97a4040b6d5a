package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class CookieTest {
    private static final String LATER = "expires=Fri, 01 Jan 2100 00:00:00 GMT";

    /** A cookie manager as the next start builds it: it reads what store "C1" holds. */
    private static CookieManager reloaded() throws Exception {
        Constructor c = CookieManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        return (CookieManager) c.newInstance();
    }

    /** Opens a page that sets the cookies given; returns the requests the web server got for it, directly and from the proxy. */
    private static String visit(BrowserCanvas browser, String path, String[] cookies) throws Exception {
        WebServer.HEADERS.put(path, cookies);
        String url = WebServer.serve(path, "text/html", "<html><body><p>" + path + " page</p></body></html>");
        Emulator.waitForText(Emulator.open(browser, url), path + " page");
        assertTrue(Emulator.server.fetched.contains(url));
        StringBuffer got = new StringBuffer();
        for (int i = 0; i < WebServer.REQUESTS.size(); i++) {
            String request = (String) WebServer.REQUESTS.elementAt(i);
            got.append(request.startsWith("GET " + path + "\n") ? request.substring(0, request.indexOf("\n\n") + 1) : "");
        }
        return got.toString();
    }

    @Test
    public void aCookieComesBackAndOnlyAnExpiringOneIsStoredUnlessCookiesAreOff() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        visit(browser, "/set.html", new String[] {"Set-Cookie", "session=2", "Set-Cookie", "kept=1; " + LATER});
        // the page is fetched directly, then through the proxy: both carry the cookies back
        String next = visit(browser, "/next.html", new String[0]);
        assertEquals(next, 2, next.split("Cookie: session=2; kept=1\n").length - 1);
        String url = "http://127.0.0.1/";
        assertEquals("kept=1", reloaded().getHeaders(url, false).get("Cookie"));

        // Settings > Cookies: Disable, Save Settings
        browser.handleCommand(4, 0);
        Form settings = (Form) Emulator.screen();
        for (int i = 0; i < settings.size(); i++) {
            if ("Cookies".equals(settings.get(i).getLabel())) {
                ((ChoiceGroup) settings.get(i)).setSelectedIndex(1, true);
            }
        }
        Emulator.command("Save Settings");
        String off = visit(browser, "/off.html", new String[] {"Set-Cookie", "late=3; " + LATER});
        assertTrue(off, off.indexOf("Cookie") < 0);
        assertEquals("session=2; kept=1", CookieManager.getInstance().getHeaders(url, false).get("Cookie"));
        assertEquals("kept=1", reloaded().getHeaders(url, false).get("Cookie"));
    }

    private static void set(String url, String header) {
        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement("Set-Cookie");
        values.addElement(header);
        CookieManager.getInstance().storeCookies(url, new Vector[] {names, values});
    }

    @Test
    public void cookiesFollowTheirDomainPathAndAge() throws Exception {
        Emulator.boot();
        CookieManager cookies = CookieManager.getInstance();
        // two cookies in one header, split at the comma that ends the first's date
        set("http://a.b.test/", "x=1; " + LATER + ", y=2; Path=/p; " + LATER);
        set("http://a.b.test/", "w=4; Domain=b.test; " + LATER);
        set("http://a.b.test/", "z=5; Domain=other.test; " + LATER);
        set("http://a.b.test/", "old=6; expires=Fri, 01 Jan 1999 00:00:00 GMT");
        assertEquals("x=1; y=2; w=4", cookies.getHeaders("http://a.b.test/p/q", false).get("Cookie"));
        assertEquals("x=1; w=4", cookies.getHeaders("http://a.b.test/", false).get("Cookie"));
        assertEquals("w=4", cookies.getHeaders("http://c.b.test/", false).get("Cookie"));
        assertNull(cookies.getHeaders("http://x.other.test/", false).get("Cookie"));
        // Max-Age=0 deletes the stored cookie, here and in the store
        set("http://a.b.test/", "x=; Max-Age=0");
        assertEquals("y=2; w=4", cookies.getHeaders("http://a.b.test/p/", false).get("Cookie"));
        assertEquals("y=2; w=4", reloaded().getHeaders("http://a.b.test/p/", false).get("Cookie"));
        // deleting a domain's last stored cookie, beside a session cookie, deletes its record
        set("http://d.e.test/", "s=1");
        set("http://d.e.test/", "p=1; " + LATER);
        set("http://d.e.test/", "p=; Max-Age=0");
        assertEquals("s=1", cookies.getHeaders("http://d.e.test/", false).get("Cookie"));
        assertNull(reloaded().getHeaders("http://d.e.test/", false).get("Cookie"));
        // a cookie without Domain from a two-label host is kept under that host
        set("http://b.test/", "n=1");
        assertEquals("n=1", cookies.getHeaders("http://b.test/", false).get("Cookie"));
        // two cookies in one header, the last one after the comma kept too
        set("http://h.i.test/", "a=1, b=2");
        assertEquals("a=1; b=2", cookies.getHeaders("http://h.i.test/", false).get("Cookie"));
    }
}
