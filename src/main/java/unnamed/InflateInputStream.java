/*
 * Decompresses a DEFLATE stream from a wrapped InputStream, producing output as callers read. The
 * constructor consumes the stream header through InflateTables.readHeader, and each read runs
 * decodeBlocks when buffered output runs low. decodeBlocks takes input bits low bit first through
 * refillBits and readBits and steps a state machine through block headers, block data and the
 * trailer. It writes every output byte both to buf, which the read methods drain, and to a 32 KiB
 * circular window used to resolve back-references. At the end a trailer holding a checksum and the
 * uncompressed length is compared with running totals, and a mismatch throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InflateInputStream extends InputStream {

    private InputStream input;
    private boolean eof;
    /**
     * 0 expects a block header, 1 decodes block data, 2 reads the trailer, and 3 means the stream
     * is finished.
     */
    private byte state;
    private boolean checksumEnabled;
    private boolean checksumOk;
    private int checksum;
    private int[] crcTable = new int[256];
    private int wrapMode;
    private boolean lastBlock;
    private int blockType;
    /**
     * The last 32768 output bytes, written circularly at windowPos, so back-references up to that
     * distance can be resolved.
     */
    private byte[] window = new byte[32768];
    private int windowPos = 0;
    /**
     * Output byte count modulo 2^32, compared with the length field of the trailer.
     */
    private long bytesOut = 0l;
    private byte[] buf;
    private int skipSize;
    /**
     * In buf, bytes from bufRead to bufEnd are unread. bufStart marks where the current
     * decodeBlocks call began writing, so totals cover only new bytes.
     */
    private int bufEnd = 0;
    private int bufStart = 0;
    private int bufRead = 0;
    /**
     * Bytes of the current stored block not yet copied.
     */
    private int storedLen;
    /**
     * bits[0] holds buffered input bits with the next bit lowest, and bits[1] holds how many of
     * them are valid.
     */
    private long[] bits = new long[2];
    private short[] litLenTable;
    private short[] distTable;
    private long totalIn = 0l;
    /**
     * Scratch buffer for refillBits, which reads at most 7 bytes at a time.
     */
    private byte[] inBuf = new byte[8];

    /**
     * The stream header is consumed here, so the input must be positioned at the start of the
     * compressed stream.
     */
    public InflateInputStream(InputStream in, int windowBits, int level, boolean gzip)
            throws IOException {
        this.input = in;
        this.eof = false;
        this.state = 0;
        this.checksumEnabled = true;
        this.wrapMode = 1;
        this.bits = new long[2];
        this.litLenTable = new short[1152];
        this.distTable = new short[128];
        this.skipSize = 1024;
        this.buf = new byte[1324];

        if (wrapMode == 1) {
            InflateTables.readHeader(in);
        }
        this.checksum = 0;
    }

    /**
     * Releases the bit buffer and code tables, so no read may follow close.
     */
    public final void close() throws IOException {
        input.close();
        bits = null;
        litLenTable = null;
        distTable = null;
    }

    /**
     * Copies length bytes from the window starting at start, wrapping past the end. Start 32760
     * with length 20 takes 8 bytes from the end and then 12 from the front.
     */
    private void copyFromWindow(int start, int length, byte[] destBuf, int destStart) {
        if (start + length < window.length) {
            System.arraycopy(window, start, destBuf, destStart + 0, length);
        } else {
            System.arraycopy(window, start, destBuf, destStart + 0, window.length - start);
            System.arraycopy(window, 0, destBuf, window.length - start + destStart, length - (window.length - start));
        }
    }

    /**
     * Stores into the window with the same wraparound as copyFromWindow.
     */
    private void copyToWindow(int start, int length, byte[] srcBuf, int srcStart) {
        if (length + start < window.length) {
            System.arraycopy(srcBuf, srcStart, window, start, length);
        } else {
            System.arraycopy(srcBuf, srcStart, window, start, window.length - start);
            System.arraycopy(srcBuf, srcStart + (window.length - start), window, 0, length - (window.length
                    - start));
        }
    }

    private void decodeBlocks() throws IOException {
        byte[] ob = window;
        byte[] b = buf;

        // Moves unread output to the front of buf to free room at the end.
        System.arraycopy(b, bufRead, b, 0, bufEnd - bufRead);
        bufEnd -= bufRead;
        bufRead = 0;
        bufStart = bufEnd;
        if ((storedLen != 0) || (bits[1] >= 15l)) {
            // nothing
        } else {
            refillBits();
        }

        // Loops while more than 300 bytes of room remain, since a DEFLATE match is at most 258
        // bytes and must fit. It also stops once no input bits or stored bytes are left, or the
        // stream has finished.
        while (((b.length - bufEnd > 300) && ((bits[1] > 0l) || (storedLen > 0))) && (state != 3)) {
            if (state == 0) {
                int[] ll6bits = new int[30];
                int[] ll6symbols = new int[30];
                byte[] ll6lens = new byte[30];
                int[] llbits = new int[286];
                int[] llsymbols = new int[286];
                byte[] lllens = new byte[286];

                // Block header: the final-block flag, then the type, where 0 is stored, 1 fixed
                // codes and 2 dynamic codes. Type 3 is reserved and rejected.
                lastBlock = readBits(1) == 1;
                blockType = readBits(2);
                if (blockType == 3) {
                    throw new IllegalArgumentException();
                }
                if (blockType == 1) {
                    InflateTables.buildFixedCodes(llbits, lllens, ll6bits, ll6lens);
                    for (int i = 0; i < 286; ++i) {
                        llsymbols[i] = i;
                    }

                    for (int i = 0; i < 30; ++i) {
                        ll6symbols[i] = i;
                    }

                    InflateTables.buildTable(llbits, lllens, llsymbols, litLenTable);

                    InflateTables.buildTable(ll6bits, ll6lens, ll6symbols, distTable);
                } else if (blockType == 2) {
                    // A 5-bit value of 29 gives 286 literal/length code lengths.
                    int nLitLenLens = readBits(5) + 257;
                    int nDistLens = readBits(5) + 1;
                    int nClLens = readBits(4) + 4;

                    // Code-length code lengths arrive in this fixed order, so the i-th 3-bit value
                    // belongs to symbol clSymbolsRemap[i]. Unsent lengths stay 0.
                    int[] clSymbolsRemap = {
                        16, 17,
                        18, 0, 8,
                        7, 9,
                        6, 10,
                        5, 11,
                        4, 12,
                        3, 13,
                        2, 14,
                        1, 15};
                    int[] clSymbols = new int[19];
                    for (int i = 1; i < clSymbols.length; ++i) {
                        clSymbols[i] = i;
                    }
                    byte[] clLens = new byte[clSymbols.length];
                    int[] clBits = new int[clSymbols.length];

                    for (int i = 0; i < nClLens; ++i) {
                        clLens[clSymbolsRemap[i]] = (byte) readBits(3);
                    }

                    InflateTables.assignCodes(clBits, clLens);
                    InflateTables.reverseCodes(clBits, clLens);

                    short[] codeLenTable = new short[clLens.length << 2];
                    InflateTables.buildTable(clBits, clLens, clSymbols, codeLenTable);

                    // Lengths that are not sent stay 0 and mark unused symbols.
                    for (int i = 0; i < lllens.length; ++i) {
                        lllens[i] = 0;
                    }
                    for (int i = 0; i < ll6lens.length; ++i) {
                        ll6lens[i] = 0;
                    }
                    byte lastLen = 0;
                    // One loop fills both alphabets, so a repeat run can carry over from
                    // literal/length lengths into distance lengths.
                    for (int i = 0; i < nLitLenLens + nDistLens;) {
                        if (bits[1] < 15l) {
                            refillBits();
                        }

                        int symbol = InflateTables.decodeSymbol(bits, codeLenTable);

                        int n = symbol;
                        // Symbols 0 to 15 are lengths. 16 repeats the previous length 3 to 6
                        // times, while 17 and 18 write 3 to 10 and 11 to 138 zeros. For example,
                        // 18 with extra bits 20 writes 31 zeros.
                        if (symbol < 16) {
                            lastLen = (byte) symbol;
                            n = 1;
                        } else if (symbol == 16) {
                            n = readBits(2) + 3;
                        } else if (symbol == 17) {
                            lastLen = 0;
                            n = readBits(3) + 3;
                        } else if (symbol == 18) {
                            lastLen = 0;
                            n = readBits(7) + 11;
                        }

                        for (int i2 = 0; i2 < n; ++i2) {
                            if (i < nLitLenLens) {
                                lllens[i] = lastLen;
                            } else {
                                ll6lens[i - nLitLenLens] = lastLen;
                            }
                            ++i;
                        }

                    }

                    InflateTables.assignCodes(llbits, lllens);
                    for (int i = 0; i < llsymbols.length; ++i) {
                        llsymbols[i] = i;
                    }
                    InflateTables.reverseCodes(llbits, lllens);
                    InflateTables.buildTable(llbits, lllens, llsymbols, litLenTable);

                    for (int i = 0; i < ll6symbols.length; ++i) {
                        ll6symbols[i] = i;
                    }
                    InflateTables.assignCodes(ll6bits, ll6lens);
                    InflateTables.reverseCodes(ll6bits, ll6lens);
                    InflateTables.buildTable(ll6bits, ll6lens, ll6symbols, distTable);

                } else {
                    // stored block: skip to byte boundary, then length and its complement
                    readBits(bits[1] & 7);

                    // The length and its complement are each read low byte first and must sum to
                    // 65535, as LEN 5 with 65530 does.
                    storedLen = readBits(8);
                    storedLen |= readBits(8) << 8;

                    if (bits[1] < 15l) {
                        refillBits();
                    }

                    int check = readBits(8);
                    check |= readBits(8) << 8;

                    if (storedLen + check != 65535) {
                        throw new IOException("3");
                    }

                    // Bytes already in the bit buffer are copied out first. The rest is read
                    // straight from input in state 1.
                    while ((bits[1] != 0l) && (storedLen > 0)) {
                        int i = readBits(8);

                        ob[windowPos] = (byte) i;
                        windowPos = windowPos + 1 & 32767;
                        b[bufEnd] = (byte) i;
                        ++bufEnd;
                        --storedLen;
                    }

                }

                state = 1;
            }

            if (state == 1) {
                if (blockType == 0) {
                    if (storedLen > 0) {
                        // Copies no more than the free room in buf, and a short read leaves the
                        // remainder for the next pass.
                        int n = b.length - bufEnd > storedLen ? storedLen : b.length - bufEnd;
                        int read = input.read(b, bufEnd, n);
                        if (read < 0) {
                            throw new IOException("unexpected end of stream");
                        }
                        if (read > 0) {
                            totalIn += read;
                        }
                        copyToWindow(windowPos, read, b, bufEnd);
                        bufEnd += read;
                        windowPos = windowPos + read & 32767;
                        storedLen -= read;
                    } else {
                        if (lastBlock) {
                            state = 2;
                        } else {
                            state = 0;
                        }
                        if (bits[1] < 15l) {
                            refillBits();
                        }
                    }
                } else {
                    if (bits[1] < 15l) {
                        refillBits();
                    }

                    int symbol = InflateTables.decodeSymbol(bits, litLenTable);

                    if (symbol < 256) {
                        ob[windowPos] = (byte) symbol;
                        windowPos = windowPos + 1 & 32767;
                        b[bufEnd] = (byte) symbol;
                        ++bufEnd;
                    } else if (symbol == 256) {
                        if (lastBlock) {
                            state = 2;
                        } else {
                            state = 0;
                        }
                    } else {
                        if (symbol > 285) {
                            throw new IOException("1");
                        }
                        // Codes 257 to 285 index pairs in lengthCodes, holding an extra-bit count
                        // and then a base length. distanceCodes is read the same way for distance
                        // symbols.
                        symbol -= 257;

                        int len = readBits(InflateTables.lengthCodes[symbol << 1]);
                        len += InflateTables.lengthCodes[(symbol << 1) + 1];
                        if (bits[1] < 15l) {
                            refillBits();
                        }

                        int distSymbol = InflateTables.decodeSymbol(bits, distTable);
                        int dist = readBits(InflateTables.distanceCodes[distSymbol << 1]);
                        dist += InflateTables.distanceCodes[(distSymbol << 1) + 1];

                        // The source wraps around the window: windowPos 10 with dist 20 gives
                        // 32758.
                        int srcPos = windowPos - dist;
                        srcPos = srcPos + (srcPos < 0 ? window.length : 0);

                        // The match is copied in chunks of dist bytes so an overlapping match
                        // repeats its pattern, and dist 3 with len 8 gives two chunks and 2 bytes
                        // left. srcPos stays fixed because the output repeats with period dist.
                        // Each chunk is also written back into the window.
                        int numReps = len / dist;
                        int left = len - dist * numReps;

                        for (int i = 0; i < numReps; ++i) {
                            copyFromWindow(srcPos, dist, b, bufEnd);
                            copyToWindow(windowPos, dist, b, bufEnd);
                            bufEnd += dist;
                            windowPos = windowPos + dist & 32767;
                        }
                        copyFromWindow(srcPos, left, b, bufEnd);
                        copyToWindow(windowPos, left, b, bufEnd);
                        bufEnd += left;
                        windowPos = windowPos + left & 32767;
                    }
                    if (bits[1] < 15l) {
                        refillBits();
                    }
                }
            }
            // Counts and checksums the output of this call before the trailer is compared.
            if (state == 2) {
                state = 3;
                bytesOut = (bytesOut + (bufEnd - bufStart)) & 0xffffffffL;

                if (checksumEnabled) {
                    checksum = InflateTables.updateCrc(crcTable, checksum, b, bufStart, bufEnd - bufStart);
                }

                // trailer: checksum, then uncompressed length
                readBits(bits[1] & 7);

                // Both trailer fields are 4 bytes, low byte first, read after aligning to a byte
                // boundary.
                int storedChecksum = readBits(8);
                storedChecksum |= readBits(8) << 8;
                storedChecksum |= readBits(8) << 16;
                storedChecksum |= readBits(8) << 24;

                checksumOk = bytesOut == (readBits(8) | readBits(8) << 8 | readBits(8) << 16 | readBits(8) << 24);

                if (checksumEnabled) {
                    checksumOk &= checksum == storedChecksum;
                }
                if (!checksumOk) {
                    throw new IOException("2");
                }
            }
        }
        // When the stream did not finish in this call, its new output is counted here. When it did
        // finish, state 2 already counted it, so no byte is counted twice.
        if (state != 3) {
            bytesOut = (bytesOut + (bufEnd - bufStart)) & 0xffffffffL;
            if (checksumEnabled) {
                checksum = InflateTables.updateCrc(crcTable, checksum, b, bufStart, bufEnd - bufStart);
            }
        }
    }

    /**
     * Takes the lowest count bits. With bits[0] = 0b1011 and count 2 it returns 3 and leaves 0b10.
     */
    private int readBits(long count) throws IOException {
        if (count == 0l) {
            return 0;
        }

        if (bits[1] < count) {
            refillBits();
        }

        int value = (int) (bits[0] & (1 << (int) count) - 1);
        bits[0] = bits[0] >>> (int) count;
        bits[1] -= count;

        return value;
    }

    private void refillBits() throws IOException {
        long[] b = bits;
        byte[] inb = inBuf;
        if (!eof) {
            // Reads enough whole bytes to stay within 64 bits: with 13 bits buffered it reads 6
            // bytes, giving at most 61. After end of input no further reads are made.
            int n = (int) (8 - b[1] / 8 - 1);

            int read = input.read(inb, 0, n);
            if (read > 0) {
                totalIn += read;
            }
            if (read == -1) {
                eof = true;
            }
            for (int i = 0; i < read; ++i) {
                b[0] &= ~(255L << (int) b[1]);
                // Negative bytes are raised by 256 to their unsigned value before being placed
                // above the valid bits.
                if (inb[i] < 0) {
                    b[0] |= (long) (inb[i] + 256) << (int) b[1];
                } else {
                    b[0] |= (long) inb[i] << (int) b[1];
                }
                b[1] += 8;
            }

        }
    }

    /**
     * Decodes more when fewer than buf.length - 300 bytes are buffered, then returns the buffered
     * count, which can be 0 at the end.
     */
    public final int available() throws IOException {
        if (bufEnd - bufRead < buf.length - 300) {
            decodeBlocks();
        }
        return bufEnd - bufRead;
    }

    /**
     * Discards output through a skipSize scratch buffer until num bytes are skipped, the stream
     * finishes, or read returns -1.
     */
    public final long skip(long num) throws IOException {
        long skipped = 0l;

        byte[] buf2 = new byte[skipSize];

        while (skipped < num && state != 3) {
            int r = read(buf2, 0, (int) Math.min(buf2.length, num - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    public final int read() throws IOException {
        if (bufEnd - bufRead == 0) {
            decodeBlocks();
        }

        // -1 only when no output is buffered and the input or the compressed stream has reached its end.
        if ((bufEnd - bufRead == 0) && (eof || state == 3)) {
            return -1;
        }

        // Adding 256 and masking gives a value from 0 to 255, so byte -1 reads as 255.
        return buf[bufRead++] + 256 & 255;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Copies up to length buffered bytes after decoding more if needed, and returns -1 when none
     * were copied.
     */
    public final int read(byte[] b, int offset, int length) throws IOException {
        if (bufEnd - bufRead < buf.length - 300) {
            decodeBlocks();
        }

        int avail = available();
        int w = length > avail ? avail : length;

        System.arraycopy(buf, bufRead, b, offset, w);
        bufRead += w;
        return w != 0 ? w : -1;
    }

    /**
     * Counts compressed bytes taken by refillBits and stored-block copies. Header bytes read in
     * the constructor are not included.
     */
    public final long getBytesRead() {
        return totalIn;
    }
}
