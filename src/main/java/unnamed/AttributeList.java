/*
 * Keeps an ordered list of attribute names in one flat String array, where pair i takes slots 2i
 * and 2i+1, and grows that array by doubling as names are added. Lookups by index return null
 * outside 0..count-1, while setValue throws for the same range. writeTo and readFrom carry the
 * count and the whole backing array, so a list read back has the same capacity as the one written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AttributeList {
    /**
     * Number of pairs in use; the array can hold more slots than count*2.
     */
    private int count = 0;
    private String[] pairs = null;

    public final int size() {
        return this.count;
    }

    public final String nameAt(int index) {
        if (index >= 0 && index < this.count) return this.pairs[index << 1];
        return null;
    }

    public final String valueAt(int index) {
        if (index >= 0 && index < this.count) return this.pairs[(index << 1) + 1];
        return null;
    }

    public final void clear() {
        // Only the used slots are nulled and the array is kept, so later adds reuse its capacity.
        if (this.pairs != null) {
            for (int i = 0; i < this.count << 1; i++) {
                this.pairs[i] = null;
            }
        }
        this.count = 0;
    }

    public final void add(String name, String value) {
        // The capacity doubles from the current length until count+1 pairs fit: with length 4 and
        // count 2 the target is 6 slots, so 4 grows to 8.
        int requiredSize = this.count + 1;
        if (requiredSize > 0) {
            int newCapacity;
            if (this.pairs == null || this.pairs.length == 0) {
                // A missing or zero-length array starts at 2 slots, which is room for one pair.
                newCapacity = 2;
            } else if (this.pairs.length >= (requiredSize << 1)) {
                // There is already room, so the next pair is filled in place with no reallocation.
                this.pairs[this.count << 1] = name;
                this.pairs[(this.count << 1) + 1] = null;
                this.count++;
                return;
            } else {
                newCapacity = this.pairs.length;
            }
            while (newCapacity < (requiredSize << 1)) {
                newCapacity <<= 1;
            }
            String[] newPairs = new String[newCapacity];
            if (this.count > 0) {
                // Only the 2*count used slots are copied into the new array.
                System.arraycopy(this.pairs, 0, newPairs, 0, this.count << 1);
            }
            this.pairs = newPairs;
        }
        this.pairs[this.count << 1] = name;
        this.pairs[(this.count << 1) + 1] = null;
        this.count++;
    }

    public final void setValue(int index, String value) {
        if (index < 0 || index >= this.count) {
            throw new ArrayIndexOutOfBoundsException("Attempt to modify attribute at illegal index: " + index);
        }
        this.pairs[(index << 1) + 1] = value;
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        // Writes the count, then the array length (0 when there is no array), then every slot,
        // including unused ones after count.
        dos.writeInt(this.count);
        if (this.pairs == null) {
            dos.writeInt(0);
            return;
        }
        int len = this.pairs.length;
        dos.writeInt(len);
        for (int i = 0; i < len; i++) {
            ResourceCache2.writeString(dos, this.pairs[i]);
        }
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        this.count = dis.readInt();
        int len = dis.readInt();
        // A length of 0 or less leaves the existing array as it was; count has already been taken
        // from the stream.
        if (len <= 0) {
            return;
        }
        this.pairs = new String[len];
        for (int i = 0; i < len; i++) {
            this.pairs[i] = ResourceCache2.readString(dis);
        }
    }
}
