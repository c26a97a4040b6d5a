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

    /** The request the web server got for path, after the program opened it. */
    private static String visit(BrowserCanvas browser, String path, String text) throws Exception {
        Emulator.waitForText(Emulator.open(browser, WebServer.serve(path, "text/html", "<p>" + text + "</p>")), text);
        return Emulator.waitFor(WebServer.REQUESTS, path);
    }

    @Test
    public void aCookieComesBackAndOnlyAnExpiringOneIsStoredUnlessCookiesAreOff() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        Emulator.waitForProxy();
        WebServer.HEADERS.put("/set.html", new String[] {"Set-Cookie", "kept=1; " + LATER, "Set-Cookie", "session=2"});
        assertTrue(visit(browser, "/set.html", "cookies set").indexOf("Cookie") < 0);
        String next = visit(browser, "/next.html", "next page");
        assertTrue(next, next.indexOf("Cookie: kept=1; session=2\n") > 0);
        String url = WebServer.serve("/next.html", "text/html", "");
        assertEquals("kept=1", reloaded().getHeaders(url, false).get("Cookie"));

        // Settings > Cookies: Disable, Save Settings
        browser.handleCommand(4, 0);
        Form settings = (Form) Emulator.current();
        for (int i = 0; i < settings.size(); i++) {
            if ("Cookies".equals(settings.get(i).getLabel())) {
                ((ChoiceGroup) settings.get(i)).setSelectedIndex(1, true);
            }
        }
        Emulator.command("Save Settings");
        WebServer.HEADERS.put("/off.html", new String[] {"Set-Cookie", "late=3; " + LATER});
        String off = visit(browser, "/off.html", "cookies off");
        assertTrue(off, off.indexOf("Cookie") < 0);
        assertEquals("kept=1; session=2", CookieManager.getInstance().getHeaders(url, false).get("Cookie"));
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
        // two cookies in one header, the first with a date that holds a comma
        set("http://a.b.test/", "x=1; " + LATER + ", y=2; Path=/p; " + LATER);
        set("http://a.b.test/", "w=4; Domain=b.test; " + LATER);
        set("http://a.b.test/", "z=5; Domain=other.test; " + LATER);
        set("http://a.b.test/", "old=6; expires=Fri, 01 Jan 1999 00:00:00 GMT");
        assertEquals("x=1; y=2; w=4", cookies.getHeaders("http://a.b.test/p/q", false).get("Cookie"));
        assertEquals("x=1; w=4", cookies.getHeaders("http://a.b.test/", false).get("Cookie"));
        assertEquals("x=1; w=4", cookies.getHeaders("http://c.b.test/", false).get("Cookie"));
        assertNull(cookies.getHeaders("http://other.test/", false).get("Cookie"));
        // Max-Age=0 deletes the stored cookie, here and in the store
        set("http://a.b.test/", "x=; Max-Age=0");
        assertEquals("y=2; w=4", cookies.getHeaders("http://a.b.test/p/", false).get("Cookie"));
        assertEquals("y=2; w=4", reloaded().getHeaders("http://a.b.test/p/", false).get("Cookie"));
    }
}
