package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for InflateInputStream: the gzip header, canonical Huffman codes and their decode
 * trees, the length and distance tables of deflate, and CRC-32.
 */
final class InflateTables {
    /** (extra bits, base length) for length symbols 257-285. */
    static final int[] lengthCodes = {
        0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23,
        2, 27, 2, 31, 3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115, 5, 131, 5, 163,
        5, 195, 5, 227, 0, 258};

    /** (extra bits, base distance) for distance symbols 0-29. */
    static final int[] distanceCodes = {
        0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13, 3, 17, 3, 25, 4, 33, 4, 49, 5, 65, 5, 97,
        6, 129, 6, 193, 7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073,
        11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577};

    /**
     * Any end of stream inside the header throws, so a cut-off header never reads as a complete
     * one.
     */
    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("gzip header");
        }
        return b;
    }

    /** Consumes a gzip header: magic, method 8, flags, then the optional fields the flags name. */
    static void readHeader(InputStream in) throws IOException {
        // The checks short-circuit, so a mismatch throws before more bytes are read; method 8 is
        // deflate.
        if (readByte(in) != 0x1F || readByte(in) != 0x8B || readByte(in) != 8) {
            throw new IOException("not gzip");
        }
        int flags = readByte(in);
        // Skips the fixed part after the flags: a 4-byte time, the extra-flags byte and the OS
        // byte.
        for (int i = 0; i < 6; i++) {
            readByte(in);
        }
        if ((flags & 4) != 0) {
            // Flag 4 (extra field) gives a little-endian length, e.g. bytes 0x05 0x01 give 261.
            int n = readByte(in) | readByte(in) << 8;
            for (int i = 0; i < n; i++) {
                readByte(in);
            }
        }
        // f takes the values 8 (file name) and then 16 (comment), in stream order; each field ends
        // at a zero byte.
        for (int f = 8; f <= 16; f <<= 1) {
            if ((flags & f) != 0) {
                while (readByte(in) != 0) {
                }
            }
        }
        // Flag 2 adds a two-byte header CRC, which is read and discarded.
        if ((flags & 2) != 0) {
            readByte(in);
            readByte(in);
        }
    }

    /** Canonical codes from code lengths; length 0 means the symbol is unused. */
    static void assignCodes(int[] codes, byte[] lens) {
        // Every length must be 0 to 15, or count is indexed out of range.
        int[] count = new int[16];
        for (int i = 0; i < lens.length; i++) {
            count[lens[i]]++;
        }
        // Unused symbols must not push later codes along.
        count[0] = 0;
        int[] next = new int[16];
        int code = 0;
        for (int len = 1; len < 16; len++) {
            // Example: lengths {2, 1, 3, 3} give next[1] = 0, next[2] = 2 and next[3] = 6, so the
            // symbols get codes 10, 0, 110 and 111.
            code = (code + count[len - 1]) << 1;
            next[len] = code;
        }
        for (int i = 0; i < lens.length; i++) {
            if (lens[i] != 0) {
                // Symbols of the same length take consecutive codes in symbol order.
                codes[i] = next[lens[i]]++;
            }
        }
    }

    /** Reverses the low lens[i] bits of each code, since deflate reads bits low first. */
    static void reverseCodes(int[] codes, byte[] lens) {
        for (int i = 0; i < codes.length; i++) {
            int r = 0;
            for (int k = 0; k < lens[i]; k++) {
                // Example: code 110 of length 3 becomes 011.
                r = r << 1 | (codes[i] >> k & 1);
            }
            codes[i] = r;
        }
    }

    /** The fixed codes; they are assigned over all 288 lit/len symbols, then cut to the arrays. */
    static void buildFixedCodes(int[] llCodes, byte[] llLens, int[] dCodes, byte[] dLens) {
        byte[] lens = new byte[288];
        int[] codes = new int[288];
        for (int i = 0; i < 288; i++) {
            // The fixed lengths are 8 for 0-143, 9 for 144-255, 7 for 256-279 and 8 for 280-287.
            lens[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        for (int i = 0; i < dLens.length; i++) {
            dLens[i] = 5;
        }
        // Codes are assigned over all 288 symbols before the copy, so cutting the arrays does not
        // change any kept code; llCodes and llLens must hold at most 288 entries.
        assignCodes(codes, lens);
        reverseCodes(codes, lens);
        System.arraycopy(codes, 0, llCodes, 0, llCodes.length);
        System.arraycopy(lens, 0, llLens, 0, llLens.length);
        assignCodes(dCodes, dLens);
        reverseCodes(dCodes, dLens);
    }

    /**
     * Builds a binary decode tree in table: node n keeps its 0 branch at table[2n] and its 1 branch
     * at table[2n + 1]; a positive entry is a child node, a negative one -(symbol + 1).
     */
    static void buildTable(int[] codes, byte[] lens, int[] symbols, short[] table) {
        // 0 marks an empty branch, so an old tree must not survive.
        for (int i = 0; i < table.length; i++) {
            table[i] = 0;
        }
        // Node 0 is the root, so child numbers start at 1 and stay positive.
        int nodes = 1;
        for (int i = 0; i < lens.length; i++) {
            int node = 0;
            for (int k = 0; k < lens[i]; k++) {
                // The codes are already reversed, so bit k is the k-th bit read from the stream.
                int at = (node << 1) + (codes[i] >> k & 1);
                if (k == lens[i] - 1) {
                    table[at] = (short) -(symbols[i] + 1);
                } else {
                    // A branch that is not yet a node gets the next node number; table needs room
                    // for 2 entries per node.
                    if (table[at] <= 0) {
                        table[at] = (short) nodes++;
                    }
                    node = table[at];
                }
            }
        }
    }

    /** Decodes one symbol, taking bits from bits[0] low first and counting them off bits[1]. */
    static int decodeSymbol(long[] bits, short[] table) throws IOException {
        int node = 0;
        // bits[1] is the number of valid bits; if they run out before a leaf is reached, the read
        // throws.
        while (bits[1] > 0) {
            int v = table[(node << 1) + (int) (bits[0] & 1)];
            bits[0] >>>= 1;
            bits[1]--;
            if (v < 0) {
                return -v - 1;
            }
            // An empty branch means the bits match no code.
            if (v == 0) {
                break;
            }
            node = v;
        }
        throw new IOException("bad code");
    }

    /** CRC-32 of len bytes continued from crc (0 to start); fills table on first use. */
    static int updateCrc(int[] table, int crc, byte[] b, int off, int len) {
        // Entry 1 is nonzero once the table is filled, so it serves as the filled marker.
        if (table[1] == 0) {
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) {
                    // The reflected polynomial, since bits are taken low first.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                table[i] = c;
            }
        }
        // The inversion on the way in and on the way out lets a previous result be passed back in
        // to continue the CRC.
        int c = ~crc;
        for (int i = off; i < off + len; i++) {
            // The & 0xFF discards the sign extension of b[i].
            c = table[(c ^ b[i]) & 0xFF] ^ c >>> 8;
        }
        return ~c;
    }
}
