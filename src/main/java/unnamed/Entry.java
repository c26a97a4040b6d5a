/*
 * Sizes a record by the char lengths of its key, attribute name and token, counting null as 0.
 * Only the token goes to the stream, so key and attributeName must be set again after read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A record of the CSS store (TokenStore, RMS "CC1"): the style sheet text kept under its URL.
 */
public final class Entry extends CacheRecord {
   public String attributeName;
   public String token;
   public boolean running;

   public final int getSize() {
      int size = 0;
      if(this.key != null) {
         size += this.key.length();
      }

      if(this.attributeName != null) {
         size += this.attributeName.length();
      }

      if(this.token != null) {
         size += this.token.length();
      }

      return size;
   }

   public final void read(DataInputStream stream) {
      this.token = ResourceCache2.readString(stream);
   }

   public final void write(DataOutputStream stream) {
      ResourceCache2.writeString(stream, this.token);
   }

   public final void dispose() {
      this.reset();
      this.token = null;
      this.attributeName = null;
   }

   public final void activate() {
      // Drops only the token text; key and attributeName are left as they are.
      this.token = null;
   }
}
