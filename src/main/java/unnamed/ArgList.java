/*
 * Keeps a count and one backing array whose element kind is fixed by type: 1 gives byte[], 4 gives
 * int[], any other value Object[]. Each add goes through ensure, which grows the array and copies
 * the first count elements. Accessors check the index against count, not capacity, and cast data
 * to the array kind they serve. So a caller uses only the methods of the list's own kind.
 */
package unnamed;

/**
 * A growable list of one element kind, chosen by the type byte: 1 = bytes, 4 = ints, 8 = objects.
 * Callers lock it themselves.
 */
public final class ArgList {
    private final byte type;
    private Object data;
    private int count = 0;
    /**
     * Minimum step by which ensure grows the array; setGrowSize ignores zero and negative values.
     */
    private int growSize = 16;

    public ArgList() {
        // The no-argument list holds objects and starts with room for 10.
        this((byte) 8, 10);
    }

    public ArgList(byte type) {
        this(type, 16);
    }

    public ArgList(byte type, int capacity) {
        this.type = type;
        this.data = newArray(capacity);
    }

    private Object newArray(int length) {
        if (type == 1) {
            return new byte[length];
        } else if (type == 4) {
            return new int[length];
        }
        return new Object[length];
    }

    private int capacity() {
        if (data == null) {
            return 0;
        } else if (type == 1) {
            return ((byte[]) data).length;
        } else if (type == 4) {
            return ((int[]) data).length;
        }
        return ((Object[]) data).length;
    }

    private void ensure(int extra) {
        int cap = capacity();
        if (count + extra > cap) {
            // Grows to the larger of what is needed and cap plus max(growSize, cap), so small
            // arrays step by growSize and large ones double: cap 16, count 16, adding 1 gives
            // max(17, 16 + 16) = 32. After release, cap is 0 and the first add allocates growSize.
            Object grown = newArray(Math.max(count + extra, cap + Math.max(growSize, cap)));
            if (count > 0) {
                System.arraycopy(data, 0, grown, 0, count);
            }
            data = grown;
        }
    }

    private void check(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public int size() {
        return count;
    }

    public void setGrowSize(int growSize) {
        if (growSize > 0) {
            this.growSize = growSize;
        }
    }

    public void clear() {
        // Only object arrays are nulled, so cleared slots no longer hold references; reset skips
        // this and keeps them until they are overwritten.
        if (type == 8 && data != null) {
            Object[] objects = (Object[]) data;
            for (int i = 0; i < count; i++) {
                objects[i] = null;
            }
        }
        count = 0;
    }

    public void addElement(Object o) {
        ensure(1);
        ((Object[]) data)[count++] = o;
    }

    public void add(Object o) {
        addElement(o);
    }

    public Object elementAt(int index) {
        check(index);
        return ((Object[]) data)[index];
    }

    public Object get(int index) {
        return elementAt(index);
    }

    public void setElementAt(int index, Object o) {
        check(index);
        ((Object[]) data)[index] = o;
    }

    public void removeElementAt(int index) {
        check(index);
        // Shifts the tail left by one over the removed slot; for object lists the freed last slot
        // is then nulled.
        System.arraycopy(data, index + 1, data, index, count - index - 1);
        count--;
        if (type == 8) {
            ((Object[]) data)[count] = null;
        }
    }

    public Object[] toArray() {
        Object[] copy = new Object[count];
        if (count > 0) {
            System.arraycopy(data, 0, copy, 0, count);
        }
        return copy;
    }

    public ArgList copy() {
        // The copy's array is exactly count long, so its first add grows it.
        ArgList list = new ArgList(type, count);
        list.growSize = growSize;
        if (count > 0) {
            System.arraycopy(data, 0, list.data, 0, count);
        }
        list.count = count;
        return list;
    }

    public void addInt(int value) {
        ensure(1);
        ((int[]) data)[count++] = value;
    }

    public int intAt(int index) {
        check(index);
        return ((int[]) data)[index];
    }

    public void setIntAt(int index, int value) {
        check(index);
        ((int[]) data)[index] = value;
    }

    public void removeIntAt(int index) {
        removeElementAt(index);
    }

    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, data, count, len);
        count += len;
    }

    public void append(byte[] b, int off, int len) {
        write(b, off, len);
    }

    public byte[] toByteArray() {
        return copyRange(0, count);
    }

    public byte[] copyRange(int from, int len) {
        // len is cut so the range ends at count: copyRange(2, 10) on 5 bytes copies 3.
        len = Math.min(len, count - from);
        byte[] bytes = new byte[len];
        if (len > 0) {
            System.arraycopy(data, from, bytes, 0, len);
        }
        return bytes;
    }

    /** Empties the list and keeps its array. */
    public void reset() {
        count = 0;
    }

    /** Empties the list and drops its array; the next write allocates a new one. */
    public void release() {
        count = 0;
        data = null;
    }

    /** Shrinks the array to the elements held; they stay. */
    public void trim() {
        if (capacity() > count) {
            Object trimmed = newArray(count);
            if (count > 0) {
                System.arraycopy(data, 0, trimmed, 0, count);
            }
            data = trimmed;
        }
    }
}
