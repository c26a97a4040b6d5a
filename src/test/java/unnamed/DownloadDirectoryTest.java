package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** J13: the save form's directory picker. */
public class DownloadDirectoryTest {
    @Test
    public void selectOnTheUpRowKeepsThePickedDirectory() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        File music = new File(System.getProperty("user.home"), ".microemulator/filesystem/e:/music");
        music.mkdirs();
        Emulator.open(browser, WebServer.serve("/beat.mp3", "audio/mpeg", "ID3 a beat"));
        for (int i = 0; i < 100 && !(GameCanvas.getInstance().getScene() instanceof DownloadPage); i++) {
            Thread.sleep(100);
        }
        // Save; the directory field opens the picker at the roots: e:/, then music/, then Select on its "..Up" row
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-6);
        Emulator.press(-2);
        Emulator.press(-5);
        File beat = new File(music, "beat.mp3");
        for (int i = 0; i < 100 && beat.length() < 10; i++) {
            Thread.sleep(100);
        }
        assertEquals("ID3 a beat", new String(Files.readAllBytes(beat.toPath()), "UTF-8"));
    }
}
