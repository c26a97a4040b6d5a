package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The subclass sets size through getSize, and the cache sets key, timestamp and recordId when
 * the record is stored.
 */
public abstract class CacheRecord {
    public int size = 0;
    /*
       任意一个实现了 CacheRecord 的子类，这个 key 都可以用来定位某个具体子类的实例
     */
    public String key = null;
    /**
     * A value of -1 means the record has no slot in the store, so delete and load skip it.
     */
    public int recordId = -1;
    public long expireTime = Long.MAX_VALUE;
    public long timestamp = 0L;
    public boolean dormant = false;
    public ArgList groups = new ArgList((byte) 8,1);

    public CacheRecord(){}

    /**
     * Clearing the group list in place also affects every other record that shares this list.
     */
    public final void reset(){
        this.key = "";
        if(this.groups!=null){
            this.groups.clear();
        }
    }

    public abstract int getSize();

    public abstract void write(DataOutputStream out);

    public abstract void read(DataInputStream in);

    public abstract void activate();

    public abstract void dispose();
}
