/*
 * Decodes successive byte chunks into text, holding the bytes of a character that is split at a
 * chunk's end in pending so the next call prepends them. decode picks the caller's charset, or one
 * found in an encoding or charset= declaration in the first 2 KB, or UTF-8 by default. It then
 * dispatches to the UTF-8, GB2312 or generic decoder, and a failed UTF-8 or GB2312 decode is
 * retried with the other. Chunks of one stream go through one instance in order; reset and
 * autoDetect calls drop the held bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class TextDecoder {
    /**
     * The decoders overwrite it with the charset they actually used, which getCharset reports.
     */
    private String charset = null;
    // UTF-8多字节字符拆分时，暂存前一部分
    private byte[] pending;

    // ------------------------------------------------------------
    /**
     * 解码
     *
     * @param charset 文本的编码格式
     * @param value 文本字节流
     * @param autoDetect true-匹配文本内容中的charset
     * @param keepCharset true-强制使用UTF-8
     * @return 文本内容
     */
    public final String decode(String charset, byte[] value, boolean autoDetect, boolean keepCharset) {
        // Stored before the empty check, so getCharset reflects it even when "" is returned.
        this.charset = charset;
        if (value == null || value.length == 0) {
            return "";
        }

        if (autoDetect) {
            // 丢弃上次解码拆分过的内容
            pending = null;

            String specifiedCharset = null;
            if (value != null && value.length != 0) {
                int i = 0;
                // 不管是encoding="UTF-8"/encoding='UTF-8'/charset="UTF-8"/charset='UTF-8'，
                int index1 = 0;
                int index2 = 0;
                int index3 = 0;
                int index4 = 0;
                int index5 = 0;
                // buffer上限2KB
                int len = value.length > 2048 ? 2048 : value.length;
                for (; i < len; i++) {
                    // The guard keeps the keyword inside the window; on a match, i jumps to its
                    // last byte so the loop resumes after it.
                    if (i + "encoding".length() - 1 < len) {
                        if (value[i] == 'e' && value[i + 1] == 'n' && value[i + 2] == 'c'
                                && value[i + 3] == 'o' && value[i + 4] == 'd' && value[i + 5] == 'i'
                                && value[i + 6] == 'n' && value[i + 7] == 'g') {
                            index1 = i + 7;
                            i += 7;
                        }
                    }
                    // The first quote after "encoding" opens the value, skipping '=' and spaces;
                    // the next quote closes it, but not when that quote is the window's last byte.
                    if (index1 > 0 && index2 <= 0) {
                        // Opens on a double or single quote at i; the value is taken to start
                        // right after the quote at i.
                        if (i + 1 < len && (value[i] == '"' || value[i] == '\'')) {
                            index2 = i + 1;
                            i++;
                        }
                    }
                    // encoding
                    if (index2 > 0 && index3 <= 0) {
                        if (i + 1 < len && (value[i] == '"' || value[i] == '\'')) {
                            index3 = i;
                        }
                    }
                    if (i + "charset=".length() - 1 < len) {
                        if (value[i] == 'c' && value[i + 1] == 'h' && value[i + 2] == 'a'
                                && value[i + 3] == 'r' && value[i + 4] == 's' && value[i + 5] == 'e'
                                && value[i + 6] == 't' && value[i + 7] == '=') {
                            // Points past '=', and one further past an opening quote; an unquoted
                            // value ends at the next quote, such as the one closing a content
                            // attribute.
                            index4 = i + 8;
                            i += 8;
                            if (i < len && (value[i] == '"' || value[i] == '\'')) {
                                index4++;
                                i++;
                            }
                        }
                    }
                    // The start index4 is the first byte after '=' and any opening quote.
                    if (index4 > 0 && index5 <= 0) {
                        if (i + 1 < len && (value[i] == '"' || value[i] == '\'')) {
                            index5 = i;
                        }
                    }
                    // Example: for charset="utf-8", index4 marks 'u' and index5 the closing quote,
                    // so the loop stops and "utf-8" is copied.
                    if (index5 > 0 || index3 > 0) {
                        // encoding/charset为第一关键字，找到后就跳出循环
                        break;
                    }
                }

                if (index2 >= 0 && index2 < len && index3 > 0 && index3 < len) {
                    byte[] temp = new byte[index3 - index2];
                    System.arraycopy(value, index2, temp, 0, temp.length);
                    specifiedCharset = new String(temp);
                }
                // When both ranges are valid, the charset= value replaces the encoding one.
                if (index4 >= 0 && index4 < len && index5 > 0 && index5 < len) {
                    byte[] temp = new byte[index5 - index4];
                    System.arraycopy(value, index4, temp, 0, temp.length);
                    specifiedCharset = new String(temp);
                }
            }
            // Only GB2312 and UTF-8 spellings change this.charset; any other name that is found is
            // ignored.
            String s = specifiedCharset;
            // 中文类的诠释性资料优先使用GB2312
            if (specifiedCharset != null && isGb2312(s)) {
                this.charset = "gb2312";
            }
            // UTF-8的话，处理由于UTF-8多字节字符被拆分的情况
            else if (s != null && isUtf8(s)) {
                this.charset = "UTF-8";
            }
        }

        // 默认UTF-8
        if (this.charset == null || this.charset.length() <= 0 || keepCharset) {
            // keepCharset forces UTF-8 over a passed or detected charset.
            this.charset = "UTF-8";
        }
        String str;
        if (isUtf8(this.charset)) {
            str = decodeUtf8(value);
        } else if (isGb2312(this.charset)) {
            str = decodeGb2312(value);
        } else {
            str = decodeWithCharset(this.charset, value);
        }
        // 解码失败，换用另一种编码再解一次
        if (str == null) {
            // For other charsets, a failure returns null with the bytes kept in pending.
            if (isGb2312(this.charset)) {
                str = decodeUtf8(value);
            } else if (isUtf8(this.charset)) {
                str = decodeGb2312(value);
            }
        }
        return str;
    }

    /**
     * 是否GB2312编码
     */
    private static boolean isGb2312(String encoding) {
        // A case-insensitive match on GB2312 only, so GBK does not count.
        return StringUtil.equalsIgnoreCase(encoding, "GB2312");
    }

    /**
     * 是否UTF-8编码
     */
    public static boolean isUtf8(String encoding) {
        return StringUtil.equalsIgnoreCase(encoding, "utf-8") || StringUtil.equalsIgnoreCase(encoding, "utf8")
                || StringUtil.equalsIgnoreCase(encoding, "utf_8");
    }

    /**
     * Appends after the bytes already held: [1] then [2, 3] gives [1, 2, 3].
     */
    private void addPending(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        if (pending == null) {
            pending = bytes;
        } else {
            byte[] temp = pending;
            pending = new byte[pending.length + bytes.length];
            System.arraycopy(temp, 0, pending, 0, temp.length);
            System.arraycopy(bytes, 0, pending, temp.length, bytes.length);
        }
    }

    // UTF-8

    private String decodeUtf8(byte[] value) {
        // Lets a failed decode restore the held bytes as they were before this call.
        byte[] previous = pending;
        byte[] temp = value;
        if (pending != null && pending.length > 0) {
            int len1 = value.length;
            int len2 = pending.length;
            temp = new byte[len1 + len2];
            System.arraycopy(pending, 0, temp, 0, len2);
            System.arraycopy(value, 0, temp, len2, len1);
            pending = null;
        }
        try {
            // Finds the last byte that can start a character: ASCII, 110xxxxx or 1110xxxx. If
            // there is none, i reaches -1 and temp[i] throws, so null is returned.
            int i = temp.length - 1;
            for (; i >= 0; i--) {
                byte chr = temp[i];
                if ((chr & 0x80) == 0) {
                    break;
                }
                if ((chr & 0xE0) == 0xC0) {
                    break;
                }
                if ((chr & 0xF0) == 0xE0) {
                    break;
                }
            }
            // If the last boundary byte is ASCII, it is sent to readUTF and only the bytes after
            // it are kept.
            if ((temp[i] & 0x80) == 0) {
                pending = new byte[temp.length - i - 1];
                System.arraycopy(temp, i + 1, pending, 0, pending.length);
                i++;
            } else if (temp.length - i == ((temp[i] & 0xE0) == 0xC0 ? 2 : 3)) {
                // The final character is complete, so nothing is kept.
                i = temp.length;
            } else {
                // Example: a chunk ending 0xE4 0xB8 stops at 0xE4; 2 is not 3, so both bytes are
                // held and the rest is decoded.
                pending = new byte[temp.length - i];
                System.arraycopy(temp, i, pending, 0, pending.length);
            }
            // Decodes through DataInputStream.readUTF in pieces that fit its 2-byte length prefix.
            String str = readUtfChunks(temp, i);
            charset = "UTF-8";
            return str;
        } catch (Exception e) {
            new StringBuffer().append("UFT transcoding failed: ").append(e.getMessage()).toString();
            // 保留没处理完的字节
            pending = previous;
        }
        return null;
    }

    /**
     * Reads length bytes through DataInputStream.readUTF in pieces of at most 65535 bytes, each
     * ending on a character boundary.
     */
    private static String readUtfChunks(byte[] bytes, int length) throws IOException {
        // Pieces are capped at 65535 because of the 2-byte header. An end that lands on a 10xxxxxx
        // byte backs up to that character's lead byte, so the character starts the next piece.
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while (start < length) {
            int end = Math.min(start + 0xFFFF, length);
            while (end < length && end > start + 1 && (bytes[end] & 0xC0) == 0x80) {
                end--;
            }
            byte[] chunk = new byte[end - start + 2];
            chunk[0] = (byte) ((end - start) >> 8);
            chunk[1] = (byte) (end - start);
            System.arraycopy(bytes, start, chunk, 2, end - start);
            // readUTF rejects 4-byte sequences, so such input makes decodeUtf8 return null.
            sb.append(new DataInputStream(new ByteArrayInputStream(chunk)).readUTF());
            start = end;
        }
        return sb.toString();
    }

    // GB2312

    private String decodeGb2312(byte[] value) {
        // A character here is one byte below 0x81 or two bytes from 0x81 up.
        byte[] temp = value;
        if (pending != null && pending.length > 0) {
            int len1 = value.length;
            int len2 = pending.length;
            temp = new byte[len1 + len2];
            System.arraycopy(pending, 0, temp, 0, len2);
            System.arraycopy(value, 0, temp, len2, len1);
            pending = null;
        }
        byte[] decoded = null;
        try {
            int i = temp.length - 1;
            // 没有单字节字符时越界，交由异常处理
            while (true) {
                byte chr = temp[i];
                if ((chr & 0xFF) < 0x81) {
                    // Trailing bytes of 0x81 or above form two-byte characters; an odd last byte
                    // is half of one, so it is held in pending.
                    i += (temp.length - i - 1) / 2 * 2;
                    // Example: 0x41 0xB0 0xA1 0xB0 stops at i = 0. It has 3 high bytes after that,
                    // so i becomes 2; 0xB0 is held and 0x41 0xB0 0xA1 is decoded.
                    if (i < temp.length - 1) {
                        pending = new byte[temp.length - i - 1];
                        System.arraycopy(temp, i + 1, pending, 0, pending.length);
                    }
                    decoded = new byte[i + 1];
                    System.arraycopy(temp, 0, decoded, 0, decoded.length);
                    String str = new String(decoded, "gb2312");
                    charset = "gb2312";
                    return str;
                }
                i--;
            }
        } catch (Exception e) {
            try {
                // With no byte below 0x81, all bytes are paired, and an odd last byte is held.
                int n = temp.length / 2 * 2;
                String str = new String(temp, 0, n, "GB2312");
                if (n < temp.length) {
                    pending = new byte[] {temp[n]};
                }
                charset = "GB2312";
                return str;
            } catch (Exception e1) {
                new StringBuffer().append("GB2312 transcoding failed: ").append(e.getMessage()).toString();
                // Keeps every byte for the next call and returns null.
                addPending(temp);
            }
        }
        return null;
    }

    // Regular

    private String decodeWithCharset(String charset, byte[] value) {
        // An unknown charset name throws, so all bytes are held and null is returned.
        byte[] temp = value;
        if (pending != null && pending.length > 0) {
            int len1 = value.length;
            int len2 = pending.length;
            temp = new byte[len1 + len2];
            System.arraycopy(pending, 0, temp, 0, len2);
            System.arraycopy(value, 0, temp, len2, len1);
            pending = null;
        }
        try {
            String str = new String(temp, charset);
            return str;
        } catch (Exception e) {
            new StringBuffer().append(charset).append("Transcoding failed: ").append(e.getMessage()).toString();
            addPending(temp);
        }
        return null;
    }

    // ------------------------------------------------------------

    public final void reset() {
        // The next decode then prepends nothing.
        pending = null;
    }

    public final String getCharset() {
        return charset;
    }

}
