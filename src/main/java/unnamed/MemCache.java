package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The in-memory resource cache (images and other page resources) beside the RMS caches TokenStore
 * ("CC1") and ResourceCache2 ("PC1"). Records are ByteArrayData keyed by URL and grouped by page
 * (CacheUtil.joinKey(owner, url)); a record goes when its last group is removed.
 */
public final class MemCache {
    RecordCache store;
    private Callback listener;

    public MemCache(Callback listener) {
        this.listener = listener;
        // Kept in memory only: nothing is written out, so loading always finds the data in place.
        this.store = new RecordCache() {
            protected boolean load(CacheRecord r) {
                return true;
            }

            protected int save(CacheRecord r) {
                return -1;
            }

            protected void delete(CacheRecord r) {
            }

            protected void reopen() {
            }

            // The free heap is this store's available size.
            public int getSize() {
                // Free heap changes with every allocation, so two calls can return different
                // sizes.
                return (int) Runtime.getRuntime().freeMemory();
            }
        };
    }

    public final ByteArrayData put(String group, String key, byte[] data) {
        if (listener != null) {
            // The listener gets the free heap before each store.
            listener.selectItem(store.getSize());
        }
        ByteArrayData record = new ByteArrayData();
        record.data = data;
        store.put(group, key, record);
        return record;
    }

    public final boolean put(String group, String key) {
        return store.addToGroup(group, key);
    }

    /** Null bytes only add the cached resource to the group. */
    public final void writeBytes(String group, String key, byte[] data) {
        if (data == null) {
            put(group, key);
        } else {
            put(group, key, data);
        }
    }

    public final byte[] readBytes(String key) {
        ByteArrayData record = (ByteArrayData) store.get(key);
        return record == null ? null : record.data;
    }

    /** The byte length of the cached resource, 0 when it is not cached. */
    public final long lastModified(String key) {
        byte[] data = readBytes(key);
        return data == null ? 0 : data.length;
    }

    public final boolean hasImage(String key) {
        return store.contains(key);
    }

    public final Image getImage(String key) {
        byte[] data = readBytes(key);
        // Empty data gives null, just as missing data does.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops every group that is not the group of one of the given page titles, so only the
     * resources of those pages stay.
     */
    public final void retainOnly(Vector titles) {
        Vector records = store.values();
        for (int i = 0; i < records.size(); i++) {
            CacheRecord record = (CacheRecord) records.elementAt(i);
            Object[] groups = record.groups.toArray();
            for (int j = 0; j < groups.length; j++) {
                String group = (String) groups[j];
                boolean keep = false;
                for (int k = 0; k < titles.size() && !keep; k++) {
                    // A group is kept when it ends with "#" plus a title, e.g. "x#Home" for the
                    // title "Home".
                    keep = group.endsWith("#" + titles.elementAt(k));
                }
                if (!keep) {
                    // A record is removed once it has no groups left.
                    store.remove(group, record.key);
                }
            }
        }
    }
}
