/*
 * Singleton that owns the browser's services and settings. start builds and wires the resource
 * cache, event queue, clock, task scheduler, stats, entry and session caches and the PageLoader2
 * registry, a single time. pause stops those services, and the getters hand the shared services to
 * the rest of the code. It also keeps the link-prefetch and image flags, the current url with its
 * session context, and two tables of ResourceInfo keyed by document or link key.
 */
package unnamed;

import java.util.Hashtable;

public final class Manager implements BrowserControl {
   private boolean started;
   private String currentUrl;
   private boolean linkPrefetch;
   private boolean imagesEnabled;
   private int level;
   private Hashtable tableA;
   private Hashtable tableB;
   private short version;
   private ResourceCache resourceCache;
   private Clock cacheHandle;
   private EventQueue eventQueue;
   private TaskScheduler loader;
   private StatsCollector bridge;
   private EntryCache sessions;
   private SessionCache sessionCache;
   private PageLoader2 registry;
   /**
    * Created lazily on the first call to instance() or getInstance(), and shared from then on.
    */
   private static Manager instance = null;

   private Manager() {
      this.started = false;
      this.currentUrl = null;
      // Defaults are copied from Config at construction; the setters below change only this
      // instance's copies.
      this.linkPrefetch = Config.linkPrefetch;
      this.imagesEnabled = Config.imagesEnabled;
      this.level = Config.pageSize;
      this.tableA = new Hashtable(3);
      this.tableB = new Hashtable(3);
      this.version = 1;
      this.resourceCache = null;
      this.cacheHandle = null;
      this.eventQueue = null;
      this.loader = null;
      this.bridge = null;
      this.sessions = null;
      this.sessionCache = null;
      this.registry = null;
   }

   public static BrowserControl getInstance() {
      return instance();
   }

   protected static Manager instance() {
      if(instance == null) {
         instance = new Manager();
      }

      return instance;
   }

   /**
    * Starts all the services on the first call only, and later calls do
    * nothing. The limit is set before the registry becomes the resourceCache's listener.
    */
   public final void start() {
      if(!this.started) {
         this.started = true;
         this.resourceCache = ResourceCache.getInstance();
         this.resourceCache.setLimit(this.level);
         this.eventQueue = new EventQueue();
         this.eventQueue.start();
         this.cacheHandle = Clock.getOrCreate(Config.threadCount, 10);
         this.loader = new TaskScheduler();
         this.bridge = StatsCollector.getInstance();
         this.sessions = EntryCache.getInstance();
         this.sessionCache = SessionCache.getInstance();
         this.registry = PageLoader2.obtainInstance();
         this.registry.refreshServices();
         this.resourceCache.setListener(this.registry);
         // getOrCreate may return null; the clock is started, and the session cache registered as
         // its listener for kind 1, only when a clock exists.
         if(this.cacheHandle != null) {
            this.cacheHandle.start();
            this.cacheHandle.addListener(1, this.sessionCache);
         }

         // A UrlHelper built around the entry cache is scheduled on the task scheduler, once, as
         // part of the first start.
         UrlHelper helper = new UrlHelper(this.sessions.hashCode(), (byte)1, 2000, -2147483647, this.sessions);
         this.loader.schedule(helper);
      }
   }

   /**
    * Stops the clock, the event queue and the scheduler, but leaves started true, so a later
    * start() call will not restart them.
    */
   public final void pause() {
      if(this.cacheHandle != null) {
         // The session cache is unregistered before the clock stops, undoing the registration made
         // in start.
         this.cacheHandle.removeListener(this.sessionCache);
         this.cacheHandle.stop();
      }

      if(this.eventQueue != null) {
         this.eventQueue.stop();
      }

      if(this.loader != null) {
         this.loader.cancelAll();
      }

   }

   protected final Clock getCacheHandle() {
      return this.cacheHandle;
   }

   public final StatsCollector getBridge() {
      return this.bridge;
   }

   protected final EventQueue getEventQueue() {
      return this.eventQueue;
   }

   protected final TaskScheduler getLoader() {
      return this.loader;
   }

   protected final SessionCache getSessionCache() {
      return this.sessionCache;
   }

   protected final EntryCache getSessions() {
      return this.sessions;
   }

   protected final ResourceCache getResourceCache() {
      return this.resourceCache;
   }

   /**
    * Does nothing before start or when the clock has no cookie table.
    */
   public final void clearCookies() {
      if(this.cacheHandle != null && this.cacheHandle.cookies != null) {
         this.cacheHandle.cookies.clear();
      }

   }

   public final void clearPageCache() {
      if(this.resourceCache != null) {
         this.resourceCache.clearAll();
      }

   }

   public final void setCookiesEnabled(boolean enabled) {
      if(this.cacheHandle != null) {
         this.cacheHandle.setUseCookies(enabled);
      }

   }

   public final void setLinkPrefetch(boolean prefetch) {
      this.linkPrefetch = prefetch;
   }

   public final boolean isLinkPrefetch() {
      return this.linkPrefetch;
   }

   public final void setImagesEnabled(boolean enabled) {
      this.imagesEnabled = enabled;
   }

   public final boolean isImagesEnabled() {
      return this.imagesEnabled;
   }

   /**
    * eventQueue is used without a null check, so this must follow start().
    */
   public final void removeListener(PageListener listener) {
      this.eventQueue.removeListener(listener);
   }

   /**
    * Registers the listener on the event queue with url as its filter, so it then receives
    * messages for that url, or for every url when url is null or empty; this requires start()
    * first.
    */
   public final void fetch(String url, int types, PageListener listener) {
      this.eventQueue.add(url, 0, listener);
   }

   public final String getCurrentUrl() {
      return this.currentUrl;
   }

   /**
    * Must be called after start(), because resourceCache is used without a null check. A url without a
    * session clears the context to null.
    */
   public final void setCurrentUrl(String url) {
      this.currentUrl = url;
      String contextId = null;
      this.resourceCache.setCurrentKey(url);
      Download download = null;
      // The context is the session download's uid; a url with no session entry, or no entry cache
      // yet, leaves it null.
      if(this.sessions != null && (download = this.sessions.getEntry(url)) != null) {
         contextId = String.valueOf(download.uid);
      }

      if(this.eventQueue != null) {
         this.eventQueue.setContext(contextId);
      }

      if(this.cacheHandle != null) {
         this.cacheHandle.setHost(contextId);
      }

   }

   /**
    * Reuses the ResourceInfo already stored under key and overwrites its names and values, so a
    * second call with the same key replaces rather than adds; a null key makes Hashtable throw.
    */
   public final void openDocument(String key, String[] names, String[] values) {
      ResourceInfo info;
      if(this.tableA.containsKey(key)) {
         info = (ResourceInfo)this.tableA.get(key);
      } else {
         info = new ResourceInfo();
         this.tableA.put(key, info);
      }

      info.key = key;
      info.names = names;
      info.values = values;
   }

   /**
    * Uses the same reuse-and-overwrite scheme for links in tableB; fields of the entry that this
    * method does not set keep their old values.
    */
   public final void openLink(String key, short type, String text, String source, String tooltip) {
      ResourceInfo info;
      if(this.tableB.containsKey(key)) {
         info = (ResourceInfo)this.tableB.get(key);
      } else {
         info = new ResourceInfo();
         this.tableB.put(key, info);
      }

      info.key = key;
      info.type = type;
      info.text = text;
      info.source = source;
      info.tooltip = tooltip;
   }

   protected final Hashtable getTableA() {
      return this.tableA;
   }

   protected final Hashtable getTableB() {
      return this.tableB;
   }

   public final short getVersion() {
      return this.version;
   }

   public static int getLevel() {
      return Config.screenWidth;
   }
}
