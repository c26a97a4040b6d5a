/*
 * Declares two callbacks: showing a page at a cached position, and selecting an item by index.
 */
package unnamed;

public interface Callback {

	public void showPage(String url, CacheEntry2 position);

	public void selectItem(int index);
}
