/*
 * Computes an Adler-32 checksum incrementally: update takes the running value and a byte range and
 * returns the new value, so data can be checksummed in pieces.
 */
package unnamed;

final class Adler32 {

    /**
     * A null buffer returns 1, the starting value. Chaining calls from 1 gives the checksum of the
     * joined ranges.
     */
    static long update(long adler, byte[] buf, int index, int len) {
        if (buf == null) {
            return 1L;
        }

        // The running value keeps s1 in its low 16 bits and s2 in its high 16 bits.
        long s1 = adler & 65535L;
        long s2 = adler >> 16 & 65535L;

        while (len > 0) {
            // At most 5552 bytes are summed before each modulo 65521, which keeps both sums
            // bounded.
            int k = len < 5552 ? len : 5552;
            len -= k;
            while (k >= 16) {
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                s1 += buf[index++] & 255;
                s2 += s1;
                k -= 16;
            }
            // Handles the 0 to 15 bytes left over from the unrolled loop.
            if (k != 0) {
                do {
                    s1 += buf[index++] & 255;
                    s2 += s1;
                } while (--k != 0);
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }

        // Example: starting from 1 with the single byte 97, s1 and s2 both become 98, giving
        // 0x00620062.
        return s2 << 16 | s1;
    }
}
