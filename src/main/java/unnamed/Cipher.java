/*
 * Encrypts and decrypts byte arrays with a 16-round cipher on 8-byte blocks under a 16-byte key,
 * chaining each block to the one before it. encrypt builds each plain block in plainBlock. It
 * starts with a header byte and random padding, then the data, and ends with seven zero bytes,
 * handing every full block to flushBlock, which chains, encrypts and appends it to outBuffer.
 * decrypt reverses this through readBlock and returns null when the length or trailing zeros do
 * not check out. Both methods reset and then share the instance's position fields, so calls on one
 * Cipher must not overlap.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class Cipher {
    public Cipher() {
        this.firstBlock = true;
        this.random = new Random();
        this.key = null;
        this.plainBlock = null;
        this.prevBlock = null;
        this.outBuffer = null;
        this.processed = 0;
        this.outPos = 0;
        this.bytePos = 0;
        this.round = 0;
        this.prevPos = 0;
    }

    /**
     * Reads four bytes as a big-endian unsigned 32-bit value.
     * A long is used so the value stays unsigned.
     *
     * @param bytes Array to read from
     * @param offset An index of {@code bytes} to read from
     * @param num_bytes Unused; four bytes are always read
     * @return Unsigned integer read from {@code bytes}
     */
    private static long readUInt32(final byte bytes[], int offset, int num_bytes) {
        long res = 0;

        // Shifts in one byte per step, most significant first: bytes 01 02 03 04 give 0x01020304.
        // Needs offset + 4 <= bytes.length.
        for (int i = offset; i < offset + 4; ++i) {
            res = res << 8 | (0xff & bytes[i]);
        }

        // After four bytes res is below 2^32, so the shift term is zero and the mask leaves res
        // unchanged.
        return res & 0xffffffffL | res >>> 32;
    }

    /**
     * Decrypts data produced by {@link #encrypt}.
     *
     * @param in Encrypted data
     * @param key16 16-byte key
     * @return Plain data, or null if the input is malformed
     */
    public final byte[] decrypt(byte in[], byte key16[]) {
        prevPos = outPos = 0;
        key = key16;

        // the first block is chained to an all-zero block, later ones to the input
        byte crypted[] = new byte[8];

        int in_length = in.length;

        // The smallest valid output, for empty input, is 16 bytes: 1 header byte, 6 padding bytes,
        // 2 random bytes and 7 zeros.
        if (in_length % 8 != 0 || in_length < 16) {
            return null;
        }

        prevBlock = decryptBlock(in, 0);
        // The low three bits of the first decrypted byte hold the padding count that encrypt
        // stored.
        bytePos = prevBlock[0] & 7;
        // Removing the padding and the 10 fixed bytes leaves the data length: a 16-byte input with
        // padding 1 gives 5.
        int outSize = in_length - bytePos - 10;
        if (outSize < 0) {
            return null;
        }

        for (int i = 0; i < crypted.length; i++) {
            crypted[i] = 0;
        }

        outBuffer = new byte[outSize];
        prevPos = 0;
        outPos = 8;
        processed = 8;
        // bytePos held the padding count, so pad + 1 is the index of the first of the two random
        // bytes the loop below skips.
        bytePos += 1;
        int i = 1;
        while (i <= 2) {
            if (bytePos < 8) {
                bytePos += 1;
                i++;
            }
            if (bytePos == 8) {
                crypted = in;
                if (!readBlock(in, 0, in_length)) {
                    return null;
                }
            }
        }

        int j = 0;
        // Each data byte is the ciphertext byte at prevPos + bytePos XORed with the decrypted
        // block in prevBlock; when eight bytes are used, readBlock decrypts the next block.
        while (outSize != 0) {
            if (bytePos < 8) {
                outBuffer[j] = (byte) (crypted[0 + prevPos + bytePos] ^ prevBlock[bytePos]);
                j++;
                outSize -= 1;
                bytePos += 1;
            }
            if (bytePos == 8) {
                crypted = in;
                prevPos = outPos - 8;
                if (!readBlock(in, 0, in_length)) {
                    return null;
                }
            }
        }

        // The seven bytes encrypt wrote as zeros must decode to zero; any other value, as with a
        // wrong key, makes the result null.
        i = 1;
        while (i < 8) {
            byte out1;
            if (bytePos < 8) {
                out1 = (byte) (crypted[0 + prevPos + bytePos] ^ prevBlock[bytePos]);
                if (out1 != 0) {
                    return null;
                }

                bytePos += 1;
            }

            if (bytePos == 8) {
                crypted = in;
                prevPos = outPos;
                if (!readBlock(in, 0, in_length)) {
                    return null;
                }
            }

            i++;
        }

        return outBuffer;
    }

    /**
     * Encrypts data with TEA in a chained block mode, adding random padding.
     *
     * @param plain Binary data to encrypt
     * @param key16 16-byte key
     * @return Encrypted data
     */
    public final byte[] encrypt(byte plain[], byte key16[]) {
        plainBlock = new byte[8];
        prevBlock = new byte[8];
        bytePos = 1;
        round = 0;
        prevPos = 0;
        outPos = 0;
        key = key16;
        firstBlock = true;
        int length = plain.length;
        int offset = 0;
        // For 5 data bytes, (5 + 10) % 8 = 7, so padding is 1 and the output 16 bytes, a whole
        // number of blocks.
        bytePos = (length + 10) % 8;

        if (bytePos != 0) {
            bytePos = 8 - bytePos;
        }

        outBuffer = new byte[bytePos + length + 10];
        // Low three bits store the padding count (0 to 7) for decrypt; the upper five bits are
        // random.
        plainBlock[0] = (byte) (bytePos | random.nextInt() & 0xf8);

        for (int i = 1; i <= bytePos; i++) {
            plainBlock[i] = (byte) random.nextInt();
        }

        // If the padding filled the block, bytePos is 8 and the next loop flushes before writing
        // the random bytes.
        bytePos += 1;
        for (int i = 0; i < 8; i++) {
            prevBlock[i] = 0;
        }

        round = 1;
        while (round <= 2) {
            if (bytePos < 8) {
                plainBlock[bytePos++] = (byte) random.nextInt();
                round++;
            }

            if (bytePos == 8) {
                flushBlock();
            }
        }

        while (length > 0) {
            if (bytePos < 8) {
                plainBlock[bytePos++] = plain[offset++];
                length--;
            }

            if (bytePos == 8) {
                flushBlock();
            }
        }

        round = 1;
        while (round <= 7) {
            if (bytePos < 8) {
                plainBlock[bytePos++] = 0;
                round++;
            }
            if (bytePos == 8) {
                flushBlock();
            }
        }
        return outBuffer;
    }

    /**
     * TEA encryption of one 8-byte block (16 rounds).
     *
     * @param in Data block to encrypt
     * @return Encrypted block
     */
    private byte[] encryptBlock(byte[] in) {
        byte[] ret = null;

        try {
            long DELTA = 0x9E3779B9L;
            int decipher_rounds = 16;

            long
                    y = readUInt32(in, 0, 4),
                    z = readUInt32(in, 4, 4),
                    sum = 0,

                    a = readUInt32(key, 0, 4),
                    b = readUInt32(key, 4, 4),
                    c = readUInt32(key, 8, 4),
                    d = readUInt32(key, 12, 4);

            long n = decipher_rounds;

            while (n-- > 0) {
                // Java binds + tighter than & and ^, so each sum is formed before masking to 32
                // bits, and the update lines compute ((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b).
                sum = sum + DELTA & 0xffffffffL;
                y = y + (((z << 4) + a) ^ z + sum ^ (z >>> 5) + b) & 0xffffffffL;
                z = z + (((y << 4) + c) ^ y + sum ^ (y >>> 5) + d) & 0xffffffffL;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
            DataOutputStream dos = new DataOutputStream(baos);

            // writeInt keeps the low 32 bits of each half, big-endian, giving the same 8-byte
            // layout readUInt32 reads.
            dos.writeInt((int) y);
            dos.writeInt((int) z);
            dos.close();

            ret = baos.toByteArray();
        } catch (IOException e) {
            ret = null;
        }

        return ret;
    }

    /**
     * TEA decryption of one 8-byte block (16 rounds).
     *
     * @param in Data to read the block from
     * @param in_offset Offset of the block in {@code in}
     * @return Decrypted block
     */
    private byte[] decryptBlock(final byte[] in, final int in_offset) {
        byte[] ret = null;

        try {
            long DELTA = 0x9E3779B9L;
            int decipher_rounds = 16;

            long
                    y = readUInt32(in, in_offset, 4),
                    z = readUInt32(in, in_offset + 4, 4),
                    sum = 3816266640L, // (DELTA * decipher_rounds) & 0xffffffff;

                    a = readUInt32(key, 0, 4),
                    b = readUInt32(key, 4, 4),
                    c = readUInt32(key, 8, 4),
                    d = readUInt32(key, 12, 4);

            long n = decipher_rounds;
            while (n-- > 0) {
                // Undoes the encryption rounds in reverse: z before y, with sum stepped down after
                // each round so it ends at zero.
                z = z - (((y << 4) + c) ^ y + sum ^ (y >>> 5) + d) & 0xffffffffL;
                y = y - (((z << 4) + a) ^ z + sum ^ (z >>> 5) + b) & 0xffffffffL;
                sum = sum - DELTA & 0xffffffffL;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt((int) y);
            dos.writeInt((int) z);
            dos.close();

            ret = baos.toByteArray();
        } catch (IOException e) {
            ret = null;
        }

        return ret;
    }

    /**
     * XORs plainBlock with the previous output block (the zero prevBlock for the first), encrypts
     * it, XORs the result with the previous block's encryption input and appends it at outPos.
     */
    private void flushBlock() {
        byte cipher_bytes[];
        for(bytePos = 0; bytePos < 8; bytePos++) {
            if(firstBlock) {
                plainBlock[bytePos] ^= prevBlock[bytePos];
            } else {
                plainBlock[bytePos] ^= outBuffer[prevPos + bytePos];
            }
        }

        cipher_bytes = encryptBlock(plainBlock);

        System.arraycopy(cipher_bytes, 0, outBuffer, outPos, 8);
        // This XOR needs the old prevBlock, so it must run before the copy below overwrites it.
        for(bytePos = 0; bytePos < 8; bytePos++) {
            outBuffer[outPos + bytePos] ^= prevBlock[bytePos];
        }

        System.arraycopy(plainBlock, 0, prevBlock, 0, 8);
        prevPos = outPos;
        outPos += 8;
        bytePos = 0;
        firstBlock = false;
    }

    /**
     * XORs the input block at outPos into prevBlock, decrypts it in place of prevBlock and
     * advances outPos and processed by 8. Returns true without decrypting once processed reaches
     * the input length, and false only if block decryption gives null.
     */
    private boolean readBlock(byte in[], int in_offset, int in_length) {
        for(bytePos = 0; bytePos < 8; bytePos++) {
            if(processed + bytePos >= in_length) {
                return true;
            }
            prevBlock[bytePos] ^= in[in_offset + outPos + bytePos];
        }

        prevBlock = decryptBlock(prevBlock, 0);
        if(prevBlock == null) {
            return false;
        }

        processed += 8;
        outPos += 8;
        bytePos = 0;
        return true;
    }

    private byte[] plainBlock;
    /**
     * In encrypt, the previous block's encryption input (zero before the first); in decrypt, the
     * current decrypted block output bytes are XORed with.
     */
    private byte[] prevBlock;
    private byte[] outBuffer;
    /**
     * Offset of the next block: where encrypt writes output and where decrypt reads input.
     */
    private int outPos;
    private int prevPos;
    private int bytePos;
    private int round;
    private byte[] key;
    /**
     * True until the first block is flushed, so that block chains to the zero prevBlock instead of
     * outBuffer.
     */
    private boolean firstBlock = true;
    private int processed;
    private Random random = new Random();
}
