/*
 * Checks that Cipher gives back every plaintext from 0 to 39 bytes long under one key, with output
 * whose length is a multiple of 8. It also checks that decrypt answers null, not an exception, for
 * input that is too short, cut, altered or sealed under another key.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CipherTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void decryptReturnsWhatEncryptGave() {
        for (int len = 0; len < 40; len++) {
            byte[] plain = new byte[len];
            for (int i = 0; i < len; i++) {
                // The byte depends on both index and length, so each length gets its own content;
                // the cast wraps values above 127.
                plain[i] = (byte) (i * 37 + len);
            }
            byte[] sealed = new Cipher().encrypt(plain, KEY);
            assertEquals(0, sealed.length % 8);
            assertArrayEquals(plain, new Cipher().decrypt(sealed, KEY));
        }
    }

    @Test
    public void malformedInputGivesNull() {
        byte[] sealed = new Cipher().encrypt("some stored text".getBytes(), KEY);
        // Seven bytes is not a whole 8-byte block, yet eight zero bytes are refused too.
        assertNull(new Cipher().decrypt(new byte[7], KEY));
        assertNull(new Cipher().decrypt(new byte[8], KEY));
        byte[] cut = new byte[sealed.length - 1];
        System.arraycopy(sealed, 0, cut, 0, cut.length);
        assertNull(new Cipher().decrypt(cut, KEY));
        // Flipping the lowest bit of the last byte must be caught.
        sealed[sealed.length - 1] ^= 1;
        assertNull(new Cipher().decrypt(sealed, KEY));
        assertNull(new Cipher().decrypt(new Cipher().encrypt("x".getBytes(), KEY), "fedcba9876543210".getBytes()));
    }
}
