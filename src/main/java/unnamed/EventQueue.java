/*
 * Queues StoredMessage objects through EventDispatcher and delivers them to PageListener
 * listeners. Each listener is registered with a url filter kept in pendingKeys. dispatch checks
 * the url, and the code's bucket against the listener's types, then maps the code to one listener
 * call, reading args by position. Any failure inside dispatch, such as a bad cast or a short
 * argument list, is caught, and that message is dropped.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class EventQueue extends EventDispatcher {
   /**
    * Maps each listener to its url filter; an empty string matches every url.
    */
   private Hashtable pendingKeys = new Hashtable(5);

   /**
    * The message carries extra text, which dispatch hands to setStatus for codes 5000 and above.
    */
   protected final void enqueueText(int code, String url, String key, String extra, int priority) {
      StoredMessage message;
      (message = new StoredMessage(code, url, key, (byte)0)).extra = extra;
      this.post(message, priority);
   }

   protected final void enqueueList(int code, String url, String key, Vector args, int priority) {
      StoredMessage message;
      (message = new StoredMessage(code, url, key, (byte)0)).args = args;
      this.post(message, 5);
   }

   /**
    * Posts an argument-list message at the priority the caller passes.
    */
   protected final void enqueueListAt(int code, String url, String key, Vector args, int priority) {
      StoredMessage message;
      (message = new StoredMessage(code, url, key, (byte)0)).args = args;
      this.post(message, priority);
   }

   /**
    * A null url is stored as "", so that listener receives messages for every url; the result is
    * true in every case.
    */
   public final boolean add(String url, int types, Object listener) {
      if(url == null) {
         url = "";
      }

      super.register(types, listener);
      this.pendingKeys.put(listener, url);
      return true;
   }

   /**
    * A null listener returns false without touching the dispatcher or the url table.
    */
   public final boolean removeListener(Object listener) {
      if(listener == null) {
         return false;
      } else {
         this.pendingKeys.remove(listener);
         return super.removeListener(listener);
      }
   }

   /**
    * Buckets are bit flags that match the types masks: 0–499 gives 1, 500–999 gives 2, 1000–1498
    * gives 4, and 5000 up gives 8. Negative codes and 1499–4999 give -1; for example, 513 gives 2.
    */
   private static int bucketOf(int code) {
      if(code >= 0 && code < 500) {
         return 1;
      } else if(code >= 500 && code < 1000) {
         return 2;
      } else if(code >= 1000 && code < 1499) {
         return 4;
      } else {
         return code >= 5000?8:-1;
      }
   }

   /**
    * types 0 means no type filter. With types 6, code 513 falls in bucket 2, and 2&6 equals 2, so
    * it is accepted; code 100 falls in bucket 1 and is rejected.
    */
   public final void dispatch(int types, Object listenerObj, Object msgObj) {
      if(msgObj != null && listenerObj != null) {
         try {
            PageListener listener = (PageListener) listenerObj;
            StoredMessage msg = (StoredMessage) msgObj;
            String msgUrl = msg.url;
            int msgCode = msg.code;
            String registeredUrl = (String) this.pendingKeys.get(listener);

            // A listener gets messages for its registered url only, and with types set only those of these types
            boolean urlMatches = registeredUrl == null || registeredUrl.equals("") || registeredUrl.equals(msgUrl);
            boolean accepted;
            if (types == 0) {
               accepted = urlMatches;
            } else {
               int messageType = bucketOf(msgCode);
               accepted = messageType != -1 && (messageType & types) == messageType && urlMatches;
            }

            if (!accepted) {
               return;
            }

            int bucket = bucketOf(msg.code);
            Vector args = msg.args;

            switch (msg.code) {
               case 100:
               case 101:
               case 102:
               case 104:
               case 105: {
                  // The first argument goes to the listener on its own, and the rest are copied in
                  // order, so [a, b, c] gives a and [b, c].
                  Object first = args.elementAt(0);
                  Vector outArgs = new Vector(1);

                  for(int j = 1; j < args.size(); ++j) {
                     outArgs.addElement(args.elementAt(j));
                  }

                  listener.sendRecord(msg.code, first, outArgs);
                  return;
               }
               case 1000: {
                  String title = (String) args.elementAt(0);
                  String entryKey = (String) args.elementAt(1);
                  listener.saveEntry(msg.url, title, entryKey);
                  return;
               }
               case 1003: {
                  args.elementAt(0);
                  return;
               }
               case 1004: {
                  // Index 1 is skipped, so args needs at least six elements. Referer is added only
                  // when non-null, while a null supportsRange makes Hashtable.put throw and the
                  // message is dropped by the catch.
                  String title = (String) args.elementAt(0);
                  String url2 = (String) args.elementAt(2);
                  String key2 = (String) args.elementAt(3);
                  String referer = (String) args.elementAt(4);
                  Boolean supportsRange = (Boolean) args.elementAt(5);

                  Hashtable headers = new Hashtable();
                  if (referer != null) {
                     headers.put("Referer", referer);
                  }
                  headers.put("supportRange", supportsRange);

                  listener.saveEntryWithHeaders(title, url2, key2, headers);
                  return;
               }
               case 1005:
                  listener.showMessage((String) args.elementAt(0), (String) args.elementAt(1));
                  return;
               default:
                  // Codes not named above reach the listener only for bucket 2 (showList with the
                  // raw args) and bucket 8 (setStatus with the extra text); other codes are
                  // ignored.
                  switch (bucket) {
                     case 2:
                        listener.showList(msg.code, msg.args);
                        return;
                     case 8:
                        listener.setStatus(msg.code, msg.extra);
                        return;
                     default:
                        return;
                  }
            }
         } catch (Exception e) {
            return;
         }
      }
   }
}
