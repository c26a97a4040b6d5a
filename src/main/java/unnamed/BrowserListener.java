/*
 * Declares the callbacks a browser component reports through. They cover the load lifecycle
 * (start, redirect, retry, timeout, cancel, error, done), form submission, received data and
 * headers, title and status changes, and key-value store updates. A few calls return a value to
 * the caller: matching a key and type, readiness, verifying a pair, and writing bytes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

//浏览器监听器
public interface BrowserListener {
	boolean matches(String k, int type);
	
	void onStart();
	
	void onItemsLoaded(int id, Vector items);
	
	void onResult(String k, String v);
	
	void onMessage(
            String url, String type, boolean add,
            String content, int v);
	
	void onDone();
	
	void onCancel();
	
	void onError();
	
	void onTitle(String title);
	
	void onRedirect(String url, String type);
	
	void onTimeout();
	
	void onFinish();
	
	void onWarning(String url);
	
	void onSelect(KeyAction btn);
	
	void onBegin();
	
	void onRetry();
	
	void onLoad(String url);
	
	void onSubmit(String method, String url,
	              String enc, String data);
	
	void onReceive(String type, String url, String msg);
	
	void onSuspend();
	
	void onFlush();
	
	void onReset();
	
	void onStore(String k, String v);
	
	void onRemove(String k);
	
	void onHeaders(String type, String url, String status, Hashtable resps);
	
	void onUpdate(String k, String v);
	
	void onNotify(String status);
	
	boolean isReady();
	
	boolean onVerify(String k, String v);
	
	int  onWrite(byte[] b);
	
    void onDestroy();

}
