/*
 * Plain holder for one cached page's metadata; timestamp starts at -1.
 */
package unnamed;

public final class CacheEntry {
	public String name;
	public String url;
	public String title;
	public long timestamp = -1;
	public String etag;
	public String mime;
	public String encoding;
}
