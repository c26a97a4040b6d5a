package unnamed;

/**
 * Controls the browser view; fetch reports progress and results through the given PageListener.
 */
public interface BrowserControl
{
	void stop();

	void pause();

	void setVisible(boolean visible);

	void showMenu();
	void hideMenu();

	void setEnabled(boolean enabled);

	void openDocument(String url, String[] args, String[] history);

	void openLink(String url, short method, String data, String cookies, String referer);

	void setBusy(boolean busy);

	void fetch(String url, int timeout, PageListener listener);

	void setListener(PageListener listener);

}
