/*
 * Extends Node with three strings and two flags, serialized after the base fields; the field order
 * in writeTo must match readFrom. FormRequest reads text2 as the text an option submits and
 * wrapped as its selected state in multi-select lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ContainerNode extends Node {
    public String label4;
    public String text2 = null;
    public String alias;
    public boolean wrapped = false;
    public boolean multiline = false;

    public final void addChild(Node n) {
        if (n == null) {
            throw new NullPointerException();
        }
        // n becomes the first child and its sibling link is cleared, so any earlier first child is
        // no longer reached from this node.
        n.parent = this;
        this.firstChild = n;
        n.nextSibling = null;
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        ResourceCache2.writeString(dos, this.label4);
        ResourceCache2.writeString(dos, this.text2);
        ResourceCache2.writeString(dos, this.alias);
        dos.writeBoolean(this.wrapped);
        dos.writeBoolean(this.multiline);
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        this.label4 = ResourceCache2.readString(dis);
        this.text2 = ResourceCache2.readString(dis);
        this.alias = ResourceCache2.readString(dis);
        this.wrapped = dis.readBoolean();
        this.multiline = dis.readBoolean();
    }
}
