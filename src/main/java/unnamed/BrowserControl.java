/*
 * Operations a browser controller exposes: start, pause, prefetch, image and cookie switches,
 * cache clearing, opening documents or links, and fetching a URL for a removable PageListener.
 */
package unnamed;

public interface BrowserControl
{
	void start();

	void pause();

	void setLinkPrefetch(boolean prefetch);

	void clearCookies();
	void clearPageCache();

	void setImagesEnabled(boolean enabled);

	void openDocument(String url, String[] args, String[] history);

	void openLink(String url, short method, String data, String cookies, String referer);

	void setCookiesEnabled(boolean enabled);

	void fetch(String url, int timeout, PageListener listener);

	void removeListener(PageListener listener);

}
