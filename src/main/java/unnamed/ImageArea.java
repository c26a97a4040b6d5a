/*
 * Extends Node with a selection flag, caption, alignment, labels, a link and two optional Bounds,
 * serialized after the base fields. Each Bounds is preceded by a presence flag, so readFrom
 * creates one only when the flag is true and otherwise leaves the field as it was. The Image is
 * not serialized, so it is absent after readFrom. hitTest checks a point against bounds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageArea extends Node {
    public boolean selected = false;
    private boolean fitted = false;
    public Image image = null;
    public String caption = "";
    public int alignment = 0;
    public String moreLabel = "mttmore";
    public Bounds bounds = null;
    public Bounds clipBounds = null;
    public String link = null;

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        this.selected = dis.readBoolean();
        this.fitted = dis.readBoolean();
        this.caption = ResourceCache2.readString(dis);
        this.alignment = dis.readInt();
        this.moreLabel = ResourceCache2.readString(dis);
        this.link = ResourceCache2.readString(dis);
        // This flag says whether a bounds record follows; the same pattern repeats for clipBounds.
        boolean b = dis.readBoolean();
        if (b) {
            this.bounds = new Bounds();
            this.bounds.readFrom(dis);
        }
        b = dis.readBoolean();
        if (b) {
            this.clipBounds = new Bounds();
            this.clipBounds.readFrom(dis);
        }
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        dos.writeBoolean(this.selected);
        dos.writeBoolean(this.fitted);
        ResourceCache2.writeString(dos, this.caption);
        dos.writeInt(this.alignment);
        ResourceCache2.writeString(dos, this.moreLabel);
        ResourceCache2.writeString(dos, this.link);
        if (this.bounds != null) {
            dos.writeBoolean(true);
            this.bounds.writeTo(dos);
        } else {
            dos.writeBoolean(false);
        }
        if (this.clipBounds != null) {
            dos.writeBoolean(true);
            this.clipBounds.writeTo(dos);
            return;
        }
        dos.writeBoolean(false);
    }

    public final boolean hitTest(int mx, int my) {
        // Requires bounds to be set, since a null bounds throws NullPointerException; the right
        // and bottom edges become width and height through toRectangle.
        return this.bounds.toRectangle().contains(mx, my);
    }
}
