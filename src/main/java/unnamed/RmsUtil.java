package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 RMS related utilities
 */
public final class RmsUtil
{
	private static IndexedRecordStore primaryStore = null;	
	private static IndexedRecordStore secondaryStore = null;
	
	/**
	 Read the record at index 1 from the given record store
	 @param recordStoreName Name of the record store
	 @param cachedIndex Unused.
	 @return the stored data or null if no record exists at index 1 or an
	 		error occurred.
	 */
	public static synchronized byte[] readFirstRecord(String recordStoreName, int cachedIndex)
	{		
		RecordStore store = null;
		try
		{
			store = IndexedRecordStore.openRecordStore(recordStoreName, true);
			// The null check matters because openRecordStore returns null for an empty name or a
			// store that cannot be opened.
			if (store == null || store.getNumRecords() == 0) { return null; }
			return store.getRecord(1);
		}
		catch (RecordStoreException e) { return null; }
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception e) {}
			}
		}
	}
	
	/**
	 Write the record at index 1 of the given record store
	 @param data Data to write to the record
	 @param recordStoreName Name of the record store
	 @param cachedIndex Unused.
	 @return the id of the added record if the store was empty, 1 if the
	 		existing record was overwritten, -1 on error.
	 */
	public static synchronized int writeFirstRecord(byte[] data, String recordStoreName, int cachedIndex)
	{
		RecordStore store = null;
		try
		{
			store = IndexedRecordStore.openRecordStore(recordStoreName, true);
			if (store == null) { return -1; }
			// When the store is empty, the first record is added; RMS hands out ids starting at 1,
			// so this normally becomes record 1.
			if (store.getNumRecords() <= 0)
			{
				return store.addRecord(data, 0, data.length);
			}

			store.setRecord(1, data, 0, data.length);
			
			return 1;
		}
		catch (RecordStoreException e) { return -1; }
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception e) {}
			}
		}
	}
	
	/**
	 Return a reference to a static instance of the primary store. This
	 method can be used as a central access point.
	 @return IndexedRecordStore reference to the primary store
	 */
	public static synchronized IndexedRecordStore getPrimaryStore()
	{
		if (primaryStore == null)
		{
			primaryStore = new IndexedRecordStore();
			primaryStore.open("db3", true);
		}
		
		return primaryStore;
	}
	
	/**
	 Return a reference to a static instance of the secondary store. This
	 method can be used as a central access point.
	 @return IndexedRecordStore reference to the secondary store
	 */	
	public static synchronized IndexedRecordStore getSecondaryStore()
	{
		if (secondaryStore == null)
		{
			secondaryStore = new IndexedRecordStore();
			secondaryStore.open("db4", true);
		}
		
		return secondaryStore;
	}
	
	/**
	 See if application has been updated and wipe existing record stores
	 if so
	 */
	public static void checkRmsVersion()
	{
		byte[] ver = PlatformInfo.versionBytes;
		RecordStore store = null;
		byte[] recordData;
		try
		{
			store = IndexedRecordStore.openRecordStore("rmsver", true);
			
			// if the stored version differs from the app version, the app was updated and caches must be invalidated
			if (store.getNumRecords() == 0)
			{
				// An empty version store means a first run or a lost version record, so every
				// store is wiped without trying to keep old data.
				resetRecordStores(true);
				store.addRecord( ver, 0, ver.length );
			}
			else
			{
				recordData = store.getRecord( 1 );
			
				// Only the first three bytes of each version are compared, as one 24-bit
				// big-endian number; e.g. bytes 1,2,3 give 0x010203 = 66051. Both arrays must hold
				// at least three bytes, or the resulting exception sends control to the catch,
				// which deletes "rmsver".
				if (
					(((recordData[0] & 0xFF) << 16) + ((recordData[1] & 0xFF) << 8) + (recordData[2] & 0xFF)) !=
					(((ver[0] & 0xFF) << 16) + ((ver[1] & 0xFF) << 8) + (ver[2] & 0xFF))
				)
				{				
					resetRecordStores(false);
				}
				
				// The current version is written back even when it matches, so record 1 always
				// holds the latest version.
				store.setRecord( 1, ver, 0, ver.length );
			}
		}
		catch (Exception e)
		{			
			// close and delete the version store
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception ex) {}

				store = null;
			}
			deleteStore("rmsver");
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception e) {}
			}
		}
	}
	
	/**
	 * The return value is always true; failures in each step are swallowed so the remaining
	 * cleanup still runs.
	 */
	private static boolean resetRecordStores(boolean force)
	{
		RecordStore store = null;
		byte[] recordData = null;
		

		// try to save GUID and URL bookmarks if not force reset
		if (!force)
		{
			// ensure GUID exist in new GUID container; if not check GUID in the old way from MTT record store and put in new GUID RS
			if (!hasRecordStore("guid_db"))
			{
				try
				{
					store = IndexedRecordStore.openRecordStore("MTT", false);
					recordData = store.getRecord( 1 );
				
					// get GUID pointer and check guid
					int recordId = -1;
					// Bytes 30 and 31 of record 1 hold a 16-bit big-endian record id; 0 means no
					// GUID was stored. The assignment inside the condition runs only once the
					// length check passes.
					if(recordData.length >= 32 && (recordId = ((recordData[30] & 0xFF) << 8) | (recordData[31] & 0xFF) ) != 0 )
					{
						recordData = store.getRecord( recordId );
						
						// check pointer validity
						if(recordData != null && recordData.length <= 36)
						{
							LoginStatManager.parseGuid( recordData );
							LoginStatManager.saveGuid();
						}
					}
				}				
				catch(Exception ex)
				{					
				}
				finally
				{
					if (store != null)
					{
						try
						{
							store.closeRecordStore();
						}
						catch (Exception e) {}

						store = null;
					}
				}
			}
			
			// parse old bookmarks to new container
			try
			{
				store = IndexedRecordStore.openRecordStore("MTT_BOOKMARK", false);
				int nbookmarks = store.getNumRecords();
				
				Vector ves = new Vector(nbookmarks);
				
				// Counting starts at 2, so record 1 is never copied. The loop assumes record ids
				// run from 1 to the record count with no gaps; a missing id throws and drops every
				// bookmark gathered so far.
				for(int i = 2; i <= nbookmarks; i++ )
				{
					recordData = store.getRecord( i );
					
					if(recordData.length > 5)
					{
						ves.addElement( recordData );
					}
				}
				
				BookmarkStore.getInstance().storeVectors( (byte) 2, ves);				
			}				
			catch(Exception ex)
			{				
			}
			finally
			{
				if (store != null)
				{
					try
					{
						store.closeRecordStore();
					}
					catch (Exception e) {}

					store = null;
				}
			}
		}
		
		String[] recordStores = RecordStore.listRecordStores();
		if ( recordStores != null )
		{
			// delete all record stores, keeping the preserved ones unless forced
			
			int i = 0;
			
			for( ; i < recordStores.length; i++ )
			{
				String recordStore = recordStores[ i ];	
								
				// Unless forced, these stores survive the wipe. "MTT" and "MTT_BOOKMARK" are not
				// on the list, because they are deleted below anyway once their data has been
				// moved.
				if(!force && (recordStore.equalsIgnoreCase("rmsver") || recordStore.equalsIgnoreCase("D1") || recordStore.equalsIgnoreCase("guid_db") || recordStore.equalsIgnoreCase("db3") || recordStore.equalsIgnoreCase("C1")))					
					continue;
				
				try
				{
					RecordStore.deleteRecordStore( recordStore );
				}
				catch (Exception e) {}
			}
		}
		
		try
		{
			RecordStore.deleteRecordStore("MTT_BOOKMARK");	        	
		}
		catch (Exception e) {}
		
		try
		{
			RecordStore.deleteRecordStore("MTT");		
		}
		catch (Exception e) {}
		
		// This reopens the primary store, creating it again if it was wiped above, so the flagged
		// keys can be removed even after a forced reset.
		IndexedRecordStore rs = getPrimaryStore();
		
		// remove records whose key carries the 0x80000 flag from the primary store
		Vector htflags = rs.getKeysWithFlag( 0x00080000 );		
		rs.removeAll( htflags );
		
		return true;
	}
	
	private static boolean hasRecordStore(String recordStoreName)
	{
		if (recordStoreName == null)
			return false;
		
		String[] recordStores = RecordStore.listRecordStores();
		
		if ( recordStores != null )
		{
		    int i = 0;
		    
		    for( ; i < recordStores.length; i++ )
		    {
		        String recordStore = recordStores[ i ];

		        if(recordStoreName.equalsIgnoreCase( recordStore ))
		        	return true;
		    }
		}	            		
		
		return false;
	}
	
	/**
	 Delete an RMS from the system.
	 @param recordStoreName Name of record store to delete.
	 @return true if no exceptions occured during the delete operation, false otherwise. It is also ok
	 		to specify a record store which does not exist, true will be returned even when this happens.
	 */
	public static boolean deleteStore(String recordStoreName)
	{
		try
		{
			// A missing store is checked first, so deleting a name that does not exist counts as
			// success instead of throwing.
			if ( RmsUtil.hasRecordStore( recordStoreName ) )
			{
				RecordStore.deleteRecordStore( recordStoreName );
			}
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
