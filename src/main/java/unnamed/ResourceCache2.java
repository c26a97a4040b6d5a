/*
 * Wraps a record store named "PC1" that holds CacheEntry2 objects and reports reads and writes to
 * an optional Callback. get returns a copy of an entry that is not dormant and clears the stored
 * entry's data, or returns the stored entry itself when it is dormant. put marks entries dormant
 * before storing them. readString and writeString encode a nullable string as a boolean flag
 * followed by UTF text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ResourceCache2 {
   RecordCache store;
   Callback listener = null;
   public ResourceCache2(Callback listener) {
      this.store = new RmsRecordCache("PC1");
      this.listener = listener;
   }

   public final CacheEntry2 get(String key) {
      CacheEntry2 entry = (CacheEntry2)this.store.get(key);
      Object result = null;
      if(entry != null) {
         if(this.listener != null) {
            this.listener.showPage(entry.key2, entry);
         }

         // The listener has already seen the stored entry; after copying, the stored data is
         // cleared, so only the returned copy keeps it.
         if(!entry.dormant) {
            result = entry.copy();
            entry.data = null;
         } else {
            result = entry;
         }
      }

      return (CacheEntry2)result;
   }

   public final void put(CacheEntry2 entry) {
      if(this.listener != null) {
         // The listener gets the store size from before this entry is added.
         this.listener.selectItem(this.store.getSize());
      }

      entry.dormant = true;
      this.store.put(entry.key2, entry.key, entry);
      if(this.listener != null) {
         this.listener.showPage(entry.key2, entry);
      }

   }

   public final boolean contains(String key) {
      return this.store.contains(key);
   }

   /**
    * null writes a single false byte, while "ab" writes true and then writeUTF's two-byte length
    * and the two bytes; any IOException comes out unchecked through rethrow.
    */
   public static void writeString(DataOutputStream stream, String value) {
      try {
         if(value != null) {
            stream.writeBoolean(true);
            stream.writeUTF(value);
         } else {
            stream.writeBoolean(false);
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static String readString(DataInputStream stream) {
      try {
         String value = null;
         if(stream.readBoolean()) {
            value = stream.readUTF();
         }

         return value;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public ResourceCache2() {}

   // Rethrows any exception, checked ones included, without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
