package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

/**
 * Static string helpers: null-safe comparisons, whitespace and token edits, UTF-8 bytes, HTTP
 * dates, MIME types by file extension and resource images.
 */
public final class StringUtil {
    /**
     * Each month takes three letters, so a match at index m is month m / 3; "mar" at 6 gives 2.
     */
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

    /**
     * Extension and type pairs, read in steps of two; extensions are lower case because the lookup
     * lowercases.
     */
    private static final String[] MIME_TYPES = {
        "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
        "bmp", "image/bmp", "txt", "text/plain", "htm", "text/html", "html", "text/html",
        "wml", "text/vnd.wap.wml", "mp3", "audio/mpeg", "amr", "audio/amr", "mid", "audio/midi",
        "3gp", "video/3gpp", "mp4", "video/mp4", "jar", "application/java-archive",
        "jad", "text/vnd.sun.j2me.app-descriptor", "zip", "application/zip"
    };

    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

    private StringUtil() {
    }

    /** Case-insensitive; two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean matches(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** Exact; two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Replaces every token at or after from; scanning goes on after each replacement, so the
     * replacement text is not looked at again.
     */
    public static String replaceFrom(String s, int from, String token, String repl) {
        if (s == null || token == null || token.length() == 0) {
            return s;
        }
        // from must lie in 0..s.length(), or substring throws; text before from is kept unchanged.
        StringBuffer sb = new StringBuffer(s.substring(0, from));
        int pos = from;
        int found;
        // Scanning resumes after the inserted text: replaceFrom("aaa", 0, "a", "aa") gives
        // "aaaaaa" and stops.
        while ((found = s.indexOf(token, pos)) >= 0) {
            sb.append(s.substring(pos, found)).append(repl);
            pos = found + token.length();
        }
        return sb.append(s.substring(pos)).toString();
    }

    /** Collapses runs of spaces, tabs and line breaks to one space and trims; null gives "". */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                // Whitespace before the first character is ignored, and a pending space is only
                // written before more text, so the result is trimmed: "  a \n b " gives "a b".
                space = sb.length() > 0;
            } else {
                if (space) {
                    sb.append(' ');
                    space = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String normalizeText(String s) {
        return normalize(s);
    }

    public static String trimValue(String s) {
        return s == null ? null : s.trim();
    }

    public static String trimText(String s) {
        return trimValue(s);
    }

    /** UTF-8 bytes; null gives null. */
    public static byte[] toBytes(String s) {
        return CodecUtils.encodeUtf8(s);
    }

    /** Decodes UTF-8; null gives null. */
    public static String fromBytes(byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform default encoding if UTF-8 is unsupported.
            return new String(b);
        }
    }

    /** The leading digits of the trimmed text, e.g. "20px" gives "20". */
    public static String numericPart(String s) {
        // s must not be null; text without leading digits gives "".
        s = s.trim();
        int i = 0;
        while (i < s.length() && CharClass.isDigit(s.charAt(i))) {
            i++;
        }
        return s.substring(0, i);
    }

    /** True when every character is a digit (also for ""). */
    public static boolean isNumeric(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!CharClass.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Non-empty and only digits and + * # - ( ) or spaces. */
    public static boolean isPhoneNumber(String s) {
        // Whitespace alone is refused, but spaces are allowed among the other characters.
        if (s == null || s.trim().length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!CharClass.isDigit(s.charAt(i)) && "+*#-() ".indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses an HTTP or cookie date (RFC 1123, RFC 850, asctime, "06-Nov-1994") in GMT to epoch
     * milliseconds; null or an unreadable date gives 0.
     */
    public static long parseDate(String s) {
        if (s == null) {
            return 0;
        }
        int day = -1;
        int month = -1;
        int year = -1;
        int[] time = null;
        StringBuffer token = new StringBuffer();
        // One extra pass with a fake separator flushes the last token.
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ' ';
            // Dashes split "06-Nov-1994" into three tokens; "08:49:37" has no separator, so it
            // stays one token.
            if (c != ' ' && c != ',' && c != '-' && c != '\t') {
                token.append(c);
                continue;
            }
            String t = token.toString();
            token.setLength(0);
            // Doubled separators, as in asctime's "Nov  6", give empty tokens that are skipped.
            if (t.length() == 0) {
                continue;
            }
            // Any token with a colon is the time; missing parts stay 0, so "08:49" gives 08:49:00.
            if (t.indexOf(':') > 0) {
                String[] parts = CodecUtils.split(t, ":");
                time = new int[3];
                for (int j = 0; j < parts.length && j < 3; j++) {
                    time[j] = parseInt(parts[j]);
                }
            } else if (isNumeric(t)) {
                int v = parseInt(t);
                // The first number of one or two digits is the day, and any later number is the
                // year. Two-digit years below 70 are 20xx: "94" gives 1994, "05" gives 2005.
                if (day < 0 && t.length() <= 2) {
                    day = v;
                } else {
                    year = t.length() <= 2 ? (v < 70 ? 2000 + v : 1900 + v) : v;
                }
            } else if (t.length() >= 3 && month < 0) {
                int m = MONTHS.indexOf(t.substring(0, 3).toLowerCase());
                // The m % 3 test rejects hits that straddle two names, such as "bma" at 5.
                if (m >= 0 && m % 3 == 0) {
                    month = m / 3;
                }
            }
        }
        // A missing day, month, year or time gives 0, the same value as for null.
        if (day < 1 || month < 0 || year < 0 || time == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Starting from the epoch clears the milliseconds, so results are whole seconds.
        cal.setTime(new Date(0));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, time[0]);
        cal.set(Calendar.MINUTE, time[1]);
        cal.set(Calendar.SECOND, time[2]);
        return cal.getTime().getTime();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            // Anything that is not a number counts as 0.
            return 0;
        }
    }

    /** The MIME type of a file name by its extension; "application/octet-stream" if unknown. */
    public static String mimeType(String fileName) {
        if (fileName != null) {
            // Without a dot the whole name is taken as the extension; "a.tar.gz" gives "gz", and
            // "a.JPG" gives image/jpeg.
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            for (int i = 0; i < MIME_TYPES.length; i += 2) {
                if (MIME_TYPES[i].equals(ext)) {
                    return MIME_TYPES[i + 1];
                }
            }
        }
        return "application/octet-stream";
    }

    public static String mimeTypeOf(String fileName) {
        return mimeType(fileName);
    }

    /** Escapes & < > " ' as XML entities. */
    public static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The position in this string picks the entry of ENTITIES, so both must keep the same
            // order.
            int k = "&<>\"'".indexOf(c);
            if (k < 0) {
                sb.append(c);
            } else {
                sb.append(ENTITIES[k]);
            }
        }
        return sb.toString();
    }

    /** An image from the jar's resources; null when it cannot be loaded. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
