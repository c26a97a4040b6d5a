package unnamed;

import java.util.Vector;

// ============================================================================
//  DomainCookies
//
//  In-memory representation of the cookies for one domain.
//  Plain cookies are stored separately from "QCookies", each list with
//  its own RMS record id.
// ============================================================================

public class DomainCookies {

    public String  domain;
    public int     cookieRecordId;
    public Vector  cookies;
    public int     qCookieRecordId;
    public Vector  qCookies;

    public DomainCookies(String domain) {
        this.cookieRecordId  = -1;
        // Both lists start empty, not null, so merge code can add to them directly.
        this.cookies         = new Vector(0, 1);
        this.qCookieRecordId = -1;
        this.qCookies        = new Vector(0, 1);
        this.domain = domain;
    }

    public DomainCookies() {}

    /**
     * If the data is longer than 4 bytes and starts with the 0x01 marker,
     * drops the 4-byte header and XORs the rest with the header's second byte.
     * Otherwise the data is returned unchanged.
     */
    public static byte[] unmaskBytes(byte[] data) {
        if (data == null || data.length <= 4) return data;
        byte mask = 0;
        if (data[0] != 1) return data;
        mask = data[1];
        int len = data.length;
        byte[] result = new byte[len - 4];
        for (int i = 4; i < len; i++) {
            result[i - 4] = (byte)(data[i] ^ mask);
        }
        return result;
    }
}
