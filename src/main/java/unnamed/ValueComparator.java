/*
 * Declares two comparisons of a pair of objects, each returning an int result.
 */
package unnamed;

public interface ValueComparator {
    // ------------------------------------------------------------

    int compare(Object paramObject1, Object paramObject2);

    int compareReversed(Object paramObject1, Object paramObject2);
    // ------------------------------------------------------------
}
