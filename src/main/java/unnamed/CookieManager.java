/*
 * Keeps an in-memory map from domain keys to DomainCookies, filled from the encrypted record store
 * "C1" when the singleton is built and rebuilt by clear(). Set-Cookie and Set-QCookie headers
 * arrive either from a connection or as parallel name/value vectors. They are split into cookies,
 * filtered by their Domain attribute and merged into the map by name and path, and each touched
 * domain list is re-encrypted and rewritten as one record. getHeaders walks the request host and
 * its parent-domain suffixes, collecting unexpired, path-matching cookies into Cookie and QCookie
 * headers, where QCookies may carry the session id taken from an msid cookie. The static store
 * handle opens lazily, and the cipher and key are created on open and dropped after loading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// ============================================================================
//  CookieManager
//
//  Manages HTTP cookies for the mobile client.
//  - Stores cookies in RMS, one record per domain and cookie kind.
//  - Supports Set-Cookie / Set-QCookie response headers.
//  - Encrypts cookie data at rest using Encryptor + CipherKeys.
//  - Drops expired cookies when loading and when building headers.
//  - getHeaders() builds the Cookie / QCookie request headers for a URL.
// ============================================================================
public final class CookieManager {

    /**
     * Set by the constructor and cleared by the first shutdown call, which makes later shutdown
     * calls return at once.
     */
    private boolean initialized = false;
    /**
     * Maps a domain key (a full host, an IP address, or a dot-prefixed suffix such as ".b.com") to
     * the DomainCookies holding both cookie lists for it.
     */
    private Hashtable cookieMap;
    /**
     * Shared serialization buffer for saveDomain; it is reset before each record is written, so
     * one record is built at a time.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private DataOutputStream recordOut = new DataOutputStream(buffer);
    /**
     * Created lazily by openStore and set back to null at the end of loadRecords, so they exist
     * only while records are read or written.
     */
    private Encryptor crypto = null;
    private byte[] key = null;

    private static CookieManager instance = null;
    /**
     * Static handle to record store "C1"; openStore reuses it while it is non-null, and closeStore
     * sets it back to null.
     */
    private static RecordStore store;
    /**
     * Value of the last msid cookie received from a host that CipherKeys.isTrustedHost accepts; it
     * replaces or adds the sid pair in QCookie headers when a session is requested, and clear()
     * drops it.
     */
    private String sessionId;

    private CookieManager() {
        this.initialized = true;
        reset();
    }

    /**
     * Creates the single instance on first call; the constructor loads all stored cookies, so the
     * first call reads the record store.
     */
    public static CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    /**
     * Empties the map in place when it exists, then repopulates it from the record store.
     */
    private void reset() {
        if (this.cookieMap != null) {
            this.cookieMap.clear();
        } else {
            this.cookieMap = new Hashtable();
        }
        loadRecords();
    }

    // ── Cookie string builder ─────────────────────────────────────────────

    private String appendCookies(StringBuffer cookieBuf, Vector cookies,
                                  String urlEtag, boolean includeSession) {
        // Appends a "name=value; " pair for each usable cookie of one list to cookieBuf and
        // returns its text; getHeaders ignores the return value and reads the buffer.
        boolean hasSid = false;
        // The session id is substituted only when the caller asked for it and one has been
        // received.
        boolean useSid = includeSession & sessionId != null;

        for (int i = 0; i < cookies.size(); i++) {
            CacheEntry entry = (CacheEntry) cookies.elementAt(i);
            // Expired cookies are removed from the stored list itself, and i is stepped back so
            // the element shifted into slot i is not skipped.
            if (isExpired(entry)) {
                cookies.removeElementAt(i); i--; continue;
            }
            // Path filter: a cookie with a Path is sent only when the request path contains that
            // path anywhere, e.g. Path=/a matches /x/a/b as well as /a.
            if (entry.etag != null && urlEtag != null &&
                    urlEtag.indexOf(entry.etag) < 0) continue;

            String value = entry.url;
            // sid is matched case-insensitively but written with its stored name; when useSid is
            // false the stored value is sent unchanged.
            if (entry.name.equalsIgnoreCase("sid")) {
                if (useSid) value = sessionId;
                hasSid = true;
            }
            cookieBuf.append(entry.name).append("=")
                     .append(value).append("; ");
        }

        // If no stored sid cookie was seen, a sid pair is appended so the session id is sent
        // anyway.
        if (!hasSid && useSid) {
            cookieBuf.append("sid").append("=").append(sessionId).append("; ");
        }
        return cookieBuf.toString();
    }

    // ── Header injection ──────────────────────────────────────────────────

    public final synchronized Hashtable getHeaders(String url,
                                                    boolean includeSession) {
        Hashtable headers = new Hashtable();
        String domKey = null;
        StringBuffer dkBuf = new StringBuffer(30);
        StringBuffer cookieSb = new StringBuffer();
        StringBuffer qCookieSb = new StringBuffer();

        // Any exception is swallowed and the table is returned as filled so far; a URL that
        // splitUrl rejects yields an empty table.
        try {
            // parts[1] is the host and parts[2] the path used for Path matching.
            String[] parts = UrlHelper.splitUrl(url);
            if (parts == null) return headers;
            String domain = parts[1];
            String path = parts[2];
            String[] domainParts = null;
            int len = 0;
            // An IP address is looked up once as is; only host names are split into labels for the
            // suffix walk.
            boolean isIp = UrlHelper.isIpAddress(domain);
            if (!isIp) {
                domainParts = CodecUtils.split(domain, ".");
                len = domainParts.length;
            }
            int i = 0;

            do {
                domKey = domain;
                if (!isIp) {
                    dkBuf.setLength(0);
                    // Every suffix except the full host gets a leading dot, matching how
                    // parseCookies stores Domain attributes.
                    if (i > 0) dkBuf.append('.');
                    for (int j = i; j < len; j++)
                        dkBuf.append(domainParts[j]).append('.');
                    // Drops the trailing dot left by the label loop.
                    dkBuf.deleteCharAt(dkBuf.length() - 1);
                    domKey = dkBuf.toString();
                }
                if (this.cookieMap.containsKey(domKey)) {
                    DomainCookies dc = (DomainCookies) cookieMap.get(domKey);
                    if (dc.cookies != null && dc.cookies.size() > 0)
                        appendCookies(cookieSb, dc.cookies, path, false);
                    if (dc.qCookies != null && dc.qCookies.size() > 0)
                        appendCookies(qCookieSb, dc.qCookies, path, includeSession);
                }
            } while (!isIp && i++ < len - 2);

            if (cookieSb.length() > 0) {
                // Removes the final "; " separator before storing the header.
                cookieSb.delete(cookieSb.length()-2, cookieSb.length());
                headers.put("Cookie", cookieSb.toString());
            }
            if (qCookieSb.length() > 0) {
                qCookieSb.delete(qCookieSb.length()-2, qCookieSb.length());
                headers.put("QCookie", qCookieSb.toString());
            }
        } catch (Exception e) {}
        return headers;
    }

    // ── RMS persistence (encrypted) ───────────────────────────────────────

    private void loadRecords() {
        int recordId = -1;
        DomainCookies entry = null;

        try {
            // openStore also creates the cipher and key used to decrypt below.
            RecordStore store = this.openStore();
            RecordEnumeration re = store.enumerateRecords(null, null, true);

            while (re.hasNextElement()) {
                recordId = re.nextRecordId();
                byte[] data = store.getRecord(recordId);
                if (data != null && data.length > 0) {
                    // Mode 0 decrypts; saveDomain writes with mode 1.
                    byte[] dec = this.crypto.transform(key, data, 0);
                    ByteArrayInputStream bs = new ByteArrayInputStream(dec);
                    DataInputStream ds = new DataInputStream(bs);
                    // Record layout: kind byte (1 for QCookies, 0 for plain cookies), domain,
                    // cookie count, then per cookie name, value, expires, Max-Age, path, flag
                    // attribute and domain attribute, in the order saveDomain writes them.
                    byte isQCookie = ds.readByte();
                    String domain = ds.readUTF();
                    // Both kinds for one domain share a DomainCookies, so the second record found
                    // for a domain fills the other list of the existing entry.
                    if (cookieMap.containsKey(domain)) {
                        entry = (DomainCookies) cookieMap.get(domain);
                    } else {
                        entry = new DomainCookies(domain);
                        cookieMap.put(domain, entry);
                    }
                    int count = ds.readInt();
                    Vector cookies = new Vector();

                    for (int i = 0; i < count; i++) {
                        CacheEntry ce = new CacheEntry();
                        // A read failure inside one cookie is swallowed and the partly filled
                        // entry still goes through the expiry check.
                        try {
                            ce.name = ResourceCache2.readString(ds);
                            ce.url = ResourceCache2.readString(ds);
                            ce.title = ResourceCache2.readString(ds);
                            ce.timestamp = ds.readLong();
                            ce.etag = ResourceCache2.readString(ds);
                            ce.mime = ResourceCache2.readString(ds);
                            ce.encoding = ResourceCache2.readString(ds);
                        } catch (IOException e) {}
                        // Expired cookies are dropped while loading, though their bytes stay in
                        // the record until that domain is saved again.
                        if (!isExpired(ce)) cookies.addElement(ce);
                    }

                    // A kind byte other than 0 or 1 leaves the decoded list unused.
                    if (isQCookie == 1) {
                        entry.qCookieRecordId = recordId;
                        entry.qCookies = cookies;
                    } else if (isQCookie == 0) {
                        entry.cookieRecordId = recordId;
                        entry.cookies = cookies;
                    }
                }
            }
        } catch (Exception ru) {
            // On any failure the whole store is deleted; cookies already placed in the map stay in
            // memory.
            closeStore();
            RmsUtil.deleteStore("C1");  // fallback: delete old store
        } finally {
            // The cipher and key are discarded after every load, so the next openStore creates
            // them again.
            this.crypto = null;
            key = null;
        }
        closeStore();
    }

    /**
     * Rewrites one list of a domain as a single encrypted record and updates the matching record
     * id in dc. Only cookies with an expires value (title) go to disk; the others stay in memory.
     */
    private void saveDomain(RecordStore store, DomainCookies dc,
                            boolean isQ) throws Exception {
        if (dc == null) return;
        Vector cookies = null;
        int recordId = -1, bitValue = -1;

        if (isQ) {
            cookies = dc.qCookies; recordId = dc.qCookieRecordId; bitValue = 1;
        } else {
            cookies = dc.cookies; recordId = dc.cookieRecordId; bitValue = 0;
        }
        // An empty list counts 0 below, so its record is deleted there.
        if (cookies == null) return;

        byte[] data;
        // count is the number of persistent cookies, e.g. three cookies of which one lacks expires
        // give 2, matching how many entries the loop below writes and loadRecords later reads.
        int count = cookies.size();
        for (int i = 0; i < cookies.size(); i++) {
            CacheEntry ce = (CacheEntry) cookies.elementAt(i);
            if (ce.title == null) count--;
        }
        // When no persistent cookie remains, the old record is deleted.
        if (count <= 0) {
            // recordId is -1 when no record exists yet, and then nothing is deleted.
            if (recordId >= 0) {
                store.deleteRecord(recordId);
                if (isQ) dc.qCookieRecordId = -1;
                else     dc.cookieRecordId  = -1;
            }
            return;
        }

        this.buffer.reset();
        this.recordOut.writeByte(bitValue);
        this.recordOut.writeUTF(dc.domain);
        this.recordOut.writeInt(count);

        for (int i = 0; i < cookies.size(); i++) {
            CacheEntry ce = (CacheEntry) cookies.elementAt(i);
            // Only persist entries that have an expiry date
            if (ce.title == null) continue;
            try {
                ResourceCache2.writeString(this.recordOut, ce.name);
                ResourceCache2.writeString(this.recordOut, ce.url);
                ResourceCache2.writeString(this.recordOut, ce.title);
                this.recordOut.writeLong(ce.timestamp);
                ResourceCache2.writeString(this.recordOut, ce.etag);
                ResourceCache2.writeString(this.recordOut, ce.mime);
                ResourceCache2.writeString(this.recordOut, ce.encoding);
            } catch (IOException e) {}
        }

        data = buffer.toByteArray();
        // crypto and key must already exist; mergeCookies calls openStore, which creates them,
        // before calling this method.
        byte[] newData = this.crypto.transform(key, data, 1);

        if (data != null && data.length > 0) {
            // The old record is deleted before the new one is added, so each list keeps at most
            // one record and its id is refreshed.
            if (recordId >= 0) store.deleteRecord(recordId);
            int newId = store.addRecord(newData, 0, newData.length);
            if (isQ) dc.qCookieRecordId = newId;
            else     dc.cookieRecordId  = newId;
        }
    }

    // ── Cookie header parser ──────────────────────────────────────────────

    private static Vector[] extractSetCookies(HttpConnection conn) {
        // Returns two parallel vectors, header names at index 0 and their values at index 1, in
        // response order; the Vector[] overload of storeCookies takes the same pair.
        Vector[] result = new Vector[2];
        Vector names = new Vector();
        Vector values = new Vector();
        int index = 0;
        try {
            String key = null;
            String value = null;
            // Headers are enumerated by index until getHeaderFieldKey returns null; empty values
            // are skipped, and an IOException ends the scan and keeps what was gathered.
            while ((key = conn.getHeaderFieldKey(index)) != null) {
                if (key.equalsIgnoreCase("Set-Cookie") ||
                    key.equalsIgnoreCase("Set-QCookie")) {
                    if ((value = conn.getHeaderField(index)) == null ||
                            value.length() <= 0) { index++; continue; }
                    index++;
                    names.addElement(key);
                    values.addElement(value);
                } else {
                    index++;
                }
            }
        } catch (IOException e) {}
        result[0] = names; result[1] = values;
        return result;
    }

    /**
     * Splits a header value holding several cookies joined by commas, without splitting at commas
     * inside values such as expires dates. At each comma it scans ahead: an '=' after an attribute
     * name (path, domain, expires, max-age, comment, version) is passed over, another comma
     * returns to the outer loop, and any other '=' makes the comma a separator. For "a=1;
     * expires=Wed, 09 Jun 2021 GMT; path=/, b=2" the first comma meets path= and then the second
     * comma, so it stays; the second comma meets b= and splits, giving "a=1; expires=...; path=/"
     * and " b=2".
     */
    private static String[] splitCookieHeader(String header) {
        int offset = 0;
        int length = header.length();
        boolean hasComma = false;
        int end = length;
        Vector results = new Vector();

        for (int i = 0; i < length; i++) {
            char c = header.charAt(i);
            if (c == ',') {
                end = i;
                if (i != length - 1) {
                    for (int j = i + 1; j < length; j++) {
                        char c2 = header.charAt(j);
                        if (c2 == '=') {
                            String sub = null;
                            // Only the seven characters before '=' are compared, enough for the
                            // longest names such as expires and max-age.
                            if (j - 7 > 0)
                                sub = header.substring(j - 7, j).toLowerCase();
                            else
                                sub = header.substring(0, j).toLowerCase();
                            if (sub == null || sub.endsWith("path") ||
                                sub.endsWith("domain") || sub.endsWith("expires") ||
                                sub.endsWith("max-age") || sub.endsWith("comment") ||
                                sub.endsWith("version")) continue;
                            hasComma = true; break;
                        }
                        // Reaching the end without a separating '=' makes the rest of the header
                        // part of the current token, e.g. "a=1, x" stays one token.
                        if (j == length - 1) { end = length; hasComma = true; break; }
                        if (c2 == ',') { i = j - 1; break; }
                    }
                } else { hasComma = true; }
                if (hasComma) {
                    hasComma = false;
                    String tok = header.substring(offset, end);
                    results.addElement(tok);
                    offset = end + 1;
                }
            }
        }
        // With no split, offset is still 0 and the text up to end becomes the single token;
        // otherwise any text after the last separator is added.
        if (offset == 0) results.addElement(header.substring(offset, end));
        else if (offset < length) results.addElement(header.substring(offset));
        String[] retVal = new String[results.size()];
        for (int i = 0; i < retVal.length; i++) retVal[i] = (String) results.elementAt(i);
        return retVal;
    }

    /**
     * Turns the collected header values into CacheEntry objects, plain cookies at index 0 and
     * QCookies at index 1. Fields are reused: name and url hold the cookie name and value, title
     * Expires, timestamp Max-Age, etag Path, encoding Domain, and mime a part without '='.
     */
    private Vector[] parseCookies(String domain, Vector[] setCookies) {
        Vector regularCookies = new Vector();
        Vector qCookies = new Vector();
        Vector[] results = new Vector[2];
        // An msid cookie sets the session id only for a host that CipherKeys.isTrustedHost
        // accepts.
        boolean useSession = CipherKeys.isTrustedHost(domain);

        try {
            String key = null;
            boolean isQ = false;

            Vector names = setCookies[0];
            Vector values = setCookies[1];

            for (int i = 0; i < names.size(); i++) {
                key = (String) names.elementAt(i);
                if (key.equalsIgnoreCase("Set-Cookie")) {
                    isQ = false;
                } else if (key.equalsIgnoreCase("Set-QCookie")) {
                    isQ = true;
                } else {
                    continue;
                }

                String value = (String) values.elementAt(i);
                if (value == null || value.length() <= 0) continue;

                String[] sub = splitCookieHeader(value);
                for (int j = 0; j < sub.length; j++) {
                    CacheEntry jse = new CacheEntry();
                    // The first ';' part is the name=value pair; later parts are attributes,
                    // matched case-insensitively by trimmed name, with values left untrimmed.
                    String[] arr = CodecUtils.split(sub[j], ";");

                    for (int k = 0; k < arr.length; k++) {
                        int index = arr[k].indexOf("=");
                        if (index > 0) {
                            key = arr[k].substring(0, index).trim();
                            value = arr[k].substring(index + 1);

                            if (k == 0) {
                                if (useSession && key.equalsIgnoreCase("msid"))
                                    this.sessionId = value;
                                jse.name = key;
                                jse.url = value;
                            } else if (key.equalsIgnoreCase("expires")) {
                                jse.title = value;
                            } else if (key.equalsIgnoreCase("Domain")) {
                                // A Domain other than the request host gets a leading dot, e.g.
                                // qq.com becomes .qq.com, while .qq.com stays as is.
                                if (value != null &&
                                    !value.equalsIgnoreCase(domain) &&
                                    !value.startsWith("."))
                                    value = new StringBuffer(".").append(value).toString();
                                jse.encoding = value;
                            } else if (key.equalsIgnoreCase("Max-Age")) {
                                // A non-numeric Max-Age throws into the outer catch, which stops
                                // parsing and returns the array with both slots unset.
                                jse.timestamp = Integer.parseInt(value);
                            } else if (key.equalsIgnoreCase("Path")) {
                                jse.etag = value;
                            }
                        } else {
                            // Parts with no '=' or starting with '=' go to mime, so the last such
                            // part wins.
                            jse.mime = arr[k];
                        }
                    }
                    if (jse.encoding == null || jse.encoding.length() <= 0 ||
                            (domain.endsWith(jse.encoding) &&
                             jse.encoding.indexOf('.', 1) > 0)
                          && !".com.cn".equals(jse.encoding)
                          && !"com.cn".equals(jse.encoding)) {
                        if (isQ) qCookies.addElement(jse);
                        else regularCookies.addElement(jse);
                    }
                }
            }
            results[0] = regularCookies;
            results[1] = qCookies;
            return results;
        } catch (Exception e) {}
        return results;
    }

    // ── Cookie merge & RMS save ───────────────────────────────────────────

    private void mergeCookies(String domain, Vector newCookies,
                               boolean isQCookie) {
        // Folds new cookies of one kind into the map and saves the affected domain list after each
        // cookie. Closing the store first makes openStore below open a fresh handle.
        this.closeStore();
        DomainCookies dc = null;
        String key = null;

        if (newCookies == null || newCookies.size() <= 0) return;

        for (int i = 0; i < newCookies.size(); i++) {
            CacheEntry ce = (CacheEntry) newCookies.elementAt(i);
            // A cookie is filed under its Domain attribute when present, otherwise under the
            // request host.
            key = (ce != null && ce.encoding != null) ? ce.encoding : domain;

            if (cookieMap.containsKey(key)) {
                dc = (DomainCookies) cookieMap.get(key);
                Vector cookies = isQCookie ? dc.qCookies : dc.cookies;
                boolean done = false;
                boolean isExpiredEntry = isExpired(ce);

                for (int j = 0; j < cookies.size(); j++) {
                    CacheEntry oldCE = (CacheEntry) cookies.elementAt(j);
                    // Cookies are the same when name and path match, each compared
                    // case-insensitively, with two nulls counting as equal.
                    if (ce != null &&
                        (oldCE.name != null && oldCE.name.equalsIgnoreCase(ce.name) ||
                         oldCE.name == null && ce.name == null) &&
                        (oldCE.etag != null && oldCE.etag.equalsIgnoreCase(ce.etag) ||
                         oldCE.etag == null && ce.etag == null)) {
                        // An expired replacement, such as Max-Age=0, deletes the stored cookie;
                        // otherwise the old entry takes the new value and attributes, keeping its
                        // name and path.
                        if (isExpiredEntry) {
                            cookies.removeElementAt(j);
                        } else {
                            if (ce != null) {
                                oldCE.url      = ce.url;
                                oldCE.title    = ce.title;
                                oldCE.timestamp= ce.timestamp;
                                oldCE.mime     = ce.mime;
                                oldCE.encoding = ce.encoding;
                            }
                            cookies.setElementAt(oldCE, j);
                        }
                        done = true;
                        break;
                    }
                }
                if (!done) cookies.addElement(ce);
            } else {
                dc = new DomainCookies(key);
                if (isQCookie) {
                    if (dc.qCookies == null) dc.qCookies = new Vector(1, 1);
                    dc.qCookies.addElement(ce);
                } else {
                    if (dc.cookies == null) dc.cookies = new Vector(1, 1);
                    dc.cookies.addElement(ce);
                }
                cookieMap.put(key, dc);
            }

            // openStore is evaluated before saveDomain runs, so the cipher and key exist; a failed
            // save is ignored and the map keeps the change.
            try { saveDomain(this.openStore(), dc, isQCookie); } catch (Exception e) {}
        }
    }

    // ── Public API ────────────────────────────────────────────────────────

    public final synchronized void storeCookies(String url,
                                                 HttpConnection conn) {
        // Reads the response's cookie headers and applies them for the request URL.
        this.applyCookies(url, extractSetCookies(conn));
    }

    public final synchronized void storeCookies(String url,
                                                 Vector[] setCookies) {
        this.applyCookies(url, setCookies);
    }

    private void applyCookies(String url, Vector[] setCookies) {
        Vector[] cookies;
        String[] parts;
        String etag;

        // The request host is both the domain key and the host passed to parseCookies.
        parts = UrlHelper.splitUrl(UrlHelper.encodeQuery(url, true));
        if (parts == null) return;
        etag = parts[1];
        cookies = this.parseCookies(etag, setCookies);
        String key = etag;
        CookieManager con = this;
        boolean isChange = false;

        try {
            // A null or short result from parseCookies means there is nothing to merge.
            if (cookies == null || cookies.length < 2) return;
            Vector regularCookies;
            if ((regularCookies = cookies[0]) != null && regularCookies.size() > 0) {
                con.mergeCookies(key, regularCookies, false);
                isChange = true;
            }
            Vector qCookies;
            if ((qCookies = cookies[1]) != null && qCookies.size() > 0) {
                con.mergeCookies(key, qCookies, true);
                isChange = true;
            }
            // The store left open by mergeCookies is closed only when something was merged.
            if (!isChange) return;
            con.closeStore();
        } catch (Exception ec) {}
    }

    /**
     * Deletes the record store, reloads the now empty map and forgets the session id.
     */
    public final synchronized void clear() {
        closeStore();
        RmsUtil.deleteStore("C1");
        this.reset();
        sessionId = null;
    }

    // ── Expiry check ──────────────────────────────────────────────────────

    private static boolean isExpired(CacheEntry entry) {
        // A null entry is never expired. Max-Age 0 means expired at once; with no expires value
        // the cookie does not expire; otherwise the parsed expires date is compared with
        // ServerGateway.elapsedMillis().
        if (entry == null) return false;
        if (entry.timestamp == 0L) return true;
        String expires = entry.title;
        if (expires == null) return false;
        long ts = StringUtil.parseDate(expires);
        return ts < ServerGateway.elapsedMillis();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    public final synchronized void shutdown() {
        // Only the first call closes the store and empties the map; the stored records keep their
        // contents.
        try {
            if (!this.initialized) return;
            this.initialized = false;
            this.closeStore();
            if (this.cookieMap == null) return;
            this.cookieMap.clear();
        } catch (Exception ec) {}
    }

    // ── RMS helpers ───────────────────────────────────────────────────────

    private RecordStore openStore() {
        // Lazily create and initialise the encryption engine
        if (this.crypto == null) {
            this.crypto = new Encryptor();
        }
        if (key == null) {
            // The key is derived from the cipher by CipherKeys.encryptPayload and kept until
            // loadRecords clears it.
            key = CipherKeys.encryptPayload(this.crypto);
        }
        // An open store is reused; otherwise "C1" is opened, created if absent, and a failed open
        // returns null.
        if (store != null) return store;
        try {
            store = IndexedRecordStore.openRecordStore("C1", true);
        } catch (Exception e) {}
        return store;
    }

    /**
     * Closing errors are ignored and store is cleared regardless, so the next openStore opens a
     * new handle.
     */
    private static void closeStore() {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception re) {}
        store = null;
    }
}
