/*
 * Stores key/value records in an RMS record store, where each record holds a 4-byte big-endian int
 * key followed by its payload. open scans every record to rebuild an in-memory Hashtable from key
 * to RMS record id and to track the largest key. Typed setters encode values big-endian and go
 * through putBytes, which prefixes the key, and then putRecord, which replaces any older record
 * and closes and reopens the store. Getters find the record id through the index, read the raw
 * bytes and skip the 4-byte prefix. A name must be given through open first, because
 * openRecordStore returns null for a null name and no store can be opened.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class IndexedRecordStore
{    
    private String recordName = null;
    private RecordStore store = null;
    /**
     * Maps each Integer key to the Integer RMS record id that currently holds it.
     */
    private Hashtable index = null;
    /**
     * Largest key seen, starting from 0, so negative keys never raise it.
     */
    private int maxKey = 0;
    
    public IndexedRecordStore()
    {
        index = new Hashtable(1);        
    }
    
    public final boolean open(String name, boolean create)
    {
    	this.maxKey = 0;
    	this.index = null;
    	this.recordName = name;
    	
        boolean result = false;
        RecordEnumeration enumeration = null;
        
        // If the store cannot be opened, open returns false without scanning any records.
        if (!ensureOpen(create)) { return result; }
        
        result = true;
        
        try
        {            
            enumeration = store.enumerateRecords(null, null, false);
            index = new Hashtable(enumeration.numRecords() + 16);
            // Record ids are gathered first and then read in a second pass.
            Vector vector = new Vector(enumeration.numRecords() + 1);
            
            while (enumeration.hasNextElement())
            { vector.addElement(new Integer(enumeration.nextRecordId())); }
            
            // each record starts with its int key; map key -> record id
            for (Enumeration e = vector.elements(); e.hasMoreElements();)
            {
                Integer recId = ((Integer) e.nextElement());

                byte[] data = store.getRecord(recId);
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                DataInputStream ds = new DataInputStream(bs);
                
                // The key is the record's first 4 bytes read big-endian; for example, bytes 00 00
                // 01 00 give 256.
                int key = ds.readInt();
                maxKey = (maxKey < key) ? key : maxKey;
                index.put(new Integer(key), recId);                
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any read failure wipes the whole store through reset, but open still returns true.
            reset();
        }
        finally
        {
            // The enumeration is released on every path, including the failure path.
            if (enumeration != null) { enumeration.destroy(); }
        }        
        
        return result;
    }
        
    private synchronized boolean ensureOpen(boolean create)
    {
        // Opens lazily and keeps an existing handle.
        if (store != null) { return true; }

        try
        {
            // openRecordStore can return null instead of throwing, which makes this method return
            // false.
            store = IndexedRecordStore.openRecordStore(recordName, create);
        }                
        catch (Exception e)
        {
            e.printStackTrace();
        }
                
        if (store != null) { return true; }
        return false;
    }
    
    public final synchronized void close()
    {
        if (store != null) 
        {
            try
            {
                store.closeRecordStore();
            }                
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The handle is cleared even if closing throws, so the next ensureOpen opens the
                // store again.
                store = null;
            }
        }
    }
    
    public final void reopen()
    {
        // Only the store handle is cycled; the index and maxKey stay as they are.
        close();
        ensureOpen(true);
    }
    
    /**
     * Recomputes maxKey by scanning every indexed key, with 0 as the floor.
     */
    private void updateMaxKey()
    
    {
        int iterKey = 0;
        this.maxKey = 0;
        
        Enumeration e = index.keys();
        while (e.hasMoreElements())
        {
            iterKey = ((Integer) e.nextElement()).intValue();
            maxKey = (maxKey < iterKey) ? iterKey : maxKey;
        }
    }
    
    public final int getMaxKey()
    {  
        return maxKey;
    }
    
    public final Vector getKeysWithFlag(int fflag)
    {
    	Vector vector = new Vector(16);

        Enumeration e = index.keys();
        while (e.hasMoreElements())
        {
            Integer key = (Integer) e.nextElement();
            
            // A key is kept when it shares any bit with fflag; with fflag 0x80000, key 0x80001 is
            // kept and key 1 is not. The order follows Hashtable enumeration and is not sorted.
            if ((key.intValue() & fflag) != 0)
            { vector.addElement(key); }                  
        }
                                	
    	return vector;
    }
    
    public final void reset()
    {    
        // The index is cleared in memory first, then the store is deleted by name and recreated
        // empty.
        maxKey = 0;
        index = new Hashtable(16);
        close();
        RmsUtil.deleteStore(this.recordName);
        ensureOpen(true);
    }
    
    public final boolean hasMarkerRecord(int marker)
    {
        // Answers from the index alone and never reads the store.
        Object obj = index.get(new Integer(2097154));        
        if (obj != null) { return true; }
        return false;
    }
    
    /**
     * Returns the whole raw record, key prefix included, or null if the key is not indexed, the
     * store cannot open or the read fails.
     */
    private synchronized byte[] readRecord(int key)
    {
        byte[] data = null;

        Integer recId = (Integer) index.get(new Integer(key));
        if (recId == null) { return data; }
        if (!ensureOpen(true)) { return data; } 

        try
        {
            data = store.getRecord(recId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return data;   
    }
    
    public final byte[] getPayload(int key)
    {
    	byte[] payload = null;
        byte[] all = readRecord(key);
        // A record of 4 bytes or fewer holds only the key, so the result is null rather than an
        // empty array.
        if (all == null || all.length <= 4) { return payload; }
        payload = new byte[all.length - 4];
        System.arraycopy(all, 4, payload, 0, all.length-4);
        
        return payload;
    }
    
    public final char[] getCharArray(int key)
    {
    	char[] d = null;
        byte[] all = readRecord(65540);
        if (all == null || all.length <= 4) { return d; }
        // An odd total length means the payload does not hold whole 2-byte chars.
        if ((all.length & 0x01) > 0) { return d; }
        // For example, a 10-byte record leaves 6 payload bytes, which give 3 chars.
        d = new char[(all.length-4) >> 1];        
        
        // Each char is rebuilt high byte first from the pair that starts at offset 4.
        for (int i = 0; i < d.length; ++i)
        {  d[i] = (char) (((all[(i << 1) + 4] & 0xFF) << 8) | (all[(i << 1) + 5] & 0xFF)); }
        
        return d;
    }
    public final boolean setCharArray(int key, char[] data)
    {
    	byte[] encoded = null;
        if (data != null)
        {
            // Each char is split into two bytes, high byte first; for null data, putBytes writes
            // nothing and returns false.
            encoded = new byte[(data.length << 1)];
            for (int i = 0; i < data.length; ++i)
            {
                encoded[(i << 1)] = (byte) ((data[i] >> 8) & 0xFF);
                encoded[(i << 1) + 1] = (byte) (data[i]);                
            }
        }
        
        return putBytes(65540, encoded, true);        
    }
    
    public final boolean getFlag(int key)
    {
        boolean result = false;
        
        byte[] data = readRecord(key);
        
        // A missing or key-only record reads as false.
        if (data == null || data.length <= 4) 
        { return result; }
        else if (data[4] > 0) 
        { result = true; }
        
        return result;
    }
    
    public final boolean setFlag(int key, boolean flag)
    {
    	byte[] trueData = new byte[] { 1 };
    	byte[] falseData = new byte[] { 0 };
    	        
        // The flag is stored as a one-byte payload of 1 or 0.
        return this.putBytes(key, (flag) ? trueData : falseData, true);
    }
    
    public final int getInt(int key)
    {
        byte[] d = readRecord(key);

        // Only an exact 8-byte record (4 key plus 4 payload) is decoded; anything else returns 0,
        // which looks the same as a stored 0.
        if (d == null || d.length != 8) { return 0; }
        
        // For example, payload bytes 00 00 01 2C decode to 300.
        int result = (d[4] & 0xFF) << 24;
        result |= (d[5] & 0xFF) << 16;
        result |= (d[6] & 0xFF) << 8;
        result |= (d[7] & 0xFF);
        
        return result;
    }    
    
    public final boolean setInt(int key, int data)
    {
    	byte[] encodedData = new byte[4];
        
        // Big-endian order, high byte first, which matches getInt.
        encodedData[0] = (byte) (data >> 24);
        encodedData[1] = (byte) ((data >> 16) & 0xFF);
        encodedData[2] = (byte) ((data >> 8) & 0xFF);
        encodedData[3] = (byte) (data);
        
        return putBytes(key, encodedData, true);
    }
    
    public final long getLong(int key)
    {
        byte[] d = readRecord(key);
        // A record must be exactly 12 bytes, the key plus 8 payload bytes.
        if (d == null || d.length != 12) { return 0L; }
        
        long result = (d[4] & 0xFFL) << 56;
        result |= (d[5] & 0xFFL) << 48;
        result |= (d[6] & 0xFFL) << 40;
        result |= (d[7] & 0xFFL) << 32;
        result |= (d[8] & 0xFFL) << 24;
        result |= (d[9] & 0xFFL) << 16;
        result |= (d[10] & 0xFFL) << 8;
        result |= (d[11] & 0xFFL);
        
        return result;
    } 
    
    public final boolean setLong(int key, long data)
    {
        byte[] encodedData = new byte[8];
                
        // The sign-extending shift of a negative value only fills high bits, and the byte cast
        // drops them, so each slot keeps the intended 8 bits.
        encodedData[0] = (byte) ((data & 0xFF00000000000000L) >> 56);
        encodedData[1] = (byte) ((data & 0x00FF000000000000L) >> 48);
        encodedData[2] = (byte) ((data & 0x0000FF0000000000L) >> 40);
        encodedData[3] = (byte) ((data & 0x000000FF00000000L) >> 32);
        encodedData[4] = (byte) ((data & 0x00000000FF000000L) >> 24);
        encodedData[5] = (byte) ((data & 0x0000000000FF0000L) >> 16);
        encodedData[6] = (byte) ((data & 0x000000000000FF00L) >> 8);
        encodedData[7] = (byte) (data & 0x00000000000000FFL);
                
        return this.putBytes(key, encodedData, true);        
    }
    
    private synchronized boolean putRecord(int key, byte[] data, boolean checkDupes)
    {
    	boolean result = false;

        // The lookup runs before the checks so that the duplicate rule can use it.
        Integer recId = (Integer) index.get(new Integer(key));
        
        if (data == null || data.length <= 0) { return result; }
        // With checkDupes false, an existing key makes the write fail and leaves the old record
        // untouched.
        if (!checkDupes && recId != null) { return result; }
        if (!ensureOpen(true)) { return result; }
        // The old record is deleted before the new one is added, so a key's record id changes on
        // every write. If the delete throws, the add still goes ahead.
        if (data != null && recId != null)         
        {
            try
            { store.deleteRecord(recId); }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        try
        {
            recId = new Integer(store.addRecord(data, 0, data.length));
            // The index is updated only after addRecord succeeds.
            index.put(new Integer(key), recId);
            maxKey = (maxKey < key) ? key : maxKey;
            result = true;
        }               
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // The store is closed and reopened after every write, whether or not it succeeded.
        reopen();
        return result;
    }
     
    /**
     * Null or empty data returns false without touching the store. Otherwise the key is prefixed
     * so that open can rebuild the index, and true is passed to putRecord so that an existing key
     * is overwritten.
     */
    public final boolean putBytes(int key, byte[] data, boolean checkDupes)
    {
        boolean result = false;
        byte[] mergedData = null;
        
        if (data != null && data.length > 0)
        {                        
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);                

            try
            {
                ds.writeInt(key);
                ds.write(data);
                // If writing throws, mergedData stays null and putRecord rejects it.
                mergedData = bs.toByteArray();
                ds.close();
                bs.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
            return putRecord(key, mergedData, true);
        }
        
        return result;
    }
    
    public final synchronized void remove(int key)
    {
        // An unknown key returns at once, before the store is touched.
        Integer recId = (Integer) index.get(new Integer(key));
        if (recId == null) { return; }
        if (!ensureOpen(true)) { return; }
        
        try
        {
            store.deleteRecord(recId);
            // The index entry is dropped only after deleteRecord succeeds, and maxKey is rescanned
            // only when the removed key was the largest.
            index.remove(new Integer(key));
            if (maxKey == key) { updateMaxKey(); }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        reopen();
    }
    
    public final synchronized void removeAll(Vector v)
    {
        // The Vector must hold Integer keys; keys that are not indexed are skipped, and one failed
        // delete does not stop the rest. maxKey is recomputed once, after the loop.
        if (v.size() <= 0) { return; }
        if (!ensureOpen(true)) { return; }                
        Integer key = null;
        Integer recId = null;
        
        for (Enumeration e = v.elements(); e.hasMoreElements();)
        {
            key = (Integer) e.nextElement();
            recId = (Integer) index.get(key);
            if (recId == null) { continue; }
            
            try
            { 
                store.deleteRecord(recId);
                index.remove(key);
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
        }
        
        reopen();
        updateMaxKey();
    }
    
    /**
     * A null or empty name, or a missing store when create is false, gives null. Any other
     * RecordStoreException deletes the store and retries once. If the retry fails because the
     * store is not found, the result is null; other exceptions from the retry reach the caller.
     */
    public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException
    {
    	RecordStore rs = null;
    	
    	if(name == null || name.length() <= 0)
    		return null;
    	
    	try
    	{
    		rs = RecordStore.openRecordStore( name, create );
    	}
    	catch( RecordStoreNotFoundException rex )
    	{
    		return null;
    	}
    	catch( RecordStoreException ex )
    	{
    		// store seems broken: delete it and try again
    		RmsUtil.deleteStore(name);
    		
    		try
    		{
    			rs = RecordStore.openRecordStore( name, create );
    		}
    		catch( RecordStoreNotFoundException rex2 )
    		{
    		}
    	}
    	
    	return rs;
    }
}
