/*
 * Text-bearing tree node that stores its characters and font settings after the base node fields.
 * Its hit test is answered by its children rather than by its own bounds. The characters travel as
 * one string and are turned back into a char array on read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextNode extends Node {
    public String name = null;
    public char[] chars = null;
    public String family = null;
    public String style = null;
    public String variant = null;
    public boolean bold;
    public boolean italic;
    public int size;
    private boolean readOnly = false;

    /**
     * Sets readOnly, then walks the whole subtree depth first, setting enabled on every ImageMap
     * whose type is 464 or -464.
     */
    public final void setReadOnly(final boolean b) {
        this.readOnly = true;
        this.applyReadOnly(this);
    }

    private void applyReadOnly(final Node node) {
        if (node == null) {
            return;
        }
        if ((node.getType() == 464 || node.getType() == -464) && node instanceof ImageMap) {
            ((ImageMap)node).enabled = true;
        }
        Node c=node.firstChild;
        while (c != null) {
            this.applyReadOnly(c);
            c = c.nextSibling;
        }
    }

    public final void writeTo(final DataOutputStream out) throws IOException {
        super.writeTo(out);
        ResourceCache2.writeString(out, this.name);
        String s = null;
        // A null char array is written as a null string, and readFrom turns that back into null.
        if (this.chars != null) {
            s = new String(this.chars);
        }
        ResourceCache2.writeString(out, s);
        ResourceCache2.writeString(out, this.family);
        ResourceCache2.writeString(out, this.style);
        ResourceCache2.writeString(out, this.variant);
        out.writeBoolean(this.readOnly);
        out.writeBoolean(this.bold);
        out.writeBoolean(this.italic);
        out.writeInt(this.size);
    }

    public final void readFrom(final DataInputStream in) throws IOException {
        super.readFrom(in);
        this.name = ResourceCache2.readString(in);
        final String s = ResourceCache2.readString(in);
        this.chars = ((s == null) ? null : s.toCharArray());
        this.family = ResourceCache2.readString(in);
        this.style = ResourceCache2.readString(in);
        this.variant = ResourceCache2.readString(in);
        this.readOnly = in.readBoolean();
        this.bold = in.readBoolean();
        this.italic = in.readBoolean();
        this.size = in.readInt();
    }

    /**
     * This node's own layout is not consulted: the point hits only if some child's hitTest accepts
     * it, so a text node without children never hits.
     */
    public final boolean hitTest(int x, int y) {
        Node c = this.firstChild;
        while (c != null) {
            if (c.hitTest(x, y) == true) {
                return true;
            }
            c = c.nextSibling;
        }
        return false;
    }

}
