/*
 * Storage contract over file names and keys: read and write text or byte records, store content
 * with headers and post data singly or as a set, check existence, set flags, rename, copy, remove
 * or clear entries, load images, read modification times, and fetch a resource as an HttpRequest.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface RecordStore2
{
	String getRecord(String filename, String username);

	String store(String content, String filename, String key, Hashtable headers, byte[] postData, PendingBuffer buffer,
			boolean append);

	String storeAll(String folder, String key, String filename, Hashtable headers, byte[] postData,
			Vector objs);

	boolean exists(String store, String key);

	void setFlag(String u, String store, boolean flag);

	void remove(String urlMd5sum);

	void clear(String username);

	Image loadImage(String resource);

	long lastModified(String filename);

	byte[] readBytes(String resource);

	void writeBytes(String data, String username, byte[] buffer, boolean endLine);

	void rename(String urlMd5Sum, String newName);

	void copy(String urlMd5Sum, String newName);

	HttpRequest fetchResource(String key, String url, String filename, Hashtable headers, byte[] postData);

	void save(String data, String key, String username);
}
