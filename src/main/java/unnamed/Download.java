/*
 * Tracks one page download: request settings in a ServerConfig, a parsed node tree, two loaders,
 * pending work, three item lists and a set of status flags. A byte state, where 1 means active, is
 * kept through the setState overloads. setDestroyed tears down the loaders, the pending work and
 * the node word lists a single time. reset cancels the HttpRequest values held in headers and
 * clears the collections, while snapshot copies the root, state and last node into a TreeStore.
 * sendMessage posts event 513 with the message and key to the Manager's event queue.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Download {
   public String name;
   public String uid;
   public String referer;
   public String key;
   public String source;
   public Hashtable headers;
   public Hashtable attributes;
   private Node rootNode;
   public Node currentNode;
   private Node lastNode;
   /**
    * Mirrors the download's settings: setReferer, setKey, sendMessage and snapshot write referer,
    * key, last message and encoding into it.
    */
   ServerConfig request;
   public Vector queue;
   public Loader primaryLoader;
   public Loader secondaryLoader;
   public Vector pending;
   public Vector listeners;
   public Vector events;
   /**
    * -1 until set; setState(true) stores 1, setState(false) stores 3, and any other byte comes
    * from setState(byte).
    */
   private byte state;
   private String encoding;
   public String contentType;
   public boolean ready;
   public boolean cancelled;
   public boolean closed;
   public boolean flagged;
   public boolean complete;
   public boolean finished;
   public boolean paused;
   public boolean done;
   private boolean destroyed;
   private boolean destroying;
   public ItemList cacheA;
   public ItemList cacheB;
   public ItemList cacheC;
   public int priorityLevel;
   protected long expiresAt;
   private boolean flag;

   public Download() {
      this.name = null;
      this.uid = null;
      this.headers = new Hashtable(8);
      this.rootNode = null;
      this.primaryLoader = null;
      this.secondaryLoader = null;
      this.lastNode = null;
      this.request = new ServerConfig();
      this.listeners = new Vector();
      this.paused = false;
      this.done = false;
      this.events = new Vector();
      this.state = -1;
      this.encoding = null;
      this.contentType = null;
      this.queue = new Vector();
      this.attributes = new Hashtable();
      this.ready = false;
      this.cancelled = false;
      this.closed = false;
      this.flagged = false;
      this.complete = false;
      this.finished = false;
      this.destroyed = false;
      this.destroying = false;
      this.cacheA = null;
      this.cacheB = null;
      this.cacheC = null;
      this.priorityLevel = 0;
      this.referer = null;
      this.key = null;
      this.source = null;
      this.flag = false;
      this.cacheA = new ItemList();
      this.cacheB = new ItemList();
      this.cacheC = new ItemList();
      // Taken from the shared sequence counter, so each Download built gets a distinct, increasing
      // number as text.
      this.uid = CacheUtil.nextSeqString();
      // Expiry is fixed when the object is built, at construction time plus
      // Config.cacheSizeMax.
      this.expiresAt = System.currentTimeMillis() + Config.cacheSizeMax;
   }

   public final boolean isActive() {
      return this.state == 1;
   }

   /**
    * isActive becomes true only after setState(true) or setState((byte)1); false stores 3, not 0.
    */
   public final void setState(boolean active) {
      if(active) {
         this.state = 1;
      } else {
         this.state = 3;
      }

   }

   public final void setState(byte state) {
      this.state = state;
   }

   public final byte getState() {
      return this.state;
   }

   public final boolean isDestroyed() {
      return this.destroyed;
   }

   /**
    * A second true returns early. The destroying flag also keeps the teardown to at most one run,
    * even if destroyed is cleared and set again. Setting false clears only destroyed; complete,
    * finished and flagged stay true. An exception during teardown is swallowed, so the steps after
    * the failing one do not run.
    */
   public final void setDestroyed(boolean destroyed) {
      if(this.destroyed && destroyed) {
         return;
      }

      this.destroyed = destroyed;
      if(this.destroyed) {
         this.complete = true;
         this.finished = true;
         this.flagged = true;
         if(!this.destroying) {
            this.destroying = true;

            try {
               if(this.primaryLoader != null) {
                  this.primaryLoader.release();
                  this.primaryLoader = null;
               }

               if(this.secondaryLoader != null) {
                  this.secondaryLoader.release();
                  this.secondaryLoader = null;
               }

               if(this.pending != null) {
                  this.pending.removeAllElements();
                  this.pending = null;
               }

               this.releaseNodes(this.rootNode);
            } catch (Exception e) {
               ;
            }
         }
      }
   }

   /**
    * Rejects null, so once a root is set this setter can never put rootNode back to null.
    */
   public final void setRoot(Node root) {
      if(root == null) {
         throw new NullPointerException();
      }

      this.rootNode = root;
   }

   public final Node getRoot() {
      return this.rootNode;
   }

   // Walks the tree so that lastNode ends on the last node in document order
   private void collectNodes(Node node) {
      if(node != null) {
         this.lastNode = node;

         for(Node child = node.firstChild; child != null; child = child.nextSibling) {
            this.collectNodes(child);
         }
      }
   }

   /**
    * Drops only each node's words vector; the tree links between nodes remain.
    */
   private void releaseNodes(Node node) {
      if(node != null) {
         if(node.words != null) {
            node.words.removeAllElements();
            node.words = null;
         }

         for(Node child = node.firstChild; child != null; child = child.nextSibling) {
            this.releaseNodes(child);
         }

      }
   }

   /**
    * Also records the message as request.name. The queued args are [message, key], with this
    * download's name as the message url and its uid as the message key.
    */
   public final void sendMessage(String message) {
      this.request.name = message;
      Vector args;
      (args = new Vector(2)).addElement(message);
      args.addElement(this.key);
      Manager.instance().getEventQueue().enqueueList(513, this.name, this.uid, args, 5);
   }

   public final void setReferer(String referer) {
      this.referer = referer;
      this.request.value = referer;
   }

   public final void setKey(String key) {
      this.key = key;
      this.request.host = key;
   }

   /**
    * store.owner is the same ServerConfig object as request, so writing owner.path also changes
    * this download's request. When finished is set, backup is null; otherwise backup is the last
    * node in pre-order.
    */
   public final TreeStore snapshot() {
      TreeStore store;
      (store = new TreeStore()).root = this.rootNode;
      store.modified = this.isActive();
      store.owner = this.request;
      store.owner.path = this.encoding;
      store.locked = this.destroyed;
      if(this.finished) {
         this.lastNode = null;
      } else {
         this.collectNodes(this.rootNode);
      }

      store.backup = this.lastNode;
      store.flagged = this.flag;
      store.key = this.source;
      return store;
   }

   /**
    * Marks the download closed and cancels each value in headers, which must all be HttpRequest
    * objects. The loaders are released but stay referenced, unlike in setDestroyed, and rootNode
    * is not touched.
    */
   public final void reset() {
      this.closed = true;
      if(this.headers != null) {
         Enumeration requests = this.headers.elements();

         while(requests.hasMoreElements()) {
            ((HttpRequest)requests.nextElement()).cancel();
         }
      }

      if(this.attributes != null) {
         this.attributes.clear();
      }

      this.contentType = null;
      if(this.queue != null) {
         this.queue.removeAllElements();
      }

      if(this.cacheA != null) {
         this.cacheA.clear();
      }

      if(this.cacheB != null) {
         this.cacheB.clear();
      }

      if(this.cacheC != null) {
         this.cacheC.clear();
      }

      if(this.pending != null) {
         this.pending.removeAllElements();
      }

      if(this.primaryLoader != null) {
         this.primaryLoader.release();
      }

      if(this.secondaryLoader != null) {
         this.secondaryLoader.release();
      }

      this.currentNode = null;
   }

   public final void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public final String getEncoding() {
      return this.encoding;
   }

   public final Node findLastNode() {
      return this.findLeaf(this.rootNode);
   }

   // Finds the first leaf of type 763, going down first children and then on to siblings
   private Node findLeaf(Node node) {
      while(node.firstChild != null) {
         node = node.firstChild;
      }

      if(node != null && node.getType() == 763) {
         return node;
      } else {
         return node.nextSibling != null?this.findLeaf(node.nextSibling):null;
      }
   }

   public final void setFlag2(boolean flag) {
      this.flag = flag;
   }

   public final boolean isFlag() {
      return this.flag;
   }
}
