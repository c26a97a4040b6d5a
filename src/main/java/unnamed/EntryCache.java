package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds cache entries keyed by name, along with the requests
 * registered under them, and periodically releases expired
 * entries and cancels stale requests.
 */
public final class EntryCache implements Lifecycle {
    /**
     * Maps entry name to entry; all access goes through lock.
     */
    private Hashtable entries = new Hashtable(8);

    // Maps a request key to the entry that owns the request.
    private Hashtable childIndex = new Hashtable(8);
    /**
     * Guards childIndex and the headers tables of entries reached through it.
     */
    private Object childLock = new Object();

    // Guards the entries table.
    private Object lock = new Object();
    // We hold a reference to the shared event queue here.
    private EventQueue eventSink = null;

    private static EntryCache instance = null;

    private EntryCache() {
        // The event queue is fetched once at construction and reused for every sweep.
        eventSink = Manager.instance().getEventQueue();
    }

    /**
     * Lazily creates the single cache; the check is not synchronized.
     */
    protected static EntryCache getInstance() {
        if (instance == null)
            instance = new EntryCache();
        return instance;
    }

    /**
     * Returns the cache entry stored under the given name.
     */
    protected final Download getEntry(String name) {
        if (name == null)
            return null;

        Download entry = null;
        synchronized (lock) {
                if (entries.containsKey(name))
                    entry = (Download) entries.get(name);
        }
        return entry;
    }

    /**
     * Looks up by uid rather than by the name used as key, so it scans every entry.
     */
    protected final Download findEntryByName(String file) {
        if (file == null)
            return null;

        Download entry = null;
        synchronized (lock) {
            Enumeration iter = entries.elements();
            while (iter.hasMoreElements()) {
                entry = (Download) iter.nextElement();
                if (file.equals(entry.uid)) {
                    // return it
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Scans by uid, then removes using the found entry's name key; returns null when no uid
     * matched.
     */
    private Download removeByName(String file) {
        if (file == null)
            return null;

        boolean contains = false;
        Download entry = null;

        synchronized (lock) {
            Enumeration iter = entries.elements();
            while (iter.hasMoreElements()) {
                entry = (Download) iter.nextElement();
                if (file.equals(entry.uid)) {
                    contains = true;
                    break;
                }
            }
            // Without the contains flag, entry would still hold the last element scanned even when
            // nothing matched.
            if (entry != null && contains)
                entries.remove(entry.name);
            else
                entry = null;
        }

        return entry;
    }

    protected final String addEntry(Download entry) {
        synchronized (lock) {
            entries.put(entry.name, entry);
        }
        return entry.name;
    }

    private Download removeEntry(String url) {
        if (url == null)
            return null;

        Download entry = null;
        synchronized (lock) {
            entry = (Download) entries.remove(url);
        }
        return entry;
    }

    /**
     * Removes an entry by its uid, drops every child request mapped to it and clears its cache and
     * session state before resetting it; linkCount also tells the loader to take the uid.
     */
    protected final Download releaseEntry(Download entry,
                                                  boolean linkCount) {
        if (entry == null)
            return null;

        String file = entry.uid;

        if (linkCount)
            Manager.instance().getLoader().removeByKey(file);

        removeByName(file);

        String key = file;
        EntryCache self = this;

        // Matching keys are collected first and removed afterwards, because removing while
        // enumerating the Hashtable is not allowed.
        if (key != null) {
            synchronized (self.childLock) {
                Vector keys = new Vector(1 , 1);

                Enumeration iter = self.childIndex.keys();
                while (iter.hasMoreElements()) {
                    String k = (String) iter.nextElement();
                    Download value = (Download)
                            self.childIndex.get(k);

                    if (key.equals(value.uid))
                        keys.addElement(k);
                }
                for (int i = 0; i < keys.size(); ++i) {
                    String k = (String) keys.elementAt(i);
                    self.childIndex.remove(k);
                }
            }
        }

        Manager.instance().getCacheHandle().addCacheExclusion(file);

        SessionCache.getInstance().evict(file);

        entry.reset();
        return entry;
    }

    /**
     * Like releaseEntry but keyed by name; the children are dropped even when no entry is stored
     * under that name.
     */
    protected final Download evictEntry(String url) {
        if (url == null)
            return null;

        Manager.instance().getLoader().removeByName(url);

        String key = url;
        EntryCache self = this;

        if (key != null) {
            synchronized (self.childLock) {
                Vector keys = new Vector(1 , 1);

                Enumeration iter = self.childIndex.keys();
                while (iter.hasMoreElements()) {
                    String k = (String) iter.nextElement();
                    Download value = (Download)
                            self.childIndex.get(k);

                    if (key.equals(value.name))
                        keys.addElement(k);
                }
                for (int i = 0; i < keys.size(); ++i) {
                    String k = (String) keys.elementAt(i);
                    self.childIndex.remove(k);
                }
            }
        }

        Download entry = removeEntry(url);

        if (entry != null) {
            Manager.instance().getCacheHandle().addCacheExclusion(entry.uid);

            SessionCache.getInstance().evict(entry.uid);

            entry.reset();
        }
        return entry;
    }

    protected final HttpRequest getChild(String key) {
        if (key == null)
            return null;

        Download entry = null;
        synchronized (childLock) {
            entry = (Download) childIndex.get(key);
            if (entry == null)
                return null;
            return (HttpRequest) entry.headers.get(key);
        }
    }

    /**
     * The entry is looked up by the given key, but the request is stored under its own label, so
     * both tables must be updated together under childLock.
     */
    protected final String addChild(String key,
                                    HttpRequest req) {
        Download entry = getEntry(key);
        if (entry == null)
            return null;
        String childKey = req.getLabel();
        synchronized (childLock) {
            childIndex.put(childKey, entry);
            entry.headers.put(childKey, req);
        }
        return req.getLabel();
    }

    protected final HttpRequest removeChild(String key) {
        if (key == null)
            return null;

        Download entry = null;
        synchronized (childLock) {
            entry = (Download) childIndex.remove(key);
            if (entry == null)
                return null;
            return (HttpRequest) entry.headers.remove(key);
        }
    }

    /**
     * Releases every entry whose expiry time has passed and cancels
     * requests without a connection that have been waiting longer
     * than the configured limit.
     */
    public final void sweep(UrlHelper task) {
        // Request currently being checked.
        HttpRequest handle = null;

        // Entry for checking the age of the cached value(s).
        Download entry = null;

        // List of stale requests that we need to cancel.
        ArgList handleQueue = new ArgList();

        // List of any cache entries that should be removed.
        ArgList flushQueue = new ArgList();

        // The current time in milliseconds since 1970.
        long now = System.currentTimeMillis();

        // Expired entries and stale requests are only collected under the lock; releasing and
        // cancelling happen afterwards, since releaseEntry takes the same lock again.
        synchronized (lock) {
            if (entries == null || entries.size() <= 0)
                return;

            Enumeration iter = entries.elements();
            while (iter.hasMoreElements()) {
                entry = (Download) iter.nextElement();
                // An expired entry is queued whole, so its requests are not checked separately.
                if (now > entry.expiresAt) {
                    flushQueue.add(entry);
                    continue;
                }

                Enumeration headerIter = entry.headers.elements();
                while (headerIter.hasMoreElements()) {
                    handle = (HttpRequest) headerIter.nextElement();
                    if (handle.connection != null)
                        continue;
                    // A request without a connection that has waited past
                    // the limit is considered stale.
                    if ((now - handle.getStartTime()) > Config.cacheSizeLimit)
                        handleQueue.add(handle);
                }
            }
            entry = null;
        }

        // Notify about and release each expired entry.
        for (int i = 0; i < flushQueue.size(); ++i) {
            entry = (Download) flushQueue.get(i);
            entry.setDestroyed(true);
            eventSink.enqueueText(5003,
                entry.name, entry.uid,
                    (String) null, 5);

            // setDestroyed(true) was just called, so this branch runs unless isDestroyed reports
            // otherwise.
            if (entry.isDestroyed()) {
                Vector params = new Vector(1);
                params.addElement(entry.key);
                eventSink.enqueueList(
                        518,
                                entry.name, entry.uid, params,
                                        5);
            }
            // Releases through the singleton with linkCount true, so the loader's take is also
            // called.
            instance.releaseEntry(entry, true);
        }

        for (int i = 0; i < handleQueue.size(); ++i) {
            handle = (HttpRequest) handleQueue.get(i);
            // Report the stale request, then cancel it.
            PageLoader.getInstance().reportStatus(5002, handle, (String) null);
            handle.cancel();
        }

        Manager.instance().getSessionCache().evictExpired();
    }
}
