/*
 * Stores cache records in a RecordStore. save turns a record into bytes through its write method
 * and adds them as a new store record, load fetches the bytes by recordId and passes them to read,
 * and delete removes the store record. open closes any current store, deletes the named store and
 * opens it again empty, so each construction and each reopen (called by clear) starts with no
 * stored records. Store access is guarded by lock. size holds free store space less a 51200-byte
 * reserve, and save refuses to write once it reaches zero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RmsRecordCache extends RecordCache{
    private String storeName = "cache";
    private RecordStore recordStore = null;
    /**
     * Notified after each delete so any thread waiting on it sees that space was freed.
     */
    private Object changeLock = new int[0];
    private Object lock = new int[0];

    public RmsRecordCache(){
        this.open();
    }

    /**
     * Initialize cache with storeName
     */
    public RmsRecordCache(String storeName){
        this.storeName = storeName;
        this.open();
    }

    private void open(){
        final Object ll = this.lock;
        synchronized (ll){
            try {
                try {
                    if (this.recordStore != null) {
                        this.recordStore.closeRecordStore();
                    }
                } catch (Exception ex) {
                }
                // 删除旧的 RecordStore，然后重新打开
                RmsUtil.deleteStore(this.storeName);
                // Errors here are swallowed, leaving recordStore null or stale; save, load and
                // delete then fail quietly.
                this.recordStore = IndexedRecordStore.openRecordStore(this.storeName, true);
                this.updateSize();
            } catch (Exception ex) {}
        }
    }

    /**
     * Refreshes size from the store before answering, so the value reflects recent adds and
     * deletes.
     */
    public final int getSize(){
        this.updateSize();
        return super.getSize();
    }

    protected final int save(CacheRecord record){
        // No room beyond the reserve gives -1, which RecordCache.put treats as not stored.
        if(this.getSize()<=0){
            return -1;
        }
        int id = -1;
        byte[] value = null;

        if (this.recordStore != null) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream d = new DataOutputStream(out);

            try {
                record.write(d);
                d.flush();

                value = out.toByteArray();
                final Object ll = this.lock;

                synchronized (ll) {
                    // The id returned here becomes the record's recordId in RecordCache.put, and
                    // load and delete use it later.
                    id = this.recordStore.addRecord(value,0,value.length);
                }
                this.updateSize();

                return id;
            } catch (Exception ex) {}
        }

        return id;
    }

    protected final boolean load(CacheRecord record){
        // A negative id means the record was never stored or its save failed, so there is nothing
        // to read.
        if (record!=null && record.recordId>=0) {
            byte[] value = null;
            try {
                if (this.recordStore==null) {
                    return false;
                }
                value = null;
                final Object ll = this.lock;

                // 保存从 RecordStore 中获取的记录
                synchronized (ll) {
                    value = this.recordStore.getRecord(record.recordId);
                }

                final ByteArrayInputStream b = new ByteArrayInputStream(value);
                record.read(new DataInputStream(b));

                return true;
            } catch (Exception ex) {}
        }

        return false;
    }

    protected final void delete(CacheRecord record){
        try {
            if(record==null || record.recordId<0){
                return;
            }
            if (this.recordStore != null) {
                final Object ll = this.lock;

                synchronized (ll) {
                    this.recordStore.deleteRecord(record.recordId);
                }
                this.updateSize();

                final Object o = this.changeLock;
                synchronized (o) {
                    // Waiters on changeLock are woken only after size has been updated.
                    o.notifyAll();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * 更新 cache 的可用大小(可用空间减去保留的 50k)
     */
    private void updateSize(){
        try {
            final Object ll = this.lock;
            synchronized (ll) {
                // Example: 60000 bytes available gives 8800, and 40000 gives 0 because of
                // Math.max. An exception, such as a null store, also sets 0, which stops save.
                this.size = Math.max(0, this.recordStore.getSizeAvailable() - 51200);
            }
        } catch (Exception ex) {
            this.size = 0;
        }
    }

    public final void reopen(){
        this.open();
    }
}
