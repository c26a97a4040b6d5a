/*
 * Holds one pending string and inserts it at the caret of a TextField or TextBox. setPendingText
 * stores the text and marks the helper active; state starts at -1, which isActive reports as
 * inactive. insertPendingText reads the target's constraints, contents, caret and capacity, and
 * trims the text to fit. It returns -2 for other target types or for non-numeric text aimed at a
 * numeric input, otherwise 0.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInserter {
   private static int state = -1;
   private static String pendingText = "";

   public static boolean isActive() {
      switch(state) {
      case -1:
         return false;
      default:
         return true;
      }
   }

   public static boolean setPendingText(String text) {
      pendingText = text;
      state = 1;
      return true;
   }

   public static String getPendingText() {
      return pendingText;
   }

   public static int insertPendingText(Object target) {
      // A null pending string inserts nothing and still returns 0.
      if(pendingText != null) {
         String text = pendingText;
         int constraints;
         String current;
         int caret;
         int maxSize;
         if(target instanceof TextField) {
            TextField field;
            constraints = (field = (TextField)target).getConstraints();
            current = field.getString();
            caret = field.getCaretPosition();
            maxSize = field.getMaxSize();
         } else {
            if(!(target instanceof TextBox)) {
               return -2;
            }

            TextBox box;
            constraints = (box = (TextBox)target).getConstraints();
            current = box.getString();
            caret = box.getCaretPosition();
            maxSize = box.getMaxSize();
         }

         // cut the text down to the room left in the input
         if(pendingText.length() > maxSize - current.length()) {
            // Example: maxSize 20 with 15 characters present keeps only the first 5 pending
            // characters.
            text = text.substring(0, maxSize - current.length());
         }

         // Masked value 2 is TextField.NUMERIC; such inputs get only text that
         // StringUtil.isNumeric accepts.
         if((constraints & TextField.CONSTRAINT_MASK) == 2 && !StringUtil.isNumeric(text)) {
            return -2;
         }

         if(target instanceof TextField) {
            ((TextField)target).insert(text, caret);
         } else if(target instanceof TextBox) {
            ((TextBox)target).insert(text, caret);
         }
      }

      return 0;
   }
}
