/*
 * A message posted through EventQueue: a code, the url used for listener filtering, a key, and
 * optional args or extra text. Both compare methods give 0 when the value is a string equal to the
 * message's key, and -1 otherwise, including when the value is null.
 */
package unnamed;

import java.util.Vector;

public final class StoredMessage implements ValueComparator {
   protected String url = null;
   private String key = null;
   protected int code;
   protected Vector args = null;
   protected String extra = null;

   private StoredMessage(int code, String url, String key) {
      this.code = code;
      this.url = url;
      this.key = key;
      CacheUtil.nextIdString();
   }

   public final int compare(Object message, Object value) {
      StoredMessage stored = (StoredMessage)message;
      String text;
      return (text = (String)value) != null && text.equals(stored.key)?0:-1;
   }

   public final int compareReversed(Object message, Object value) {
      StoredMessage stored = (StoredMessage)message;
      String text;
      return (text = (String)value) != null && text.equals(stored.key)?0:-1;
   }

   protected StoredMessage(int code, String url, String key, byte unused) {
      this(code, url, key);
   }
}
