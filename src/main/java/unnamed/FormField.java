/*
 * Extends Node with string properties and an optional list of option strings, serialized after the
 * base fields in a fixed order that readFrom repeats. FormRequest submits this node's name and
 * value, and its reset copies format into value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class FormField extends Node {
    public String label2 = null;
    public String defaultValue = "0";
    public String hint = null;
    public int flags2 = 0;
    public String altText = null;
    public String name = null;
    public String selectedIndex = "0";
    public String value = null;
    public String format = "";
    public Vector options = null;

    public final void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        ResourceCache2.writeString(dos, this.label2);
        ResourceCache2.writeString(dos, this.defaultValue);
        ResourceCache2.writeString(dos, this.hint);
        dos.writeInt(this.flags2);
        ResourceCache2.writeString(dos, this.altText);
        ResourceCache2.writeString(dos, this.name);
        ResourceCache2.writeString(dos, this.selectedIndex);
        ResourceCache2.writeString(dos, this.value);
        ResourceCache2.writeString(dos, this.format);
        // A missing option list is written as count 0, which readFrom reads back without creating
        // a list.
        if (this.options == null) {
            dos.writeInt(0);
            return;
        }
        int size = this.options.size();
        dos.writeInt(size);
        for (int i = 0; i < size; i++) {
            // Each option is cast to String, so the vector must hold only strings, or writing
            // throws ClassCastException.
            ResourceCache2.writeString(dos, (String) this.options.elementAt(i));
        }
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        this.label2 = ResourceCache2.readString(dis);
        this.defaultValue = ResourceCache2.readString(dis);
        this.hint = ResourceCache2.readString(dis);
        this.flags2 = dis.readInt();
        this.altText = ResourceCache2.readString(dis);
        this.name = ResourceCache2.readString(dis);
        this.selectedIndex = ResourceCache2.readString(dis);
        this.value = ResourceCache2.readString(dis);
        this.format = ResourceCache2.readString(dis);
        int optionCount = dis.readInt();
        // A zero or negative count reads no strings and leaves options as it was.
        if (optionCount <= 0) {
            return;
        }
        this.options = new Vector(optionCount);
        for (int i = 0; i < optionCount; i++) {
            this.options.addElement(ResourceCache2.readString(dis));
        }
    }
}
