package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

public class LoginTest {
    @Test
    public void loginGivesAGuidThatIsStoredAndSentAgain() throws Exception {
        Emulator.boot();
        // a fresh install logs in with an all-zero GUID and gets a new one
        assertNotNull(Emulator.waitFor(Emulator.server.frames, "login 00000000000000000000000000000000"));
        String guid = Emulator.waitFor(Emulator.server.guids, "");
        assertNotNull(guid);
        // the client keeps it in RMS "guid_db" (length, then the bytes) ...
        String stored = null;
        // Polls up to 100 times at 100 ms (about 10 s), because the record can be written after
        // the GUID reaches the server; the loop ends as soon as the stored GUID matches.
        for (int i = 0; i < 100 && !guid.equals(stored); i++, Thread.sleep(100)) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(RmsUtil.readFirstRecord("guid_db", 1)));
            // The record starts with an int length, which sizes the array that readFully then
            // fills exactly.
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            stored = CodecUtils.toHexString(b);
        }
        assertEquals(guid, stored);
        // ... and sends it in the next frame it posts (the splash request that follows the login)
        assertNotNull(Emulator.waitFor(Emulator.server.frames, "getSplash " + guid));
    }
}
