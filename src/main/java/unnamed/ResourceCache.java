/*
 * Eagerly built singleton that tracks cached pages per key in a Hashtable of Vectors of
 * CacheEntry2, newest first, with a running count of all entries. Dropping an entry also removes
 * it from the memory, token and session stores. showPage inserts an entry or moves it to the
 * front, then evicts the oldest tail entry when the surplus grows too large. ensureMemory trims
 * overflow and evicts under low memory. The listener must be set before ensureMemory reaches its
 * low-memory step or selectItem fires, since both call it without a null check.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache implements Callback {
    /**
     * Allowed number of entries beyond the first per key; starts at Config.pageSize.
     */
    private int limit;
    /**
     * Incremented by showPage for each new title and decremented by evictEntry.
     */
    private int count;
    /**
     * The first entry under this key is the only one trimOverflow keeps in the memory cache.
     */
    private String currentKey;
    private Hashtable entries;
    private MemCache memCache;
    private TokenStore diskCache;
    private ResourceCache2 sessionCache;
    private LoadListener listener;
    /**
     * Created in the static initializer, so getInstance never returns null.
     */
    private static ResourceCache instance;

    private ResourceCache() {
        this.limit = Config.pageSize;
        this.count = 0;
        this.currentKey = null;
        this.entries = new Hashtable();
        this.memCache = new MemCache(this);
        this.diskCache = new TokenStore(this);
        this.sessionCache = new ResourceCache2(this);
        this.listener = null;
    }

    static {
        ResourceCache.instance = new ResourceCache();
    }

    public static ResourceCache getInstance() {
        return instance;
    }

    public final void setListener(LoadListener listener) {
        this.listener = listener;
    }

    public final MemCache getMemCache() {
        return this.memCache;
    }

    public final TokenStore getDiskCache() {
        return this.diskCache;
    }

    public final ResourceCache2 getSessionCache() {
        return this.sessionCache;
    }

    /**
     * Returns true at once while free memory is at least Config.diskQuota. Otherwise it runs a
     * collection and fails only if memory is still below Config.diskQuotaLow.
     */
    private static boolean hasFreeMemory() {
        if (Runtime.getRuntime().freeMemory() < Config.diskQuota) {
            System.gc();
            if (Runtime.getRuntime().freeMemory() < Config.diskQuotaLow) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when memory was sufficient on entry; after trimming and evicting it
     * returns false even if memory has recovered.
     */
    public final boolean ensureMemory() {
        if (hasFreeMemory()) {
return true;
}
        trimOverflow();
        // evict the oldest entries until enough memory is free or nothing is left to evict
        boolean evicting = true;
        // Stops once memory suffices or evictOldest finds no key with two or more entries.
        while (evicting && !hasFreeMemory()) {
            evicting = evictOldest();
        }
        boolean forceClear = false;
        // After another collection, free memory still below Config.diskQuotaMin triggers the
        // listener's low-memory handler.
        if (Runtime.getRuntime().freeMemory() < Config.diskQuota) {
            System.gc();
            if (Runtime.getRuntime().freeMemory() < Config.diskQuotaMin) {
                forceClear = true;
            }
        }
        if (forceClear) {
            this.listener.onLowMemory();
        }
        return false;
    }

    /**
     * The key must be present in entries because its list is read without a null check. Only the
     * first entry whose title matches is removed, and a null title removes nothing.
     */
    public final void removeEntry(String key, String title) {
        CacheEntry2 entry = null;
        Vector list = (Vector) this.entries.get(key);
        for (int i = 0; i < list.size(); i++) {
            CacheEntry2 current = (CacheEntry2) list.elementAt(i);
            if (current != null && title != null && title.equals(current.title)) {
                entry = current;
                list.removeElementAt(i);
                break;
            }
        }
        if (entry == null) {
return;
}
        evictEntry(entry);
    }

    /**
     * Memory and token stores use the joined key2 and title, while the session store uses key2 and
     * key. The caller is responsible for removing the entry from its per-key list.
     */
    private void evictEntry(CacheEntry2 entry) {
        String composite = CacheUtil.joinKey(entry.key2, entry.title);
        if (this.memCache != null) {
            this.memCache.store.remove(composite, null);
        }
        if (this.diskCache != null) {
            this.diskCache.store.remove(composite, null);
        }
        this.sessionCache.store.remove(entry.key2, entry.key);
        this.count--;
    }

    /**
     * Entries at position Config.minVersion and beyond in each list are removed from the session
     * store only; they stay in entries and in count. For example, with minVersion 3, a list of 5
     * yields items 3 and 4.
     */
    private synchronized void trimOverflow() {
        Vector active = new Vector(1, 1);
        Vector overflow = new Vector(1, 1);
        Vector entry = (Vector) this.entries.get(this.currentKey);
        if (entry != null && entry.size() > 0) {
            CacheEntry2 first = (CacheEntry2) entry.elementAt(0);
            active.addElement(first.title);
        }
        // collect every entry beyond the per-key limit
        Enumeration values = this.entries.elements();
        while (values.hasMoreElements()) {
            Vector list = (Vector) values.nextElement();
            if (list.size() > Config.minVersion) {
                for (int i = Config.minVersion; i < list.size(); i++) {
                    overflow.addElement(list.elementAt(i));
                }
            }
        }
        for (int i = 0; i < overflow.size(); i++) {
            CacheEntry2 extra = (CacheEntry2) overflow.elementAt(i);
            if (this.sessionCache.listener != null) {
                this.sessionCache.listener.selectItem(this.sessionCache.store.getSize());
            }
            this.sessionCache.store.remove(extra.key2, extra.key);
        }
        // Passes the current key's newest title as the only one the memory cache retains.
        this.memCache.retainOnly(active);
    }

    /**
     * Only the last element of lists with at least two entries is a candidate, so a key's sole
     * entry is never evicted here. On equal timestamps the first one found wins. The listener
     * hears of the eviction before removal.
     */
    private synchronized boolean evictOldest() {
        Vector candidates = new Vector(1, 1);
        Enumeration values = this.entries.elements();
        while (values.hasMoreElements()) {
            Vector list = (Vector) values.nextElement();
            if (list.size() > 1) {
                candidates.addElement(list.elementAt(list.size() - 1));
            }
        }
        CacheEntry2 oldest = null;
        for (int i = 0; i < candidates.size(); i++) {
            CacheEntry2 candidate = (CacheEntry2) candidates.elementAt(i);
            if (oldest == null) {
                oldest = candidate;
            } else if (oldest.timestamp > candidate.timestamp) {
                oldest = candidate;
            }
        }
        if (oldest != null) {
            if (this.listener != null) {
                this.listener.onEvict(oldest.key2, oldest.title);
            }
            removeEntry(oldest.key2, oldest.title);
            return true;
        }
        return false;
    }

    /**
     * Each entry is dropped from the stores, lowering count, before the key's list is emptied and
     * removed.
     */
    public final synchronized void clearKey(String key) {
        if (key == null) {
return;
}
        Vector list = (Vector) this.entries.get(key);
        if (list == null) {
return;
}
        int count = list.size();
        for (int i = 0; i < count; i++) {
            CacheEntry2 entry = (CacheEntry2) list.elementAt(i);
            evictEntry(entry);
        }
        list.removeAllElements();
        this.entries.remove(key);
    }

    public final synchronized void setCurrentKey(String key) {
        this.currentKey = key;
    }

    /**
     * Warns the listener whenever the reported index is below Config.memoryQuota.
     */
    public final void selectItem(int index) {
        if (index < Config.memoryQuota) {
            this.listener.onMemoryWarning();
        }
    }

    /**
     * A same-titled entry is replaced and the new one moved to the front without changing count.
     * For example, [A, B] shown B' becomes [B', A]. Eviction triggers when entries beyond one per
     * key exceed limit: limit 5 with 3 keys and count 9 gives 6 > 5. Entry titles must be non-null
     * for the comparison.
     */
    public final synchronized void showPage(String key, CacheEntry2 entry) {
        if (entry == null) {
return;
}
        if (this.entries.containsKey(key)) {
            Vector list = (Vector) this.entries.get(key);
            boolean found = true;
            for (int i = 0; i < list.size(); i++) {
                CacheEntry2 candidate = (CacheEntry2) list.elementAt(i);
                if (entry.title.equals(candidate.title)) {
                    list.removeElementAt(i);
                    found = false;
                    break;
                }
            }
            if (found) {
                this.count++;
            }
            list.insertElementAt(entry, 0);
        } else {
            Vector list = new Vector(1, 1);
            list.addElement(entry);
            this.entries.put(key, list);
            this.count++;
        }
        if (this.count - this.entries.size() > this.limit) {
            evictOldest();
        }
    }

    /**
     * Clears the three stores and zeroes count; the per-key lists in entries are left as they are.
     */
    public final void clearAll() {
        if (this.memCache != null) {
            this.memCache.store.clear();
        }
        if (this.diskCache != null) {
            this.diskCache.store.clear();
        }
        if (this.sessionCache != null) {
            this.sessionCache.store.clear();
        }
        this.count = 0;
    }

    /**
     * Takes effect at the next showPage check.
     */
    public final void setLimit(int limit) {
        this.limit = limit;
    }
}
