/*
 * Implements ValueComparator with fixed results: compare casts its second argument to String and
 * returns -1, and compareReversed always returns -1.
 */
package unnamed;

import java.util.Vector;

public final class StringKeyComparator implements ValueComparator {

    public int rank;
    public Vector items = null;
    private String label = null;

    public final int compare(Object a, Object b) {
        String s = (String) b;
        if (s == null || !s.equals(null)) return -1;
        return 0;
    }

    public final int compareReversed(Object a, Object b) {
        return -1;
    }
}
