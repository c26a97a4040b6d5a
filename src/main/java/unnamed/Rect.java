/*
 * Keeps an integer rectangle in public fields that callers may change directly. The four-value
 * constructor, the copying constructor and set all route through setBounds, and contains and
 * equals read the fields as they stand at call time.
 */
package unnamed;

/**
 * A mutable rectangle: position and size.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public Rect(Rect r) {
        set(r);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set(Rect r) {
        setBounds(r.x, r.y, r.width, r.height);
    }

    public final boolean contains(int px, int py) {
        // Half-open on the right and bottom: with x=10 and width=5, px 10 through 14 are inside
        // and 15 is not, and a zero or negative size contains no point.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }
}
