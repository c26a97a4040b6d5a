/*
 * Static helpers that convert between bytes and values: big-endian shorts, ints and longs, UTF-8,
 * two-bytes-per-char text, modified UTF-8 read through DataInputStream, and uppercase hex. The
 * class also splits strings on a literal separator, reads a query parameter from a URL, and
 * derives a file name from a Content-Disposition header or a URL. The methods keep no state
 * between calls. getFileName chains split, lastPathSegment and UrlHelper.urlDecode, and
 * bytesToString relies on bytesToChars; the other helpers stand alone.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class CodecUtils {
    static {
        new Random();
    }

    /**
     * Prepends a 2-byte big-endian length header so that DataInputStream.readUTF reads exactly
     * length bytes from offset as modified UTF-8. Null bytes, a zero length and any exception,
     * such as malformed data or an offset out of range, all yield the empty string.
     */
    public static String decodeModifiedUtf(byte[] bytes, int offset, int length) {
        String str = "";
        if (bytes == null || length == 0) {
            return str;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            byte[] temp = new byte[length + 2];
            temp[0] = (byte) ((length) >> 8);
            temp[1] = (byte) ((length));
            // Copies from the given offset.
            System.arraycopy(bytes, offset, temp, 2, length);
            byteArrayInputStream = new ByteArrayInputStream(temp);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            str = dataInputStream.readUTF();
        } catch (IOException ioe) {
        } catch (Exception e) {
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException ioe) {
                }
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException ioe) {
                }
            }
        }
        return str;
    }

    // 从url中读取参数值

    public static String getQueryParam(String name, String url) {
        // Tries "?name=" first, then "&name=", then name= at the very start; the value runs to the
        // next '&' or to the end. Example: for "id" in "a.jsp?id=5&x=1", "?id=" is at 5, so index
        // = 5+1+2+1 = 9, and the '&' at 10 gives "5". A missing parameter and an empty value both
        // return "".
        if (name == null || url == null || name.length() == 0 || url.length() == 0) {
            return "";
        }
        int len = name.length();
        // somecookie=后为参数值
        int index;
        index = url.indexOf("?" + name + "=");
        int index2 = url.indexOf("&" + name + "=");
        boolean b = url.startsWith("" + name + "=");
        if (index != -1) {
            index = index + 1 + len + 1;
        } else if (index2 != -1) {
            index = index2 + 1 + len + 1;
        } else if (b) {
            index = len + 1;
        } else {
            return "";
        }
        String value;
        if ((index2 = url.indexOf('&', index)) == -1) {
            value = url.substring(index);
        } else {
            value = url.substring(index, index2);
        }
        return value;
    }

    // UTF-8

    public static byte[] encodeUtf8(String str) {
        // Writes each char as 1, 2 or 3 bytes into a buffer sized 4 bytes per char, then copies
        // the used part into an exact-length array. Each half of a surrogate pair is encoded
        // separately. Example: 'é' (0xE9) gives 0xC3 then 0xA9.
        if (str == null) {
            return null;
        }
        int l = str.length();
        byte[] out = new byte[l * 4];
        int pos = 0;
        for (int i = 0; i < l; i++) {
            char c = str.charAt(i);
            if (c < 128) {
                out[pos++] = (byte) c;
            } else if (c < 2048) {
                out[pos++] = (byte) (((c >> 6) & 0x1F) | 0xC0);
                out[pos++] = (byte) ((c & 0x3F) | 0x80);
            } else if (c < 65536) {
                out[pos++] = (byte) (((c >> 12) & 0x0F) | 0xE0);
                out[pos++] = (byte) (((c >> 6) & 0x3F) | 0x80);
                out[pos++] = (byte) ((c & 0x3F) | 0x80);
            } else if (c < 2097152) {
                out[pos++] = (byte) (((c >> 18) & 0x07) | 0xF0);
                out[pos++] = (byte) (((c >> 12) & 0x3F) | 0x80);
                out[pos++] = (byte) (((c >> 6) & 0x3F) | 0x80);
                out[pos++] = (byte) ((c & 0x3F) | 0x80);
            }
        }
        // need to be shrunk
        byte[] result = new byte[pos];
        for (int i = 0; i < pos; i++) {
            result[i] = out[i];
        }
        return result;
    }

    // bytes转hex

    public static String toHexString(byte[] b) {
        // Maps each signed byte to 0-255 and emits two uppercase digits, high nibble first: -1
        // becomes 255, with n = 15 and m = 15, giving "FF". A null array gives "".
        if (b == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            int value = b[i] < 0 ? b[i] + 256 : b[i];
            char s1 = 0;
            char s2 = 0;
            int n = value / 16;
            int m = value - (n << 4);
            if (n > 9)
                s1 = (char) ('A' + n - 10);
            else
                s1 = (char) ('0' + n);
            if (m > 9)
                s2 = (char) ('A' + m - 10);
            else
                s2 = (char) ('0' + m);
            String s = "";
            s += (new Character(s1)).toString();
            s += (new Character(s2)).toString();
            buffer.append(s);
        }
        return buffer.toString();
    }

    // 按分隔符拆分字符串，不使用正则
    // 示例："x1:y1;x2:y2"按";"拆分为"x1:y1"和"x2:y2"

    public static String[] split(String s, String r) {
        // Cuts at every literal occurrence of r, so adjacent or trailing separators give empty
        // strings, and the text after the last separator is always added: "a;;b;" gives "a", "",
        // "b", "".
        Vector list = new Vector();
        int offset = 0;
        int index;
        while ((index = s.indexOf(r, offset)) != -1) {
            list.addElement(s.substring(offset, index));
            offset = index + r.length();
        }
        list.addElement(s.substring(offset, s.length()));
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String) list.elementAt(i);
        return result;
    }

    /**
     * Big-endian: reads b[offset] and b[offset + 1].
     */
    public static short readShort(byte[] b, int offset) {
        // The cast back to short makes 0xFF 0xFF read as -1.
        return (short) (((b[offset] & 0xff) << 8) + (b[offset + 1] & 0xff));
    }

    public static int indexOf(int i, int[] is) {
        for (int j = 0; j < is.length; j++)
            if (i == is[j]) return j;
        return -1;
    }

    /**
     * Masking each byte stops sign extension, so 0x00 0x00 0x01 0x80 reads as 384.
     */
    public static int readInt(byte[] b, int offset) {
        return ((b[offset + 0] & 0xff) << 24) + ((b[offset + 1] & 0xff) << 16) + ((b[offset + 2] & 0xff) << 8)
                + (b[offset + 3] & 0xff);
    }

    /**
     * Keeps what follows the first "xhtml=" (delta is its length), but only when that text starts
     * after position 0: "a?xhtml=b" becomes "b", while a string that begins with "xhtml=" comes
     * back unchanged.
     */
    public static String stripXhtmlPrefix(String str) {
        if (str == null) {
            return null;
        }
        int delta = 6;
        int i;
        if ((i = str.indexOf("xhtml=")) > 0) {
            str = str.substring(i + delta, str.length());
        }
        return str;
    }

    // 从content-disposition或url中取文件名

    public static String getFileName(String originalUrl, String contentDisposition) {
        // Uses the first ';'-separated part that starts with "filename", reads after its first
        // '=', and drops a leading quote and a trailing quote independently. Example: in
        // filename="a.txt", idx 8 moves to 9 past the quote, and substring(10, 15) gives a.txt.
        String fileName = "";
        try {
            if (contentDisposition != null && !contentDisposition.trim().equals("")) {
                String parts[] = split(contentDisposition, ";");
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i].trim().startsWith("filename")) {
                        contentDisposition = parts[i].trim();
                        int idx = contentDisposition.indexOf("=");
                        if (contentDisposition.length() > idx + 1 && idx > 0) {
                            if (contentDisposition.charAt(idx + 1) == '"')
                                idx++;
                            if (contentDisposition.charAt(contentDisposition.length() - 1) == '"')
                                fileName = contentDisposition.substring(idx + 1, (contentDisposition.length() - 1));
                            else
                                fileName = contentDisposition.substring(idx + 1);
                        }
                        break;
                    }
                }
            }

            fileName = lastPathSegment(fileName);
            if (fileName.trim().equals("")) {
                if (originalUrl.indexOf("http://") != -1) {
                    if (originalUrl.indexOf("?") > 0) {
                        fileName = originalUrl.substring("http://".length(), originalUrl.indexOf("?"));
                        fileName = lastPathSegment(fileName);
                    } else {
                        fileName = lastPathSegment(originalUrl);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a null originalUrl reaching indexOf, is printed, and the name
            // found so far is still used.
            e.printStackTrace();
        }
        // Takes the last segment again after decoding, so a '/' or '\' that appears in the decoded
        // name is cut off too.
        return lastPathSegment(UrlHelper.urlDecode(fileName, true));
    }

    // 取路径中最后一个'/'或'\'之后的部分

    private static String lastPathSegment(String path) {
        // Walks back to the first '/' or '\' from the end. A path with no separator returns whole,
        // and a trailing separator gives "": a/b\c.txt gives c.txt.
        StringBuffer buf = new StringBuffer();
        for (int i = path.length() - 1; i >= 0; i--) {
            char chr = path.charAt(i);
            if (chr == '/' || chr == '\\') {
                break;
            }
            buf.insert(0, path.charAt(i));
        }
        return buf.toString();
    }

    // ------------------------------------------------------------

    public static boolean readBoolean(byte[] b, int offset) {
        // Reads b[offset].
        if (b[offset] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes a single 1 or 0 byte; readBoolean treats any nonzero byte as true.
     */
    public static byte[] booleanToBytes(boolean value) {
        if (value) {
            return new byte[]{1};
        } else {
            return new byte[1];
        }
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{
                (byte) (value >> 8), (byte) (value)};
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{
                (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                (byte) (value)};
    }

    /**
     * Byte i takes bits shifted right by (7 - i) * 8, so index 0 is the most significant: 1L gives
     * seven 0 bytes and then 1.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >> ((7 - i) * 8));
        }
        return bytes;
    }

    // String <=> byte[]

    private static char[] bytesToChars(byte[] bytes, int offset, int count) {
        if (bytes == null) {
            return null;
        }
        // Pairs bytes high then low, masking the low byte so its sign stays out of the high bits;
        // an odd count drops the last byte. Example: 0x00 0x41 gives 'A'.
        char[] chars = new char[count / 2];
        for (int i = 0; i < count / 2; i++) {
            short hi = (short) bytes[offset + i * 2];
            short lo = (short) bytes[offset + i * 2 + 1];
            chars[i] = (char) ((hi << 8) | (lo & 0xff));
        }
        return chars;
    }

    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int length = bytes.length;
        byte[] copy = null;
        int i = 0;
        copy = bytes;
        if (copy == null) {
            return null;
        }
        return new String(bytesToChars(copy, i, length));
    }

    public static byte[] stringToBytes(String str) {
        if (str == null) {
            return null;
        }
        char[] chars = str.toCharArray();
        // Two bytes per char, high first, so "A" becomes 0x00 0x41; bytesToString reverses this.
        byte[] bytes = new byte[chars.length << 1];
        for (int i = 0; i < chars.length; i++) {
            short hi = (short) (chars[i] >> 8);
            short lo = (short) (chars[i]);
            bytes[i * 2] = (byte) hi;
            bytes[i * 2 + 1] = (byte) lo;
        }
        return bytes;
    }

    public static Integer increment(Integer integer) {
        // A null argument throws NullPointerException at intValue; this also holds for add.
        int i = integer.intValue();
        Integer result = new Integer(++i);
        return result;
    }

    public static Integer add(Integer integer, int num) {
        int i = integer.intValue();
        Integer result = new Integer(i + num);
        return result;
    }
}
