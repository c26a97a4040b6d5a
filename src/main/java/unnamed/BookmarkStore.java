/*
 * Persists small lists of byte arrays, or of String arrays, in one record store named D1, with one
 * record per type byte. getInstance builds a singleton and calls load, which enumerates the
 * records and fills entries, a table from the type's decimal string to a CacheEntry3 holding its
 * record id. Writes flow save, storeVectors, writeRecord; reads flow load with a Vector,
 * loadVectors, loadBytes, readRecord. Each record is a type byte, an int payload length, then the
 * payload. Status codes are 0 success, 1 null record, 2 length mismatch, 3 store full, 4 unknown
 * id, 5 any other failure. Elements of type 6 pass through Encryptor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class BookmarkStore {

    /**
     * Set at the start of load, so later calls do nothing until unload clears it, even if loading
     * failed.
     */
    private boolean loaded = false;
    private RecordStore store = null;
    /**
     * Index keyed by String.valueOf(type). Its entries hold record ids, not payloads.
     */
    private Hashtable entries = new Hashtable(3);
    private static BookmarkStore instance = null;

    public static synchronized BookmarkStore getInstance() {
        if (instance == null) {
            instance = new BookmarkStore();
            instance.load();
        }
        return instance;
    }

    /**
     * Parses record recordId. With readData false only the 5-byte header is checked, so load can
     * index records without copying payloads. Failures come back as an entry carrying a status
     * instead of as an exception.
     */
    private CacheEntry3 readRecord(int recordId, boolean readData) {
        byte bt = 0;
        CacheEntry3 e = null;
        byte[] byteBuffer = null;
        try {
            byteBuffer = store.getRecord(recordId);
            if (byteBuffer != null) {
                DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(byteBuffer));
                bt = dataInput.readByte();
                int len = dataInput.readInt();
                // The payload must fill the rest of the record after the 5 header bytes, so a
                // 12-byte record must declare 7.
                if (len != byteBuffer.length - 5) {
                    return new CacheEntry3(this, bt, (short) 2);
                }
                byte[] data = null;
                if (readData) {
                    data = new byte[len];
                    dataInput.read(data);
                }
                e = new CacheEntry3(this, bt, recordId, data);
            } else {
                return new CacheEntry3(this, (byte) 0, (short) 1);
            }
        } catch (InvalidRecordIDException ex) {
            return new CacheEntry3(this, bt, (short) 4);
        } catch (Exception ex) {
            return new CacheEntry3(this, bt, (short) 5);
        }
        return e;

    }

    /**
     * Runs once per loaded cycle and rebuilds the index from every record. Exceptions are
     * swallowed, and the enumeration is always destroyed.
     */
    public final synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        RecordEnumeration r = null;
        try {
            openStore();
            entries.clear();
            r = store.enumerateRecords(null, null, false);
            while (r.hasNextElement()) {
                int id = r.nextRecordId();
                CacheEntry3 e = readRecord(id, false);
                short status;
                // Status 0 is indexed by type. If two records share a type, the one enumerated
                // later replaces the earlier.
                if ((status = e.status) == 0) {
                    String key = String.valueOf(e.type);
                    e.data = null;
                    entries.put(key, e);
                } else {
                    // A length mismatch deletes only that record and a null record is skipped. Any
                    // other failure wipes the whole store and ends the scan.
                    if (status == 2) {
                        store.deleteRecord(id);
                    } else {
                        if (status != 1) {
                            reset();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (r != null) {
                r.destroy();
            }
        }
    }

    /**
     * Wraps data in the record header and stores it as the single record for bt. It returns 0, 3
     * when the store is full, or 5 on null data or any other error.
     */
    private synchronized short writeRecord(byte bt, byte[] data) {
        if (data == null) {
            closeStore();
            return 5;
        }
        short status = 0;
        try {
            openStore();
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(ba);
            dataOutput.writeByte(bt);
            dataOutput.writeInt(data.length);
            dataOutput.write(data);
            ba.flush();
            data = ba.toByteArray();
            String key = String.valueOf(bt);
            CacheEntry3 e;
            // Replacing a type first deletes its old record, ignoring failure. A new type gets an
            // entry with id -1 until addRecord assigns the real id.
            if (entries.containsKey(key)) {
                e = (CacheEntry3) entries.get(key);
                if (e.recordId >= 0) {
                    try {
                        store.deleteRecord(e.recordId);
                    } catch (Exception ex) {
                    }
                }
            } else {
                e = new CacheEntry3(this, bt, -1, null);
                entries.put(key, e);
            }
            e.recordId = store.addRecord(data, 0, data.length);
        } catch (RecordStoreFullException e) {
            status = 3;
        } catch (Exception e) {
            status = 5;
        } finally {
            // The store is closed after every write, whether it succeeded or not.
            closeStore();
        }
        return status;
    }

    /**
     * Serializes the vector as an int count followed by each byte[] element prefixed by its int
     * length. Two elements of 3 and 5 bytes give 4+4+3+4+5 = 20 bytes. A null or empty vector
     * writes just a count of 0. Any error, such as a non-byte[] element, returns 5.
     */
    public final short storeVectors(byte type, Vector vector) {
        short result;
        try {
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(ba);
            if (vector == null || vector.size() == 0) {
                dataOutput.writeInt(0);
            } else {
                int size = vector.size();
                dataOutput.writeInt(size);
                for (int i = 0; i < size; ++i) {
                    byte[] data = (byte[]) vector.elementAt(i);
                    dataOutput.writeInt(data.length);
                    dataOutput.write(data);
                }
            }
            dataOutput.flush();
            result = writeRecord(type, ba.toByteArray());
        } catch (Exception e) {
            result = 5;
        }
        return result;
    }

    /**
     * Returns the stored payload for type. It returns null when the type is not indexed, or when
     * reading throws, in which case the store is closed.
     */
    private synchronized byte[] loadBytes(byte type) {
        try {
            openStore();
            String key = String.valueOf(type);
            if (!entries.containsKey(key)) {
                return null;
            }
            CacheEntry3 cacheRecord = (CacheEntry3) entries.get(key);
            CacheEntry3 e = readRecord(cacheRecord.recordId, true);
            short status;
            if ((status = cacheRecord.status) != 0 && status != 1) {
                if (status == 2) {
                    store.deleteRecord(cacheRecord.recordId);
                    entries.remove(key);
                } else {
                    reset();
                }
            }
            return e.data;
        } catch (Exception ex) {
            closeStore();
            return null;
        }
    }

    private Encryptor cip;
    private byte[] key;
    
    /**
     * Reverses storeVectors. It always returns a Vector: empty when nothing is stored, and on a
     * decoding error it keeps the elements read so far.
     */
    public final Vector loadVectors(byte type) {
        Vector v = new Vector(0);
        try {
            byte[] bytea = loadBytes(type);
            if (bytea != null) {
                ByteArrayInputStream ba = new ByteArrayInputStream(bytea);
                DataInputStream DataInputStream = new DataInputStream(ba);
                int size = DataInputStream.readInt();

                if (size > 0) {
                    for (int i = 0; i < size; ++i) {
                        byte[] buffer = new byte[DataInputStream.readInt()];
                        DataInputStream.read(buffer);
                        // entries of type 6 are stored encrypted
                        if (type == 6) {
                            if (cip == null) {
                                this.cip = new Encryptor();
                            }
                            // The key is fetched once through ServerGateway.loadBytes and reused
                            // for every later element and call.
                            if (key == null) {
                                this.key = ServerGateway.loadBytes(cip);
                            }
                            buffer = this.cip.transform(this.key, buffer, 0);
                        }
                        v.addElement(buffer);
                    }
                    return v;
                }
            } else {
                return v;
            }
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Drops the index and closes the store, so the next load reads everything again.
     */
    public final synchronized void unload() {
        loaded = false;
        closeStore();
        if (entries != null) {
            entries.clear();
        }
    }

    /**
     * Opens the store on first use and reuses it until closeStore.
     */
    private void openStore() throws Exception {
        if (store == null) {
            store = IndexedRecordStore.openRecordStore("D1", true);
        }

    }

    /**
     * store is cleared only after a successful close, so a failed close leaves it set.
     */
    private void closeStore() {
        try {
            if (store == null) {
                return;
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }
    }

    /**
     * Discards every stored record by clearing the index and passing D1 to RmsUtil.deleteStore.
     */
    private void reset() {
        entries.clear();
        closeStore();
        RmsUtil.deleteStore("D1");
    }

    /**
     * Each element must be a String[]. Each array is encoded as a run of writeUTF strings into one
     * byte[], and the list is stored under type. The result is the storeVectors status, or 5 on
     * any exception.
     */
    public final short save(Vector strings, byte type) {
        int size = strings.size();
        int i = 0;
        try {
            Vector<byte[]> container = new Vector<byte[]>();
            while (i < size) {
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(ba);
                String[] temp = (String[]) strings.elementAt(i);
                for (int j = 0; j < temp.length; ++j) {
                    if (temp[j] == null) {
                        // A null string is saved as an empty one, which keeps later strings in
                        // their positions.
                        data.writeUTF("");
                    } else {
                        data.writeUTF(temp[j]);
                    }
                }
                ba.flush();
                data.close();
                ba.close();
                byte[] b = ba.toByteArray();
                // entries of type 6 are stored encrypted
                if (type == 6) {
                    if (cip == null) {
                        this.cip = new Encryptor();
                    }
                    if (key == null) {
                        this.key = ServerGateway.loadBytes(cip);
                    }
                    // Encryption uses 1 as its third argument here, while loadVectors decrypts
                    // with 0.
                    b = this.cip.transform(this.key, b, 1);
                }
                container.addElement(b);
                ++i;
            }
            short ret;
            if ((ret = storeVectors(type, container)) != 0) {
                return ret;
            }
            return 0;
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Appends the decoded String[] rows for type to strings and leaves strings unchanged when
     * nothing is stored.
     */
    public final void load(Vector strings, byte type) {
        Vector temp;
        if ((temp = loadVectors(type)).size() > 0) {
            try {
                for (int i = 0; i < temp.size(); ++i) {
                    byte[] data = (byte[]) temp.elementAt(i);
                    ByteArrayInputStream ba = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(ba);
                    // Type 6 rows hold three strings and the rest hold two. Strings beyond that
                    // count are ignored, and a failed read leaves the remaining slots null.
                    String[] b = new String[(type == 6) ? 3 : 2];
                    try {
                        for (int j = 0; j < b.length; ++j) {
                            b[j] = in.readUTF();
                        }
                    } catch (Exception e) {
                    }
                    // A row is kept only if its first two strings were read.
                    if (b[0] != null && b[1] != null) {
                        strings.addElement(b);
                    }
                    in.close();
                    ba.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
