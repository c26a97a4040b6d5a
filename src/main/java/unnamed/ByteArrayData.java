/*
 * Stores one byte array as a cache record and moves it through data streams as an int length
 * followed by the bytes. A length of 0 means an empty array and -1 means no array, and read
 * mirrors write, so a written value read back keeps the difference between null and empty.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ByteArrayData extends CacheRecord {
	public byte[] data = null;
	
	/**
	 * Adds key characters to data bytes, so a 4-character key with 10 data bytes gives 14; a null
	 * part counts as zero.
	 */
	public final int getSize() {
		int length = 0;
		if (key != null) {
			length = length + key.length();
		}
		if (data != null) {
			length = length + data.length;
		}
		return length;
	}
	
	public final void read(DataInputStream dis) {
		try {
			int length = 0;
			byte[] bytes = null;
			// Any negative length leaves bytes null, so data comes back null.
			if ((length = dis.readInt()) > 0) {
				bytes = new byte[length];
				// The bytes may arrive in several chunks, so keep reading until all length bytes
				// are filled.
				dis.readFully(bytes);
			} else if (length == 0) {
				bytes = new byte[0];
			}
			data = bytes;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	public final void write(DataOutputStream dos) {
		try {
			if (data != null && data.length > 0) {
				dos.writeInt(data.length);
				dos.write(data);
			} else if (data != null && data.length == 0) {
				dos.writeInt(0);
			} else {
				dos.writeInt(-1);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	
	public final void dispose() {
		this.reset();
		data = null;
	}
	
	public final void activate() {
		data = null;
	}

	// Passes checked stream errors on to the caller unchanged
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
