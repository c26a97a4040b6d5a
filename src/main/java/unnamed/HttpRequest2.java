/*
 * Collects the parts of one HTTP request and hands them to the PageLoader2 singleton: a URL, a
 * method that defaults to GET, optional headers, a body, multipart parts and a response callback.
 * The setters only fill fields, and nothing is sent until a static sendRequest or openRequest is
 * called; each of these ignores a null request. The two sendRequest overloads pass different data:
 * one passes the listener and sync flag, the other the parts vector.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/********************************************************
* Http请求
*********************************************************/
public final class HttpRequest2 {
	private String url; //请求地址
	private String method = "GET"; //默认请求方法GET
	private Hashtable headers; //Header头部
	public int kind = 51; //默认为51
	private byte[] body; //请求正文
	public Vector parts;
	public PendingBuffer listener = null; //响应回调
	
	public HttpRequest2(String u) {
		url = u;
	}

	public final String getUrl() {
		return url;
	}
	
	public final byte[] getBody() {
		return body;
	}
	
	public final String getHeader(String key) {
		String v = null;
		if(headers != null) {
			v = (String)headers.get(key);
		}
		return v;
	}
	
	
	public final void setBody(byte b[]) {
		body = b;
	}
	
	public final void setMethod(String m) {
		method = m;
	}
	
	public final void setHeader(String k, String v) {
		// The table is created on the first call, so getHeader returns null for every key until a
		// header has been set.
		if(headers == null) 
			headers = new Hashtable(1);
		headers.put(k, v);
	}
	
	//获得基础的Url链接
	public static String baseUrlOf(PageView w) {
		// Falls back to this fixed base when the view or its current URL is null.
		String base = "http://3g.qq.com/";
		if(w != null && w.currentUrl != null)
			base = w.currentUrl;
		return base;
	}
	
	public static void reportStat(String key, String value) {
		PageLoader2.getInstance().copy(key, value);
	}
	
	//提交请求
	public static void sendRequest(String key, HttpRequest2 req, boolean sync) {
		if(req != null) {
			PageLoader2.getInstance().store(key, req.url, req.method, req.headers, req.body, req.listener, sync);
		}
	}
	
	public static void sendRequest(String key, HttpRequest2 req) {
		if(req != null) {
			PageLoader2.getInstance().storeAll(key, req.url, req.method, req.headers, req.body, req.parts);
		}
	}
	
	public static HttpRequest openRequest(String name, HttpRequest2 req) {
		if(req != null) {
			return PageLoader2.getInstance().fetchResource(name, req.url, req.method, req.headers, req.body);
		}
		return null;
	}
}
