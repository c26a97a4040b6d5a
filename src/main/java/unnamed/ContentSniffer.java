package unnamed;

import java.util.Vector;

/**
 * Markup statics: entity decoding, content type sniffing (1 = WML, 3 = HTML) and WML variable
 * substitution ($(name), $(name:e|n|u), $name, "$$") from the page's form fields.
 */
public final class ContentSniffer {
    private static final String[] ENTITIES = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'",
        "nbsp", " "};

    private ContentSniffer() {
    }

    /**
     * Decodes the XML entities, &nbsp; and numeric references; unknown or unterminated ones stay.
     */
    public static String decodeEntities(String s) {
        // Null, or text without '&', is returned unchanged.
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            // Only names of 1 to 9 characters before ';' are tried; e.g. "&amp;" has i 0 and end
            // 4.
            String decoded = end > i + 1 && end - i <= 10 ? decodeEntity(s.substring(i + 1, end)) : null;
            if (decoded == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(decoded);
                i = end + 1;
            }
        }
        return sb.toString();
    }

    private static String decodeEntity(String name) {
        if (name.charAt(0) == '#') {
            try {
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                // A malformed number makes parseInt throw, and the reference is then kept as text.
                return String.valueOf((char) Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10));
            } catch (Exception e) {
                return null;
            }
        }
        for (int i = 0; i < ENTITIES.length; i += 2) {
            if (ENTITIES[i].equals(name)) {
                return ENTITIES[i + 1];
            }
        }
        return null;
    }

    /** An input's value attribute: the WML escape "$$" stands for "$". */
    public static String encode(String value) {
        return StringUtil.replaceFrom(value, 0, "$$", "$");
    }

    /**
     * 1 when the start of the text is a WML deck, 3 when it is an HTML page, else proposed.
     */
    public static byte detect(byte proposed, String text) {
        if (text == null) {
            return proposed;
        }
        // Only the first 1024 characters are looked at, lower-cased; WML is tested first, so a
        // deck that also contains "<html" gives 1.
        String head = text.substring(0, Math.min(text.length(), 1024)).toLowerCase();
        if (head.indexOf("<wml") >= 0 || head.indexOf("dtd wml") >= 0) {
            return 1;
        }
        if (head.indexOf("<html") >= 0 || head.indexOf("<!doctype html") >= 0 || head.indexOf("<body") >= 0) {
            return 3;
        }
        return proposed;
    }

    public static byte detectType(byte proposed, String text) {
        return detect(proposed, text);
    }

    /** True for markup: a WML/HTML/XHTML content type, or a body that detect finds to be one. */
    public static boolean isDocument(String contentType, byte[] body) {
        if (contentType != null) {
            String type = contentType.toLowerCase();
            if (type.indexOf("wml") >= 0 || type.indexOf("html") >= 0) {
                return true;
            }
        }
        if (body == null) {
            return false;
        }
        // Only the first 1024 bytes, decoded with the platform default charset.
        byte type = detect((byte) -1, new String(body, 0, Math.min(body.length, 1024)));
        return type == 1 || type == 3;
    }

    /** The URL with its variables replaced by the fields' values, URL-encoded unless ":n". */
    public static String buildFormUrl(ItemList inputs, String url, boolean utf8) {
        return substitute(url, inputs, utf8, true, null);
    }

    /**
     * "name=value&" for each postfield (-369) child of the go node, values substituted and
     * URL-encoded; "" when there is none.
     */
    public static String buildFormBody(Node go, ItemList inputs, boolean utf8) {
        StringBuffer sb = new StringBuffer();
        // A null go node, or one with no postfields, gives "".
        for (Node c = go == null ? null : go.firstChild; c != null; c = c.nextSibling) {
            if (c.getType() == -369 && c.text != null) {
                // The value is substituted without encoding because the whole value is URL-encoded
                // once below; encoding here too would encode it twice.
                String value = substitute(CodecUtils.bytesToString(c.data[0]), inputs, utf8, false, null);
                sb.append(UrlHelper.urlEncode(c.text, utf8)).append('=')
                        .append(UrlHelper.urlEncode(value, utf8)).append('&');
            }
        }
        return sb.toString();
    }

    /** The names of the variables a value refers to, e.g. "$(pw)" gives {"pw"}; null for none. */
    public static String[] parseParts(String value) {
        Vector names = new Vector();
        // With inputs null every variable resolves to "", so only the names list matters.
        substitute(value, null, false, false, names);
        if (names.size() == 0) {
            return null;
        }
        String[] parts = new String[names.size()];
        names.copyInto(parts);
        return parts;
    }

    /**
     * Replaces $(name), $(name:conv) and $name by the value of the field of that name (unknown
     * ones by ""), "$$" by "$"; the names met are added to names when it is not null.
     */
    private static String substitute(String s, ItemList inputs, boolean utf8, boolean escape, Vector names) {
        if (s == null || s.indexOf('$') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i++);
            // A '$' at the very end is copied as is.
            if (c != '$' || i >= s.length()) {
                sb.append(c);
                continue;
            }
            if (s.charAt(i) == '$') {
                sb.append('$');
                i++;
                continue;
            }
            String name;
            String conv = "";
            if (s.charAt(i) == '(') {
                int end = s.indexOf(')', i);
                // An unclosed "$(" keeps the '$', and the '(' and rest follow as plain text.
                if (end < 0) {
                    sb.append(c);
                    continue;
                }
                name = s.substring(i + 1, end).trim();
                i = end + 1;
                int colon = name.indexOf(':');
                if (colon >= 0) {
                    conv = name.substring(colon + 1).trim().toLowerCase();
                    name = name.substring(0, colon).trim();
                }
            } else {
                int start = i;
                while (i < s.length() && (CharClass.isAlphanumeric(s.charAt(i)) || s.charAt(i) == '_')) {
                    i++;
                }
                name = s.substring(start, i);
            }
            // An empty name, e.g. "$" before punctuation, is not recorded but is still replaced by
            // "", dropping the '$'.
            if (names != null && name.length() > 0) {
                names.addElement(name);
            }
            String value = valueOf(inputs, name);
            // Conversions starting with n or u insert the value as is; any other one, or none, is
            // URL-encoded when escape is set.
            boolean raw = conv.startsWith("n") || conv.startsWith("u");
            sb.append(escape && !raw ? UrlHelper.urlEncode(value, utf8) : value);
        }
        return sb.toString();
    }

    /** The current value of the input, select or textarea named name; "" when there is none. */
    private static String valueOf(ItemList inputs, String name) {
        // Nodes are checked in list order and the first non-null value wins.
        for (int i = 0; inputs != null && i < inputs.size(); i++) {
            Node node = inputs.get(i);
            String value = null;
            if (node instanceof InputField && name.equals(node.text)) {
                value = ((InputField) node).value;
            } else if (node instanceof TextItem && name.equals(node.text)) {
                TextItem select = (TextItem) node;
                // With no selection (-1) the first option is read.
                Node option = select.getChild(select.selectedIndex < 0 ? 0 : select.selectedIndex);
                if (option instanceof ContainerNode && ((ContainerNode) option).text2 != null) {
                    value = ((ContainerNode) option).text2;
                } else if (option != null && option.firstChild instanceof ImageMap
                        && ((ImageMap) option.firstChild).text3 != null) {
                    value = new String(((ImageMap) option.firstChild).text3).trim();
                }
            } else if (node instanceof FormField && name.equals(((FormField) node).name)) {
                value = ((FormField) node).value;
            }
            if (value != null) {
                return value;
            }
        }
        return "";
    }
}
