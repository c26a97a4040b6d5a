package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** Serves the tests' pages on 127.0.0.1: each path answers with the type and body given for it. */
final class WebServer implements HttpHandler {
    private static HttpServer http;
    private static final Hashtable PAGES = new Hashtable();

    /** Serves body under path from now on and returns its URL. */
    static String serve(String path, String type, String body) throws IOException {
        return serve(path, type, body.getBytes("UTF-8"));
    }

    /** Serves body's bytes under path from now on and returns its URL. */
    static synchronized String serve(String path, String type, byte[] body) throws IOException {
        // serve is synchronized, so two first calls cannot create two servers.
        if (http == null) {
            // Port 0 lets the system pick a free port; the URL below reads back the real one.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", new WebServer());
            http.start();
        }
        // Serving a path again replaces its type and body.
        PAGES.put(path, new Object[] { type, body });
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void handle(HttpExchange ex) throws IOException {
        // Only the path is looked up, so a query never changes the page served. Unknown paths get
        // a 404 "not found".
        Object[] page = (Object[]) PAGES.get(ex.getRequestURI().getPath());
        byte[] body = page == null ? "not found".getBytes("UTF-8") : (byte[]) page[1];
        ex.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : (String) page[0]);
        // Called before sendResponseHeaders because it adds the HEADERS extras, and response
        // headers cannot change after that call.
        record(ex);
        // A positive length sets Content-Length. An empty body gives 0, which HttpExchange sends
        // as a chunked response.
        ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** Each request in arrival order as text: its method, path and query, a line per header ("Name: value"), a blank line, its body. */
    static final Vector REQUESTS = new Vector();
    /** Extra response headers per path: {name, value, name, value, ...}. */
    static final Hashtable HEADERS = new Hashtable();

    private static void record(HttpExchange ex) throws IOException {
        // getRequestURI keeps the query, so tests can wait for lines such as "GET
        // /found?one=news".
        StringBuffer request = new StringBuffer(ex.getRequestMethod()).append(' ').append(ex.getRequestURI()).append('\n');
        for (Iterator i = ex.getRequestHeaders().entrySet().iterator(); i.hasNext();) {
            Map.Entry header = (Map.Entry) i.next();
            // A header sent more than once is joined into one line with ", ".
            request.append(header.getKey()).append(": ").append(String.join(", ", (List) header.getValue())).append('\n');
        }
        REQUESTS.addElement(request.append('\n').append(new String(UiUtils.readFully(ex.getRequestBody()), "UTF-8")).toString());
        String[] extra = (String[]) HEADERS.get(ex.getRequestURI().getPath());
        // Reads pairs two at a time; an odd-length array throws on its last name.
        for (int i = 0; extra != null && i < extra.length; i += 2) {
            ex.getResponseHeaders().add(extra[i], extra[i + 1]);
        }
    }
}
