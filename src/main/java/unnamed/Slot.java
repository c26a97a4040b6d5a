/*
 * Package-private record of an index, a short kind, a flag, a label and an arbitrary payload, each
 * set by the constructor and left public for later change.
 */
package unnamed;

final class Slot {
    public int index;
    public short kind;
    public boolean flagged;
    public String label;
    public Object payload;

    public Slot(int index, short kind, boolean flagged, String label, Object payload) {
        this.index = index;
        this.kind = kind;
        this.flagged = flagged;
        this.label = label;
        this.payload = payload;
    }
}
