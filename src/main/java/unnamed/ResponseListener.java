/*
 * Callbacks RequestDispatcher uses to deliver a response, its headers, or a ranked event carrying
 * text or a list.
 */
package unnamed;

import java.util.Vector;

public interface ResponseListener {
    void onResponse(HttpRequest request);

    void onHeaders(HttpRequest request, Vector headers);

    void onEventText(int code, HttpRequest request, String body);

    void onEventList(int code, HttpRequest request, Vector items);
}
