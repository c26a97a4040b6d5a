package unnamed;

import java.util.Hashtable;

/**
 * The tag, attribute and CSS name table: every name the parsers and CssStyle switch on has a fixed
 * code; any other name gets its sdbm hash, which CssStyle.parseColor uses for the named colours.
 * The proxy's own markup names cannot be read from the client; they stand here as placeholders
 * "mtt" + code (padded so that the length matches the code modulo 5, as all known names do).
 */
public final class TagCodes {
    /**
     * NAMES[i] has the code CODES[i]; adding, removing or moving a name needs the same change in
     * CODES at the same index.
     */
    private static final String[] NAMES = {
        "dd", "dt", "mtt18xxx", "size", "mtt27xx", "font", "content", "code", "card", "medium",
        "content-type", "mode", "start", "center", "pre", "sendreferer", "data", "br", "span", "button",
        "checked", "meta", "font-weight", "mtt83xxx", "font-size", "font-style", "for", "src", "border",
        "bordercolor", "ul", "sub", "select", "td", "selected", "background", "mtt121", "tr", "mtt132x",
        "multiple", "mtt137x", "big", "background-color", "bottom", "smaller", "link", "bold", "mtt158xx",
        "file", "format", "bolder", "large", "caption", "frame", "shape", "larger", "h5", "h6",
        "onenterforward", "onenterbackward", "mtt196", "h3", "strike", "h4", "sup", "hr", "h1", "mtt213xx",
        "title", "h2", "alt", "small", "hidden", "do", "localsrc", "head", "mtt227x", "mtt234xxx", "timer",
        "mtt237x", "mtt239xxx", "media", "ol", "kbd", "base", "newcontext", "a", "none", "mtt255xxxx",
        "mtt257x", "form", "no-repeat", "mtt265xxxx", "b", "type", "strong", "li", "area", "style", "mtt296",
        "colspan", "map", "method", "tbody", "submit", "x-large", "xx-large", "param", "p", "bgcolor",
        "name", "scroll", "color", "repeat", "optgroup", "mtt345xxxx", "option", "ontimer", "reset", "rel",
        "postfield", "hspace", "mtt376", "class", "vspace", "cite", "setvar", "top", "mtt399xxx", "value",
        "coords", "valuetype", "fixed", "height", "version", "checkbox", "body", "label", "normal",
        "address", "mtt429xxx", "action", "table", "oblique", "lighter", "rows", "anchor", "dl", "text",
        "accesskey", "u", "html", "align", "xmlns", "id", "nobr", "xx-small", "textarea", "visibility",
        "onpick", "go", "mtt499xxx", "mtt506", "mtt507x", "right", "enctype", "mtt513xx", "mtt516",
        "display", "repeat-x", "onevent", "password", "em", "wml", "left", "tt", "x-small", "mtt558xx",
        "image", "img", "mtt570xxxx", "mtt576", "rowspan", "radio", "mtt581", "emptyok", "mtt621", "object",
        "italic", "width", "i", "mtt676", "embed", "repeat-y", "http-equiv", "cols", "input", "div",
        "mtt763xx", "maxlength", "tabindex", "prev", "refresh", "href"
    };

    /**
     * Ascending and without repeats; nameOf returns the first name whose code matches.
     */
    private static final short[] CODES = {
        12, 17, 18, 24, 27, 29, 32, 34, 39, 46, 47, 49, 50, 51, 53, 56, 64, 67, 69, 71, 72, 74, 76, 83, 84,
        85, 88, 93, 96, 101, 107, 108, 111, 112, 118, 120, 121, 127, 132, 133, 137, 138, 141, 146, 147, 149,
        154, 158, 164, 166, 171, 175, 177, 180, 185, 186, 187, 192, 194, 195, 196, 197, 201, 202, 203, 207,
        212, 213, 215, 217, 218, 220, 221, 222, 223, 224, 227, 234, 235, 237, 239, 240, 242, 243, 244, 245,
        246, 254, 255, 257, 259, 264, 265, 266, 274, 281, 282, 284, 295, 296, 302, 313, 316, 320, 321, 322,
        323, 325, 326, 327, 329, 331, 335, 336, 343, 345, 356, 357, 365, 368, 369, 371, 376, 385, 386, 389,
        391, 398, 399, 415, 416, 419, 420, 421, 422, 423, 424, 425, 426, 427, 429, 431, 435, 442, 452, 454,
        456, 462, 464, 469, 471, 474, 475, 480, 482, 484, 488, 493, 495, 496, 497, 499, 506, 507, 510, 512,
        513, 516, 522, 523, 527, 543, 547, 548, 549, 552, 557, 558, 560, 568, 570, 576, 577, 580, 581, 617,
        621, 636, 646, 650, 661, 676, 690, 693, 705, 729, 730, 743, 763, 764, 873, 924, 937, 1099
    };

    private static Hashtable table = null;

    private TagCodes() {
    }

    /**
     * The code of a name from the table (exact, case-sensitive), else its sdbm hash; null gives 0.
     */
    public static int codeOf(String name) {
        if (name == null) {
            return 0;
        }
        // Built on the first call; the field is set only after the table is filled.
        if (table == null) {
            Hashtable t = new Hashtable(NAMES.length * 2);
            for (int i = 0; i < NAMES.length; i++) {
                t.put(NAMES[i], new Integer(CODES[i]));
            }
            table = t;
        }
        Integer code = (Integer) table.get(name);
        if (code != null) {
            return code.intValue();
        }
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            // This is the sdbm step h = c + h * 65599, since 2^6 + 2^16 - 1 = 65599, wrapping in
            // int and possibly negative: "ab" gives 98 + 97 * 65599 = 6363201.
            h = name.charAt(i) + (h << 6) + (h << 16) - h;
        }
        return h;
    }

    /**
     * The name of a code from the table; "" for any other code.
     */
    public static String nameOf(int code) {
        // Linear scan; hash values of unlisted names never come back as names.
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) {
                return NAMES[i];
            }
        }
        return "";
    }
}
