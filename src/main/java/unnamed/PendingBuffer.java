/*
 * Holds a slot handle and extra byte data; extraData starts empty, not null.
 */
package unnamed;

public final class PendingBuffer {
    public int extraBytes;
    public byte[] extraData;
    public int slotId;

    public PendingBuffer() {
        this.extraData = new byte[0];
    }
}
