/*
 * Stand-in for the vendor's two servers, which cannot be had: the proxy (address list 5, path /wup
 * here), which fetches pages and images for the program and frames them, and the login/config/stat
 * server (address list 4, any other path here). It speaks the program's own frames through
 * WupPacket and the Jce streams, fetches what the proxy is asked for from the web server itself,
 * hands out GUIDs, auth tokens and its own addresses, and keeps the stat posts as they came
 * (encrypted with placeholder keys; nothing here decodes them). It makes no start page.
 * Its settings, system properties read when it starts: standin.version, the latest version (the
 * build number the program's QUA carries after its first '/'), with standin.url, standin.text and
 * standin.required (true: the update is forced), and standin.stat, the statistics switch of the
 * login reply. Without them it answers "no update" and switches no statistics on.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;

public final class StandInServer implements HttpHandler {
    /** Request headers the proxy does not pass on to the web server. */
    private static final String DROP = "|content-length|q-auth|qcookie|brokerrequesttype|cjsevent|ijsnode|";

    private final HttpServer http;
    private final Random random = new Random();
    private int verifyIds;
    /** Every login-server frame received, as "function hexGUID" (no GUID for encrypted ones). */
    public final Vector frames = new Vector();
    /** The GUIDs handed out, in hex. */
    public final Vector guids = new Vector();
    /** The URLs the proxy fetched. */
    public final Vector fetched = new Vector();
    /** The stat posts, kept as sent. */
    public final Vector stats = new Vector();
    /** The settings (see above); a test may change them while the server runs. */
    public String version = System.getProperty("standin.version"), url = System.getProperty("standin.url", ""),
            text = System.getProperty("standin.text", "");
    public boolean required = Boolean.getBoolean("standin.required");
    public int stat = Integer.getInteger("standin.stat", 0).intValue();

    /** A structure as its values by tag: written in tag order, read with the values as prototypes. */
    static final class Fields extends JceStruct {
        final Object[] v;

        Fields(Object[] v) {
            this.v = v;
        }

        public void writeTo(JceOutputStream os) throws IOException {
            for (int i = 0; i < this.v.length; i++) {
                os.write(this.v[i], i);
            }
        }

        public void readFrom(JceInputStream is) throws IOException {
            for (int i = 0; i < this.v.length; i++) {
                if (this.v[i] != null) {
                    this.v[i] = is.read(this.v[i], i, false);
                }
            }
        }
    }

    private StandInServer(int port) throws IOException {
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.http.createContext("/", this);
        this.http.setExecutor(Executors.newCachedThreadPool());
        this.http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int getPort() {
        return this.http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Stand-in server: login/config/stat at http://127.0.0.1:" + s.getPort()
                + ", proxy at http://127.0.0.1:" + s.getPort() + "/wup");
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            byte[] body = UiUtils.readFully(ex.getRequestBody());
            reply = ex.getRequestURI().getPath().equals("/wup") ? proxy(body) : login(body, ex.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply);
        os.close();
    }

    /** A reply frame: the request's id and names, status 0 and the named value. */
    private static byte[] reply(WupPacket in, String name, Object value) throws IOException {
        WupPacket out = new WupPacket();
        out.setRequestId(in.getRequestId());
        out.setServantName(in.getServantName());
        out.setFuncName(in.getFuncName());
        out.put("", new Integer(0));
        out.put(name, value);
        return out.encode();
    }

    /** One reply frame for each request frame of the post, with the same request id. */
    private synchronized byte[] login(byte[] body, String host) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Vector self = new Vector();
        self.addElement(host);
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int at = 0, len; at + 4 <= body.length && (len = CodecUtils.readInt(body, at)) > 4 && at + len <= body.length; at += len) {
            byte[] frame = new byte[len];
            System.arraycopy(body, at, frame, 0, len);
            WupPacket in = new WupPacket();
            in.decode(frame);
            String func = in.getFuncName();
            Fields ub = new Fields(new Object[] {null, new byte[0], ""});
            if (func.equals("login")) {
                byte[] guid = (byte[]) ((Fields) in.get(new Fields(new Object[] {ub, new byte[0]}), "stLReq")).v[1];
                boolean none = true;
                for (int i = 0; i < guid.length; i++) {
                    none &= guid[i] == 0;
                }
                if (none) {
                    guid = new byte[16];
                    this.random.nextBytes(guid);
                    this.guids.addElement(CodecUtils.toHexString(guid));
                }
                byte[] token = new byte[8];
                this.random.nextBytes(token);
                Fields verify = new Fields(new Object[] {new Integer(0), new Integer(0), new byte[0], new Integer(now)});
                out.write(reply(in, "stLRsp", new Fields(new Object[] {guid, CodecUtils.toHexString(token).getBytes(),
                        new Integer(now), self, self, update((String) ub.v[2]), verify, new Integer(this.stat)})));
            } else if (func.equals("getPageConfig") || func.equals("getSplash")) {
                in.get(new Fields(new Object[] {ub}), "req");
                Object rsp = func.equals("getSplash") ? new Fields(new Object[] {new byte[0], new Integer(0), new Integer(0), new Byte((byte) 0), "", ""})
                        : new Fields(new Object[] {new Fields(new Object[] {new Byte((byte) 1), "", ""}),
                            new Fields(new Object[] {new Byte((byte) 1), new Vector(), new Vector(), new Integer(0)}),
                            new Fields(new Object[] {new Vector(), new Integer(0)}),
                            new Fields(new Object[] {new Vector(), new Integer(0), new Vector(), new Vector(), new Vector(), new Vector()}),
                            new Fields(new Object[] {new Integer(0), new Integer(0), new Vector(), new Integer(0)})});
                out.write(reply(in, "rsp", rsp));
            } else if (func.equals("update")) {
                in.get(ub, "ub");
                out.write(reply(in, "uRsp", update((String) ub.v[2])));
            } else if (func.equals("verify")) {
                // the client answers command 2 with the named application property, and logs in
                out.write(reply(in, "rsp", new Fields(new Object[] {new Integer(++this.verifyIds), new Integer(2), "MIDlet-Name", new Integer(now)})));
            } else if (func.equals("stat")) {
                this.stats.addElement(in.get(new byte[0], "crypt"));
                out.write(reply(in, "", new Integer(0)));
            }
            this.frames.addElement(func + " " + CodecUtils.toHexString((byte[]) ub.v[1]));
        }
        return out.toByteArray();
    }

    /** The update answer for a client with this QUA: 0 no update, 1 optional, 2 required, with the URL and text. */
    private Fields update(String qua) {
        int at = qua.indexOf('/') + 1, end = qua.indexOf('&', at);
        String client = qua.substring(at, end < 0 ? qua.length() : end);
        if (this.version == null || Integer.parseInt(this.version) <= Integer.parseInt(client)) {
            return new Fields(new Object[] {new Integer(0), "", ""});
        }
        return new Fields(new Object[] {new Integer(this.required ? 2 : 1), this.url, this.text});
    }

    /** Fetches what a Page, Js or Pic frame asks for and answers with the head frame and the content frames. */
    private byte[] proxy(byte[] body) throws IOException {
        // a form's file part comes as the program sends it, ahead of the frame: the frame is the tail its length names
        int at = 0;
        while (CodecUtils.readInt(body, at) != body.length - at) {
            at++;
        }
        byte[] frame = new byte[body.length - at];
        System.arraycopy(body, at, frame, 0, frame.length);
        WupPacket in = new WupPacket();
        in.decode(frame);
        String servant = in.getServantName();
        boolean pic = servant.equals("Pic");
        Fields user = new Fields(new Object[] {new byte[0], null, null, null, null, new Short((short) 0)});
        Fields param = new Fields(new Object[] {null, "", "", ""});
        Vector urls = new Vector();
        urls.addElement("");
        // Page: 2 the POST body; Pic: 4 the image URLs; Js: its script fields are not read (no scripts run here)
        Object[] v = pic ? new Object[] {user, param, null, null, urls} : new Object[] {user, param, servant.equals("Page") ? new byte[0] : null};
        in.get(new Fields(v), servant);
        if (at > 0) {
            // the file part goes to the web server where a direct upload puts it, ahead of the form's other parts
            ByteArrayOutputStream post = new ByteArrayOutputStream();
            post.write(body, 0, at);
            post.write((byte[]) v[2]);
            v[2] = post.toByteArray();
        }
        if (!pic || (urls = (Vector) v[4]).isEmpty()) {
            urls = new Vector();
            urls.addElement(param.v[1]);
        }
        String[] lines = ((String) param.v[2]).split("\r\n");
        String enc = (String) param.v[3];
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int u = 0; u < urls.size(); u++) {
            String url = (String) urls.elementAt(u);
            String method = pic ? "GET" : lines[0].split(" ")[0];
            byte[] post = method.equals("POST") ? (byte[]) v[2] : null;
            StringBuffer head = new StringBuffer();
            byte[] data;
            int code;
            try {
                HttpURLConnection c;
                for (int hops = 0;; hops++) {
                    this.fetched.addElement(url);
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setInstanceFollowRedirects(false);
                    c.setRequestMethod(method);
                    for (int i = 1; i < lines.length; i++) {
                        int colon = lines[i].indexOf(':');
                        if (colon > 0 && DROP.indexOf("|" + lines[i].substring(0, colon).trim().toLowerCase() + "|") < 0) {
                            c.setRequestProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
                        }
                    }
                    if (post != null) {
                        c.setDoOutput(true);
                        c.getOutputStream().write(post);
                    }
                    code = c.getResponseCode();
                    for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                        if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                            head.append("Set-Cookie: ").append(c.getHeaderField(i)).append("\r\n");
                        }
                    }
                    String location = c.getHeaderField("Location");
                    if (code / 100 != 3 || location == null || hops == 10) {
                        break;
                    }
                    url = new URL(new URL(url), location).toString();
                    if (code != 307 && code != 308) {
                        method = "GET";
                        post = null;
                    }
                }
                InputStream reply = code >= 400 ? c.getErrorStream() : c.getInputStream();
                data = reply == null ? new byte[0] : UiUtils.readFully(reply);
                String type = c.getContentType() == null ? "" : c.getContentType();
                String disposition = c.getHeaderField("Content-Disposition");
                head.insert(0, "HTTP/1.1 " + code + " " + c.getResponseMessage() + "\r\nContent-Type: " + type + "\r\nCurUrl: " + url
                        + "\r\nContent-Length: " + data.length + "\r\n" + (disposition == null ? "" : "content-disposition: " + disposition + "\r\n"));
                if (!pic && code < 400 && (!ContentSniffer.isDocument(type, data) || (disposition != null && disposition.indexOf("attachment") >= 0))) {
                    head.append("FileURL: ").append(url).append("\r\n");
                }
                int cs = type.toLowerCase().indexOf("charset=");
                enc = cs >= 0 ? type.substring(cs + 8).trim() : enc;
            } catch (IOException e) {
                if (pic) {
                    continue;
                }
                code = 502;
                data = ("<html><body><p>" + url + ": " + e + "</p></body></html>").getBytes("UTF-8");
                head = new StringBuffer("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/html; charset=utf-8\r\nCurUrl: " + url + "\r\n");
            }
            content.write(reply(in, "Ctn", new Fields(new Object[] {new Short((short) 1), new Byte((byte) 0), new Byte((byte) (pic ? 5 : 0)),
                    new Short((short) code), pic ? (String) urls.elementAt(u) : url, head.toString(), new Integer(data.length), new Short((short) 0)})));
            content.write(data);
        }
        String tab = String.valueOf(user.v[5]);
        byte[] head = reply(in, "Rsp", new Fields(new Object[] {tab, user.v[5], enc, new Byte((byte) 0), "", new Integer(0), "",
                new Integer(content.size())}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        content.writeTo(out);
        return out.toByteArray();
    }
}
