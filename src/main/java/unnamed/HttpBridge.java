/*
 * Decides whether an outgoing HTTP request is routed through a proxy, and handles the proxy's
 * replies. prepareRequest either returns the request unchanged or wraps its URL, headers, cookies
 * and body into an encoded packet inside a new POST request to the proxy endpoint. handleResponse
 * passes each reply chunk to a ResponseDecoder kept per request label, so the decoder's state
 * carries over between chunks. Both methods share the per-tab session map and the list of WAP
 * hosts. A direct-WAP reply adds the host to that list and re-fetches the page plainly, which
 * keeps later requests to that host off the proxy. releaseEngine discards a label's decoder once
 * its request is finished.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpBridge {
	/**
	 * Keyed by the request content-type string, which also serves as the numeric tab id. Filled
	 * with the server session and encoding when a response ends. An entry here forces later
	 * requests of that tab through the proxy.
	 */
	private Hashtable tabs = new Hashtable();
	/**
	 * One ResponseDecoder per request label, so partial frames and counters survive across chunks;
	 * only releaseEngine removes them.
	 */
	private Hashtable engines = new Hashtable();
	private CookieManager cookies = CookieManager.getInstance();
	/**
	 * Common login fields, built on first proxied request and reused for all later ones.
	 */
	private MttStruct session;
	private WapUrlList wapUrls = new WapUrlList();

	public final HttpRequest prepareRequest(HttpRequest source) {
		String url = source.getDisplayUrl();

		String host = UrlHelper.getHostName(url);
		if (host == null) {
			return null;
		}
		String lc = null;
		if (url.startsWith("https://")) {
			source.setSecure(true);
		} else {
			// Only requests of kind 51 can be switched over here; WAP hosts learned from
			// redirects are kept plain.
			if (source.getKind() == 51) {
				if (isWapUrl(host)) {
					source.setSecure(false);
				} else 
					if (!source.isSecure()) {
					lc = url.toLowerCase();
					boolean flag = lc.startsWith("page://") || (lc.startsWith("hotpre://") || (lc.startsWith("https://")));
					if (!flag) {
						host = UrlHelper.getHostName(lc);
						flag = (host != null && host.startsWith("www.") && !host.startsWith("www.google"));
					}
					// Even a non-www host goes through the proxy once its tab holds a stored
					// session.
					if (flag || tabs.get(source.getContentType()) != null) {
						source.setSecure(true);
					}
				}
			}
		}
		if (!source.isSecure()) {
			return source;
		}
		if (session == null) {
			session = MttStruct.create((short)6);
			LoginStatManager.putCommonFields(session);
		}
		MttStruct fs = MttStruct.create((short)36);
		fs.put("sGUID", (byte[]) session.get("sGUID"));
		String tab = source.getContentType();
		fs.put("sLC", (String) session.get("sLC"));
		fs.put("sIMEI", (String) session.get("sIMEI"));
		// The content type must be a decimal string or parseInt throws; values past the short
		// range wrap when narrowed.
		fs.put("wTabId", new Short((short)Integer.parseInt(tab)));
		fs.put("sQUA", (String) session.get("sQUA"));
		fs.put("sChannelId", (String) session.get("sChannel"));
		Object obj = tabs.get(tab);
		if (obj != null) {
			TabState ts = (TabState)obj;
			fs.put("sSession", ts.session);
		}
		MttStruct ms2 = MttStruct.create((short)37);
		Renderer rimg = Browser.getRenderer();
		// A nonzero renderer style turns on concurrency and is sent as the image quality; zero
		// sends both as 0.
		if (rimg.getStyleCode() != 0) {
			ms2.put("cConcurrency", new Byte((byte)1));
			ms2.put("cImgQualityType", new Byte(rimg.getStyleCode()));
		} else {
			ms2.put("cConcurrency", new Byte((byte)0));
			ms2.put("cImgQualityType", new Byte((byte)0));
		}
		ms2.put("cHttpsForceProxy", new Byte((byte)1));
		ms2.put("sUrl", url);
		StringBuffer sb = new StringBuffer();
		// The request line always uses "/" as its path, e.g. "GET / HTTP/1.1"; the real URL
		// travels separately in sUrl.
		sb.append(source.getMethod()).append(" / ").append("HTTP/1.1").append("\r\n");
		// POST always carries a Content-Length, "0" when there is no body.
		if ("POST".equals(source.getMethod())) {
			byte body[]  = source.getBody();
			if (body != null) {
				sb.append("Content-Length").append(": ").append(String.valueOf(body.length)).append("\r\n");
			} else {
				sb.append("Content-Length").append(": ").append("0").append("\r\n");
			}
		}
		Enumeration e2 = source.getHeaderNames();
		while (e2.hasMoreElements()) {
			String hv = (String)e2.nextElement();
			// Every header except Accept is copied into the header block.
			if (!"Accept".equals(hv)) {
				String value = source.getHeader(hv);
				sb.append(hv).append(": ").append(value).append("\r\n");
			}
		}

		Clock g = Clock.getInstance();
		// The auth token header is added only for cache-enabled requests.
		if (source.isCacheEnabled()) {
			sb.append("Q-AUTH").append(": ").append(g.getAuthToken()).append("\r\n");
		}
		String cn = g.getUserAgent();
		if (cn != null && cn.length() > 0) {
			sb.append("User-Agent").append(": ").append(cn).append("\r\n");
		}
		if (g.getUseCookies()) {
			// Only the Cookie and QCookie entries of the returned table are forwarded.
			Hashtable ht = cookies.getHeaders(source.getDisplayUrl(), false);
			Object obj2;
			if ((obj2 = ht.get("Cookie")) != null) {
				sb.append("Cookie").append(": ").append(obj2.toString()).append("\r\n");
			}
			if ((obj2 = ht.get("QCookie")) != null) {
				sb.append("QCookie").append(": ").append(obj2.toString()).append("\r\n");
			}
		}
		// The empty line terminates the header block.
		sb.append("\r\n");
		ms2.put("sUserHttpHeader", sb.toString());
		// Uses the tab's remembered page encoding when it is non-empty, else "utf-8"; lc is reused
		// as a scratch variable.
		if (obj != null && (lc = ((TabState)obj).pageEncoding) != null && lc.length() > 0) {
			ms2.put("sPageEncodeName", lc);
		} else {
			ms2.put("sPageEncodeName", "utf-8");
		}
		ms2.put("cZipType", new Byte((byte)1));
		ms2.put("cContentType", new Byte((byte)1));
		ms2.put("wPageSizeKB", new Short((short)20));
		String cmd;
		MttStruct amounts;
		// Three payload shapes: a BrokerRequestType header equal to "Js" in any case gives struct
		// 38 with the header value itself as servant name, kind 52 gives "Pic" with the URL list,
		// anything else gives "Page" with the POST body.
		if ((cmd = source.getHeader("BrokerRequestType")) != null && cmd.equalsIgnoreCase("Js")) {
			MttStruct ms = MttStruct.create((short)38);
			ms.put("stUserInfo", fs);
			ms.put("stRequestParam", ms2);
			if ((lc = source.getHeader("cJSEvent")) != null && lc.length() > 0) {
				// The cJSEvent and iJSNode headers must be numeric or the parse throws.
				ms.put("cJSEvent", new Byte(Byte.parseByte(lc)));
			}
			if ((lc = source.getHeader("iJSNode")) != null && lc.length() > 0) {
				ms.put("iJSNode", new Integer(Integer.parseInt(lc)));
			}
			ms.put("vPDInfo", source.fields);
			amounts = ms;
		} else if (source.getKind() == 52) {
			MttStruct ms = MttStruct.create((short)40);
			ms.put("stUserInfo", fs);
			ms.put("stRequestParam", ms2);
			if ((lc = source.getHeader("Referer")) != null) {
				ms.put("sReferer", lc);
			}
			ms.put("vUrlList", source.parts);
			cmd = "Pic";
			amounts = ms;
		} else  {
			MttStruct ms = MttStruct.create((short)39);
			ms.put("stUserInfo", fs);
			ms.put("stRequestParam", ms2);
			if ("POST".equals(source.getMethod()) && source.getBody() != null) {
				ms.put("vPostData", source.getBody());
			}
			cmd = "Page";
			amounts = ms;
		}
		WupPacket js = new WupPacket();
		js.setServantName(cmd);
		// A label must parse as an int; without one a fresh id comes from LoginStatManager.
		js.setRequestId(source.getLabel()!=null?Integer.parseInt(source.getLabel()):LoginStatManager.nextRequestId());
		js.setFuncName(cmd);
		byte packet[] = null;
		try {
			js.put(cmd, amounts);
			packet = js.encode();
		} catch (IOException ex) {
		}
		String cipherKey = CipherKeys.getEngineName(5);
		if (cipherKey == null || cipherKey.length() < 3) {
			// Fallback endpoint used when the configured address is missing or shorter than 3
			// characters; the application property Login-Server, where set, stands in for it.
			cipherKey = CipherKeys.loginServer != null ? CipherKeys.loginServer + "/wup" : "http://203.0.113.10:8080/wup";
		}
		HttpRequest req;
		(req = new HttpRequest(source.getKind(), cipherKey, packet)).setAborted(source.isAborted());
		req.setSilent(source.isSilent());
		req.setRetryCount(source.getRetryCount());
		req.setCacheEnabled(source.isCacheEnabled());
		req.setMethod("POST");
		req.putHeader("Content-Length", String.valueOf(packet.length));
		req.setRetryCount(source.getRetryCount());
		req.setSecure(true);
		req.putHeader("Content-Type", "application/multipart-formdata");
		return req;
	}

	/**
	 * Returns the requests that received data from this chunk, or null after a direct-WAP redirect
	 * or when the redirect URL has no host. out[0] receives the server's cDirectWap flag.
	 */
	public final Object[] handleResponse(HttpRequest req, byte ab[], int offset, int len, boolean hasMore, byte out[]) {
		String id = req.getLabel();
		ResponseDecoder rd = null;
		// Reusing the label's decoder lets bytes left over from the previous chunk join this one.
		if (engines.containsKey(id)) {
			rd = (ResponseDecoder)engines.get(id);
		} else {
			rd = new ResponseDecoder();
			engines.put(id, rd);
		}
		Object aobj[] = rd.decode(req, ab, 0, len, hasMore, out);
		// A flag of 1 means fetch directly: the host is remembered so prepareRequest keeps it
		// plain, the tab session is dropped, and the same request is reset to a plain GET of the
		// new URL and fetched again.
		if (out[0] == 1) {
			MttStruct ms = rd.getRespHead();
			String newUrl = (String)ms.get("sDirectWapUrl");
			String host = UrlHelper.getHostName(newUrl);
			if (host == null) {
				return null;
			}
			addWapUrl(host);
			String id2 = req.getContentType();
			if (tabs != null && id2 != null) {
				tabs.remove(id2);
			}
			newUrl = UrlHelper.resolveUrlPlus(newUrl, "http://");
			req.setSecure(false);
			req.setAborted(true);
			req.clearBody(null);
			req.setMethod("GET");
			req.setUrl(newUrl);
			Clock g = Clock.getInstance();
			g.fetch(req);
			return null;
		}
		// On the last chunk, the tab's session and encoding are stored, cookies are saved, and the
		// final request is marked done.
		if (!hasMore)
		{
			MttStruct ms;
			if ((ms = rd.getRespHead()) != null) {
				TabState ts = new TabState(this);
				((Short)ms.get("wTabId")).shortValue();
				ts.session = (String)ms.get("sSession");
				ts.pageEncoding = (String)ms.get("sPageEncodeName");
				tabs.put(req.getContentType(), ts);
			}
			Clock g = Clock.getInstance();
			if (g.getUseCookies()) {
				Vector av[] = rd.getHeaders();
				if (av != null) {
					cookies.storeCookies(req.getDisplayUrl(), av);
				}
			}
			// When nothing was decoded, the original request itself is returned, already marked
			// done, so the caller still sees completion.
			if (aobj != null && aobj.length > 0) {
				((HttpRequest)aobj[aobj.length - 1]).markDone(true);
			} else {
				aobj = new Object[1];
				req.markDone(true);
				aobj[0] = req;
			}
		}
		return aobj;
	}

	/**
	 * Removes and resets the label's decoder; without this call it stays in engines with its
	 * buffered state.
	 */
	public final void releaseEngine(String s) {
		ResponseDecoder rd;
		if ((rd = (ResponseDecoder)engines.remove(s)) != null) {
			rd.reset();
		}
	}

	public final void removeTab(String key) {
		if (tabs != null && key != null) {
			tabs.remove(key);
		}
	}

	/**
	 * Synchronized append that skips duplicates.
	 */
	private synchronized void addWapUrl(String url) {
		WapUrlList list = wapUrls;
		if (!list.urls.contains(url)) {
			list.urls.addElement(url);
		}
	}

	/**
	 * Suffix match against each stored host. Example: stored "example.com" matches "m.example.com"
	 * and also "xexample.com". Null or blank input gives false.
	 */
	private boolean isWapUrl(String url) {
		WapUrlList list = wapUrls;
		if (url == null) {
			return false;
		}
		if ((url = url.trim()).length() <= 0) {
			return false;
		}

		Enumeration elements = list.urls.elements();

		boolean flag = false;
		while (elements.hasMoreElements()) {
			if(!url.endsWith((String) elements.nextElement()))
			{
				continue;
			} else {
				flag = true;
				break;
			}
		}

		return flag;
	}

	/**
	 * Returns true only when the classification ends at 3 and the host is not WAP-listed. mime
	 * must be non-null, and a non-numeric length throws.
	 */
	public final boolean needsWapRedirect(String url, String mime, String length, String head) {
		byte byte0 = -1;
		// A WAP MIME type gives 1, which becomes 3 when the declared size reaches
		// Config.maxPayload.
		if (mime.indexOf("text/vnd.wap.wml") >= 0 || (mime.indexOf("application/vnd.wap.wmlc") >= 0 || mime.indexOf("application/vnd.wap.xhtml+xml") >= 0)) {
			byte0 = 1;
		}
		int size = 0;
		if (length != null && length.length() > 0) {
			size = Integer.parseInt(length);
		}
		String host = UrlHelper.getHostName(url);
		String head2 = head;
		if (byte0 == 1) {
			if (size >= Config.maxPayload) {
				byte0 = 3;
			}
		} else if ((byte0 = ContentSniffer.detect((byte)-1, head2)) == 3 && host != null && (host.startsWith("3g.") || host.startsWith("wap.") || host.startsWith("m."))) {
			byte0 = 2;
		}
		if (byte0 == 3 && !isWapUrl(host)) {
			return true;
		}
		return false;
	}
}
