/*
 * Serializes values into an in-memory buffer as the tagged fields JceInputStream reads back. write
 * dispatches on the value's runtime type. Each field starts with writeHead, and every integer,
 * lengths and counts included, goes through writeLong at the narrowest width. Lists, maps and
 * structs recurse into write, so nested fields land in the buffer in call order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes tagged fields: a head byte (tag << 4 | type; tags from 15 on as 0xF0 | type followed by
 * the tag byte), then the value, big-endian. Types: 0-3 integers of 1, 2, 4 and 8 bytes, 6 and 7
 * strings with a 1- or 4-byte length, 8 map, 9 list, 10 and 11 struct begin and end, 12 zero,
 * 13 byte array.
 */
public final class JceOutputStream {
    private ByteArrayOutputStream out = new ByteArrayOutputStream(128);
    private String encoding = "UTF-8";

    public JceOutputStream() {
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public final byte[] toByteArray() {
        return this.out.toByteArray();
    }

    /**
     * Example: tag 3 with type 6 gives the single byte 0x36; tag 20 with type 0 gives 0xF0 then
     * 0x14.
     */
    private void writeHead(int type, int tag) {
        if (tag < 15) {
            this.out.write(tag << 4 | type);
        } else {
            this.out.write(0xF0 | type);
            this.out.write(tag);
        }
    }

    /**
     * Emits the low n bytes of v, most significant first: v = 0x1234 with n = 2 writes 0x12, 0x34.
     */
    private void writeBytes(long v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            this.out.write((int) (v >> (i << 3)));
        }
    }

    /**
     * The ranges are signed because the reader sign-extends the first value byte. For example, 200
     * is outside the byte range, so it goes out as type 1 with bytes 0x00 0xC8. Zero needs no
     * value bytes.
     */
    private void writeLong(long v, int tag) {
        if (v == 0) {
            writeHead(12, tag);
        } else if (v >= -128 && v <= 127) {
            writeHead(0, tag);
            writeBytes(v, 1);
        } else if (v >= -32768 && v <= 32767) {
            writeHead(1, tag);
            writeBytes(v, 2);
        } else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
            writeHead(2, tag);
            writeBytes(v, 4);
        } else {
            writeHead(3, tag);
            writeBytes(v, 8);
        }
    }

    /** Dispatches on the value's type; null writes nothing. */
    public final void write(Object value, int tag) throws IOException {
        // Writing no field lets the reader fall back to its prototype for the absent tag.
        if (value == null) {
            return;
        }
        if (value instanceof Byte) {
            writeLong(((Byte) value).byteValue(), tag);
        } else if (value instanceof Boolean) {
            writeLong(((Boolean) value).booleanValue() ? 1 : 0, tag);
        } else if (value instanceof Short) {
            writeLong(((Short) value).shortValue(), tag);
        } else if (value instanceof Integer) {
            writeLong(((Integer) value).intValue(), tag);
        } else if (value instanceof Long) {
            writeLong(((Long) value).longValue(), tag);
        } else if (value instanceof String) {
            byte[] b = ((String) value).getBytes(this.encoding);
            // The reader treats the 1-byte length as unsigned, so strings of up to 255 bytes fit
            // type 6.
            if (b.length < 256) {
                writeHead(6, tag);
                writeBytes(b.length, 1);
            } else {
                writeHead(7, tag);
                writeBytes(b.length, 4);
            }
            this.out.write(b, 0, b.length);
        } else if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            writeHead(13, tag);
            // An extra type-0 head with tag 0, which the reader consumes before it reads the
            // length field.
            writeHead(0, 0);
            writeLong(b.length, 0);
            this.out.write(b, 0, b.length);
        } else if (value instanceof Vector) {
            Vector v = (Vector) value;
            writeHead(9, tag);
            // The count comes first, as integer field 0, then every element under tag 0.
            writeLong(v.size(), 0);
            for (int i = 0; i < v.size(); i++) {
                write(v.elementAt(i), 0);
            }
        } else if (value instanceof Hashtable) {
            Hashtable h = (Hashtable) value;
            writeHead(8, tag);
            writeLong(h.size(), 0);
            // Keys go under tag 0 and values under tag 1, pair by pair, in the table's enumeration
            // order.
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                write(key, 0);
                write(h.get(key), 1);
            }
        } else if (value instanceof JceStruct) {
            writeHead(10, tag);
            ((JceStruct) value).writeTo(this);
            // The end head lets the reader skip any fields that the struct's readFrom did not
            // consume.
            writeHead(11, 0);
        } else {
            throw new IOException("write: " + value.getClass().getName());
        }
    }
}
