/*
 * Callback interface: records with headers, status text and URL lists keyed by an int id, entries
 * saved by key and URL, and titled messages.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface PageListener
{
	void sendRecord(int id, Object record, Vector headers);

	void setStatus(int id, String statusText);

	void showList(int id, Vector urls);

	void saveEntry(String key, String url, String data);

	void saveEntryWithHeaders(String key, String url, String data, Hashtable headers);

	void showMessage(String title, String text);
}
