/*
 * Singleton response listener that routes each HttpRequest to a PageLoader bucket chosen by the
 * request's key. One bucket is held as the current bucket under currentKey, where "-1" means no
 * key has claimed it, and other keys get their own bucket in buckets. Responses and headers go to
 * the selected bucket, while list and text events go to the shared PageLoader instance. evict and
 * evictExpired drop buckets whose last activity time has passed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SessionCache implements ResponseListener {
   private String currentKey;
   private PageLoader currentBucket;
   private Hashtable buckets;
   private static SessionCache instance = null;

   private SessionCache() {
      this.currentKey = "-1";
      this.currentBucket = null;
      this.buckets = new Hashtable();
      this.currentBucket = new PageLoader();
   }

   protected static SessionCache getInstance() {
      if(instance == null) {
         instance = new SessionCache();
      }

      return instance;
   }

   public final void onResponse(HttpRequest request) {
      byte[] bytes = null;
      if(request != null) {
         request.getResponseBytes();
         // A non-secure request always proceeds, and a secure one proceeds only when it is done or
         // its raw bytes are non-empty; otherwise the response is ignored.
         if(!request.isSecure() || request.isDone() || (bytes = request.getRawBytes()) != null && bytes.length != 0) {
            Object[] selection;
            if((selection = this.selectBucket(request)) != null) {
               PageLoader bucket = (PageLoader)selection[0];
               boolean isNew = true;
               // The isNew flag from the selection is passed on only for kind 51. Every other
               // request is treated as new.
               if(request.getKind() == 51) {
                  isNew = ((Boolean)selection[1]).booleanValue();
               }

               boolean notReady = ((Boolean)selection[2]).booleanValue();
               // Resource cache memory is checked before the bucket handles the response.
               Manager.instance().getResourceCache().ensureMemory();
               bucket.handleResponse(request, isNew, notReady);
            }
         }
      }
   }

   public final void onEventList(int event, HttpRequest request, Vector args) {
      PageLoader loader;
      (loader = PageLoader.getInstance()).dispatchEvent(event, request, args);
   }

   public final void onEventText(int event, HttpRequest request, String text) {
      PageLoader loader;
      (loader = PageLoader.getInstance()).reportStatus(event, request, text);
   }

   // Returns the bucket for the request's key, whether it was newly created, and whether the response is not ready yet
   private synchronized Object[] selectBucket(HttpRequest request) {
      Object[] selection = new Object[3];
      boolean notReady = false;
      if(!request.isResponseReady()) {
         notReady = true;
      }

      String key = request.getKey();
      boolean isNew = false;
      PageLoader bucket;
      // The first request after a reset claims the current bucket, flushing it, and records its
      // key. For keys "a", "b", "a": "a" claims the current bucket (new), "b" gets a new table
      // bucket (new), and the second "a" reuses the current bucket (not new).
      if(this.currentKey.equals("-1")) {
         isNew = true;
         bucket = this.currentBucket;
         bucket.renewAndFlush();
         bucket = this.currentBucket;
         this.currentKey = key;
      } else if(this.currentKey.equals(key)) {
         bucket = this.currentBucket;
      } else if(this.buckets.containsKey(key)) {
         bucket = (PageLoader)this.buckets.get(key);
      } else {
         bucket = new PageLoader();
         bucket.renewAndFlush();
         this.buckets.put(key, bucket);
         isNew = true;
      }

      selection[0] = bucket;
      selection[1] = new Boolean(isNew);
      selection[2] = new Boolean(notReady);
      return selection;
   }

   /**
    * The current bucket is renewed and kept for the next key to claim, while a table bucket is
    * reset and removed. Both checks run, so a key present in both places gets both treatments.
    */
   protected final synchronized void evict(String key) {
      if(key != null) {
         Object entry = null;
         if(this.currentKey.equals(key)) {
            this.currentBucket.renew();
            this.currentKey = "-1";
         }

         if(this.buckets.containsKey(key)) {
            PageLoader bucket;
            (bucket = (PageLoader)this.buckets.remove(key)).reset();
         }

      }
   }

   /**
    * A bucket counts as expired once the current time passes its getLastActivity value. Keys are
    * gathered first and evicted after the enumeration ends, so the table is not changed while it
    * is being walked.
    */
   protected final void evictExpired() {
      long now = System.currentTimeMillis();
      if(this.currentKey != "-1" && now > this.currentBucket.getLastActivity()) {
         this.evict(this.currentKey);
      }

      if(this.buckets != null && this.buckets.size() > 0) {
         Object first = null;
         Object second = null;
         ArgList expired = new ArgList();
         Enumeration keys = this.buckets.keys();

         while(keys.hasMoreElements()) {
            String key;
            if(now > ((PageLoader)this.buckets.get(key = (String)keys.nextElement())).getLastActivity()) {
               expired.add(key);
            }
         }

         for(int i = 0; i < expired.size(); ++i) {
            this.evict((String)expired.get(i));
         }

      }
   }

   /**
    * Headers go straight to the selected bucket's handleDownload, without the secure or done
    * checks that onResponse applies.
    */
   public final void onHeaders(HttpRequest request, Vector headers) {
      Object[] selection = null;
      request.getResponseBytes();
      if((selection = this.selectBucket(request)) != null) {
         PageLoader bucket;
         (bucket = (PageLoader)selection[0]).handleDownload(request, headers);
      }
   }
}
