/*
 * Turns a stream of parsed tag events into the browser's node tree. handleTag is the only entry
 * point: under lock it maps the tag name to a numeric code. For a start event it refreshes current
 * from the top of nodeStack and hands off to a builder, which makes a typed node from the
 * attribute codes, attaches it under current and usually pushes it. For an end event it pops the
 * stack but keeps the bottom entry. The shared state is current, nodeStack, baseUrl (used to
 * resolve URLs) and the browser, whose root, caches and event list several builders fill.
 */
package unnamed;

/**
 * Builds a node tree from tag events: each start tag adds a node under the node on top of
 * nodeStack and pushes it, and each end tag pops one. Attribute names and tag names are matched
 * through TagCodes.codeOf, so every case label is a code, not a literal name.
 */
public final class WmlTagHandler extends HtmlParser {
    /**
     * Stores the browser that the builders read and fill: its root, cacheA, cacheB, cacheC,
     * events, request and its ready and closed flags. nodeStack, current, baseUrl and lock are
     * inherited.
     */
    public WmlTagHandler(Download browser) {
        this.browser = browser;
    }

    /**
     * Pushes a node that carries only a type and makes it current. handleTag uses this for tags
     * that need no attributes stored.
     */
    private void addBareNode(short type) {
        Node current = new Node();
        current.setType(type);
        // With no current node, the new node gets no parent, but it is still pushed and becomes
        // current.
        if (this.current != null)
            this.current.addChild(current);
        this.current = current;
        nodeStack.push(current);
    }

    private void addCodedNode(int id, AttributeList atrs) {
        // handleTag passes only 456 or 576 here, so the node type is -576 for code 576 and -456
        // for code 456.
        Node current = new Node((id == 576) ? (short) -576 : (short) -456, 2);
        // Slot 1 is a false flag that no attribute in this method changes. Slot 0 is set only when
        // attribute 215 is present.
        current.data[1] = CodecUtils.booleanToBytes(false);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                // Attributes other than 215 are ignored, and when 215 appears more than once the
                // last value is kept.
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 215:
                        current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                }
            }
        }
        if (this.current != null)
            this.current.addChild(current);
        this.current = current;
        nodeStack.push(current);
    }

    /**
     * Builds a text node whose characters are the URL from attribute 1099, resolved against
     * baseUrl with spaces escaped. It does not assign current, so the next start tag finds it
     * through the stack peek in handleTag.
     */
    private void addEncodedTextNode(AttributeList atrs) {
        TextNode current = new TextNode();
        current.setType((short) -246);
        if (atrs != null) {
            String value = null;
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 1099:
                        // The value is trimmed first, so the protocol check and the resolution
                        // both see it without surrounding blanks.
                        value = atrs.valueAt(n).trim();
                        value = UrlHelper.resolveUrl(value, UrlHelper.getProtocolType(value), baseUrl);
                        // Spaces in the resolved URL are escaped as %20
                        int length = value.length();
                        StringBuffer buffer = new StringBuffer();
                        // For example "a b c" becomes "a%20b%20c". Every other character is copied
                        // unchanged.
                        for (int i = 0; i < length; i++) {
                            if (value.charAt(i) == ' ') {
                                buffer.append("%20");
                            } else {
                                buffer.append(value.charAt(i));
                            }
                        }
                        value = buffer.toString();
                        current.chars = value == null ? null : value.toCharArray();
                }
            }
        }
        if (this.current != null)
            this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Builds a three-slot node: attribute 274 fills slot 0, 425 fills slot 1 and 329 sets text.
     * Slot 2 is a false flag set before the loop and never changed here.
     */
    private void addParamNode(AttributeList atrs) {
        Node current = new Node((short) -222, 3);
        current.data[2] = CodecUtils.booleanToBytes(false);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 274:
                        current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 425:
                        current.data[1] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 329:
                        current.text = atrs.valueAt(n);
                        break;
                }
            }
        }
        if (this.current != null)
            this.current.addChild(current);
        nodeStack.push(current);
    }

    private void addGoNode(AttributeList atrs) {
        // Slot 0 will hold the resolved target URL from attribute 1099, slot 1 a flag and slot 2 a
        // method string.
        Node current = new Node((short) -497, 3);
        current.data[1] = CodecUtils.booleanToBytes(false);
        // Slot 2 stays "GET" unless attribute 316 supplies another value.
        current.data[2] = CodecUtils.stringToBytes("GET");
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 56:
                        // A value that StringUtil.equals matches to "true" sets the flag; anything
                        // else writes false. If the attribute repeats, the last occurrence
                        // decides.
                        if (StringUtil.equals(atrs.valueAt(n), "true"))
                            current.data[1] = CodecUtils.booleanToBytes(true);
                        else
                            current.data[1] = CodecUtils.booleanToBytes(false);

                        break;
                    case 316:
                        current.data[2] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 1099:
                        // Slot 0 stores what resolveUrlPlus returns for the raw value and baseUrl,
                        // not the raw attribute itself.
                        current.data[0] = CodecUtils.stringToBytes(UrlHelper.resolveUrlPlus(atrs.valueAt(n), baseUrl));
                }
            }
        }
        if (this.current != null) {
            this.current.addChild(current);
        }
        nodeStack.push(current);
    }

    /**
     * Builds an ImageNode of type -568 from src (218), title (223), height (421), width (650) and
     * attribute 93. It is attached under current and pushed, but it does not become current.
     */
    private void addLinkNode(AttributeList atrs) {
        ImageNode link = new ImageNode();
        link.setType((short) -568);

        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 93:
                        String url = atrs.valueAt(n);
                        // Backslashes become forward slashes, so img\a.gif becomes img/a.gif. The
                        // rewritten value is stored back into atrs, so any later reader of the
                        // list sees it too.
                        url = url.replace('\\', '/');
                        atrs.setValue(n, url);
                        // alt receives the URL resolved against baseUrl. This is the only
                        // assignment to alt in this method.
                        link.alt = UrlHelper.resolveUrlPlus(atrs.valueAt(n), this.baseUrl);
                        break;
                    case 218:
                        link.src = atrs.valueAt(n);
                        break;
                    case 223:
                        link.title = atrs.valueAt(n);
                        break;
                    case 421:
                        // A non-numeric height or width is ignored, like the size fields in
                        // addInputNode.
                        try {
                            link.height = Integer.parseInt(atrs.valueAt(n));
                        } catch (NumberFormatException e) {
                        }
                        break;
                    case 650:
                        try {
                            link.width = Integer.parseInt(atrs.valueAt(n));
                        } catch (NumberFormatException e) {
                        }
                        break;
                }
            }
        }

        if (current != null) {
            this.current.addChild(link);
        }
        // Only links whose alt is non-null at this point are added to browser.cacheA. Attaching
        // and pushing happen either way.
        if (link.alt != null) {
            browser.cacheA.add(link);
        }
        nodeStack.push(link);
    }

    /**
     * Builds an InputField from its attributes and copies defaultValue into value when value is
     * empty. It attaches the field under current, adds it to browser.cacheB and pushes it without
     * making it current.
     */
    private void addInputNode(AttributeList atrs) {
        InputField input_field = new InputField();
        input_field.setType((short) -730);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 215:
                        input_field.title2 = atrs.valueAt(n);
                        break;
                    case 415:
                        // Both 415 and 507 write defaultValue. The 415 value passes through
                        // ContentSniffer.encode while the 507 value is stored raw, so when both
                        // appear the one later in the list wins.
                        input_field.defaultValue = ContentSniffer.encode(atrs.valueAt(n));
                        break;
                    case 274:
                        // kind keeps the raw string even when it matches none of the codes below.
                        input_field.kind = atrs.valueAt(n);
                        // Maps the kind string to an input type number; an unknown kind leaves
                        // inputType at its initial value.
                        switch (TagCodes.codeOf(input_field.kind)) {
                        case 71:
                            input_field.inputType = 0;
                            break;
                        case 164:
                            input_field.inputType = 2;
                            break;
                        case 221:
                            input_field.inputType = 3;
                            break;
                        case 321:
                            input_field.inputType = 8;
                            break;
                        case 365:
                            input_field.inputType = 7;
                            break;
                        case 423:
                            input_field.inputType = 1;
                            break;
                        case 464:
                            input_field.inputType = 9;
                            break;
                        case 543:
                            input_field.inputType = 5;
                            break;
                        case 560:
                            input_field.inputType = 4;
                            break;
                        case 580:
                            input_field.inputType = 6;
                            break;
                        default:
                        }
                        break;
                    case 507:
                        input_field.defaultValue = atrs.valueAt(n);
                        break;
                    case 764:
                        try {
                            // A value Long.parseLong rejects leaves maxSize as it was. Here any
                            // Exception is swallowed, while the fileSize case below catches only
                            // NumberFormatException.
                            input_field.maxSize = Long.parseLong(atrs.valueAt(n));
                        } catch (Exception e) {
                        }
                        break;
                    case 24:
                        try {
                            input_field.fileSize = Long.parseLong(atrs.valueAt(n));
                        } catch (NumberFormatException e) {
                        }
                        break;
                    case 166:
                        input_field.constraints = atrs.valueAt(n);
                        break;
                    case 223:
                        input_field.label3 = atrs.valueAt(n);
                        break;
                    case 329:
                        input_field.text = atrs.valueAt(n);
                        break;
                    case 617:
                        input_field.description = atrs.valueAt(n);
                        break;
                    case 873:
                        input_field.hint = atrs.valueAt(n);
                        break;
                    // Attribute 93 fills two fields: placeholder keeps the raw value and error
                    // gets it resolved against baseUrl.
                    case 93:
                        input_field.placeholder = atrs.valueAt(n);
                        input_field.error = UrlHelper.resolveUrlPlus(atrs.valueAt(n), baseUrl);
                        break;
                }
            }
        }
        // No attribute case above sets value, so this step decides it from defaultValue. For
        // example, a null or empty value with defaultValue "abc" becomes "abc", while a non-empty
        // value is kept.
        if (input_field.value == null || input_field.value.length() == 0) {
            if (input_field.defaultValue != null) {
                input_field.value = input_field.defaultValue;
            }
        }
        if (current != null) {
            this.current.addChild(input_field);
        }
        // Every input field goes into browser.cacheB, whether or not it was attached to a parent.
        browser.cacheB.add(input_field);
        nodeStack.push(input_field);
    }

    /**
     * Builds a ContainerNode of type -356: attribute 215 sets label4, 415 sets text2 and 496 sets
     * alias. After attaching and pushing it, the method may record an offset in its parent.
     */
    private void addChoiceNode(AttributeList atrs) {
        ContainerNode select = new ContainerNode();
        select.setType((short) -356);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 215:
                        select.label4 = atrs.valueAt(n);
                        break;
                    case 415:
                        select.text2 = atrs.valueAt(n);
                        break;
                    case 496:
                        select.alias = atrs.valueAt(n);
                        break;
                }
            }
        }
        if (current != null) {
            this.current.addChild(select);
        }
        nodeStack.push(select);
        // When wrapped is set and the parent has type -111 (the type addSelectNode gives its
        // TextItem), the parent's offset becomes its child count minus one. For example, a parent
        // with three children gets offset 2. The cast depends on type -111 being used only for
        // TextItem nodes.
        if (select.wrapped) {
            Node node = select.getParent();
            if (node.getType() == -111) {
                ((TextItem) node).offset = node.getChildCount() - 1;
            }
        }
    }

    /**
     * Builds a two-slot node with attribute 475 in slot 0 and 49 in slot 1. Neither slot gets a
     * default before the loop.
     */
    private void addVarNode(AttributeList atrs) {
        Node current = new Node((short) -326, 2);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 49:
                        current.data[1] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 475:
                        current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                }
            }
        }
        if (this.current != null)
            this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Builds a one-slot node of type -369: attribute 415 fills slot 0 and 329 sets text.
     * addRefreshNode and addNewContextNode use the same layout.
     */
    private void addNoopNode(AttributeList atrs) {
        Node current = new Node((short) -369, 1);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 415:
                        current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 329:
                        current.text = atrs.valueAt(n);
                        break;
                }
            }
        }
        if (this.current != null)
            this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Builds a TextItem of type -111 holding name (215), label5 (415), text (329) and multiple
     * (133). It goes into browser.cacheB as well as the tree.
     */
    private void addSelectNode(AttributeList atrs) {
        TextItem select = new TextItem();
        select.setType((short) -111);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 215:
                        select.name = atrs.valueAt(n);
                        break;
                    case 415 :
                        select.label5 = atrs.valueAt(n);
                        break;
                    case 329 :
                        select.text = atrs.valueAt(n);
                        break;
                    case 133:
                        // equalsIgnoreCase makes "TRUE" and "true" both set multiple; any other
                        // value, including null, clears it.
                        select.multiple = "true".equalsIgnoreCase(atrs.valueAt(n));
                }
            }
        }
        if (current != null) this.current.addChild(select);
        browser.cacheB.add(select);
        nodeStack.push(select);
    }

    /**
     * Same layout as addNoopNode with type -235. Slot 0 has no default, so it is filled only when
     * 415 is present.
     */
    private void addRefreshNode(AttributeList atrs) {
        Node current = new Node((short) -235, 1);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 415:
                        current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 329:
                        current.text = atrs.valueAt(n);
                        break;
                }
            }
        }
        if (this.current != null)
            this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Same layout as addNoopNode with type -391; 415 goes to slot 0 and 329 to text.
     */
    private void addNewContextNode(AttributeList atrs) {
        Node current = new Node((short) -391, 1);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 415:
                        current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 329:
                        current.text = atrs.valueAt(n);
                        break;
                }
            }
        }
        if (this.current != null)
            this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Builds an ImageArea of type 132 holding caption (239), link (274), moreLabel (429) and
     * selected (516). It is used only while the browser is not ready.
     */
    private void addEventNode(AttributeList atrs) {
        ImageArea onevent = new ImageArea();
        onevent.setType((short) 132);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 239:
                        onevent.caption = atrs.valueAt(n);
                        break;
                    case 274:
                        onevent.link = atrs.valueAt(n);
                        break;
                    case 429:
                        onevent.moreLabel = atrs.valueAt(n);
                        break;
                    case 516:
                        // Only the exact string "true" sets selected, so "TRUE" leaves it false,
                        // unlike the multiple flag in addSelectNode.
                        onevent.selected = (atrs.valueAt(n).equals("true"));
                }
            }
        }
        // When browser.ready is true, the node is discarded: it is not attached, pushed or added
        // to browser.events.
        if (!this.browser.ready) {
            this.current.addChild(onevent);
            nodeStack.push(onevent);
            if (this.browser != null)
               this.browser.events.addElement(onevent);
        }
    }

    /**
     * Builds an ImageMap of type -464 whose text3 comes from attribute 507. addChild is called
     * with no null check, so current must be non-null here, as in the other ImageMap builders
     * below.
     */
    private void addTextNode(AttributeList attrs) {
        ImageMap text = new ImageMap();
        text.setType((short) -464);
        if (attrs != null) {
            for (int n = 0, size = attrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(attrs.nameAt(n))) {
                    case 507:
                        String value = attrs.valueAt(n);
                        // A null value leaves text3 null instead of an empty array.
                        text.text3 = value == null ? null : value.toCharArray();
                        break;
                }
            }
        }
        this.current.addChild(text);
        nodeStack.push(text);
    }

    /**
     * Builds an ImageMap of type 137: attribute 1099 goes to slot 0 as given, without resolution
     * against baseUrl, 215 goes to slot 1 and 507 gives text3.
     */
    private void addBreakNode(AttributeList atrs) {
        ImageMap current = new ImageMap((short) 137, 2);
        if (atrs != null) {
            String value = null;
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 1099:
                        value = atrs.valueAt(n);
                        current.data[0] = CodecUtils.stringToBytes(value);
                        break;
                    case 507:
                        value = atrs.valueAt(n);
                        current.text3 = value == null ? null : value.toCharArray();
                        break;
                    case 215:
                        value = atrs.valueAt(n);
                        current.data[1] = CodecUtils.stringToBytes(value);
                        break;
                }
            }
        }
        this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Type 257 with one slot holding a false flag that no attribute here changes; only 507, which
     * gives text3, is read.
     */
    private void addParagraphNode(AttributeList atrs) {
        ImageMap current = new ImageMap((short) 257, 1);
        current.data[0] = CodecUtils.booleanToBytes(false);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 507:
                        String value = atrs.valueAt(n);
                        current.text3 = value == null ? null : value.toCharArray();
                        break;
                }
            }
        }
        this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Type 376 with two slots: slot 0 starts as an empty string and 415 replaces it, 1099 fills
     * slot 1 unresolved, and 507 gives text3.
     */
    private void addPreTextNode(AttributeList atrs) {
        ImageMap current = new ImageMap((short) 376, 2);
        current.data[0] = CodecUtils.stringToBytes("");
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 507:
                        String value = atrs.valueAt(n);
                        current.text3 = value == null ? null : value.toCharArray();
                        break;
                    case 1099:
                        current.data[1] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 415:
                        current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                }
            }
        }
        this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Same attribute handling as addPreTextNode with type 296, plus a third slot holding false
     * that no attribute changes.
     */
    private void addFieldTextNode(AttributeList atrs) {
        ImageMap current = new ImageMap((short) 296, 3);
        current.data[0] = CodecUtils.stringToBytes("");
        current.data[2] = CodecUtils.booleanToBytes(false);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 507:
                        String value = atrs.valueAt(n);
                        current.text3 = value == null ? null : value.toCharArray();
                        break;
                    case 1099:
                        current.data[1] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 415:
                        current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                }
            }
        }
        this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Same slots, defaults and attribute codes as addFieldTextNode, but with type 121.
     */
    private void addNoteNode(AttributeList atrs) {
        ImageMap current = new ImageMap((short) 121, 3);
        current.data[0] = CodecUtils.stringToBytes("");
        current.data[2] = CodecUtils.booleanToBytes(false);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 507:
                        String value = atrs.valueAt(n);
                        current.text3 = value == null ? null : value.toCharArray();
                        break;
                    case 415:
                        current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 1099:
                        current.data[1] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                }
            }
        }
        this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * An ImageMap of type 83 with no data slots. Attribute 429 supplies text3, and dirty is set
     * whether or not it was present.
     */
    private void addLineBreakNode(AttributeList atrs) {
        ImageMap current = new ImageMap((short) 83, 0);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 429:
                        String value = atrs.valueAt(n);
                        current.text3 = value == null ? null : value.toCharArray();
                        break;
                }
            }
        }
        current.dirty = true;
        this.current.addChild(current);
        nodeStack.push(current);
    }

    /**
     * Builds a four-slot ImageMap of type 763: slot 0 stays an empty string, slot 1 holds the URL
     * from 558, slot 2 a long from 357, slot 3 a long zero, and 482 sets label. With no current
     * node it becomes the browser root. A non-empty URL is also written to the secondary record
     * store.
     */
    private void addSoundNode(AttributeList atrs) {
        Node current = new ImageMap((short) 763, 4);
        current.data[0] = CodecUtils.stringToBytes("");
        current.data[1] = CodecUtils.stringToBytes("");
        current.data[2] = CodecUtils.longToBytes(0L);
        current.data[3] = CodecUtils.longToBytes(0L);
        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 482:
                        current.label = atrs.valueAt(n);
                        break;
                    case 558:
                        current.data[1] = CodecUtils.stringToBytes(atrs.valueAt(n));
                        break;
                    case 357:
                        // A non-numeric value is not caught here: NumberFormatException leaves
                        // this method and handleTag before the node is attached.
                        current.data[2] = CodecUtils.longToBytes(Long.parseLong(atrs.valueAt(n)));
                }
            }
        }
        if (this.current == null) {
            browser.setRoot(current);
        }
        else {
            this.current.addChild(current);
        }

        nodeStack.push(current);
        // The URL is read back from slot 1, and the store write is skipped when it decodes to null
        // or an empty string.
        String url = CodecUtils.bytesToString(current.data[1]);
        if (url != null && !url.equals("")) {
            try {
                // The URL's UTF-8 bytes are stored under the fixed record key 2097154, then the
                // store is reopened through a fresh getSecondaryStore call. Any failure is
                // printed, and tag handling continues.
                IndexedRecordStore store = RmsUtil.getSecondaryStore();
                byte[] bytes = CodecUtils.encodeUtf8(url);
                store.putBytes(2097154, bytes, true);
                RmsUtil.getSecondaryStore().reopen();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a six-slot node of type 1000. It matches attribute names by literal string, ignoring
     * case, instead of through TagCodes, so "URL" and "url" both fill slot 0.
     */
    private void addSnapshotNode(AttributeList atrs) {
        Node current = new Node((short) 1000, 6);
        // Slots 3, 4 and 5 default to the int 0. When width, height or id is present, that slot
        // holds the value's string bytes instead.
        current.data[4] = CodecUtils.intToBytes(0);
        current.data[3] = CodecUtils.intToBytes(0);
        current.data[5] = CodecUtils.intToBytes(0);

        if (atrs != null) {
            for (int n = 0, size = atrs.size(); n < size; n++) {
                String name = atrs.nameAt(n);
                if (name.equalsIgnoreCase("url")) {
                    current.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                } 
                else if (name.equalsIgnoreCase("title")) {
                    current.data[1] = CodecUtils.stringToBytes(atrs.valueAt(n));
                }
                else if (name.equalsIgnoreCase("imgsrc")) {
                    current.data[2] = CodecUtils.stringToBytes(atrs.valueAt(n));
                }
                else if (name.equalsIgnoreCase("width")) {
                    current.data[3] = CodecUtils.stringToBytes(atrs.valueAt(n));
                }
                else if (name.equalsIgnoreCase("height")) {
                    current.data[4] = CodecUtils.stringToBytes(atrs.valueAt(n));
                }
                else if (name.equalsIgnoreCase("id")) {
                    current.data[5] = CodecUtils.stringToBytes(atrs.valueAt(n));
                }
            }
        }
        // Without a current node the snapshot becomes the browser root; otherwise it is a child of
        // current. Either way it is pushed.
        if (this.current == null) {
            browser.setRoot(current);
        }
        else {
            this.current.addChild(current);
        }
        nodeStack.push(current);
    }

    /**
     * Builds a three-slot ImageMap of type 196: 507 gives text3, 415 slot 1, 18 slot 2 and 513
     * slot 0. It is attached and pushed only when its flags share a bit with the manager's
     * version.
     */
    private void addImageNode(AttributeList atrs) {
        ImageMap current = new ImageMap((short) 196, 3);
        // Slot 0 starts as the int 0; attribute 513 replaces it with the item's type flags, which the
        // version test below checks.
        current.data[0] = CodecUtils.intToBytes(0);
        if (atrs != null) {
            String value = null;
            for (int n = 0, size = atrs.size(); n < size; n++) {
                switch (TagCodes.codeOf(atrs.nameAt(n))) {
                    case 507:
                        value = atrs.valueAt(n);
                        current.text3 = value == null ? null : value.toCharArray();
                        break;
                    case 18:
                        value = atrs.valueAt(n);
                        current.data[2] = CodecUtils.stringToBytes(value);
                        break;
                    case 415:
                        value = atrs.valueAt(n);
                        current.data[1] = CodecUtils.stringToBytes(value);
                        break;
                    case 513:
                        // Slot 0 holds the type, slot 1 the action and slot 2 the tooltip, as
                        // PageLoader2 builds the same item; 513 throws on a non-numeric value.
                        current.data[0] = CodecUtils.shortToBytes(Short.parseShort(atrs.valueAt(n)));
                        break;
                }
            }
        }
        // The node is only kept when its flags match the running version
        if ((Manager.instance().getVersion() & CodecUtils.readShort(current.data[0], 0)) != 0) {
            // For example, version 6 with flags 2 gives 6 & 2 = 2, so the item is attached. Flags
            // 1 gives 0, and the item is neither attached nor pushed.
            this.current.addChild(current);
            nodeStack.push(current);
        }
    }

    /**
     * Handles one tag event: type bit 1 builds a node, bit 2 pops one, and a type with both bits
     * does both in the same call. It returns at once when there is no browser or the browser is
     * closed.
     */
    public final void handleTag(String szTag, AttributeList atrs, short type) {
        if (browser == null || browser.closed) return;
        // The whole event runs under lock, so the peek, the build and the pop never interleave
        // with another handleTag call.
        synchronized (lock) {
            int id = TagCodes.codeOf(szTag);
            // bit 1 marks a tag start, bit 2 a tag end
            if ((type & 1) > 0) {
                // current is reset from the top of the stack before every start tag, so a builder
                // that pushed without assigning current still becomes the parent of the next tag.
                // With an empty stack, the previous current is kept.
                if (!nodeStack.empty()) {
                    current = (Node) nodeStack.peek();
                }
                switch (id) {
                case 27:
                    addTextNode(atrs);
                    break;
                case 39: {
                    // A card has nine slots: 0 from attribute 482, 1 the title, 4, 5, 6 and 8 URLs
                    // resolved against baseUrl, 7 from attribute 245, and 2 and 3 false flags.
                    Node cardNode = new Node((short) -39, 9);
                    cardNode.data[2] = CodecUtils.booleanToBytes(false);
                    cardNode.data[3] = CodecUtils.booleanToBytes(false);
                    if (atrs != null) {
                        for (int n = 0, size = atrs.size(); n < size; n++) {
                            switch (TagCodes.codeOf(atrs.nameAt(n))) {
                            case 194:
                                cardNode.data[4] = CodecUtils.stringToBytes(UrlHelper.resolveUrlPlus(atrs.valueAt(n), baseUrl));
                                break;
                            case 195:
                                cardNode.data[5] = CodecUtils.stringToBytes(UrlHelper.resolveUrlPlus(atrs.valueAt(n), baseUrl));
                                break;
                            case 215: {
                                String title = atrs.valueAt(n);
                                cardNode.data[1] = CodecUtils.stringToBytes(title);
                                // The title is sent through browser.sendMessage only when
                                // browser.request has no name yet.
                                if (browser.request.name == null) {
                                    browser.sendMessage(title);
                                }
                                break;
                            }
                            case 245:
                                cardNode.data[7] = CodecUtils.stringToBytes(atrs.valueAt(n));
                                break;
                            case 357:
                                cardNode.data[6] = CodecUtils.stringToBytes(UrlHelper.resolveUrlPlus(atrs.valueAt(n), baseUrl));
                                break;
                            case 482:
                                cardNode.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                                // label is the 482 value with "#" in front, so "home" gives
                                // "#home".
                                cardNode.label = new StringBuffer("#").append(atrs.valueAt(n)).toString();
                                break;
                            case 499:
                                cardNode.data[8] = CodecUtils.stringToBytes(UrlHelper.resolveUrlPlus(atrs.valueAt(n), baseUrl));
                                break;
                            }
                        }
                    }
                    if (current != null) {
                        this.current.addChild(cardNode);
                    }
                    // Cards go into browser.cacheC and are pushed, but current changes only at the
                    // next start tag.
                    browser.cacheC.add(cardNode);
                    nodeStack.push(cardNode);
                    break;
                }
                case 67:
                    addBareNode((short) -67);
                    break;
                case 74: {
                    // Three slots: 329 goes to slot 0, 32 to slot 1 and 705 to slot 2, none with a
                    // default.
                    Node node = new Node((short) -74, 3);
                    if (atrs != null) {
                        for (int n = 0, size = atrs.size(); n < size; n++) {
                            switch (TagCodes.codeOf(atrs.nameAt(n))) {
                            case 32:
                                node.data[1] = CodecUtils.stringToBytes(atrs.valueAt(n));
                                break;
                            case 329:
                                node.data[0] = CodecUtils.stringToBytes(atrs.valueAt(n));
                                break;
                            case 705:
                                node.data[2] = CodecUtils.stringToBytes(atrs.valueAt(n));
                                break;
                            }
                        }
                    }
                    if (current != null) {
                        this.current.addChild(node);
                    }
                    nodeStack.push(node);
                    break;
                }
                case 83:
                    addLineBreakNode(atrs);
                    break;
                case 111:
                    addSelectNode(atrs);
                    break;
                case 121:
                    addNoteNode(atrs);
                    break;
                case 132:
                    addEventNode(atrs);
                    break;
                case 137:
                    addBreakNode(atrs);
                    break;
                case 138:
                    addBareNode((short) -138);
                    break;
                case 196:
                    addImageNode(atrs);
                    break;
                // Codes 213 and 730 both build an input field of type -730.
                case 213:
                case 730:
                    addInputNode(atrs);
                    break;
                case 220:
                    addBareNode((short) -220);
                    break;
                case 222:
                    addParamNode(atrs);
                    break;
                case 224: {
                    NamedAttributes attributeNode = new NamedAttributes();
                    attributeNode.setType((short) -224);
                    // Keeps the raw attribute list with the tag name and becomes current for
                    // later children.
                    attributeNode.name = szTag;
                    attributeNode.attributes = atrs;
                    if (current != null) {
                        current.addChild(attributeNode);
                    }
                    current = attributeNode;
                    nodeStack.push(attributeNode);
                    break;
                }
                case 235:
                    addRefreshNode(atrs);
                    break;
                case 246:
                    addEncodedTextNode(atrs);
                    break;
                case 257:
                    addParagraphNode(atrs);
                    break;
                // Code 265 reuses type -67, so by type its node is indistinguishable from one
                // built for code 67.
                case 265:
                    addBareNode((short) -67);
                    break;
                case 266:
                    addBareNode((short) -266);
                    break;
                case 281:
                    addBareNode((short) -281);
                    break;
                case 296:
                    addFieldTextNode(atrs);
                    break;
                case 326:
                    addVarNode(atrs);
                    break;
                case 356:
                    addChoiceNode(atrs);
                    break;
                case 369:
                    addNoopNode(atrs);
                    break;
                case 376:
                    addPreTextNode(atrs);
                    break;
                case 391:
                    addNewContextNode(atrs);
                    break;
                // Both codes share addCodedNode, which picks the node type from the code.
                case 456:
                case 576:
                    addCodedNode(id, atrs);
                    break;
                case 471:
                    addBareNode((short) -471);
                    break;
                case 497:
                    addGoNode(atrs);
                    break;
                case 527: {
                    // Slots 0 and 1 are fixed strings set before the attributes are read. Only
                    // attribute 274 changes anything, filling slot 2, and the node joins
                    // browser.cacheC after being pushed.
                    Node postFieldNode = new Node((short) -527, 3);
                    postFieldNode.data[0] = CodecUtils.stringToBytes("ontimer");
                    postFieldNode.data[1] = CodecUtils.stringToBytes("onenterforward");
                    if (atrs != null) {
                        for (int n = 0, size = atrs.size(); n < size; n++) {
                            switch (TagCodes.codeOf(atrs.nameAt(n))) { 
                            case 274:
                                postFieldNode.data[2] = CodecUtils.stringToBytes(atrs.valueAt(n));
                                break;
                            }
                        }
                    }
                    if (current != null) {
                        this.current.addChild(postFieldNode);
                    }
                    nodeStack.push(postFieldNode);
                    browser.cacheC.add(postFieldNode);
                    break;
                }
                case 547:
                    addBareNode((short) -547);
                    break;
                case 548: {
                    // Every start of tag 548 passes a new one-slot node to browser.setRoot. The
                    // node is still attached under current when current is not null.
                    Node rootNode = new Node((short) -548, 1);
                    browser.setRoot(rootNode);
                    if (current != null) {
                        this.current.addChild(rootNode);
                    }
                    nodeStack.push(rootNode);
                    break;
                }
                case 568:
                    addLinkNode(atrs); 
                    break;
                case 661:
                    addBareNode((short) -661);
                    break;
                case 763:
                    addSoundNode(atrs);
                    break;
                case 924:
                    addBareNode((short) -924);
                    break;
                case 937:
                    addBareNode((short) -937);
                    break;
                default:
                    // Codes with no case above are checked by literal tag name, ignoring case.
                    // mttsnapshot builds and pushes a node, while mttbmnum only emits the value of
                    // Manager.getLevel() as text.
                    if (szTag.equalsIgnoreCase("mttsnapshot")) {
                        addSnapshotNode(atrs);
                    }
                    else if (szTag.equalsIgnoreCase("mttbmnum")) {
                        emitText(String.valueOf(Manager.getLevel()));
                    }
                    else if (szTag.equalsIgnoreCase("mttreadhist")) {
                        emitHistory(atrs);
                    }
                    else {
                        // Keep an unrecognized tag with its name and attributes
                        UrlPayload tagNode = new UrlPayload();
                        tagNode.setType((short) 765);
                        tagNode.setUrl(szTag);
                        tagNode.payload = atrs;
                        if (current != null) {
                            current.addChild(tagNode);
                        }
                        // The kept tag becomes current and is pushed, so content up to its end tag
                        // nests under it.
                        current = tagNode;
                        nodeStack.push(current);
                    }
                }
            }
            // An end event pops one node but never the last, so the bottom entry of nodeStack
            // survives every end tag.
            if ((type & 2) > 0) {
                // nodeStack is also locked on its own here, so code that synchronizes only on the
                // stack sees the size check and the pop as one step.
                synchronized (nodeStack) {
                    if (nodeStack.size() > 1) {
                        nodeStack.pop();
                    }
                }
                // Closing tag 548 ends parsing: after the stack pop, parsing is cleared and
                // popElement is called.
                if (TagCodes.codeOf(szTag) == 548) {
                    parsing = false;
                    popElement();
                }
            }
        }
    }
}
