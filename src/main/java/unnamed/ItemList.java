/*
 * Wraps a Vector of nodes with index access, appending, clearing and nulling of single slots.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {
    private Vector items = new Vector();

    public final Node get(int index) {
        // An empty list gives null, but an index past the end of a non-empty list throws from
        // Vector.elementAt.
        if (this.items == null || this.items.size() == 0) {
            return null;
        }
        return (Node) this.items.elementAt(index);
    }

    public final void add(Node node) {
        this.items.addElement(node);
    }

    public final void clear() {
        this.items.removeAllElements();
    }

    public final void clearAt(Object obj, int index) {
        // The slot is nulled but kept, so size is unchanged and get can then return null.
        this.items.setElementAt(null, index);
    }

    public final int size() {
        return this.items.size();
    }
}
