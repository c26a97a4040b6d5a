package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the tagged fields that JceOutputStream writes. Fields come in ascending tag order: a read
 * skips lower tags and stops at a higher tag or at a struct end. The prototype passed to read gives
 * the type of the result; a list prototype carries a prototype element as its last element, and a
 * map prototype one entry giving the key and value types.
 */
public final class JceInputStream {
    private byte[] buf;
    private int pos = 0;
    private String encoding = "UTF-8";
    /**
     * The type and tag of the head read last.
     */
    private int type;
    private int tag;

    public JceInputStream(byte[] buf) {
        this.buf = buf;
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** Reads the head at pos into type and tag and moves past it. */
    private void readHead() throws IOException {
        if (this.pos >= this.buf.length) {
            throw new IOException("end of data");
        }
        // The low nibble is the type and the high nibble the tag; tag 15 means the real tag is in
        // the next byte.
        int b = this.buf[this.pos++] & 0xFF;
        this.type = b & 15;
        this.tag = b >> 4;
        if (this.tag == 15) {
            this.tag = this.buf[this.pos++] & 0xFF;
        }
    }

    private long readBytes(int n) throws IOException {
        if (this.pos + n > this.buf.length) {
            throw new IOException("end of data");
        }
        // The first byte is sign-extended, so the value is signed big-endian; e.g. FF FE reads as
        // -2.
        long v = this.buf[this.pos++];
        for (int i = 1; i < n; i++) {
            v = (v << 8) | (this.buf[this.pos++] & 0xFF);
        }
        return v;
    }

    /** The integer value of the field whose head was just read. */
    private long readNumber() throws IOException {
        switch (this.type) {
            case 0:
                return readBytes(1);
            case 1:
                return readBytes(2);
            case 2:
                return readBytes(4);
            case 3:
                return readBytes(8);
            // Type 12 carries no bytes and stands for zero.
            case 12:
                return 0;
            default:
                throw new IOException("type " + this.type + " is no integer");
        }
    }

    /** Reads a head and its integer value, as used for lengths and counts. */
    private int readCount() throws IOException {
        readHead();
        int n = (int) readNumber();
        // Counts are capped at the buffer length, so a corrupt count throws before anything is
        // allocated.
        if (n < 0 || n > this.buf.length) {
            throw new IOException("bad length " + n);
        }
        return n;
    }

    /** Skips the value of the field whose head was just read. */
    private void skipField(int t) throws IOException {
        // n is the number of plain bytes to jump once the switch is done; it is bounds-checked
        // first.
        int n = 0;
        switch (t) {
            case 0:
            case 1:
            case 2:
            case 3:
                readNumber();
                break;
            case 4:
                n = 4;
                break;
            case 5:
                n = 8;
                break;
            case 6:
                // The & 0xFF turns the one-byte length into 0 to 255.
                n = (int) readBytes(1) & 0xFF;
                break;
            case 7:
                n = (int) readBytes(4);
                break;
            case 8:
            case 9:
                // A map holds two fields per entry, a key and a value.
                int count = readCount() * (t == 8 ? 2 : 1);
                for (int i = 0; i < count; i++) {
                    readHead();
                    skipField(this.type);
                }
                break;
            case 10:
                skipToEnd();
                break;
            case 11:
            case 12:
                break;
            case 13:
                // A byte array has an inner head, then a length field, then the bytes.
                readHead();
                n = readCount();
                break;
            default:
                throw new IOException("bad type " + t);
        }
        if (n < 0 || this.pos + n > this.buf.length) {
            throw new IOException("end of data");
        }
        this.pos += n;
    }

    /** Skips the rest of a struct, including its end head. */
    private void skipToEnd() throws IOException {
        while (true) {
            readHead();
            if (this.type == 11) {
                return;
            }
            skipField(this.type);
        }
    }

    /** Moves past the head of the wanted tag; false, with pos unchanged, if it is absent. */
    private boolean skipToTag(int wanted) throws IOException {
        // Restored when the tag is absent, so a later read of a higher tag starts at the same
        // place.
        int start = this.pos;
        while (this.pos < this.buf.length) {
            int at = this.pos;
            readHead();
            // A higher tag or a struct end means the wanted tag is absent; that head is put back.
            if (this.type == 11 || this.tag > wanted) {
                this.pos = at;
                break;
            }
            if (this.tag == wanted) {
                return true;
            }
            skipField(this.type);
        }
        this.pos = start;
        return false;
    }

    /**
     * Returns the value at tag, of proto's type; a missing tag returns proto (a list without its
     * prototype element) or, when required, throws.
     */
    public final Object read(Object proto, int tag, boolean required) throws IOException {
        // Absent optional fields return proto itself, so the caller keeps its default.
        if (!skipToTag(tag)) {
            if (required) {
                throw new IOException("tag " + tag + " missing");
            }
            // This changes the caller's prototype list.
            if (proto instanceof Vector && ((Vector) proto).size() > 0) {
                ((Vector) proto).removeElementAt(((Vector) proto).size() - 1);
            }
            return proto;
        }
        if (proto instanceof Byte) {
            // The number is narrowed by a cast, so a wider stored value is truncated.
            return new Byte((byte) readNumber());
        } else if (proto instanceof Boolean) {
            return new Boolean(readNumber() != 0);
        } else if (proto instanceof Short) {
            return new Short((short) readNumber());
        } else if (proto instanceof Integer) {
            return new Integer((int) readNumber());
        } else if (proto instanceof Long) {
            return new Long(readNumber());
        } else if (proto instanceof String) {
            int n;
            if (this.type == 6) {
                n = (int) readBytes(1) & 0xFF;
            } else if (this.type == 7) {
                n = (int) readBytes(4);
            } else {
                throw new IOException("tag " + tag + " is no string");
            }
            if (n < 0 || this.pos + n > this.buf.length) {
                throw new IOException("end of data");
            }
            String s = new String(this.buf, this.pos, n, this.encoding);
            this.pos += n;
            return s;
        } else if (proto instanceof byte[]) {
            if (this.type != 13) {
                throw new IOException("tag " + tag + " is no byte array");
            }
            // Skips the inner head that JceOutputStream writes before the length.
            readHead();
            int n = readCount();
            if (this.pos + n > this.buf.length) {
                throw new IOException("end of data");
            }
            byte[] b = new byte[n];
            System.arraycopy(this.buf, this.pos, b, 0, n);
            this.pos += n;
            return b;
        } else if (proto instanceof Vector) {
            if (this.type != 9) {
                throw new IOException("tag " + tag + " is no list");
            }
            Vector p = (Vector) proto;
            // If the prototype list is empty, a nonempty list throws at its first element, because
            // read has no branch for null.
            Object element = p.size() > 0 ? p.lastElement() : null;
            int n = readCount();
            Vector v = new Vector(n);
            for (int i = 0; i < n; i++) {
                // Every struct element gets a new instance, because a struct read fills its
                // prototype in place and returns it.
                if (element instanceof MttStruct) {
                    v.addElement(read(MttStruct.create(((MttStruct) element).typeId), 0, true));
                } else {
                    v.addElement(read(element, 0, true));
                }
            }
            return v;
        } else if (proto instanceof Hashtable) {
            if (this.type != 8) {
                throw new IOException("tag " + tag + " is no map");
            }
            // Only the first entry of the prototype is used, so the map prototype must not be
            // empty.
            Enumeration e = ((Hashtable) proto).keys();
            Object key = e.nextElement();
            Object value = ((Hashtable) proto).get(key);
            int n = readCount();
            Hashtable h = new Hashtable(n);
            for (int i = 0; i < n; i++) {
                // The key (tag 0) is read before the value (tag 1), the order in which they are
                // written.
                Object k = read(key, 0, true);
                h.put(k, read(value, 1, true));
            }
            return h;
        } else if (proto instanceof JceStruct) {
            if (this.type != 10) {
                throw new IOException("tag " + tag + " is no struct");
            }
            ((JceStruct) proto).readFrom(this);
            // Skips the fields readFrom left unread, and the struct end head.
            skipToEnd();
            return proto;
        }
        throw new IOException("read: " + proto);
    }
}
