/*
 * parse splits the text into selector and body strings with a small character scanner. addRules
 * turns each comma-separated selector into a chain of Selector objects with its specificity, all
 * sharing one parsed Declarations. Each origin keeps one Sheet until reset, so several style
 * blocks or linked sheets add to the same rule list. At apply time, matches checks the subject
 * against the node and the rest of the chain against its ancestors. copyOf gives the node a style
 * of its own before any declaration changes it.
 */
package unnamed;

import java.util.Vector;

/**
 * Style sheet parser. The rules of the sheets parsed since the last reset go into a Loader set on
 * the Download (primaryLoader for <style> text, origin 1; secondaryLoader for a linked sheet,
 * origin 0); CodeWalker.optimize hands it every node, and each matching rule is applied to the
 * node's style at priority 1000 + specificity, between the tag defaults (100) and style= (10000).
 * Selectors: tag, .class, #id and their combinations, descendants ("div p", "ul > li"), "*",
 * a:link/a:visited; others (pseudo classes, attributes, siblings) are skipped, as are @-rules.
 */
public final class CssParser {
    /**
     * inline and linked are the sheets built since the last reset; null means the next parse of
     * that origin starts a new sheet and releases the loader it replaces on the task.
     */
    private Download task;
    private Sheet inline;
    private Sheet linked;

    public CssParser(Download task) {
        reset(task);
    }

    public final void reset(Download task) {
        this.task = task;
        this.inline = null;
        this.linked = null;
    }

    public final void clear() {
        reset(null);
    }

    public final void parse(char[] css, byte origin) {
        // Without a task there is nowhere to install the sheet, so the text is ignored; clear
        // leaves the parser in that state.
        if (css == null || this.task == null) {
            return;
        }
        Sheet sheet = origin == 1 ? this.inline : this.linked;
        if (sheet == null) {
            sheet = new Sheet();
            if (origin == 1) {
                if (this.task.primaryLoader != null) {
                    this.task.primaryLoader.release();
                }
                this.inline = sheet;
                this.task.primaryLoader = sheet;
            } else {
                if (this.task.secondaryLoader != null) {
                    this.task.secondaryLoader.release();
                }
                this.linked = sheet;
                this.task.secondaryLoader = sheet;
            }
        }
        String text = new String(css);
        StringBuffer buf = new StringBuffer();
        String selectors = null;
        int i = 0;
        while (i < css.length) {
            char c = css[i];
            // A comment is skipped wherever it appears; an unterminated one ends the parse.
            if (c == '/' && i + 1 < css.length && css[i + 1] == '*') {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? css.length : end + 2;
                continue;
            }
            // An @ only starts an at-rule between rules, where no selector is pending; inside a
            // body it is kept as text.
            if (selectors == null && c == '@') {
                i = skipAtRule(css, i);
                buf.setLength(0);
                continue;
            }
            if (selectors == null && c == '{') {
                selectors = buf.toString();
                buf.setLength(0);
            } else if (c == '}') {
                if (selectors != null) {
                    addRules(sheet, selectors, buf.toString());
                }
                selectors = null;
                buf.setLength(0);
            } else {
                buf.append(c);
            }
            i++;
        }
    }

    /** Returns the index after an @-rule: after its ';' or after its balanced { } block. */
    private static int skipAtRule(char[] css, int i) {
        int depth = 0;
        for (; i < css.length; i++) {
            // Example: "@import x;" ends at its ';', while "@media s { a { } }" counts depth 1, 2,
            // 1, 0 and ends after the last brace. A '}' seen at depth 0 also ends it.
            if (css[i] == ';' && depth == 0) {
                return i + 1;
            } else if (css[i] == '{') {
                depth++;
            } else if (css[i] == '}' && --depth <= 0) {
                return i + 1;
            }
        }
        return i;
    }

    private static void addRules(Sheet sheet, String selectors, String body) {
        Declarations declarations = new Declarations(body);
        // A rule with no declarations adds nothing for any of its selectors.
        if (declarations.items.size() == 0) {
            return;
        }
        String[] list = CodecUtils.split(selectors, ",");
        next: for (int k = 0; k < list.length; k++) {
            String text = StringUtil.replaceFrom(StringUtil.replaceFrom(list[k], 0, "<!--", " "), 0, "-->", " ");
            // '>' becomes a space, so "ul > li" is matched as the descendant selector "ul li".
            text = StringUtil.normalize(StringUtil.replaceFrom(text, 0, ">", " "));
            if (text.length() == 0 || text.indexOf('+') >= 0 || text.indexOf('~') >= 0 || text.indexOf('[') >= 0) {
                continue;
            }
            Selector subject = null;
            int specificity = 0;
            String[] parts = CodecUtils.split(text, " ");
            for (int p = 0; p < parts.length; p++) {
                String name = StringUtil.replaceFrom(StringUtil.replaceFrom(parts[p], 0, ":link", ""), 0, ":visited", "");
                if (name.indexOf(':') >= 0) {
                    continue next;
                }
                int cut = 0;
                while (cut < name.length() && name.charAt(cut) != '.' && name.charAt(cut) != '#') {
                    cut++;
                }
                String tag = name.substring(0, cut).toLowerCase();
                String rest = name.substring(cut);
                boolean any = "*".equals(tag);
                // A tag counts 1, each class 10, each id 100, and '*' 0. For example, "div p.note"
                // gives 1 + 11 = 12 and priority 1012, and the cap at 9999 keeps any rule below
                // style= values.
                int weight = tag.length() > 0 && !any ? 1 : 0;
                for (int j = 0; j < rest.length(); j++) {
                    weight += rest.charAt(j) == '#' ? 100 : rest.charAt(j) == '.' ? 10 : 0;
                }
                // A '*' tag is stored as "", which matchesSimple treats as any tag.
                name = (any ? "" : tag) + rest;
                specificity += weight;
                // The last simple selector is the subject; next leads to its ancestors.
                Selector selector = new Selector(name, weight, p);
                selector.next = subject;
                subject = selector;
            }
            sheet.rules.addElement(new CssRule(subject, declarations, (short) Math.min(1000 + specificity, 9999)));
        }
    }

    /** The rules of one sheet, applied by CodeWalker to each node of the page. */
    private static final class Sheet implements Loader {
        private final Vector rules = new Vector();

        /**
         * Later rules are applied first, so at equal priority the later one wins. The node gets a
         * fresh style, since after CodeWalker.optimize equal styles are shared by several nodes.
         */
        public final void handleNode(Node node) {
            // copied makes the copy once per call, so every later matching rule writes into the
            // same new style.
            boolean copied = false;
            for (int i = this.rules.size() - 1; i >= 0; i--) {
                CssRule rule = (CssRule) this.rules.elementAt(i);
                if (matches(rule.selector, node)) {
                    if (!copied) {
                        node.shared = copyOf(node.shared);
                        copied = true;
                    }
                    node.shared.applyDeclarations(rule);
                }
            }
        }

        public final void release() {
            this.rules.removeAllElements();
        }
    }

    private static boolean matches(Selector selector, Node node) {
        // Checks the subject against the node itself, then walks up. Each further selector must
        // match some ancestor above the one the previous selector matched, so "div p" matches a p
        // with any div above it.
        if (!matchesSimple(selector.name, node)) {
            return false;
        }
        Node ancestor = node.parent;
        for (Selector s = selector.next; s != null; s = s.next) {
            while (ancestor != null && !matchesSimple(s.name, ancestor)) {
                ancestor = ancestor.parent;
            }
            if (ancestor == null) {
                return false;
            }
            ancestor = ancestor.parent;
        }
        return true;
    }

    /** "tag", ".class", "#id" or a combination such as "p.note#top"; "" matches any node. */
    private static boolean matchesSimple(String name, Node node) {
        int end = 0;
        while (end < name.length() && name.charAt(end) != '.' && name.charAt(end) != '#') {
            end++;
        }
        // The tag part is compared with the node's type name as given; addRules has lowercased it.
        if (end > 0 && !name.substring(0, end).equals(node.getTypeName())) {
            return false;
        }
        while (end < name.length()) {
            int start = end + 1;
            char kind = name.charAt(end);
            end = start;
            while (end < name.length() && name.charAt(end) != '.' && name.charAt(end) != '#') {
                end++;
            }
            String value = name.substring(start, end);
            // A class must be among the node's words; an id matches a label with or without a
            // leading '#'.
            if (kind == '.' ? node.words == null || !node.words.contains(value)
                    : !value.equals(node.label) && !("#" + value).equals(node.label)) {
                return false;
            }
        }
        return true;
    }

    private static CssStyle copyOf(CssStyle old) {
        CssStyle style = new CssStyle();
        if (old == null) {
            // The default CodeWalker gives a node without style.
            style.textStyle = new CodeInfo();
            style.style.fontSize = 8;
            return style;
        }
        // The copy takes every field it knows of; textStyle gets a new CodeInfo so later rules do
        // not change a CodeInfo shared with other nodes.
        style.color = old.color;
        style.priority = old.priority;
        style.hidden = old.hidden;
        if (old.style != null) {
            StyleAttributes from = old.style;
            StyleAttributes to = style.style;
            to.fontStyle = from.fontStyle;
            to.fontSize = from.fontSize;
            to.visible = from.visible;
            to.spacing = from.spacing;
            to.boldPriority = from.boldPriority;
            to.italicPriority = from.italicPriority;
            to.visiblePriority = from.visiblePriority;
            to.sizePriority = from.sizePriority;
        }
        if (old.textStyle != null) {
            CodeInfo from = old.textStyle;
            CodeInfo to = style.textStyle = new CodeInfo();
            to.color = from.color;
            to.backgroundPriority = from.backgroundPriority;
            to.fontWeight = from.fontWeight;
            to.fontStyle = from.fontStyle;
            to.display = from.display;
            to.backgroundImage = from.backgroundImage;
        }
        return style;
    }
}
