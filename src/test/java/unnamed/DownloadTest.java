package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class DownloadTest {
    @Test
    public void fileLinkIsSavedToThePickedDirectoryAndListedComplete() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        // user.home is the one Emulator.boot set, so this is a directory on the emulated card e:.
        File music = new File(System.getProperty("user.home"), ".microemulator/filesystem/e:/music");
        music.mkdirs();
        WebServer.serve("/song.mp3", "audio/mpeg", "ID3 the song's bytes");
        // the name the server gives, its separator escaped, is saved by its last part, inside the picked directory
        WebServer.HEADERS.put("/song.mp3", new String[] {"Content-Disposition", "attachment; filename=\"..%2Fsong.mp3\""});
        BrowserPage page = Emulator.open(browser, WebServer.serve("/songs.html", "text/html",
                "<html><body><a href=\"song.mp3\">Song</a></body></html>"));
        Emulator.waitForPage(browser, page, "Song");
        // Fires on the link, which has the focus after waitForPage.
        Emulator.press(-5);
        // Waits at most 10 s for the download offer screen.
        for (int i = 0; i < 100 && !(GameCanvas.getInstance().getScene() instanceof DownloadPage); i++) {
            Thread.sleep(100);
        }
        // the offer: Open, Save; Save's form: file name (kept as offered: OK), directory (its picker at the roots: e:/,
        // then music/, then Select on its "..Up" row), Download
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.command("OK");
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-6);
        Emulator.press(-2);
        Emulator.press(-5);
        // This is the only download in this JVM, so it is element 0.
        DownloadTask task = (DownloadTask) RecentFileStore.getInstance().entries.elementAt(0);
        // Polls at most 10 s for status 3, the status asserted below as complete.
        for (int i = 0; i < 100 && task.status != 3; i++) {
            Thread.sleep(100);
        }
        File song = new File(music, "song.mp3");
        assertEquals("ID3 the song's bytes", new String(Files.readAllBytes(song.toPath()), "UTF-8"));
        // Download Management shows it under Download completed
        assertTrue(browser.getSelected() instanceof TaskScreen);
        assertEquals(3, task.status);
    }
}
