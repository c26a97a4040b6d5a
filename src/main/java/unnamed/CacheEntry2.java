/*
 * Holds one cached page entry on top of CacheRecord. Its string fields describe the page, but only
 * the data text goes through read and write, stored as a present flag followed by UTF text by way
 * of ResourceCache2. getSize adds up the string lengths, dispose and activate drop the data, and
 * copy builds a separate entry with every field carried over.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CacheEntry2 extends CacheRecord {
   public String data;
   public String key2;
   public String title;
   public byte priority;
   public String url;
   public int index;

   /**
    * Used only by copy, which fills every field afterwards; priority and index start at -1 until
    * then.
    */
   private CacheEntry2() {
      this.priority = -1;
      this.index = -1;
   }

   public CacheEntry2(String key2, String key, String title, byte priority, String url, String extra) {
      this.priority = -1;
      this.index = -1;
      this.key2 = key2;
      this.key = key;
      this.title = title;
      this.priority = priority;
      this.url = url;
      this.data = null;
   }

   /**
    * Returns the summed length of the non-null string fields. For example,
    * key2 "ab", title "cde" and the rest null give 5.
    */
   public final int getSize() {
      int size = 0;
      if(this.key2 != null) {
         size += this.key2.length();
      }

      if(this.title != null) {
         size += this.title.length();
      }

      if(this.url != null) {
         size += this.url.length();
      }

      if(this.key != null) {
         size += this.key.length();
      }

      if(this.data != null) {
         size += this.data.length();
      }

      return size;
   }

   /**
    * Restores only the data field from the stream; every other field keeps whatever value it
    * already held.
    */
   public final void read(DataInputStream stream) {
      this.data = ResourceCache2.readString(stream);
   }

   public final void write(DataOutputStream stream) {
      ResourceCache2.writeString(stream, this.data);
   }

   /**
    * Calls reset from CacheRecord first, then clears title and data and sets priority back to -1;
    * this method itself leaves key2, url and index as they are.
    */
   public final void dispose() {
      this.reset();
      this.title = null;
      this.priority = -1;
      this.data = null;
   }

   public final void activate() {
      this.data = null;
   }

   public final CacheEntry2 copy() {
      CacheEntry2 entry;
      (entry = new CacheEntry2()).key2 = this.key2;
      entry.title = this.title;
      entry.priority = this.priority;
      entry.url = this.url;
      entry.index = this.index;
      entry.data = this.data;
      entry.size = this.size;
      entry.key = this.key;
      entry.recordId = this.recordId;
      entry.expireTime = this.expireTime;
      entry.timestamp = this.timestamp;
      // groups receives the result of its own copy call rather than the same reference, and a null
      // groups stays null.
      if(this.groups != null) {
         entry.groups = this.groups.copy();
      } else {
         entry.groups = null;
      }

      return entry;
   }
}
