/*
 * Tree node linked through parent, first-child and next-sibling references, with a short type
 * code, optional layout bounds, a shared style and raw byte slots. readFrom and writeTo stream a
 * node and its whole subtree in one fixed order, choosing the Java class of each child from its
 * type code. Subclasses append their own fields after calling the base method. Styles equal under
 * sameAs are written once and later referred to by pool index, through a static pool that must be
 * reset before and cleared after each tree pass. Flag bits record validity, checked state and a
 * cached resolved result.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Node {
    public Node parent = null;
    public Node nextSibling = null;
    public Node firstChild = null;
    /**
     * Tokens produced by parseWords; the Vector is created on the first token and only appended to
     * in this class.
     */
    public Vector words = null;
    public String label = null;
    public String text = null;
    Bounds layout = null;
    /**
     * readFrom overwrites this default with the type read from the stream; getTypeName treats a
     * negative code and its positive form alike.
     */
    public short type = 765;
    /**
     * Style object that several nodes may reference; on write it is matched against the pool so
     * equal styles are stored only once.
     */
    public CssStyle shared = null;
    /**
     * Bit set holding FLAG_VALID, FLAG_CHECKED, FLAG_RESOLVED and FLAG_DIRTY, written and read as
     * one raw byte.
     */
    private byte flags = 0;
    /**
     * Per-type byte slots whose count and defaults come from the constructor chosen in readFrom;
     * an empty slot is written with length 0 and comes back as null.
     */
    public byte[][] data = null;
    /**
     * Static and shared by every node, so style numbers in the stream refer to whichever pass last
     * reset it; pool order is what the references point to.
     */
    private static Vector sharedPool = null;
    private static byte FLAG_VALID = 1;
    private static byte FLAG_CHECKED = 2;
    private static byte FLAG_RESOLVED = 4;
    private static byte FLAG_DIRTY = 8;
    public String jsNode;
    public String pageDescription;

    public Node() {
        super();
    }

    /**
     * Sets the type and allocates count null byte slots, which readFrom replaces only when the
     * stream carries at least one slot.
     */
    public Node(short tag, int count) {
        this();
        this.type = tag;
        this.data = new byte[count][];
    }


    /**
     * Only the names jsnode and pd are stored; any other name is ignored.
     */
    public final void setAttribute(final String name, final String value) {
        if ("jsnode".equals(name)) {
            jsNode = value;
        } else if ("pd".equals(name)) {
            pageDescription = value;
        }
    }

    public final boolean isValid() {
        if ((flags & FLAG_VALID) == FLAG_VALID) {
            return true;
        }
        return false;
    }

    /**
     * Walks up the parent chain recursively: hidden equal to 1 on this node's style or on any
     * ancestor's style disables the node, while a node with no style and no parent is enabled.
     */
    public final boolean isEnabled() {
        if (shared != null) {
            if (shared.hidden == 1) {
                return false;
            }
        }
        if (parent != null) {
            if (parent.isEnabled() == false) {
                return false;
            }
        }
        return true;
    }

    public final void setValid(boolean value) {
        if (value == true) {
            flags |= FLAG_VALID;
        } else {
            flags &= ~FLAG_VALID;
        }
    }

    public final boolean isChecked() {
        if ((flags & FLAG_CHECKED) == FLAG_CHECKED) {
            return true;
        }
        return false;
    }

    public final void setChecked(boolean value) {
        if (value == true) {
            flags |= FLAG_CHECKED;
        } else {
            flags &= ~FLAG_CHECKED;
        }
    }

    /**
     * Once the resolved bit is set this returns true without rechecking; a false result is
     * recomputed on every call. Each call that gets past that cached check sets the dirty bit,
     * whatever the outcome.
     */
    public final boolean checkResolved() {
        if ((flags & FLAG_RESOLVED) == FLAG_RESOLVED) {
            return true;
        }
        boolean b = false;
        switch (this.type) {
        case -246:
        case 246:
            // Nodes of type -246 or 246 must be TextNode instances, as readFrom builds them; any
            // other class here throws ClassCastException.
            TextNode tn = (TextNode)this;
            // Text counts as resolved only when it has characters or a jsNode value and also has
            // at least one child.
            if ((tn.chars != null || tn.jsNode != null) && this.firstChild != null) {
                b = true;
            }
            break;
        case -576:
        case -111:
        case 111:
        case -456:
        case 137:
        case 132:
        case 257:
        case 296:
        case 121:
        case 83:
        case 196:
        case 376:
        case 493:
        case 1000:
            b = true;
            break;
        case -730:
            // Type -730 must be an InputField; it resolves unless its inputType is 3.
            InputField input = (InputField)this;
            if (input.inputType != 3) {
                b = true;
            }
            break;
        case -568:
        case 568:
            // an image directly inside a text node is not resolved on its own
            if (this.parent == null || (this.parent.type != -246 && this.parent.type != 246)) {
                b = true;
            }
            break;
        }
        if (b == true) {
            this.flags |= FLAG_RESOLVED;
        } else {
            this.flags &= ~FLAG_RESOLVED;
        }
        this.flags |= FLAG_DIRTY;
        return b;
    }

    /**
     * Null is refused with NullPointerException, so layout is null only before the first
     * assignment or after readFrom finds no bounds in the stream.
     */
    public final void setLayout(Bounds layout) {
        if (layout == null) {
            throw new NullPointerException();
        }
        this.layout = layout;
    }

    /**
     * Gives this node the new bounds, then grows each ancestor's bottom edge in place while it
     * lies above the child's. For example, a child bottom of 120 under a parent at 100 raises the
     * parent to 120 and then checks the grandparent; a parent already at 130, or one with no
     * layout, stops the walk.
     */
    public final void propagateLayout(Bounds childLayout) {
        Node node = this;
        Bounds parentLayout = childLayout;
        while (true) {
            node.setLayout(parentLayout);
            if (node.parent == null) {
                break;
            }
            parentLayout = node.parent.layout;
            if (parentLayout == null) {
                break;
            }
            if (parentLayout.bottom < node.layout.bottom) {
                parentLayout.bottom = node.layout.bottom;
                // Moving up reassigns the parent its own bounds on the next pass, which leaves
                // them unchanged.
                node = node.parent;
            } else {
                break;
            }
        }
    }

    public final Bounds getLayout() {
        return layout;
    }

    /**
     * True only when a layout is set and its rectangle contains the point; subclasses may override
     * this to answer from their children instead.
     */
    public boolean hitTest(int x, int y) {
        if (layout != null) {
            if (layout.toRectangle().contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    public final Node getParent() {
        return parent;
    }

    /**
     * Appends at the end after walking the whole sibling chain, so adding n children one by one
     * costs quadratic time in total.
     */
    public void addChild(Node node) {
        Node c;
        if (node == null) {
            throw new NullPointerException();
        }
        node.parent = this;
        if (this.firstChild == null) {
            this.firstChild = node;
        } else {
            c = this.firstChild;
            while (c.nextSibling != null) {
                c = c.nextSibling;
            }
            c.nextSibling = node;
        }
        // Clearing nextSibling cuts off any siblings the added node still pointed to, so only that
        // single node joins the list.
        node.nextSibling = null;
    }

    /**
     * Unlinks node from this node's direct children by identity and returns it, or returns null
     * when it is not a direct child.
     */
    public final Node removeChild(Node node) {
        Node pp;
        Node p;
        if (node == null) {
            throw new NullPointerException();
        }
        if (this.firstChild == null) {
            return null;
        }
        if (this.firstChild == node) {
            this.firstChild = this.firstChild.nextSibling;
            return node;
        }
        // pp trails p by one so that the predecessor's link can skip over the match.
        pp = this.firstChild;
        p = this.firstChild.nextSibling;
        while (p != null) {
            if (p == node) {
                pp.nextSibling = p.nextSibling;
                p.nextSibling = null;
                return node;
            }
            pp = p;
            p = p.nextSibling;
        }
        return null;
    }

    /**
     * Breaks every sibling link before dropping firstChild, so the detached children no longer
     * reach one another.
     */
    public final void removeAllChildren() {
        Node c;
        Node t;
        c = this.firstChild;
        while (c != null) {
            t = c;
            c = c.nextSibling;
            t.nextSibling = null;
        }
        this.firstChild = null;
    }

    public int getChildCount() {
        int n = 0;
        for (Node c = this.firstChild; c != null; c = c.nextSibling) {
            n++;
        }
        return n;
    }

    /**
     * Zero-based: a negative index, or one at or past the child count, returns null; for example,
     * index 3 with two children runs off the end and yields null.
     */
    public Node getChild(int index) {
        if (index < 0) {
            return null;
        }
        int n = 0;
        Node c = this.firstChild;
        while (c != null && n < index) {
            c = c.nextSibling;
            n++;
        }
        return c;
    }

    public final void setType(short tag) {
        this.type = tag;
    }

    public final int getType() {
        return type;
    }

    public String getTypeName() {
        // The absolute value makes a negative code and its positive twin, such as -246 and 246,
        // report the same name.
        return TagCodes.nameOf(Math.abs(this.type));
    }

    /**
     * Splits on space, tab, newline and carriage return and appends each non-empty trimmed token
     * to words. t stays set after a separator, so a run of separators adds at most one token: for
     * "a  b" the first space adds a, the second is skipped, b resets t, and the trailing check
     * adds b.
     */
    public final void parseWords(String value) {
        StringBuffer token = new StringBuffer();
        String t = null;
        char c;
        int n = 0;
        while (n < value.length()) {
            switch (c = value.charAt(n)) {
            case '\t':
            case '\n':
            case '\r':
            case ' ':
                if (t == null) {
                    t = token.toString().trim();
                    if (t.length() > 0) {
                        if (words == null) {
                            words = new Vector(1);
                        }
                        words.addElement(t);
                    }
                    token.setLength(0);
                }
                break;
            default:
                t = null;
                token.append(c);
            }
            n++;
        }
        // The last token has no separator after it, so it is flushed here.
        if (token.length() > 0) {
            t = token.toString().trim();
            if (t.length() > 0) {
                if (words == null) {
                    words = new Vector(1);
                }
                words.addElement(t);
            }
            token.setLength(0);
        }
    }

    /**
     * Must run before a tree is read or written, since readFrom and writeTo index into the pool
     * without creating it.
     */
    public static void resetSharedPool() {
        if (sharedPool == null) {
            sharedPool = new Vector();
        } else {
            sharedPool.removeAllElements();
        }
    }

    /**
     * Called after a pass so the pool's styles are no longer referenced from this class.
     */
    public static void clearSharedPool() {
        if (sharedPool != null) {
            sharedPool.removeAllElements();
            sharedPool = null;
        }
    }

    /**
     * Reads fields in the exact order writeTo writes them: type, label, flags, text, optional
     * bounds, style reference, children, jsNode, pd and data slots. Subclasses read their own
     * fields after this returns, so each subclass order must match its writeTo counterpart.
     */
    public void readFrom(DataInputStream in) throws IOException {
        boolean ib;
        boolean end;
        int count;
        Node child;
        Node prev;
        boolean first;
        short tag;
        type = in.readShort();
        label = ResourceCache2.readString(in);
        flags = in.readByte();
        text = ResourceCache2.readString(in);
        ib = in.readBoolean();
        if (ib == true) {
            layout = new Bounds();
            layout.readFrom(in);
        }
        // style reference: negative = new style follows, positive = 1-based pool index, zero = none
        tag = in.readShort();
        // A new style is appended to the pool in the same order the writer appended it, so later
        // positive references land on the matching entry.
        if (tag < 0) {
            shared = new CssStyle();
            shared.readFrom(in);
            sharedPool.addElement(shared);
        } else if (tag > 0) {
            // For example, reference 1 means the first style appended during this pass, stored at
            // pool index 0.
            shared = (CssStyle)sharedPool.elementAt(tag - 1);
        } else {
            shared = null;
        }
        // True when at least one child follows; each child is then preceded by its type code and
        // followed by a flag saying whether another child comes after it.
        end = in.readBoolean();
        if (end == true) {
            prev = null;
            first = true;
            end = false;
            do {
                try {
                    child = null;
                    // This code only picks the Java class and default slots; the child's own
                    // readFrom reads the type again from the stream and overwrites the one set
                    // here.
                    tag = in.readShort();
                    switch (tag) {
                    case -937:
                    case -924:
                    case -661:
                    case -547:
                    case -471:
                    case -281:
                    case -266:
                    case -220:
                    case -138:
                    case -67:
                    case 12:
                    case 17:
                    case 29:
                    case 34:
                    case 53:
                    case 67:
                    case 69:
                    case 107:
                    case 108:
                    case 127:
                    case 138:
                    case 187:
                    case 192:
                    case 197:
                    case 201:
                    case 202:
                    case 203:
                    case 212:
                    case 215:
                    case 217:
                    case 220:
                    case 224:
                    case 243:
                    case 266:
                    case 281:
                    case 313:
                    case 320:
                    case 326:
                    case 389:
                    case 392:
                    case 427:
                    case 435:
                    case 462:
                    case 484:
                    case 547:
                    case 552:
                    case 661:
                    case 743:
                        child = new Node();
                        break;
                    case -730:
                        child = new InputField();
                        break;
                    // Preset slot values stay only if the stream later carries a slot count of
                    // zero or less for this child, since readFrom otherwise replaces the whole
                    // array.
                    case -576:
                        child = new Node((short)-576, 2);
                        child.data[1] = CodecUtils.booleanToBytes(false);
                        break;
                    case -568:
                        child = new ImageNode();
                        break;
                    case -548:
                        child = new Node((short)-548, 1);
                        break;
                    case -527:
                        child = new Node((short)-527, 3);
                        child.data[0] = CodecUtils.stringToBytes("ontimer");
                        child.data[1] = CodecUtils.stringToBytes("onenterforward");
                        break;
                    case -497:
                        child = new Node((short)-497, 3);
                        child.data[1] = CodecUtils.booleanToBytes(false);
                        child.data[2] = CodecUtils.stringToBytes("GET");
                        break;
                    case -464:
                    case 464:
                        child = new ImageMap();
                        break;
                    case -456:
                        child = new Node((short)-576, 2);
                        break;
                    case -391:
                        child = new Node((short)-391, 1);
                        break;
                    case -369:
                        child = new Node((short)-369, 1);
                        break;
                    case -356:
                        child = new ContainerNode();
                        break;
                    case -326:
                        child = new Node((short)-326, 2);
                        break;
                    case -246:
                        child = new TextNode();
                        break;
                    case -235:
                        child = new Node((short)-235, 1);
                        break;
                    case -224:
                        child = new NamedAttributes();
                        break;
                    case -222:
                        child = new Node((short)-222, 3);
                        child.data[2] = CodecUtils.booleanToBytes(false);
                        break;
                    case -111:
                        child = new TextItem();
                        break;
                    case -74:
                        child = new Node((short)-74, 3);
                        break;
                    case -39:
                        child = new Node((short)-39, 9);
                        child.data[2] = CodecUtils.booleanToBytes(false);
                        child.data[3] = CodecUtils.booleanToBytes(false);
                        break;
                    case 74:
                        child = new Node((short)74, 2);
                        break;
                    case 83:
                        child = new ImageMap((short)83, 0);
                        break;
                    case 111:
                        child = new TextItem();
                        break;
                    case 112:
                        child = new Node((short)112, 16);
                        child.data[1] = CodecUtils.intToBytes(1);
                        child.data[2] = CodecUtils.intToBytes(1);
                        child.data[3] = CodecUtils.intToBytes(0);
                        child.data[4] = CodecUtils.intToBytes(0);
                        child.data[5] = CodecUtils.intToBytes(0);
                        child.data[6] = CodecUtils.intToBytes(0);
                        child.data[9] = CodecUtils.stringToBytes("#ffffff");
                        child.data[10] = CodecUtils.stringToBytes("#000000");
                        child.data[11] = CodecUtils.intToBytes(0);
                        child.data[12] = CodecUtils.intToBytes(0);
                        child.data[13] = CodecUtils.intToBytes(0);
                        child.data[14] = CodecUtils.booleanToBytes(false);
                        child.data[15] = CodecUtils.booleanToBytes(false);
                        break;
                    case 121:
                        child = new ImageMap((short)121, 3);
                        child.data[0] = CodecUtils.stringToBytes("");
                        child.data[2] = CodecUtils.booleanToBytes(false);
                        break;
                    case 132:
                        child = new ImageArea();
                        break;
                    case 137:
                        child = new ImageMap((short)137, 2);
                        break;
                    case 149:
                        child = new Node((short)149, 4);
                        child.data[3] = CodecUtils.booleanToBytes(false);
                        break;
                    case 158:
                        child = new Node((short)158, 1);
                        break;
                    case 177:
                        child = new Node((short)177, 2);
                        child.data[1] = CodecUtils.intToBytes(0);
                        break;
                    case 180:
                        child = new Node((short)180, 3);
                        break;
                    case 196:
                        child = new ImageMap((short)196, 3);
                        child.data[0] = CodecUtils.intToBytes(0);
                        break;
                    case 207:
                        child = new Node((short)207, 1);
                        break;
                    case 227:
                        child = new Node((short)227, 2);
                        child.data[0] = CodecUtils.intToBytes(0);
                        child.data[1] = CodecUtils.intToBytes(0);
                        break;
                    case 242:
                        child = new Node((short)242, 2);
                        child.data[0] = CodecUtils.booleanToBytes(false);
                        child.data[1] = CodecUtils.intToBytes(1);
                        break;
                    case 244:
                        child = new Node((short)244, 1);
                        break;
                    case 246:
                        child = new TextNode();
                        break;
                    case 257:
                        child = new ImageMap((short)257, 1);
                        child.data[0] = CodecUtils.booleanToBytes(false);
                        break;
                    case 259:
                        child = new FormRequest();
                        break;
                    case 282:
                        child = new Node((short)282, 2);
                        child.data[1] = CodecUtils.intToBytes(-1);
                        break;
                    case 284:
                        child = new Node((short)284, 5);
                        break;
                    case 295:
                        child = new Node((short)295, 2);
                        break;
                    case 296:
                        child = new ImageMap((short)296, 3);
                        child.data[0] = CodecUtils.stringToBytes("");
                        child.data[2] = CodecUtils.booleanToBytes(false);
                        break;
                    case 325:
                        child = new Node((short)325, 3);
                        break;
                    case 343:
                        child = new Node((short)343, 2);
                        break;
                    case 356:
                        child = new ContainerNode();
                        break;
                    case 376:
                        child = new ImageMap((short)376, 2);
                        child.data[0] = CodecUtils.stringToBytes("");
                        break;
                    case 424:
                        child = new Node((short)424, 2);
                        break;
                    case 425:
                        child = new Node((short)425, 1);
                        break;
                    case 474:
                        child = new Node((short)474, 2);
                        break;
                    case 493:
                        child = new FormField();
                        break;
                    case 568:
                        child = new ImageNode();
                        break;
                    case 636:
                        child = new Node((short)636, 10);
                        break;
                    case 690:
                        child = new Node((short)690, 9);
                        break;
                    case 763:
                        child = new ImageMap((short)763, 4);
                        child.data[0] = CodecUtils.stringToBytes("");
                        child.data[1] = CodecUtils.stringToBytes("");
                        child.data[2] = CodecUtils.longToBytes(0L);
                        child.data[3] = CodecUtils.longToBytes(0L);
                        break;
                    case 765:
                        child = new UrlPayload();
                        break;
                    case 1000:
                        child = new Node((short)1000, 6);
                        child.data[3] = CodecUtils.intToBytes(0);
                        child.data[4] = CodecUtils.intToBytes(0);
                        child.data[5] = CodecUtils.intToBytes(0);
                        break;
                    // An unlisted code creates no child and reads no continuation flag, so the
                    // loop repeats or stops according to the flag left by the previous child.
                    default:
                        break;
                    }
                    // Children are linked in stream order, each pointing back to this node, and
                    // the first one becomes firstChild.
                    if (child != null) {
                        child.readFrom(in);
                        if (prev != null) {
                            prev.nextSibling = child;
                        }
                        prev = child;
                        prev.parent = this;
                        if (first) {
                            this.firstChild = prev;
                            first = false;
                        }
                        end = in.readBoolean();
                    }
                } catch (Exception ex) {
                    // Every exception raised while reading a child, including runtime errors,
                    // surfaces as an IOException that carries the original exception's text.
                    throw new IOException("Exception " + ex.toString());
                }
            } while (end);
        }
        jsNode = ResourceCache2.readString(in);
        pageDescription = ResourceCache2.readString(in);
        // The slot count is one signed byte; a count of zero or less leaves data exactly as the
        // constructor set it.
        count = in.readByte();
        if (count > 0) {
            this.data = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = in.readInt();
                // A zero length leaves the slot null, matching writeTo, which writes both null and
                // empty slots as length 0.
                if (length > 0) {
                    data[i] = new byte[length];
                    // The whole slot is filled before the next field is read.
                    in.readFully(data[i]);
                }
            }
        }
    }

    /**
     * Writes this node and, recursively, its whole subtree in the order readFrom expects;
     * subclasses append their own fields after calling this. The shared pool must already exist,
     * as TreeStore.writeTree arranges.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeShort(this.type);
        ResourceCache2.writeString(out, this.label);
        out.writeByte(this.flags);
        ResourceCache2.writeString(out, this.text);
        if (this.layout != null) {
            out.writeBoolean(true);
            this.layout.writeTo(out);
        } else {
            out.writeBoolean(false);
        }
        if (this.shared != null) {
            // The first style equal to this one writes -1 followed by the style itself, and later
            // equal ones write pool index plus one; for example, two nodes with equal styles
            // produce -1 with style data, then 1.
            Object[] found = Node.findOrAddShared(Node.sharedPool, this.shared);
            if (found != null) {
                Boolean b = (Boolean)found[1];
                if (!b) {
                    out.writeShort(-1);
                    this.shared.writeTo(out);
                } else {
                    out.writeShort(((Integer)found[2]).shortValue() + 1);
                }
            }
        } else {
            out.writeShort(0);
        }
        Node child = this.firstChild;
        if (child != null) {
            out.writeBoolean(true);
            while (child != null) {
                // The type goes out here for the reader's choice of class and again at the start
                // of child.writeTo.
                out.writeShort(child.type);
                child.writeTo(out);
                if (child.nextSibling != null) {
                    out.writeBoolean(true);
                } else {
                    out.writeBoolean(false);
                }
                child = child.nextSibling;
            }
        } else {
            out.writeBoolean(false);
        }
        ResourceCache2.writeString(out, this.jsNode);
        ResourceCache2.writeString(out, this.pageDescription);
        if (this.data != null && this.data.length != 0) {
            // The slot count is written as one byte and read back as a signed value.
            out.writeByte(this.data.length);
            for (int i = 0; i < this.data.length; ++i) {
                if (this.data[i] == null || this.data[i].length == 0) {
                    out.writeInt(0);
                } else {
                    out.writeInt(this.data[i].length);
                    out.write(this.data[i], 0, this.data[i].length);
                }
            }
        } else {
            out.writeByte(0);
        }
    }

    /**
     * Returns a three-element array: the matching or added style, whether it was already in the
     * pool, and its index. Matching uses sameAs, and the first equal entry wins. With a null style
     * or null pool only element 0 is set and nothing is added.
     */
    public static Object[] findOrAddShared(Vector pool, CssStyle obj) {
        int n = 0;
        Object[] found = new Object[3];
        if (obj == null || pool == null) {
            found[0] = obj;
            return found;
        }
        CssStyle s = null;
        n = 0;
        while (n < pool.size()) {
            s = (CssStyle)pool.elementAt(n);
            if (s.sameAs(obj)) {
                found[0] = s;
                found[1] = new Boolean(true);
                found[2] = new Integer(n);
                return found;
            }
            ++n;
        }
        // Reached only after a full scan with no match, so the style is appended at index n, the
        // old pool size.
        if (n == pool.size()) {
            pool.addElement(obj);
            found[0] = obj;
            found[1] = new Boolean(false);
            found[2] = new Integer(n);
        }
        return found;
    }

    /**
     * Refreshes each child subtree in order; the base node has no state of its own to refresh.
     */
    public void refresh() {
        for (Node c = this.firstChild; c != null; c = c.nextSibling) {
            c.refresh();
        }
    }
}
