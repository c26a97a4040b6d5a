/*
 * Pairs a name with an optional AttributeList and serializes both after the base Node fields. A
 * boolean before the list records whether one exists, so readFrom creates an AttributeList only
 * when one was present when the data was written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NamedAttributes extends Node {
    public String name;
    public AttributeList attributes;

    public final void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        ResourceCache2.writeString(dos, this.name);
        if (this.attributes != null) {
            dos.writeBoolean(true);
            this.attributes.writeTo(dos);
            return;
        }
        dos.writeBoolean(false);
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        this.name = ResourceCache2.readString(dis);
        boolean b = dis.readBoolean();
        if (b) {
            this.attributes = new AttributeList();
            this.attributes.readFrom(dis);
        }
    }
}
