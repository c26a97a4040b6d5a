/*
 * Builds an in-memory node tree from the start-tag and end-tag events of an HTML parse. handleTag
 * is the only entry point. It creates a root on demand and pops an element that the new tag closes
 * implicitly. It then maps the tag name through TagCodes to a number and dispatches to one opener,
 * and on an end tag it pops the stack back to the matching element. Each opener creates a node of
 * a fixed type, copies recognised attribute codes into fields or numbered data slots, adds the
 * node under the current node and usually pushes it. Shared state is the inherited node stack, the
 * current pointer, the base URL and the lock, plus the Download object, which receives the root,
 * forms, field caches, pending style blocks, the encoding, the refresh task and the title.
 */
package unnamed;

import java.util.Vector;

/**
 * TagBuilder - constructs the content tree from parser output.
 *
 * Translates HTML tags and their attributes into the internal node tree.
 */
public final class TagBuilder extends HtmlParser {

    /**
     * Every side effect of building the tree lands on this Download object: the root, the form
     * list, the two node caches, the pending style list, the encoding and the title. handleTag
     * returns at once when it is null, so a builder made with null never changes anything.
     */
    public TagBuilder(Download browser) {
        this.browser = browser;
    }

    /**
     * Creates the root document node and makes it the current node.
     * @return the new root node
     */
    private Node beginElement() {
        // The root always has type 474 and two data slots, which case 474 of handleTag fills from
        // its attributes. It is handed to the browser before it is pushed, so the browser sees the
        // root even if no other tag follows. Reading current back from the stack top makes it the
        // root, so the next opener adds its node under the root. This runs when the first start
        // tag is not html and whenever tag code 474 arrives, and each call pushes a further root.
        Node root = new Node((short) 474, 2);
        browser.setRoot(root);
        nodeStack.push(root);
        current = (Node) nodeStack.peek();
        return root;
    }

    /**
     * Adds a form field to the current form's field list.
     */
    private void appendToContainer(Node node) {
        // The form that receives a field is the last element of browser.listeners, which
        // openFieldset appends to. When no such form has been opened yet, the field is still in
        // the tree and in cacheB but belongs to no form. The cast assumes every element in
        // listeners is a FormRequest, which holds for the elements this class adds.
        if (browser.listeners.size() > 0) {
            ((FormRequest) browser.listeners.lastElement()).addItem(node);
        }
    }

    /**
     * Creates a generic child node with optional attributes and pushes onto stack.
     * Only type 69 keeps its remaining attributes.
     */
    private void openElement(short type, AttributeList attrs) {
        // Serves as the shared opener for the many tag codes that need no special fields. The
        // style, class and id attributes are handled as in every other opener, and any other
        // attribute is dropped unless the type is 69. The node is pushed, so later content becomes
        // its children until a matching end tag or an implicit close pops it.
        Node node = new Node();
        node.setType(type);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                switch (attrCode) {
                    case 295: // style
                        node.shared = new CssStyle(new Declarations(attrs.valueAt(i)), (short) 10000);
                        break;
                    case 385: // class
                        node.parseWords(attrs.valueAt(i).trim());
                        break;
                    case 482: // id
                        node.label = attrs.valueAt(i);
                        break;
                    default:
                        // The char literal 'E' has the value 69, so this branch runs only for the
                        // node that handleTag creates for tag code 69. For example, an attribute
                        // with an unrecognised name on a code 12 node is discarded, while the same
                        // attribute on a code 69 node is kept through setAttribute.
                        if (type == 'E') {
                            node.setAttribute(attrs.nameAt(i), attrs.valueAt(i));
                        }
                        break;
                }
            }
        }
        // Only the stack is changed here, not the current field. handleTag reads the stack top
        // into current before its next dispatch, so the next opened element becomes a child of
        // this node.
        current.addChild(node);
        nodeStack.push(node);
    }

    /**
     * Creates an input form field node.
     */
    private void openInput(AttributeList attrs) {
        // Builds a form field for tag code 730. After reading the attributes it either adds the
        // field itself or a substitute built from it, and registers the added one in cacheB and in
        // the current form. The node is never pushed, so text that follows the tag goes to the
        // parent, not to the field.
        InputField input = new InputField();
        input.setType((short) -730);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        input.shared = new CssStyle(new Declarations(value), (short) 10000);
                        break;
                    case 329:
                        input.text = value;
                        break;
                    case 385: // class
                        input.parseWords(value.trim());
                        break;
                    case 415:
                        // The value is stored after passing through ContentSniffer.encode, and
                        // defaultValue gets the same reference. This keeps the value as it was
                        // first read for later comparison or reset, because code that edits value
                        // does not touch defaultValue.
                        input.value = ContentSniffer.encode(value);
                        input.defaultValue = input.value;
                        break;
                    case 274: // type
                        // The raw type string is kept in kind. inputType is set only for the ten
                        // known codes and keeps its previous value for any other type.
                        input.kind = value;
                        switch (TagCodes.codeOf(input.kind)) {
                            case 71:
                                input.inputType = 0;
                                break;
                            case 423:
                                input.inputType = 1;
                                break;
                            case 164: // file
                                input.inputType = 2;
                                break;
                            case 221:
                                input.inputType = 3;
                                break;
                            case 560:
                                input.inputType = 4;
                                break;
                            case 543:
                                input.inputType = 5;
                                break;
                            case 580:
                                input.inputType = 6;
                                break;
                            case 365:
                                input.inputType = 7;
                                break;
                            case 321:
                                input.inputType = 8;
                                break;
                            case 464:
                                input.inputType = 9;
                                break;
                        }
                        break;
                    case 469:
                        input.group = value;
                        break;
                    case 482: // id
                        input.label = value;
                        break;
                    case 676:
                        input.description = value;
                        break;
                    case 421:
                        try {
                            // A width that does not parse as an integer, such as "20px", leaves
                            // width at its previous value and only prints the stack trace. Height
                            // below follows the same rule.
                            input.width = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 650:
                        try {
                            input.height = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 764:
                        try {
                            // numericPart reduces the text before parsing. Any failure in either
                            // step, including one from numericPart itself, sets the limit to 10
                            // rather than leaving it untouched. This differs from width and
                            // height, which keep their old value on failure.
                            input.maxSize = Long.parseLong(StringUtil.numericPart(value));
                        } catch (Exception e) {
                            input.maxSize = 10L;
                        }
                        break;
                    case 24:
                        try {
                            input.fileSize = Long.parseLong(StringUtil.numericPart(value));
                        } catch (Exception e) {
                            input.fileSize = 10L;
                        }
                        break;
                    case 215:
                        input.title2 = value;
                        break;
                    case 223:
                        input.label3 = value;
                        break;
                    case 234:
                        // Codes 234 and 72 both set checked from a case-insensitive comparison
                        // with "checked", so any other value, including "true", clears it. Only
                        // code 72 also copies the flag into defaultChecked. When both codes are
                        // present, the one that comes later wins for checked.
                        input.checked = "checked".equalsIgnoreCase(value);
                        break;
                    case 72:
                        input.checked = "checked".equalsIgnoreCase(value);
                        input.defaultChecked = input.checked;
                        break;
                    case 166:
                        input.constraints = value;
                        break;
                    case 49:
                        input.lastValue = value;
                        break;
                    case 93:
                        // The AttributeList entry is rewritten in place with backslashes turned
                        // into forward slashes, so the caller's list holds the changed value
                        // afterwards. The resolution then reads the rewritten entry, and for
                        // example "img\a.png" is resolved as "img/a.png" against baseUrl.
                        attrs.setValue(i, value.replace('\\', '/'));
                        input.error = UrlHelper.resolveUrlPlus(attrs.valueAt(i), baseUrl);
                        // The resolved address is stored in both error and placeholder.
                        input.placeholder = input.error;
                        break;
                    default:
                        // Attributes with no dedicated field are kept by name through
                        // setAttribute, so none of them is lost on an input field. Unlike
                        // openElement, this happens whatever the type.
                        input.setAttribute(attrs.nameAt(i), attrs.valueAt(i));
                        break;
                }
            }
        }

        // The kind is tested after the whole loop, so the position of the type attribute among the
        // others does not matter. A field whose type code is 560 is also listed in cacheA, the
        // cache that openImage uses, in addition to whatever happens below.
        if (TagCodes.codeOf(input.kind) == 560) {
            browser.cacheA.add(input);
        }

        // A file input is replaced by a "filesubmit" field
        if (TagCodes.codeOf(input.kind) == 164) {
            // For type code 164 the parsed field is not added at all. A new field with kind
            // "filesubmit" and inputType 10 takes its place, copying only text, value and, as
            // defaultValue, value. Style, class, id, size limits and other attributes read into
            // the original are not carried over. The substitute goes into the tree, cacheB and the
            // current form exactly as a normal field would.
            InputField fileField = new InputField();
            fileField.setType((short) -730);
            fileField.kind = "filesubmit";
            fileField.text = input.text;
            fileField.inputType = 10;
            fileField.value = input.value;
            fileField.defaultValue = input.value;
            current.addChild(fileField);
            browser.cacheB.add(fileField);
            appendToContainer(fileField);
        } else {
            // Any kind other than 164, including a missing type attribute, adds the parsed field
            // itself. Its inputType is then whatever the type switch set, or the InputField
            // default when no known code matched.
            current.addChild(input);
            browser.cacheB.add(input);
            appendToContainer(input);
        }
    }

    /**
     * Creates a meta tag node with charset/redirect handling.
     */
    private void openMeta(AttributeList attrs) {
        // The char literal 'J' is 74, the same number as the tag code that dispatches here. The
        // two data slots hold the content value at index 0 and the http-equiv value at index 1,
        // both as byte arrays.
        Node node = new Node((short) 'J', 2);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                switch (attrCode) {
                    case 329:
                        node.text = attrs.valueAt(i);
                        break;
                    case 32: // content
                        // Values are stored as bytes and turned back into strings right after the
                        // loop, so the later tests see the text this conversion gives back. A
                        // repeated attribute overwrites the earlier one, and the last occurrence
                        // wins.
                        node.data[0] = CodecUtils.stringToBytes(attrs.valueAt(i));
                        break;
                    case 705: // http-equiv
                        node.data[1] = CodecUtils.stringToBytes(attrs.valueAt(i));
                        break;
                }
            }

            String httpEquiv = CodecUtils.bytesToString(node.data[1]);
            String content = CodecUtils.bytesToString(node.data[0]);

            // A content value such as "text/html; charset=UTF-8" gives a lowercase match for
            // "charset=" at index 11. The value then starts at 11 + 8 = 19, and with no later ';'
            // it runs to the end, giving "UTF-8". The substring is taken from the original text,
            // so the case of the charset is kept.
            if (TagCodes.codeOf(httpEquiv) == 47) {
                // Extract charset from content
                String key = "charset";
                String contentVal = content;
                String charset = null;

                if (contentVal != null && key != null) {
                    charset = null;
                    String lowerVal = contentVal.toLowerCase();
                    String lowerKey = key.toLowerCase();
                    // The key is the constant "charset", which contains no '=', so the search
                    // string is always "charset=".
                    String search = lowerKey.indexOf('=') > 0 ? lowerKey : lowerKey
                            + '=';
                    int idx = lowerVal.indexOf(search);
                    // A match must start after index 0, so content made only of "charset=..." with
                    // nothing before it yields no charset. The end is searched in the original
                    // string, which has the same indexes as the lowercase copy.
                    if (idx > 0) {
                        int start = idx + search.length();
                        int end = contentVal.indexOf(';', start);
                        if (end < 0) {
                            end = contentVal.length();
                        }
                        charset = contentVal.substring(start, end).trim();
                        // A present but blank value, as in "charset= ;", trims to the empty string
                        // and is treated as no charset.
                        if (charset != null && charset.length() <= 0) {
                            charset = null;
                        }
                    }
                }

                // The encoding is set only while the browser has none. The first meta charset
                // therefore wins, and later ones, or a meta tag after the encoding is already
                // known, have no effect.
                if (charset != null && browser.getEncoding() == null) {
                    browser.setEncoding(charset.trim());
                }
            } else if (TagCodes.codeOf(httpEquiv) == 937 && content != null) {
                // Parse refresh redirect: "delay; url=target"
                String[] parts = CodecUtils.split(content, ";");
                // For content "5; url=/next", the parts are "5" and " url=/next", so the delay is
                // 5 * 1000 = 5000 and the target is "/next". A first part that does not parse,
                // such as " 5" with a leading space, leaves the delay at 0, so the refresh is
                // still scheduled at once.
                int delay = 0;
                String target = null;

                if (parts.length > 0) {
                    try {
                        delay = Integer.parseInt(parts[0]) * 1000;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                if (parts.length >= 2) {
                    if (parts[1] != null) {
                        target = parts[1].trim();
                        // The "url=" prefix is matched without regard to case and removed, and a
                        // target without it is used as written. A target left empty, or a content
                        // value with no second part, falls back to browser.key.
                        if (target.toLowerCase().startsWith("url=")) {
                            target = target.substring(4);
                        }
                    }
                    if (target == null || target.length() == 0) {
                        target = browser.key;
                    }
                } else {
                    target = browser.key;
                }

                // Only a negative delay, from a content such as "-2", skips scheduling. The task
                // is identified by the node's hash code and carries browser.name, browser.uid, the
                // target and browser.referer. It is handed to the loader of the Manager instance.
                if (delay >= 0) {
                    UrlHelper task = new UrlHelper(node.hashCode(), (byte) 1, delay, 1,
                            PageLoader2.obtainInstance());
                    task.url = browser.name;
                    task.host = browser.uid;
                    task.path = target;
                    task.data = browser.referer;
                    Manager.instance().getLoader().schedule(task);
                }
            }
        }

        // The meta node is pushed like any container even when no attributes were given. In that
        // case the charset and refresh handling is skipped entirely.
        current.addChild(node);
        nodeStack.push(node);
    }

    /**
     * Creates a link tag node; a text/css link is kept as the browser's current node.
     */
    private void openStyleLink(AttributeList attrs) {
        // Data slots for tag code 149: resolved href at 0, rel at 1, type at 2, and a false flag
        // at 3 that is set before any attribute is read.
        Node node = new Node((short) 149, 4);
        node.data[3] = CodecUtils.booleanToBytes(false);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                switch (attrCode) {
                    case 1099: // href
                        node.data[0] = CodecUtils.stringToBytes(UrlHelper.resolveUrlPlus(
                                attrs.valueAt(i), baseUrl));
                        break;
                    case 368: // rel
                        node.data[1] = CodecUtils.stringToBytes(attrs.valueAt(i));
                        break;
                    case 274: // type
                        node.data[2] = CodecUtils.stringToBytes(attrs.valueAt(i));
                        break;
                }
            }
        }

        // Only track text/css stylesheets
        if ("text/css".equalsIgnoreCase(CodecUtils.bytesToString(node.data[2]))
                && node.data[0] != null) {
            // Only a link whose type is "text/css", in any case, and which has an href becomes
            // browser.currentNode. Each such link replaces the previous one, so the last
            // qualifying link wins. A missing type fails the test, because equalsIgnoreCase
            // returns false for null.
            browser.currentNode = node;
        }

        current.addChild(node);
        nodeStack.push(node);
    }

    /**
     * Creates an image node.
     */
    private void openImage(AttributeList attrs) {
        // Image nodes have type 568 and are added without being pushed, so an image never gets
        // children. They are listed in browser.cacheA, which openInput also uses.
        ImageNode image = new ImageNode();
        image.setType((short) 568);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 93:
                        if (value != null) {
                            // Backslashes become slashes and the result is trimmed before
                            // resolution, and the AttributeList entry is overwritten with the
                            // cleaned text. The resolved address is stored in alt, and when
                            // resolution gives null or an empty string the node is marked
                            // animated.
                            value = value.replace('\\', '/').trim();
                        }
                        attrs.setValue(i, value);
                        image.alt = UrlHelper.resolveUrlPlus(value, baseUrl);
                        if (image.alt == null || image.alt.length() <= 0) {
                            image.animated = true;
                        }
                        break;
                    case 421:
                        // Keep only the leading digits and dots
                        if (value != null) {
                            // Only leading digits and dots are kept, so "120px" becomes "120" and
                            // "12.5em" becomes "12.5". Integer.parseInt accepts only the first. A
                            // value with no leading digit becomes "", which also fails, so in both
                            // failing cases the field keeps its previous value and a stack trace
                            // is printed.
                            String str = value.toLowerCase().trim();
                            StringBuffer buf = new StringBuffer();
                            int j = 0;
                            while (j < str.length()) {
                                char c = str.charAt(j);
                                if (!CharClass.isDigit(c) && c != '.') {
                                    break;
                                }
                                buf.append(c);
                                j++;
                            }
                            value = buf.toString();
                        }
                        try {
                            // Code 421 goes to height on image nodes, while openInput and
                            // openInputElement store the same code in width. Code 650 below goes
                            // to width here.
                            image.height = Integer.parseInt(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 650:
                        // Keep only the leading digits and dots
                        if (value != null) {
                            String str = value.toLowerCase().trim();
                            StringBuffer buf = new StringBuffer();
                            int j = 0;
                            while (j < str.length()) {
                                char c = str.charAt(j);
                                if (!CharClass.isDigit(c) && c != '.') {
                                    break;
                                }
                                buf.append(c);
                                j++;
                            }
                            value = buf.toString();
                        }
                        try {
                            image.width = Integer.parseInt(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 218:
                        image.src = value;
                        break;
                    case 223:
                        image.title = value;
                        break;
                    case 475:
                        image.linkUrl = value;
                        break;
                    case 621:
                        image.linkTarget = value;
                        break;
                    case 385: // class
                        image.parseWords(value.trim());
                        break;
                    case 295: // style
                        image.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 482: // id
                        image.label = value;
                        break;
                    default:
                        // Attributes without a dedicated field are kept by name, as on input
                        // fields.
                        image.setAttribute(attrs.nameAt(i), attrs.valueAt(i));
                        break;
                }
            }
        }

        current.addChild(image);
        browser.cacheA.add(image);
    }

    /**
     * Creates a node for tag code 636, keeping its attributes in the data slots.
     */
    private void openLayout(AttributeList attrs) {
        // Data slots for tag code 636: code 469 at 0, 475 at 1, 96 at 2, 64 at 3, 421 at 4, 371 at
        // 5, 237 at 6, type at 7, 386 at 8 and 650 at 9. All ten slots start empty. Attributes not
        // in this list are not stored anywhere.
        Node node = new Node((short) 636, 10);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        node.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 329:
                        node.text = value;
                        break;
                    case 385: // class
                        node.parseWords(value.trim());
                        break;
                    case 475:
                        node.data[1] = CodecUtils.stringToBytes(value);
                        break;
                    case 469:
                        node.data[0] = CodecUtils.stringToBytes(value);
                        break;
                    case 64:
                        node.data[3] = CodecUtils.stringToBytes(value);
                        break;
                    case 421:
                        node.data[4] = CodecUtils.stringToBytes(value);
                        break;
                    case 650:
                        node.data[9] = CodecUtils.stringToBytes(value);
                        break;
                    case 96:
                        node.data[2] = CodecUtils.stringToBytes(value);
                        break;
                    case 237:
                        node.data[6] = CodecUtils.stringToBytes(value);
                        break;
                    case 274: // type
                        node.data[7] = CodecUtils.stringToBytes(value);
                        break;
                    case 386:
                        node.data[8] = CodecUtils.stringToBytes(value);
                        break;
                    case 371:
                        node.data[5] = CodecUtils.stringToBytes(value);
                        break;
                    case 482: // id
                        node.label = value;
                        break;
                }
            }
        }

        current.addChild(node);
        nodeStack.push(node);
    }

    /**
     * Creates a node for tag code 690, keeping its attributes in the data slots.
     */
    private void openFrame(AttributeList attrs) {
        // Data slots for tag code 690: 475 at 0, 96 at 1, resolved 93 at 2, type at 3, 421 at 4,
        // 386 at 5, 650 at 6, 371 at 7 and 469 at 8. The slot numbers differ from openLayout for
        // the same attribute codes, so code that reads a slot must know which node type it holds.
        Node node = new Node((short) 690, 9);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        node.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 329:
                        node.text = value;
                        break;
                    case 385: // class
                        node.parseWords(value.trim());
                        break;
                    case 469:
                        node.data[8] = CodecUtils.stringToBytes(value);
                        break;
                    case 475:
                        node.data[0] = CodecUtils.stringToBytes(value);
                        break;
                    case 96:
                        node.data[1] = CodecUtils.stringToBytes(value);
                        break;
                    case 93:
                        // Only attribute code 93 is resolved against baseUrl before it is stored.
                        // The other slots keep the raw attribute text.
                        node.data[2] = CodecUtils.stringToBytes(UrlHelper.resolveUrlPlus(
                                value, baseUrl));
                        break;
                    case 274: // type
                        node.data[3] = CodecUtils.stringToBytes(value);
                        break;
                    case 650:
                        node.data[6] = CodecUtils.stringToBytes(value);
                        break;
                    case 421:
                        node.data[4] = CodecUtils.stringToBytes(value);
                        break;
                    case 386:
                        node.data[5] = CodecUtils.stringToBytes(value);
                        break;
                    case 371:
                        node.data[7] = CodecUtils.stringToBytes(value);
                        break;
                    case 482: // id
                        node.label = value;
                        break;
                }
            }
        }

        current.addChild(node);
        nodeStack.push(node);
    }

    /**
     * Creates a form field node whose kind defaults to 8 when no type is given.
     */
    private void openInputElement(AttributeList attrs) {
        // Builds a field for tag code 71 with the same node type, -730, as openInput, but with
        // different rules. The value is not encoded, only three type codes set inputType, code 72
        // does not set defaultChecked, and a file type is not replaced. The field is registered in
        // cacheB and the current form and is not pushed.
        InputField input = new InputField();
        input.setType((short) -730);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        input.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 329:
                        input.text = value;
                        break;
                    case 385: // class
                        input.parseWords(value.trim());
                        break;
                    case 415:
                        // The value is stored raw and defaultValue is left untouched. This differs
                        // from openInput, which encodes the value and copies it.
                        input.value = value;
                        break;
                    case 274: // type
                        input.kind = value;
                        // Only type codes 71, 365 and 321 map to inputType 0, 7 and 8. Any other
                        // type keeps kind as written and leaves inputType at its previous value.
                        switch (TagCodes.codeOf(value)) {
                            case 71:
                                input.inputType = 0;
                                break;
                            case 365:
                                input.inputType = 7;
                                break;
                            case 321:
                                input.inputType = 8;
                                break;
                        }
                        break;
                    case 469:
                        input.group = value;
                        break;
                    case 482: // id
                        input.label = value;
                        break;
                    case 676:
                        input.description = value;
                        break;
                    case 421:
                        try {
                            input.width = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 650:
                        try {
                            input.height = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 215:
                        input.title2 = value;
                        break;
                    case 223:
                        input.label3 = value;
                        break;
                    case 234:
                        input.checked = "checked".equalsIgnoreCase(value);
                        break;
                    case 72:
                        input.checked = "checked".equalsIgnoreCase(value);
                        break;
                    case 49:
                        input.lastValue = value;
                        break;
                    case 93:
                        // The address is resolved as it stands. Unlike openInput, backslashes are
                        // not converted, the AttributeList is not rewritten and placeholder is not
                        // set.
                        input.error = UrlHelper.resolveUrlPlus(value, baseUrl);
                        break;
                    case 764:
                        try {
                            input.maxSize = Long.parseLong(StringUtil.numericPart(value));
                        } catch (Exception e) {
                            input.maxSize = 10L;
                        }
                        break;
                    case 24:
                        try {
                            input.fileSize = Long.parseLong(StringUtil.numericPart(value));
                        } catch (Exception e) {
                            input.fileSize = 10L;
                        }
                        break;
                    default:
                        // The attribute name is compared case-sensitively with "mttonclick". A
                        // match stores the value in format instead of passing it to setAttribute,
                        // and break leaves the switch before the generic storage.
                        if ("mttonclick".equals(attrs.nameAt(i))) {
                            input.format = value;
                            break;
                        }
                        input.setAttribute(attrs.nameAt(i), attrs.valueAt(i));
                        break;
                }
            }
        }

        // inputType becomes 8 only when no type attribute was seen at all. A type that was present
        // but unrecognised leaves kind set and inputType unchanged.
        if (input.kind == null) {
            input.inputType = 8;
        }

        current.addChild(input);
        browser.cacheB.add(input);
        appendToContainer(input);
    }

    /**
     * Creates a select dropdown node.
     */
    private void openSelect(AttributeList attrs) {
        // A TextItem of type 111 is both registered as a form field and pushed. The push makes the
        // nodes opened by later tags its children, which openCheckbox relies on when it updates
        // selectedIndex.
        TextItem select = new TextItem();
        select.setType((short) 111);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        select.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 329:
                        select.text = value;
                        break;
                    case 385: // class
                        select.parseWords(value.trim());
                        break;
                    case 482: // id
                        select.label = value;
                        break;
                    case 133:
                        // Case-insensitive comparison with "multiple" sets the flag, and any other
                        // value, including "true", clears it.
                        select.multiple = "multiple".equalsIgnoreCase(value);
                        break;
                    case 215:
                        select.name = value;
                        break;
                    case 415:
                        select.label5 = value;
                        break;
                    default:
                        select.setAttribute(attrs.nameAt(i), attrs.valueAt(i));
                        break;
                }
            }
        }

        current.addChild(select);
        browser.cacheB.add(select);
        appendToContainer(select);
        nodeStack.push(select);
    }

    /**
     * Creates a list node with a start number (default 1).
     */
    private void openList(AttributeList attrs) {
        // The char literal 'ò' is 242, the tag code that dispatches here. Slot 0 holds a false
        // flag and slot 1 the start number, which defaults to 1 before any attribute is read.
        Node node = new Node((short) 'ò', 2);
        node.data[0] = CodecUtils.booleanToBytes(false);
        node.data[1] = CodecUtils.intToBytes(1);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        node.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        node.parseWords(value.trim());
                        break;
                    case 482: // id
                        node.label = value;
                        break;
                    case 50:
                        int num;
                        try {
                            // A start of "5" stores 5 and "0" stores 0, while "-3" or "abc" both
                            // fall back to 1. Zero is the smallest value kept.
                            num = Integer.parseInt(value);
                        } catch (Exception e) {
                            num = 1;
                        }
                        if (num < 0) {
                            num = 1;
                        }
                        node.data[1] = CodecUtils.intToBytes(num);
                        break;
                }
            }
        }

        current.addChild(node);
        nodeStack.push(node);
    }

    /**
     * Creates a node holding a numeric value (default -1).
     */
    private void openCounter(AttributeList attrs) {
        Node node = new Node((short) 282, 2);
        // Slot 1 defaults to -1 and slot 0 is never filled here. Code 282 is also one of the tags
        // that implicitly closes an open node of the same type in handleTag.
        node.data[1] = CodecUtils.intToBytes(-1);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        node.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        node.parseWords(value.trim());
                        break;
                    case 482: // id
                        node.label = value;
                        break;
                    case 415:
                        int val;
                        try {
                            // Any integer is kept, negatives included, so "-3" stores -3. Only
                            // text that does not parse falls back to -1, which differs from
                            // openList.
                            val = Integer.parseInt(value);
                        } catch (Exception e) {
                            val = -1;
                        }
                        node.data[1] = CodecUtils.intToBytes(val);
                        break;
                }
            }
        }

        current.addChild(node);
        nodeStack.push(node);
    }

    /**
     * Creates a form node and registers it as the current form.
     */
    private void openFieldset(AttributeList attrs) {
        // Opens a FormRequest of type 259. It is the only opener that adds to browser.listeners,
        // so every field that appendToContainer registers later goes to the most recently opened
        // one.
        FormRequest fieldset = new FormRequest();
        fieldset.setType((short) 259);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        fieldset.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        fieldset.parseWords(value.trim());
                        break;
                    case 482: // id
                        fieldset.label = value;
                        break;
                    case 512:
                        fieldset.target = value;
                        break;
                    case 316:
                        fieldset.method = value;
                        break;
                    case 431:
                        fieldset.actionUrl = value;
                        // The action goes through two steps in order. First the prefix handled by
                        // stripXhtmlPrefix is removed, then the rest is resolved against baseUrl,
                        // and only the resolved address is kept.
                        fieldset.actionUrl = CodecUtils.stripXhtmlPrefix(fieldset.actionUrl);
                        fieldset.actionUrl = UrlHelper.resolveUrlPlus(
                                fieldset.actionUrl, baseUrl);
                        break;
                    default:
                        fieldset.setAttribute(attrs.nameAt(i), attrs.valueAt(i));
                        break;
                }
            }
        }

        current.addChild(fieldset);
        // The form is appended after being added to the tree, making it the last element of
        // listeners. Nothing in handleTag removes it on the end tag, so fields after the end tag
        // are still attached to this form until another one opens.
        browser.listeners.addElement(fieldset);
        nodeStack.push(fieldset);
    }

    /**
     * Creates a node for tag code 425.
     */
    private void openLabel(AttributeList attrs) {
        // One data slot, holding the raw text of attribute code 88.
        Node node = new Node((short) 425, 1);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        node.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        node.parseWords(value.trim());
                        break;
                    case 482: // id
                        node.label = value;
                        break;
                    case 88:
                        node.data[0] = CodecUtils.stringToBytes(value);
                        break;
                }
            }
        }

        current.addChild(node);
        nodeStack.push(node);
    }

    /**
     * Creates an option node; when flagged, it becomes the selected entry of its select parent.
     */
    private void openCheckbox(AttributeList attrs) {
        // A ContainerNode of type -356. Because handleTag implicitly closes an open -356 node when
        // another tag code 356 starts, a run of these tags ends up as siblings even without end
        // tags.
        ContainerNode checkbox = new ContainerNode();
        checkbox.setType((short) -356);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        checkbox.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        checkbox.parseWords(value.trim());
                        break;
                    case 482: // id
                        checkbox.label = value;
                        break;
                    case 496:
                        checkbox.alias = value;
                        break;
                    case 118:
                        // The flag is on for any value except "false" in any case, so an empty
                        // value or "no" still sets it. It stays off only when the attribute is
                        // missing or says "false".
                        checkbox.wrapped = !"false".equalsIgnoreCase(value);
                        break;
                    case 215:
                        checkbox.label4 = value;
                        break;
                    case 415:
                        checkbox.text2 = value;
                        break;
                    default:
                        checkbox.setAttribute(attrs.nameAt(i), attrs.valueAt(i));
                        break;
                }
            }
        }

        current.addChild(checkbox);
        nodeStack.push(checkbox);

        // Right after the add, getChildCount() - 1 is taken as this node's index. Under a type 111
        // parent that already holds two children, adding this one sets selectedIndex to 3 - 1 = 2.
        // A later flagged sibling overwrites it, so the last flagged entry wins. Any other parent
        // type is left alone.
        if (checkbox.wrapped) {
            Node parent = checkbox.getParent();
            if (parent.getType() == 111) {
                TextItem select = (TextItem) parent;
                select.selectedIndex = select.getChildCount() - 1;
            }
        }
    }

    /**
     * Creates a form control node and adds it to the current form.
     */
    private void openScript(AttributeList attrs) {
        // A FormField of type 493. It is pushed so that text after the tag becomes its children,
        // and it is added to the current form after the push.
        FormField script = new FormField();
        script.setType((short) 493);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        script.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        script.parseWords(value.trim());
                        break;
                    case 482: // id
                        script.label = value;
                        break;
                    case 329:
                        script.name = value;
                        break;
                    case 49:
                        script.altText = value;
                        break;
                    case 469:
                        script.label2 = value;
                        break;
                    case 676:
                        script.hint = value;
                        break;
                    case 454:
                        script.defaultValue = value;
                        break;
                    case 729:
                        script.selectedIndex = value;
                        break;
                    case 764:
                        try {
                            // A value that does not parse as an integer, or a missing attribute,
                            // results in 4000 only in the first case. Without the attribute,
                            // flags2 keeps its FormField default.
                            script.flags2 = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            script.flags2 = 4000;
                        }
                        break;
                    default:
                        script.setAttribute(attrs.nameAt(i), attrs.valueAt(i));
                        break;
                }
            }
        }

        current.addChild(script);
        nodeStack.push(script);
        appendToContainer(script);
    }

    /**
     * Creates an anchor/link node. In strict mode the href is unwrapped from an
     * "xhtml=" parameter and its common escapes are decoded.
     */
    private void openAnchor(AttributeList attrs) {
        // A TextNode of type 246. Its resolved href is stored as a char array in chars, and null
        // stays null. The node is pushed so that the link text nests inside it.
        TextNode anchor = new TextNode();
        anchor.setType((short) 246);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        anchor.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 329:
                        anchor.text = value;
                        break;
                    case 385: // class
                        anchor.parseWords(value.trim());
                        break;
                    case 482: // id
                        anchor.label = value;
                        break;
                    case 469:
                        anchor.name = value;
                        break;
                    case 255:
                        anchor.variant = value;
                        break;
                    case 234:
                        anchor.family = value;
                        break;
                    case 345:
                        anchor.style = value;
                        break;
                    case 1099: // href
                        String href = value;
                        if (strictMode) {
                            if (href != null) {
                                // In strict mode everything after "xhtml=" is kept, but only when
                                // that marker starts after index 0. For example
                                // "/go?xhtml=%2fpage%3fid%3d5" is cut to "%2fpage%3fid%3d5", which
                                // the replacements below turn into "/page?id=5" before it is
                                // resolved.
                                int idx = href.indexOf("xhtml=");
                                if (idx > 0) {
                                    href = href.substring(idx + 6, href.length());
                                }
                                // The replacements run one after another, each on the result of
                                // the one before. A "%" produced from "%25" can therefore combine
                                // with the later passes for ?, +, : and /, but not with the
                                // earlier passes for = and &.
                                href = StringUtil.replaceFrom(href, 0, "%3d", "=");
                                href = StringUtil.replaceFrom(href, 0, "%3D", "=");
                                href = StringUtil.replaceFrom(href, 0, "%26", "&");
                                href = StringUtil.replaceFrom(href, 0, "%25", "%");
                                href = StringUtil.replaceFrom(href, 0, "%3f", "?");
                                href = StringUtil.replaceFrom(href, 0, "%3F", "?");
                                href = StringUtil.replaceFrom(href, 0, "%2b", "+");
                                href = StringUtil.replaceFrom(href, 0, "%2B", "+");
                                href = StringUtil.replaceFrom(href, 0, "%3A", ":");
                                href = StringUtil.replaceFrom(href, 0, "%3a", ":");
                                href = StringUtil.replaceFrom(href, 0, "%2F", "/");
                                href = StringUtil.replaceFrom(href, 0, "%2f", "/");
                            }
                        }
                        // Resolution runs whether or not strict mode changed the text. The value
                        // stored in chars is the resolved address, not the raw attribute text.
                        value = UrlHelper.resolveUrlPlus(href, baseUrl);
                        anchor.chars = value == null ? null : value.toCharArray();
                        break;
                    default:
                        anchor.setAttribute(attrs.nameAt(i), attrs.valueAt(i));
                        break;
                }
            }
        }

        current.addChild(anchor);
        nodeStack.push(anchor);
    }

    /**
     * Creates a node for tag code 177.
     */
    private void openBlock(AttributeList attrs) {
        // Slot 1 starts as the integer 0, and slot 0 holds attribute code 475 when present.
        Node block = new Node((short) 177, 2);
        block.data[1] = CodecUtils.intToBytes(0);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        block.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        block.parseWords(value.trim());
                        break;
                    case 482: // id
                        block.label = value;
                        break;
                    case 475:
                        block.data[0] = CodecUtils.stringToBytes(value);
                        break;
                }
            }
        }

        current.addChild(block);
        nodeStack.push(block);
    }

    /**
     * Creates a node for tag code 313.
     */
    private void openRow(AttributeList attrs) {
        // Keeps only style, class, id and text. Other attributes are dropped.
        Node row = new Node();
        row.setType((short) 313);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        row.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 329:
                        row.text = value;
                        break;
                    case 385: // class
                        row.parseWords(value.trim());
                        break;
                    case 482: // id
                        row.label = value;
                        break;
                }
            }
        }

        current.addChild(row);
        nodeStack.push(row);
    }

    /**
     * Creates a node for tag code 284.
     */
    private void openForm(AttributeList attrs) {
        // Five slots: 469 at 0, 223 at 1, 416 at 2, 185 at 3 and the href resolved against baseUrl
        // at 4.
        Node form = new Node((short) 284, 5);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        form.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        form.parseWords(value.trim());
                        break;
                    case 482: // id
                        form.label = value;
                        break;
                    case 469:
                        form.data[0] = CodecUtils.stringToBytes(value);
                        break;
                    case 223:
                        form.data[1] = CodecUtils.stringToBytes(value);
                        break;
                    case 416:
                        form.data[2] = CodecUtils.stringToBytes(value);
                        break;
                    case 185:
                        form.data[3] = CodecUtils.stringToBytes(value);
                        break;
                    case 1099: // href
                        form.data[4] = CodecUtils.stringToBytes(UrlHelper.resolveUrlPlus(
                                value, baseUrl));
                        break;
                }
            }
        }

        current.addChild(form);
        nodeStack.push(form);
    }

    /**
     * Creates a node for tag code 325.
     */
    private void openDivision(AttributeList attrs) {
        // Unlike most openers, this one ignores style and class. Only id, text and codes 274, 415
        // and 419 are stored, the last three in slots 0 to 2.
        Node div = new Node((short) 325, 3);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 482: // id
                        div.label = value;
                        break;
                    case 329:
                        div.text = value;
                        break;
                    case 274: // type
                        div.data[0] = CodecUtils.stringToBytes(value);
                        break;
                    case 415:
                        div.data[1] = CodecUtils.stringToBytes(value);
                        break;
                    case 419:
                        div.data[2] = CodecUtils.stringToBytes(value);
                        break;
                }
            }
        }

        current.addChild(div);
        nodeStack.push(div);
    }

    /**
     * Creates a node holding a resolved href.
     */
    private void openBase(AttributeList attrs) {
        // Stores the href resolved against the current baseUrl in slot 0. baseUrl itself is not
        // changed here, so later links are still resolved as before.
        Node base = new Node((short) 244, 1);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                switch (attrCode) {
                    case 1099: // href
                        base.data[0] = CodecUtils.stringToBytes(UrlHelper.resolveUrlPlus(
                                attrs.valueAt(i), baseUrl));
                        break;
                }
            }
        }

        current.addChild(base);
        nodeStack.push(base);
    }

    /**
     * Creates a node for tag code 158.
     */
    private void openHeading(AttributeList attrs) {
        // One slot, holding attribute code 215 as bytes.
        Node heading = new Node((short) 158, 1);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        heading.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        heading.parseWords(value.trim());
                        break;
                    case 215:
                        heading.data[0] = CodecUtils.stringToBytes(value);
                        break;
                    case 482: // id
                        heading.label = value;
                        break;
                }
            }
        }

        current.addChild(heading);
        nodeStack.push(heading);
    }

    /**
     * Creates a node for tag code 343.
     */
    private void openParagraph(AttributeList attrs) {
        // Two slots: attribute code 425 at 0 and 215 at 1.
        Node para = new Node((short) 343, 2);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        para.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        para.parseWords(value.trim());
                        break;
                    case 425:
                        para.data[0] = CodecUtils.stringToBytes(value);
                        break;
                    case 482: // id
                        para.label = value;
                        break;
                    case 215:
                        para.data[1] = CodecUtils.stringToBytes(value);
                        break;
                }
            }
        }

        current.addChild(para);
        nodeStack.push(para);
    }

    /**
     * Creates a node for tag code 207.
     */
    private void openListItem(AttributeList attrs) {
        // One slot, holding attribute code 335 as bytes.
        Node li = new Node((short) 207, 1);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 295: // style
                        li.shared = new CssStyle(new Declarations(value),
                                (short) 10000);
                        break;
                    case 385: // class
                        li.parseWords(value.trim());
                        break;
                    case 482: // id
                        li.label = value;
                        break;
                    case 335:
                        li.data[0] = CodecUtils.stringToBytes(value);
                        break;
                }
            }
        }

        current.addChild(li);
        nodeStack.push(li);
    }

    /**
     * Creates a style block node and adds it to the browser's pending list.
     */
    private void openStyleBlock(AttributeList attrs) {
        // Slot 0 holds the type attribute and slot 1 attribute code 240. The node is pushed, so
        // the style text that follows becomes its child content.
        Node style = new Node((short) 295, 2);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 274: // type
                        style.data[0] = CodecUtils.stringToBytes(value);
                        break;
                    case 240:
                        style.data[1] = CodecUtils.stringToBytes(value);
                        break;
                }
            }
        }

        current.addChild(style);
        nodeStack.push(style);

        // The pending list is created the first time a style block is seen, then each block is
        // appended in document order. The browser can use it to find every style block of the
        // page.
        if (browser.pending == null) {
            browser.pending = new Vector<>(1);
        }
        browser.pending.addElement(style);
    }

    /**
     * Creates an image-area node.
     */
    private void openFont(AttributeList attrs) {
        // An ImageArea of type 132 that keeps only codes 516, 239, 429 and type and ignores style,
        // class and id.
        ImageArea font = new ImageArea();
        font.setType((short) 132);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 516:
                        // equals is case-sensitive, so only the exact text "true" sets selected,
                        // and "TRUE" leaves it false.
                        font.selected = value.equals("true");
                        break;
                    case 239:
                        font.link = value;
                        break;
                    case 429:
                        font.caption = value;
                        break;
                    case 274: // type
                        font.moreLabel = value;
                        break;
                }
            }
        }

        current.addChild(font);
        nodeStack.push(font);
    }

    /**
     * Creates a node holding a range given as "start-end" (default 0-0).
     */
    private void openBreak(AttributeList attrs) {
        // Slots 0 and 1 hold the two ends of a range and both start at 0.
        Node br = new Node((short) 227, 2);
        br.data[0] = CodecUtils.intToBytes(0);
        br.data[1] = CodecUtils.intToBytes(0);

        if (attrs != null) {
            int count = attrs.size();
            for (int i = 0; i < count; i++) {
                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                String value = attrs.valueAt(i);
                switch (attrCode) {
                    case 570:
                        // "3-7" stores 3 and 7. A leading dash as in "-5" fails the dashIdx > 0
                        // test and leaves both at 0. "3-x" or "3-4-5" fail to parse, because the
                        // right part becomes "x" or "4-5", and both slots are reset to 0.
                        int dashIdx = value.indexOf('-');
                        if (dashIdx > 0) {
                            String left = value.substring(0, dashIdx);
                            String right = value.substring(dashIdx + 1, value.length());
                            try {
                                int l = Integer.parseInt(left);
                                int r = Integer.parseInt(right);
                                br.data[0] = CodecUtils.intToBytes(l);
                                br.data[1] = CodecUtils.intToBytes(r);
                            } catch (Exception e) {
                                br.data[0] = CodecUtils.intToBytes(0);
                                br.data[1] = CodecUtils.intToBytes(0);
                            }
                        }
                        break;
                }
            }
        }

        // The node is added only when a current node exists, but it is pushed in either case.
        // Without a current node it is on the stack while not linked into the tree.
        if (current != null) {
            current.addChild(br);
        }
        nodeStack.push(br);
    }

    // ========================================================================
    // Main tag dispatch
    // ========================================================================

    @Override
    public final void handleTag(String tagName, AttributeList attrs, short flags) {
        // A closed browser or a missing one makes every event a no-op, so events that arrive after
        // closing do not touch the tree.
        if (browser == null || browser.closed) {
            return;
        }
        // All tree and stack changes happen under the inherited lock, so concurrent handleTag
        // calls and other code that locks on the same object see them one at a time.
        synchronized (lock) {
            // Handle begin tag (flags & 1)
            if ((flags & 1) > 0) {
                // Bit 1 of flags marks a start tag and bit 2 an end tag. Both can be set in one
                // call, and the start part then runs first. A first start tag other than html
                // creates the root, so content before any html tag still has a parent. An html tag
                // leaves current null, and the root comes from the next tag.
                if (current == null && !StringUtil.equalsIgnoreCase(tagName, "html")) {
                    beginElement();
                }

                if (!nodeStack.empty()) {
                    int tagCode = TagCodes.codeOf(tagName);
                    // Implicitly close the open element for these tags
                    Node stackTop = (Node) nodeStack.peek();
                    // The listed pairs pop the open node before the new one is added. For example,
                    // a tag code 424 arriving while a type 224 node is on top, or a second code
                    // 356 while a -356 node is on top. The new node then becomes a sibling instead
                    // of a child. Only the top entry is checked, so a matching node deeper in the
                    // stack is not closed.
                    if ((tagCode == 424 && stackTop.getType() == 224)
                            || (tagCode == 356 && stackTop.getType() == -356)
                            || (tagCode == 326 && stackTop.getType() == 326)
                            || (tagCode == 282 && stackTop.getType() == 282)
                            || (tagCode == 12 && stackTop.getType() == 12)
                            || (tagCode == 17 && stackTop.getType() == 17)) {
                        nodeStack.pop();
                    }
                }

                // current is reset to the stack top before dispatch, and openers add their node
                // under it. Because openers push without updating current, current still names
                // this parent after the switch, not the node just opened.
                if (!nodeStack.empty()) {
                    current = (Node) nodeStack.peek();
                }

                // Each recognised code goes to exactly one opener or inline block, and most push a
                // node. Codes that push nothing, like images, inputs or case 112 outside a type
                // 127 node, leave later content under the existing top.
                switch (TagCodes.codeOf(tagName)) {
                    case 12:
                        openElement((short) 12, attrs);
                        break;
                    case 17:
                        openElement((short) 17, attrs);
                        break;
                    case 29:
                        openElement((short) 29, attrs);
                        break;
                    case 34:
                        openElement((short) 34, attrs);
                        break;
                    case 53:
                        openElement((short) 53, attrs);
                        break;
                    case 67: {
                        // Element without content: closed right away
                        openElement((short) 67, attrs);
                        // Code 67 is pushed by openElement and popped at once, so it can never
                        // have children and needs no end tag.
                        nodeStack.pop();
                        break;
                    }
                    case 69:
                        // Passing 'E' (69) is what lets openElement keep this element's extra
                        // attributes.
                        openElement((short) 'E', attrs);
                        break;
                    case 71:
                        openInputElement(attrs);
                        break;
                    case 74: // meta
                        openMeta(attrs);
                        break;
                    case 107:
                        // 'k' is 107 and 'l' is 108, so these node types equal their tag codes
                        // like the numeric cases around them.
                        openElement((short) 'k', attrs);
                        break;
                    case 108:
                        openElement((short) 'l', attrs);
                        break;
                    case 111:
                        openSelect(attrs);
                        break;
                    case 112:
                        // Only created directly inside a node of type 127
                        if (current.getType() == 127) {
                            // The node for code 112 is created only when the current node has type
                            // 127. Anywhere else the tag is ignored, nothing is pushed, and its
                            // content falls to the current node. The sixteen slots are preset so
                            // readers always find a value.
                            Node table = new Node((short) 112, 16);
                            // Defaults: slots 1 and 2 hold 1; slots 3 to 6 and 11 to 13 hold 0;
                            // slot 9 holds "#ffffff" and slot 10 "#000000"; slots 14 and 15 hold
                            // false; slots 0, 7 and 8 stay empty. Attributes 475, 302, 577, 581,
                            // 506, 327 and 101 override slots 0, 1, 2, 7, 8, 9 and 10.
                            table.data[1] = CodecUtils.intToBytes(1);
                            table.data[2] = CodecUtils.intToBytes(1);
                            table.data[3] = CodecUtils.intToBytes(0);
                            table.data[4] = CodecUtils.intToBytes(0);
                            table.data[5] = CodecUtils.intToBytes(0);
                            table.data[6] = CodecUtils.intToBytes(0);
                            table.data[9] = CodecUtils.stringToBytes("#ffffff");
                            table.data[10] = CodecUtils.stringToBytes("#000000");
                            table.data[11] = CodecUtils.intToBytes(0);
                            table.data[12] = CodecUtils.intToBytes(0);
                            table.data[13] = CodecUtils.intToBytes(0);
                            table.data[14] = CodecUtils.booleanToBytes(false);
                            table.data[15] = CodecUtils.booleanToBytes(false);
                            if (attrs != null) {
                                int count = attrs.size();
                                for (int i = 0; i < count; i++) {
                                    int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                                    String value = attrs.valueAt(i);
                                    switch (attrCode) {
                                        case 482: // id
                                            // The id is stored with a leading "#", so an id "t1"
                                            // becomes the label "#t1". The label check at the end
                                            // of handleTag starts at index 1, so this "#" is never
                                            // the reason a label is dropped.
                                            table.label = new StringBuffer("#")
                                                    .append(value).toString();
                                            break;
                                        case 475:
                                            table.data[0] = CodecUtils.stringToBytes(value);
                                            break;
                                        case 385: // class
                                            table.parseWords(value.trim());
                                            break;
                                        case 295: // style
                                            table.shared = new CssStyle(
                                                    new Declarations(value), (short) 10000);
                                            break;
                                        case 302:
                                            try {
                                                // A value that does not parse leaves the default of
                                                // 1 in place without any output, unlike most other
                                                // numeric attributes in this class.
                                                table.data[1] = CodecUtils.intToBytes(Integer.parseInt(value));
                                            } catch (NumberFormatException e) {
                                            }
                                            break;
                                        case 577:
                                            try {
                                                table.data[2] = CodecUtils.intToBytes(Integer.parseInt(value));
                                            } catch (NumberFormatException e) {
                                            }
                                            break;
                                        case 581:
                                            table.data[7] = CodecUtils.stringToBytes(value);
                                            break;
                                        case 506:
                                            table.data[8] = CodecUtils.stringToBytes(value);
                                            break;
                                        case 327:
                                            table.data[9] = CodecUtils.stringToBytes(value);
                                            break;
                                        case 101:
                                            table.data[10] = CodecUtils.stringToBytes(value);
                                            break;
                                    }
                                }
                            }
                            current.addChild(table);
                            nodeStack.push(table);
                        }
                        break;
                    case 127:
                        openElement((short) 127, attrs);
                        break;
                    case 132:
                        openFont(attrs);
                        break;
                    case 138:
                        openElement((short) 138, attrs);
                        break;
                    case 149: // link
                        openStyleLink(attrs);
                        break;
                    case 158:
                        openHeading(attrs);
                        break;
                    case 177:
                        openBlock(attrs);
                        break;
                    case 180:
                        // Node type 180 keeps text (code 329) at 0, the id at 1 as bytes instead
                        // of in label, and code 93 resolved against baseUrl at 2.
                        Node head = new Node((short) 180, 3);
                        if (attrs != null) {
                            int count = attrs.size();
                            for (int i = 0; i < count; i++) {
                                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                                String value = attrs.valueAt(i);
                                switch (attrCode) {
                                    case 329:
                                        head.data[0] = CodecUtils.stringToBytes(value);
                                        break;
                                    case 482: // id
                                        head.data[1] = CodecUtils.stringToBytes(value);
                                        break;
                                    case 93:
                                        head.data[2] = CodecUtils.stringToBytes(
                                                UrlHelper.resolveUrlPlus(value, baseUrl));
                                        break;
                                }
                            }
                        }
                        current.addChild(head);
                        nodeStack.push(head);
                        break;
                    case 187:
                        openElement((short) 187, attrs);
                        break;
                    case 192:
                        openElement((short) 192, attrs);
                        break;
                    case 197:
                        openElement((short) 197, attrs);
                        break;
                    case 201:
                        openElement((short) 201, attrs);
                        break;
                    case 202:
                        openElement((short) 202, attrs);
                        break;
                    case 203:
                        openElement((short) 203, attrs);
                        break;
                    case 207:
                        openListItem(attrs);
                        break;
                    case 212:
                        openElement((short) 212, attrs);
                        break;
                    case 215:
                        // Types 215 and 224 ignore every attribute, including style, class and id.
                        Node html = new Node();
                        html.setType((short) 215);
                        current.addChild(html);
                        nodeStack.push(html);
                        break;
                    case 217:
                        openElement((short) 217, attrs);
                        break;
                    case 220:
                        openElement((short) 220, attrs);
                        break;
                    case 224:
                        Node div = new Node();
                        div.setType((short) 224);
                        current.addChild(div);
                        nodeStack.push(div);
                        break;
                    case 227:
                        openBreak(attrs);
                        break;
                    case 242:
                        openList(attrs);
                        break;
                    case 243:
                        openElement((short) 243, attrs);
                        break;
                    case 244:
                        openBase(attrs);
                        break;
                    case 246:
                        openAnchor(attrs);
                        break;
                    case 259:
                        openFieldset(attrs);
                        break;
                    case 266:
                        openElement((short) 266, attrs);
                        break;
                    case 281:
                        openElement((short) 281, attrs);
                        break;
                    case 282:
                        openCounter(attrs);
                        break;
                    case 284:
                        openForm(attrs);
                        break;
                    case 295: // style
                        openStyleBlock(attrs);
                        break;
                    case 313:
                        openRow(attrs);
                        break;
                    case 320:
                        openElement((short) 320, attrs);
                        break;
                    case 325:
                        openDivision(attrs);
                        break;
                    case 326:
                        openElement((short) 326, attrs);
                        break;
                    case 343:
                        openParagraph(attrs);
                        break;
                    case 356:
                        openCheckbox(attrs);
                        break;
                    case 389:
                        openElement((short) 389, attrs);
                        break;
                    case 424: {
                        // Two slots: code 335 at 0 and code 120 at 1, plus the usual style, class
                        // and id handling.
                        Node b = new Node((short) 424, 2);
                        if (attrs != null) {
                            int count = attrs.size();
                            for (int i = 0; i < count; i++) {
                                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                                String value = attrs.valueAt(i);
                                switch (attrCode) {
                                    case 335:
                                        b.data[0] = CodecUtils.stringToBytes(value);
                                        break;
                                    case 120:
                                        b.data[1] = CodecUtils.stringToBytes(value);
                                        break;
                                    case 295: // style
                                        b.shared = new CssStyle(new Declarations(value),
                                                (short) 10000);
                                        break;
                                    case 385: // class
                                        b.parseWords(value.trim());
                                        break;
                                    case 482: // id
                                        b.label = value;
                                        break;
                                }
                            }
                        }
                        current.addChild(b);
                        nodeStack.push(b);
                        break;
                    }
                    case 425:
                        openLabel(attrs);
                        break;
                    case 427:
                        openElement((short) 427, attrs);
                        break;
                    case 435: {
                        // Node type 435 turns code 327 into a background-color declaration on its
                        // shared style and creates the style if needed.
                        Node hr = new Node();
                        hr.setType((short) 435);
                        if (attrs != null) {
                            int count = attrs.size();
                            for (int i = 0; i < count; i++) {
                                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                                String value = attrs.valueAt(i);
                                switch (attrCode) {
                                    case 295: // style
                                        hr.shared = new CssStyle(new Declarations(value),
                                                (short) 10000);
                                        break;
                                    case 327:
                                        // Attribute order matters here. If a style attribute (code
                                        // 295) comes after code 327, it replaces shared with a new
                                        // CssStyle and the background colour is lost, while in the
                                        // reverse order both are kept.
                                        if (hr.shared == null) {
                                            hr.shared = new CssStyle();
                                        }
                                        hr.shared.applyProperty("background-color", value,
                                                (short) 10000);
                                        break;
                                    case 385: // class
                                        hr.parseWords(value.trim());
                                        break;
                                    case 482: // id
                                        hr.label = value;
                                        break;
                                }
                            }
                        }
                        current.addChild(hr);
                        nodeStack.push(hr);
                        break;
                    }
                    case 462:
                        openElement((short) 462, attrs);
                        break;
                    case 474:
                        // Code 474 makes a fresh root through beginElement even when one already
                        // exists, replacing the browser's root and pushing the new one. Codes 422
                        // and 480 then fill its two slots.
                        Node form = beginElement();
                        if (attrs != null) {
                            int count = attrs.size();
                            for (int i = 0; i < count; i++) {
                                int attrCode = TagCodes.codeOf(attrs.nameAt(i));
                                String value = attrs.valueAt(i);
                                switch (attrCode) {
                                    case 422:
                                        form.data[0] = CodecUtils.stringToBytes(value);
                                        break;
                                    case 480:
                                        form.data[1] = CodecUtils.stringToBytes(value);
                                        break;
                                }
                            }
                        }
                        break;
                    case 484:
                        openElement((short) 484, attrs);
                        break;
                    case 493:
                        openScript(attrs);
                        break;
                    case 547:
                        openElement((short) 547, attrs);
                        break;
                    case 552:
                        openElement((short) 552, attrs);
                        break;
                    case 568: // img
                        openImage(attrs);
                        break;
                    case 636:
                        openLayout(attrs);
                        break;
                    case 661:
                        openElement((short) 661, attrs);
                        break;
                    case 690:
                        openFrame(attrs);
                        break;
                    case 730: // input
                        openInput(attrs);
                        break;
                    case 743:
                        openElement((short) 743, attrs);
                        break;
                    default:
                        // Check for special mtt-* tags
                        if (tagName.equalsIgnoreCase("mttbmnum")) {
                            // An unrecognised tag creates no node. Two names, matched without
                            // regard to case, emit generated content in its place: the first
                            // inserts the text of Manager.getLevel(), the second hands the
                            // attributes to emitHistory.
                            emitText(String.valueOf(Manager.getLevel()));
                        } else if (tagName.equalsIgnoreCase("mttreadhist")) {
                            emitHistory(attrs);
                        } else {
                            // Any other unknown tag only re-reads the stack top, so its content is
                            // attached to the current node as though the tag were absent.
                            if (!nodeStack.empty()) {
                                current = (Node) nodeStack.peek();
                            }
                        }
                        break;
                }
            }

            // Drop the current node's id if it contains characters not allowed in a name
            if (current != null && current.label != null) {
                // The label here belongs to current, the parent of any node just pushed, or the
                // new root. Characters from index 1 on must be letters, digits, '_', '-', ':' or
                // '.'. The first is not checked. For example, "#a b" fails at the space at index 2
                // and the whole label is set to null.
                for (int i = 1; i < current.label.length(); i++) {
                    char ch = current.label.charAt(i);
                    if (CharClass.isAlphanumeric(ch) || ch == '_' || ch == '-' || ch == ':'
                            || ch == '.') {
                        continue;
                    }
                    current.label = null;
                    break;
                }
            }

            // Handle end tag (flags & 2)
            if ((flags & 2) > 0) {
                // End tags never pop the last entry, so the root stays on the stack. img, br and
                // input, compared without regard to case, are skipped because their openers do not
                // push a node.
                if (nodeStack.size() > 1) {
                    if (!StringUtil.equalsIgnoreCase(tagName, "img")
                            && !StringUtil.equalsIgnoreCase(tagName, "br")
                            && !StringUtil.equalsIgnoreCase(tagName, "input")) {
                        Node stackTop = (Node) nodeStack.peek();
                        // A top node whose type name equals the tag is popped alone. The
                        // comparison uses equals and is therefore case-sensitive, unlike the name
                        // checks above.
                        if (stackTop.getTypeName() == tagName || stackTop.getTypeName().equals(tagName)) {
                            nodeStack.pop();
                        } else {
                            // Otherwise the scan goes down from the top for the nearest node whose
                            // type name equals the tag. When nothing matches, the loop ends below
                            // index 0 and pops nothing, so a stray end tag is ignored.
                            int size = nodeStack.size();
                            do {
                                if (--size < 0) {
                                    break;
                                }
                                Node checkNode = (Node) nodeStack.elementAt(size);
                                if (stackTop.getTypeName() == tagName
                                        || checkNode.getTypeName().equals(tagName)) {
                                    // Everything from the match up to the top is popped. With
                                    // [root, A, B, C] and an end tag for A, the match is at index
                                    // 1, so popCount = 4 - 1 = 3 and C, B and A are popped.
                                    int popCount = nodeStack.size() - size;
                                    while (--popCount >= 0) {
                                        nodeStack.pop();
                                    }
                                    break;
                                }
                            } while (true);
                        }
                    }
                }

                // Handle title end
                if (StringUtil.equalsIgnoreCase(tagName, "title")) {
                    // On a title end tag, every child of current with type -464 gives up its text.
                    // The cast assumes each such child is an ImageMap.
                    Node child = current.firstChild;
                    while (child != null) {
                        if (child.getType() == -464) {
                            char[] text = ((ImageMap) child).text3;
                            String titleText = text == null ? null : new String(text);
                            // The title is passed to the browser only when the request has no
                            // name yet. The node's text is cleared in either case, so it is sent at
                            // most once.
                            if (browser.request.name == null) {
                                // The title is sent as a message only while browser.request.name
                                // is null. A null text array gives a null message.
                                browser.sendMessage(titleText);
                            }
                            ((ImageMap) child).text3 = new char[0];
                        }
                        child = child.nextSibling;
                    }
                }

                // Handle html end
                if (StringUtil.equalsIgnoreCase(tagName, "html")) {
                    // The html end tag calls the inherited reset. This runs after the stack
                    // handling above, so that pop happens first.
                    reset();
                }
            }
        }
    }
}
