/*
 * Static helpers for the caching layer. Two synchronized counters hand out increasing id strings,
 * and joinKey builds "prefix#suffix" keys. expiryOf turns a request's Cache-Control or Expires
 * header into an absolute expiry time in milliseconds, and indexOfPrefix encodes how a name
 * matches the names listed by ServerGateway.
 */
package unnamed;

public final class CacheUtil {
   private static int nextId = 0;
   private static int nextSeq = 0;

   /**
    * Synchronized so two threads never receive the same number; the first call returns "1", the
    * next "2".
    */
   protected static synchronized String nextIdString() {
      return String.valueOf(++nextId);
   }

   protected static synchronized String nextSeqString() {
      return String.valueOf(++nextSeq);
   }

   /**
    * A null prefix becomes empty, so joinKey(null, "x") gives "#x"; a null suffix is appended by
    * StringBuffer as the text "null".
    */
   public static String joinKey(String prefix, String suffix) {
      if(prefix == null) {
         prefix = "";
      }

      StringBuffer buffer = new StringBuffer(200);
      buffer.append(prefix).append('#').append(suffix);
      return buffer.toString();
   }

   // Reads the seconds after '=' as milliseconds, 65535 when missing or malformed
   private static long parseMaxAge(String directive) {
      long maxAge = 65535L;
      if(directive != null && directive.length() > 0) {
         int index;
         if((index = directive.indexOf('=')) >= 0) {
            try {
               // Appending a comma guarantees indexOf(',') finds one, so "max-age=60, private"
               // becomes "60" and then 60000 ms. A non-numeric value throws inside the try and
               // maxAge stays 65535.
               directive = directive.substring(index + 1) + ",";
               directive = directive.substring(0, directive.indexOf(',')).trim();
               maxAge = Long.parseLong(directive);
               maxAge *= 1000L;
            } catch (Exception e) {
               ;
            }
         }

         return maxAge;
      } else {
         return 65535L;
      }
   }

   /**
    * Long.MAX_VALUE marks "no expiry found". "no-cache" gives 0 and wins over any max-age in the
    * same header, and s-maxage is used only when the text "max-age" is absent.
    */
   protected static long expiryOf(HttpRequest request) {
      long expiry = 9223372036854775807L;
      String header;
      if((header = request.getHeader("cache-control")) != null) {
         String directive = header.toLowerCase().trim();
         if(directive.indexOf("no-cache") >= 0) {
            expiry = 0L;
         } else if(directive.indexOf("max-age") >= 0) {
            expiry = System.currentTimeMillis() + parseMaxAge(directive);
         } else if(directive.indexOf("s-maxage") >= 0) {
            expiry = System.currentTimeMillis() + parseMaxAge(directive);
         }
      }

      // Expires is read only when Cache-Control produced nothing; a missing or unparsable date, or
      // one not above zero, leaves Long.MAX_VALUE.
      if(expiry == 9223372036854775807L) {
         header = request.getHeader("Expires");
         long expires = 0L;

         try {
            expires = StringUtil.parseDate(header);
         } catch (Exception e) {
            ;
         }

         if(expires > 0L) {
            expiry = expires;
         }
      }

      return expiry;
   }

   /**
    * The result packs the index and the kind of match: an exact match at index i gives i*3+1 and a
    * substring match gives i*3+2. For example, "ab.cd" against names[1] "cd" gives 5. The first
    * index that matches wins, and 0 means no names, a null name or no match.
    */
   public static int indexOfPrefix(String name) {
      String[] names;
      if((names = ServerGateway.listNames()) != null && name != null) {
         int count;
         if((count = names.length) == 0) {
            return 0;
         } else {
            for(int i = 0; i < count; ++i) {
               if(name.equals(names[i])) {
                  return i * 3 + 1;
               }

               if(name.indexOf(names[i]) >= 0) {
                  return i * 3 + 2;
               }
            }

            return 0;
         }
      } else {
         return 0;
      }
   }
}
