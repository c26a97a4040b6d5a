/*
 * Matches an item PairComparator against a two-string array. compareReversed gives 0 only when the
 * item's type is 2 and its pair's first two elements equal the array's two strings. It gives -1 in
 * every other case, and compare always gives -1.
 */
package unnamed;

final class PairComparator implements ValueComparator {
   public int type;
   public ArgList pair;

   public final int compare(Object item, Object value) {
      return -1;
   }

   public final int compareReversed(Object item, Object value) {
      if(item != null && value != null) {
         PairComparator comparator = (PairComparator)item;
         String[] parts;
         String first = (parts = (String[])value)[0];
         String second = parts[1];
         if(comparator.type == 2) {
            ArgList pair = comparator.pair;
            String pairFirst = (String)pair.get(0);
            String pairSecond = (String)pair.get(1);
            // A null first string in the array makes equals throw; a null pair element simply
            // fails the match.
            if(first.equals(pairFirst) && second.equals(pairSecond)) {
               return 0;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }
}
