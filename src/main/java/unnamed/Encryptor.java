package unnamed;

/**
 * Symmetric byte cipher for data at rest and for stat and verify bodies: an RC4 key stream XORed
 * over the data. It is deterministic and takes a key of any length, so what one start stores a
 * later start reads back; encrypting and decrypting are the same operation.
 */
public final class Encryptor {
    public Encryptor() {
    }

    /** Mode 1 encrypts and 0 decrypts; both apply the same key stream. Returns a new array. */
    public final byte[] transform(byte[] key, byte[] data, int mode) {
        // The state is rebuilt on every call, so the key stream starts anew each time and a second
        // transform with the same key restores the input.
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key.length > 0 ? key[i % key.length] & 0xFF : 0)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            // The output is as long as the input; nothing is added or dropped.
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }
}
