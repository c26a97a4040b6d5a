/*
 * Records one history entry: the request's URL and POST body, plus the page view state copied in
 * later by loadFrom.
 */
package unnamed;

public final class HistoryItem {
    public String url = "";
    public String title = "";
    public byte[] postData = null;

    public Point headers = new Point();
    public int statusCode = -1;
    public int contentLength;
    public boolean cached;
    public boolean stale;
    public byte[] body;
    public ServerConfig source;

    // takes the URL and post data from the request
    public HistoryItem(HttpRequest2 req) {
        // With a null request the defaults stay: empty url and title, and statusCode -1.
        if (req != null) {
            this.url = req.getUrl();
            this.title = this.url;

            this.postData = req.getBody();

            req.getHeader("Referer");
        }
    }

    //copies contents of page doc to history item
    public final void loadFrom(PageView page) {
        // Copies scrollX and scrollY into headers, focusIndex into statusCode, scrollLimit into
        // contentLength, the auto-load flag into cached, pageInfo into source and the serialized
        // page into body. A null page leaves the item unchanged.
        if (page != null) {
            this.headers.x = page.scrollX;
            this.headers.y = page.scrollY;
            this.statusCode = page.focusIndex;
            this.contentLength = page.scrollLimit;
            this.cached = page.getAutoLoad();
            PageView prev = page;
            this.source = page.pageInfo;
            this.body = page.serialize();
        }
    }
}
