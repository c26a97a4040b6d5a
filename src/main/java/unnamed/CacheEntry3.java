/*
 * Index entry for one record: its type byte, record id and optional payload, or a nonzero status
 * when reading failed.
 */
package unnamed;

final class CacheEntry3 {

    byte type = 0;
    int recordId = 0;
    byte[] data = null;
    short status = 0;

    public CacheEntry3(BookmarkStore outerthis, byte type, int recordId, byte[] data) {
        this.type = type;
        this.recordId = recordId;
        this.data = data;
    }

    public CacheEntry3(BookmarkStore outerthis, byte type, short status) {
        this.type = type;
        this.status = status;
    }
}
