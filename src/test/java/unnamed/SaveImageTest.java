/*
 * Switches the theme to choice 2, Evening, serves a 12 by 8 PNG inside a page, and waits until
 * ImageSaveScreen counts the page saveable. It then runs Save Image and compares the file written
 * on the emulator's memory card with the served bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class SaveImageTest {
    @Test
    public void saveImageWritesTheImageToTheMemoryCard() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        // Save Image is offered with the Evening theme's renderer: Menu > Settings > Theme, Evening mode, Save
        browser.handleCommand(71, 0);
        Form theme = (Form) Emulator.screen();
        ((ChoiceGroup) theme.get(0)).setSelectedIndex(2, true);
        Emulator.command("Save");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is built in memory so that the same bytes can be served and later compared byte
        // for byte with the saved file.
        ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        WebServer.serve("/pic.png", "image/png", png.toByteArray());
        BrowserPage page = Emulator.open(browser, WebServer.serve("/pic.html", "text/html",
                "<html><body><p>Picture</p><img src=\"pic.png\"/></body></html>"));
        Emulator.waitForPage(browser, page, "Picture");
        // Each round waits 100 ms and presses Down (-2), up to 100 times, moving focus through the
        // page until the image counts as saveable.
        for (int i = 0; i < 100 && !ImageSaveScreen.isSaveable(page.getPage()); i++) {
            Thread.sleep(100);
            Emulator.press(-2);
        }
        assertTrue(ImageSaveScreen.isSaveable(page.getPage()));
        // Menu > Tools > Save Image, then OK on the bar
        browser.handleCommand(139, 0);
        browser.handleCommand(140, 0);
        // The file is expected in the QQDownloads folder of e:/ under the emulator's filesystem in
        // the user's home; readAllBytes throws if it was never written.
        File saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/e:/QQDownloads/pic.png");
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(saved.toPath()));
    }
}
