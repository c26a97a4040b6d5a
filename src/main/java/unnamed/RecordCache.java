/*
 * Keeps a Hashtable from key to CacheRecord in memory and leaves persistence to a subclass through
 * save, load, delete and reopen. A record that is not dormant is serialized by save when it is put
 * or restored, and get deserializes it again through load; a dormant record lives only in the
 * table. Each record holds a list of group names: put and addToGroup add to it, and remove takes a
 * group away, then drops every record left with none from the table and the store and disposes it.
 * Every public method except restore and getSize is synchronized on the cache.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class RecordCache {
    /* 可用大小，单位为字节 */
    protected int size;
    private Hashtable entries = new Hashtable();

    protected RecordCache() {

    }

    /**
     * 1. If key not in entries, put key=record, adding group to record.groups
     * 2. If key in entries, replace the stored record and keep the existing group list
     */
    public final synchronized boolean put(String group, String key, CacheRecord record) {
        // Replacing a key adds group to the old record's list without duplicates, and the new
        // record takes over that list.
        if (this.entries.containsKey(key)) {
            CacheRecord state = (CacheRecord) this.entries.get(key);
            if (group != null) {
                addGroup(state.groups, group);
            }

            record.key = key;
            record.size = record.getSize();
            record.timestamp = System.currentTimeMillis();
            // 使用已有包含记录所属组的列表
            record.groups = state.groups;
            if (!state.dormant && state.recordId >= 0) {
                // 删除已有记录(不调用其 dispose)，随后重新存储
                this.delete(state);
            }

            if (!record.dormant) {
                // save returns a negative id on failure. The record is then not activated, yet it
                // stays in the table, and later gets return null because load refuses a negative
                // id.
                record.recordId = this.save(record);
                if (record.recordId >= 0) {
                    record.activate();
                }
            }
            this.entries.put(key, record);

        } else {
            // 添加新 group
            if (group != null) {
                // A new key's group is appended to the record's own list without a duplicate
                // check.
                record.groups.addElement(group);
            }

            // 添加新 key /record
            record.key = key;
            record.size = record.getSize();
            record.timestamp = System.currentTimeMillis();
            // 只有非休眠态的 record 才会被序列化并保存于 cache 中
            if (!record.dormant) {
                record.recordId = this.save(record);
                if (record.recordId >= 0) {
                    record.activate();
                }
            }
            this.entries.put(key, record);
        }

        return true;
    }

    /**
     * Adds group to groups unless it is there already.
     */
    private static void addGroup(ArgList groups, String group) {
        for (int i = 0; i < groups.size(); i++) {
            if (group.equals(groups.elementAt(i))) {
                return;
            }
        }
        groups.addElement(group);
    }

    /**
     * Update timestamp and add group
     */
    public final synchronized boolean addToGroup(String group, String key) {
        // Returns false for an unknown key or a null group; the timestamp is updated in both cases
        // when the key exists.
        if (this.entries.containsKey(key)) {
            CacheRecord record = (CacheRecord) this.entries.get(key);
            record.timestamp = System.currentTimeMillis();
            if (group != null) {
                addGroup(record.groups, group);
                return true;
            }
        }

        return false;
    }

    /**
     * 1.Update timestamp if key in entries
     * 2.If the corresponding record is not dormant, then load the record
     * from the store
     */
    public final synchronized CacheRecord get(String key) {
        CacheRecord record = null;
        if (this.entries.containsKey(key)) {
            record = (CacheRecord) this.entries.get(key);
            record.timestamp = System.currentTimeMillis();
            // load fills the stored record's fields from the store. If it fails, get returns null
            // although the entry stays. A dormant record is returned as it is.
            if (!record.dormant) {
                if (!this.load(record))
                    record = null;
            }
        }

        return record;
    }

    /**
     * Remove 'group' from the records (all records if key is null)
     * and drop the records that are left without any group
     */
    public final synchronized void remove(String group, String key) {
        CacheRecord record = null;
        // Records are gathered first and removed afterwards, so entries is never changed while its
        // enumeration is running.
        ArgList tbr = new ArgList();
        if (key == null) {
            Enumeration en = this.entries.elements();
            while (en.hasMoreElements()) {
                record = (CacheRecord) en.nextElement();
                this.collectIfEmpty(group, record, tbr);
            }
        } else {
            record = (CacheRecord) this.entries.get(key);
            if (record != null) {
                this.collectIfEmpty(group, record, tbr);
            }
        }

        int n = tbr.size();
        for (int i = 0; i < n; i++) {
            record = (CacheRecord) tbr.elementAt(i);
            // Order: out of the table, out of the store, then dispose.
            this.entries.remove(record.key);
            this.delete(record);
            record.dispose();
        }
    }

    public final synchronized boolean contains(String key) {
        if (this.entries.containsKey(key)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a dormant record changes; it is saved and activated even when save returns -1.
     */
    public final void restore(String key) {
        if (this.entries.containsKey(key)) {
            CacheRecord r = (CacheRecord) this.entries.get(key);
            if (r.dormant) {
                r.dormant = false;
                r.recordId = this.save(r);
                r.activate();
            }
        }
    }

    /**
     * Returns whether group was in the list. The record is queued in tbr when its list was empty
     * to start with or just lost its last group. Example: groups [a, b] with group a leaves [b]
     * and the record kept, [a] with a queues it, and an empty list queues it for any non-null
     * group.
     */
    private synchronized boolean collectIfEmpty(
            String group, CacheRecord record, ArgList tbr) {
        boolean removed = false;
        if (group == null || record == null) {
            return false;
        }
        ArgList groupes = record.groups;

        if (groupes.size() > 0) {
            removed = false;
            int n = groupes.size();
            String g = null;
            int i = 0;

            for (i = 0; i < n; i++) {
                g = (String) groupes.elementAt(i);
                if (group.equals(g)) {
                    removed = true;
                    break;
                }
            }

            if (removed) {
                // i still points at the match because the loop left through break.
                record.groups.removeElementAt(i);
                n = record.groups.size();
                if (n > 0) {             // not empty
                    return removed;
                }
            } else {
                return removed;
            }
        }
        // record.groups 原本为空，或者刚移除的是它的最后一个组
        tbr.addElement(record);
        return removed;
    }

    public final synchronized Vector values() {
        Vector list = new Vector(this.entries.size());
        Object o = null;

        Enumeration en = this.entries.elements();
        while (en.hasMoreElements()) {
            o = en.nextElement();
            list.addElement((CacheRecord) o);
        }

        return list;
    }

    /**
     * Records are disposed but not deleted one by one; reopen is left to reset the whole store.
     */
    public final synchronized void clear() {
        Object o = null;
        Enumeration en = this.entries.elements();
        CacheRecord record = null;
        while (en.hasMoreElements()) {
            o = en.nextElement();
            record = (CacheRecord) o;
            record.dispose();
        }

        this.entries.clear();
        this.reopen();
    }

    public int getSize() {
        return this.size;
    }

    // 由各自子类重写相应方法
    protected abstract boolean load(CacheRecord r);

    protected abstract int save(CacheRecord r);

    protected abstract void delete(CacheRecord r);

    protected abstract void reopen();
}
