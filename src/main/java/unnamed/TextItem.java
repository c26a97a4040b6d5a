/*
 * A list control whose options are child nodes, where a child of type 343 is a group that holds
 * further options. getChildCount and getChild treat the tree as one flat sequence in which a group
 * takes one position and its children follow it; selectedIndex, offset and FormRequest's
 * submission all use those flat positions. readFrom and writeTo share a fixed field order, and
 * bounds, lastTop and defaultOption are not serialized.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextItem extends Node {
    public String name;
    public boolean multiple = false;
    public String label5 = "";
    private String selected;
    /**
     * Flat position of the chosen option; -1 means none.
     */
    public int selectedIndex = -1;
    /**
     * Flat index that FormRequest.reset copies back into selectedIndex.
     */
    public int offset = 0;
    public int depth = 0;
    private short flags3 = 0;
    public int spacing = 0;
    public int width = 0;
    public int height = 0;
    public int maxItems = 5;
    public Bounds bounds = new Bounds();
    /** Top row of the open option list at the last cursor move; -1 before the first move. */
    public int lastTop = -1;
    public Node defaultOption;

    public final int getChildCount() {
        // For example, children A, a group G with two options, and B give 1 + (1 + 2) + 1 = 5.
        Node node = this.firstChild;
        int i = 0;
        while (node != null) {
            if (node.getType() == 343) {
                i += node.getChildCount();
            }
            node = node.nextSibling;
            i++;
        }
        return i;
    }

    public final Node getChild(int index) {
        if (index < 0) {
            return null;
        }
        int i = 0;
        Node node = this.firstChild;
        while (node != null) {
            // Stops once the flat position reaches index; a group whose range covers index hands
            // the lookup to its own getChild.
            if (i >= index) {
                break;
            }
            if (node.getType() == 343) {
                // With children A, G(2 options) and B: index 1 returns G, index 2 returns G's
                // first child, and index 4 returns B.
                if (node.getChildCount() + i + 1 > index) {
                    return node.getChild(index - i - 1);
                }
                i += node.getChildCount();
            }
            node = node.nextSibling;
            i++;
        }
        // Null when index runs past the last position.
        return node;
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        ResourceCache2.writeString(dos, this.name);
        dos.writeBoolean(this.multiple);
        ResourceCache2.writeString(dos, this.label5);
        ResourceCache2.writeString(dos, this.selected);
        dos.writeInt(this.selectedIndex);
        dos.writeInt(this.offset);
        dos.writeInt(this.depth);
        dos.writeShort(this.flags3);
        dos.writeInt(this.spacing);
        dos.writeInt(this.width);
        dos.writeInt(this.height);
        dos.writeInt(this.maxItems);
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        this.name = ResourceCache2.readString(dis);
        this.multiple = dis.readBoolean();
        this.label5 = ResourceCache2.readString(dis);
        this.selected = ResourceCache2.readString(dis);
        this.selectedIndex = dis.readInt();
        this.offset = dis.readInt();
        this.depth = dis.readInt();
        this.flags3 = dis.readShort();
        this.spacing = dis.readInt();
        this.width = dis.readInt();
        this.height = dis.readInt();
        this.maxItems = dis.readInt();
    }

    public final char[] selectedText() {
        if (this.firstChild != null && this.selectedIndex >= 0) {
            try {
                // For a group, the text comes from child 0 of its first child; otherwise it comes
                // from child 0 of the selected option. Either node is cast to ImageMap.
                if (getChild(this.selectedIndex).getType() == 343) {
                    return ((ImageMap) getChild(this.selectedIndex).firstChild.getChild(0)).text3;
                }
                return ((ImageMap) getChild(this.selectedIndex).getChild(0)).text3;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
