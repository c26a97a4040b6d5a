/*
 * compress builds a gzip stream by hand: a ten-byte header, a single final deflate block using the
 * fixed codes from InflateTables, then the CRC and the input length. At each position it greedily
 * chooses a literal or a match, using the most recent earlier position with the same three-byte
 * hash. decompress feeds the bytes to InflateInputStream and collects its output until read
 * returns 0 or less.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * In-memory gzip: compress writes one fixed-Huffman deflate block with LZ77 matches found through
 * a hash of the next three bytes; decompress reads it back through InflateInputStream.
 */
public final class Compression {
    private static void putBits(ByteArrayOutputStream out, long[] acc, int value, int count) {
        // acc[0] holds pending bits and acc[1] their count; bits fill from the low end and whole
        // bytes leave from it, the order deflate packs bits in.
        acc[0] |= (long) value << acc[1];
        acc[1] += count;
        while (acc[1] >= 8) {
            out.write((int) acc[0]);
            acc[0] >>>= 8;
            acc[1] -= 8;
        }
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
        out.write(0x1F);
        out.write(0x8B);
        out.write(8);
        for (int i = 0; i < 7; i++) {
            out.write(0);
        }
        int[] llCodes = new int[286];
        byte[] llLens = new byte[286];
        int[] dCodes = new int[30];
        byte[] dLens = new byte[30];
        InflateTables.buildFixedCodes(llCodes, llLens, dCodes, dLens);
        long[] acc = new long[2];
        // BFINAL 1, BTYPE 1 (fixed codes)
        putBits(out, acc, 3, 3);
        int[] head = new int[4096];
        int n = data.length;
        for (int i = 0; i < n;) {
            int len = 0;
            int dist = 0;
            if (i + 2 < n) {
                int h = ((data[i] & 0xFF) << 4 ^ (data[i + 1] & 0xFF) << 2 ^ (data[i + 2] & 0xFF)) & 4095;
                int m = head[h] - 1;
                // head stores position + 1 so that 0 means the hash has no earlier position; only
                // the latest position per hash is kept.
                head[h] = i + 1;
                if (m >= 0 && i - m <= 32768) {
                    while (len < 258 && i + len < n && data[m + len] == data[i + len]) {
                        len++;
                    }
                    dist = i - m;
                }
            }
            if (len >= 3) {
                int s = 0;
                // Walks to the last length code whose base (odd entries) is at most len; the even
                // entry is its count of extra bits, written as len minus the base.
                while (s < 28 && InflateTables.lengthCodes[(s + 1) << 1 | 1] <= len) {
                    s++;
                }
                putBits(out, acc, llCodes[257 + s], llLens[257 + s]);
                putBits(out, acc, len - InflateTables.lengthCodes[s << 1 | 1], InflateTables.lengthCodes[s << 1]);
                int d = 0;
                while (d < 29 && InflateTables.distanceCodes[(d + 1) << 1 | 1] <= dist) {
                    d++;
                }
                putBits(out, acc, dCodes[d], dLens[d]);
                putBits(out, acc, dist - InflateTables.distanceCodes[d << 1 | 1], InflateTables.distanceCodes[d << 1]);
                i += len;
            } else {
                putBits(out, acc, llCodes[data[i] & 0xFF], llLens[data[i] & 0xFF]);
                i++;
            }
        }
        putBits(out, acc, llCodes[256], llLens[256]);
        if (acc[1] > 0) {
            // Pads the last partial byte with zero bits before the trailer.
            putBits(out, acc, 0, 8 - (int) acc[1]);
        }
        int crc = InflateTables.updateCrc(new int[256], 0, data, 0, n);
        for (int k = 0; k < 8; k++) {
            // Writes the CRC, then n, each as four bytes with the least significant first.
            out.write((k < 4 ? crc : n) >> ((k & 3) << 3));
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(data), 1024, 1, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
        byte[] buf = new byte[1024];
        int read;
        while ((read = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
