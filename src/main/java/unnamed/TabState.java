/*
 * Per-tab proxy session id and page encoding kept between requests.
 */
package unnamed;

final class TabState {
	public String pageEncoding;
	public String session;

	TabState(HttpBridge Bridge) {
		pageEncoding = null;
	}
}
