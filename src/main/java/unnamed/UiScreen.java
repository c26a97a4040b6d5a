/*
 * Declares the operations a browser screen offers. It covers queries of its page, state, title,
 * location, cookie, history and settings, and navigation and load control. It also covers setters
 * for title, data, status, URL and display flags, lifecycle hooks, painting onto an LCDUI
 * Graphics, and directional movement and selection. Pointer hit tests answer whether a point falls
 * on a link or a button.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface UiScreen {

	MenuItem getPage();
	boolean isBusy();
	boolean isVisible();
	boolean isInside(int x, int y);
	boolean isSecure();
	boolean isLoading();
	byte[] getData();
	String getTitle();
	String getLocation();
	String getCookie();
	boolean isEmpty();
	boolean canGoBack();
	boolean hasNext();
	boolean hasPrevious();
	boolean hasPermission(String name, String value);
	String getReferer();
	String getUserAgent();
	String[] getHistory();
	ServerConfig getSettings();
	
	void refresh();
	void open();
	void back();
	void stop();
	void reload();
	void clearHistory();
	void clearCache();
	void saveState();
	void close();
	void setTitle(String t);
	void setData(byte b[]);
	void navigateTo(String url);
	void setStatus(String m);
	void openLink(String l);
	void setQuery(String input);
	void setUrl(String url);
	void setProgress(int p);
	void setScrollable(boolean s);
	void setFullScreen(boolean full);
	void setEnabled(boolean enabled);
	void onEnter();
	void onExit();
	void onPause();
	void paint(Graphics g);
	void scrollToTop();
	void moveUp();
	void moveDown();
	void moveLeft();
	void moveRight();
	void clearSelection();
	void selectItem();
	void cancel();
	void confirm();
	void onPointerPressed(int x, int y);
	boolean hitTestLink(int x, int y);
	boolean hitTestButton(int x, int y);
}
