/*
 * Holds a box as left/top coordinates plus right/bottom edges, with two extra ints, and turns it
 * into a width/height Rect. readFrom and writeTo use the same six-int order, so the two must
 * change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Bounds {
    public int x;
    public int y;
    public int right;
    public int bottom;
    public int extra;
    public int fitWidth;

    public Bounds() {
    }

    public Bounds(int x, int y, int right, int bottom) {
        this.x = x;
        this.y = y;
        this.right = right;
        this.bottom = bottom;
    }

    public final Rect toRectangle() {
        // Width and height come from the edges: (10,20,50,30) becomes a Rect at 10,20 that is 40
        // wide and 10 high.
        return new Rect(this.x, this.y, this.right - this.x, this.bottom - this.y);
    }

    public final boolean isEmpty() {
        // A zero or negative extent on either axis counts as empty, for example when right equals
        // x.
        return this.right <= this.x || this.bottom <= this.y;
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        this.x = dis.readInt();
        this.y = dis.readInt();
        this.right = dis.readInt();
        this.bottom = dis.readInt();
        this.extra = dis.readInt();
        this.fitWidth = dis.readInt();
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeInt(this.x);
        dos.writeInt(this.y);
        dos.writeInt(this.right);
        dos.writeInt(this.bottom);
        dos.writeInt(this.extra);
        dos.writeInt(this.fitWidth);
    }

    public final boolean fitsWidth() {
        // A fitWidth of zero or below means there is no width to match, so the check passes.
        return this.fitWidth <= 0 || this.fitWidth == this.right;
    }
}
