package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import org.junit.Test;

public class UploadTest {
    @Test
    public void pickedFileAndAnEmptyFieldReachTheWebServerThroughTheProxy() throws Exception {
        Emulator.boot();
        BrowserCanvas browser = Emulator.waitForBrowser();
        // This folder under the user's home is the emulator's e:/ root, where the file browser
        // will list note.txt.
        FileWriter note = new FileWriter(new File(System.getProperty("user.home"), ".microemulator/filesystem/e:/note.txt"));
        note.write("a note for the server");
        note.close();
        String up = WebServer.serve("/up", "text/html", "<html><body><p>Thanks</p></body></html>");
        BrowserPage page = Emulator.open(browser, WebServer.serve("/form.html", "text/html",
                "<html><body><p>Upload</p><form action=\"up\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"f\"/><input type=\"submit\" value=\"Send\"/><input type=\"text\" name=\"t\"/></form></body></html>"));
        Emulator.waitForPage(browser, page, "Upload");
        // the file field opens the file browser: root e:/, then note.txt; then Send
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        String body = Emulator.waitFor(WebServer.REQUESTS, "POST /up\n");
        assertTrue(body, body.indexOf("name=\"f\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\na note for the server\r\n") > 0);
        // the untouched text field goes as an empty value
        assertTrue(body, body.indexOf("name=\"t\"\r\n\r\n\r\n") > 0);
        // The action "up" resolves against form.html's path to /up, the URL that serve returned.
        assertTrue(Emulator.server.fetched.contains(up));
    }
}
