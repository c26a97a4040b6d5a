package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import org.junit.Test;

/** Check Network. */
public class NetworkCheckTest {
    /** Menu > Help > Check Network; waits for the check to end and returns whether it shows "Network available". */
    private static boolean check(BrowserCanvas browser) throws InterruptedException {
        // Starts the check, then waits up to 20 s (200 × 100 ms) while its thread runs.
        browser.handleCommand(86, 0);
        for (int i = 0; i < 200 && Clock.isThreadStarted(); i++) {
            Thread.sleep(100);
        }
        ((Screen) GameCanvas.getInstance().getScene()).handleCommand(103, -1); // OK
        return Clock.isProbed();
    }

    @Test
    public void availableWithTheStandInServerUpUnavailableWithItDownThenCheckAgainOnTheErrorPage() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        assertTrue(check(browser));
        Field http = StandInServer.class.getDeclaredField("http");
        http.setAccessible(true);
        ((HttpServer) http.get(Emulator.server)).stop(0);
        // unavailable: the check gives way to the Network error page; with the server up again its Check button checks anew
        browser.handleCommand(86, 0);
        for (int i = 0; i < 200 && !(GameCanvas.getInstance().getScene() instanceof DownloadPage); i++) {
            Thread.sleep(100);
        }
        assertFalse(Clock.isProbed());
        // Restarting on the same port keeps the proxy address the program already holds valid.
        StandInServer.start(Emulator.server.getPort());
        Emulator.press(-5); // Check
        // Check must replace the error page with the splash screen at once, before the new probe
        // ends.
        assertTrue(GameCanvas.getInstance().getScene() instanceof SplashScreen);
        for (int i = 0; i < 200 && !Clock.isProbed(); i++) {
            Thread.sleep(100);
        }
        assertTrue(Clock.isProbed());
    }
}
