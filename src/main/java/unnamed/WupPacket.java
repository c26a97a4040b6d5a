package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * One request or response frame: a 4-byte big-endian length that counts itself, then the packet
 * fields 1 version, 2 packet type, 3 message type, 4 request id, 5 servant name, 6 function name
 * and 7 buffer, which holds a map from entry name to the entry's value encoded at tag 0.
 */
public final class WupPacket {
    private int requestId = 0;
    private String servantName = "";
    private String funcName = "";
    private String encodeName = "UTF-8";
    private Hashtable entries = new Hashtable();

    public WupPacket() {
    }

    public final void setServantName(String name) {
        this.servantName = name;
    }

    public final String getServantName() {
        return this.servantName;
    }

    public final String getFuncName() {
        return this.funcName;
    }

    public final void setFuncName(String name) {
        this.funcName = name;
    }

    public final void setRequestId(int id) {
        this.requestId = id;
    }

    public final int getRequestId() {
        return this.requestId;
    }

    public final void setEncodeName(String name) {
        this.encodeName = name;
    }

    public final void put(String name, Object value) throws IOException {
        JceOutputStream os = new JceOutputStream();
        os.setEncoding(this.encodeName);
        os.write(value, 0);
        // Each value is encoded on its own at tag 0 and kept as bytes, using the encoding set at
        // that moment, so setEncodeName must come first.
        this.entries.put(name, os.toByteArray());
    }

    public final byte[] encode() throws IOException {
        JceOutputStream os = new JceOutputStream();
        os.setEncoding(this.encodeName);
        // Fields go out in tag order 1 to 7; tags 1 to 3 always carry the fixed values 3, 0 and 0.
        os.write(new Short((short) 3), 1);
        os.write(new Byte((byte) 0), 2);
        os.write(new Integer(0), 3);
        os.write(new Integer(this.requestId), 4);
        os.write(this.servantName, 5);
        os.write(this.funcName, 6);
        JceOutputStream map = new JceOutputStream();
        map.setEncoding(this.encodeName);
        // The entry map is encoded in its own stream and goes into tag 7 as a byte array.
        map.write(this.entries, 0);
        os.write(map.toByteArray(), 7);
        byte[] body = os.toByteArray();
        byte[] frame = new byte[body.length + 4];
        for (int i = 0; i < 4; i++) {
            // The length includes its own 4 bytes and is written high byte first: a 10-byte body
            // gives 00 00 00 0E.
            frame[i] = (byte) (frame.length >> (24 - (i << 3)));
        }
        System.arraycopy(body, 0, frame, 4, body.length);
        return frame;
    }

    /** Parses the frame at the start of buf; bytes after its length are left alone. */
    public final void decode(byte[] buf) throws IOException {
        int len = CodecUtils.readInt(buf, 0);
        // Anything shorter than the length field itself, or longer than buf, is refused; tags 1 to
        // 3 are not read.
        if (len < 4 || len > buf.length) {
            throw new IOException("bad frame length " + len);
        }
        byte[] body = new byte[len - 4];
        System.arraycopy(buf, 4, body, 0, body.length);
        JceInputStream is = new JceInputStream(body);
        is.setEncoding(this.encodeName);
        this.requestId = ((Integer) is.read(new Integer(0), 4, true)).intValue();
        this.servantName = (String) is.read("", 5, true);
        this.funcName = (String) is.read("", 6, true);
        JceInputStream map = new JceInputStream((byte[]) is.read(new byte[0], 7, true));
        map.setEncoding(this.encodeName);
        // This one-entry map only tells the reader the key and value types, String to byte[].
        Hashtable proto = new Hashtable();
        proto.put("", new byte[0]);
        this.entries = (Hashtable) map.read(proto, 0, true);
    }

    /** Decodes the named entry as proto's type, or returns null if there is no such entry. */
    public final Object get(Object proto, String name) throws IOException {
        byte[] b = (byte[]) this.entries.get(name);
        if (b == null) {
            return null;
        }
        JceInputStream is = new JceInputStream(b);
        is.setEncoding(this.encodeName);
        return is.read(proto, 0, true);
    }
}
