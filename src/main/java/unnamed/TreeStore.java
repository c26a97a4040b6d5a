/*
 * Holds one node tree and can swap it for a serialized byte form to save memory, rebuilding the
 * tree on demand. compress writes the tree through writeTree, compresses the bytes when
 * Config.sessionEnabled is set, then empties and drops the tree; decompress reverses these steps.
 * Both directions wrap the node stream in a reset and clear of the shared style pool, which the
 * node serializer needs in order to number styles.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TreeStore {
    public ServerConfig owner;
    public String key;
    public Node root;
    public Node backup;
    private boolean compressed;
    private byte[] compressedData;
    public boolean locked;
    public boolean modified;
    public boolean flagged;

    public TreeStore() {
        this.backup = null;
        this.flagged = false;
        this.key = null;
    }

    public final void compress() {
        // Already compressed: any tree still attached is cleared and dropped, leaving the stored
        // bytes as the only copy.
        if (this.compressed) {
            if (this.root != null) {
                clearTree(this.root);
                this.root = null;
            }
            return;
        }
        if (this.root != null) {
            try {
            	ByteArrayOutputStream out= new ByteArrayOutputStream();
            	DataOutputStream out2=new DataOutputStream(out);
                writeTree(out2, this.root);
                final byte[] bytes = out.toByteArray();
                out.close();
                out2.close();
                // The same flag must hold when decompress runs, because decompress chooses the
                // inverse step from it.
                if (Config.sessionEnabled == true) {
                    this.compressedData = Compression.compress(bytes);
                } else {
                    this.compressedData = bytes;
                }
                clearTree(this.root);
                this.root = null;
                this.backup = null;
                this.compressed = true;
            } catch (Throwable t) { }
            System.gc();
        }
    }

    public final void decompress() throws IOException {
        if (this.compressed) {
            if (this.compressedData != null) {
                final ByteArrayInputStream in = (Config.sessionEnabled == true) ? new ByteArrayInputStream(Compression.decompress(this.compressedData)) : new ByteArrayInputStream(this.compressedData);
                final DataInputStream doIn = new DataInputStream(in);
                // The stream's first node is read into a plain Node, so the root comes back as the
                // base class whatever class it had before.
                final Node root = new Node();
                this.compressedData = null;
                readTree(doIn, root);
                this.root = root;
                in.close();
                doIn.close();
                System.gc();
            }
            this.compressed = false;
        }
    }

    public static final void writeTree(final DataOutputStream out, final Node root) throws IOException {
        Node.resetSharedPool();
        root.writeTo(out);
        Node.clearSharedPool();
    }

    public static final void readTree(final DataInputStream in, final Node root) throws IOException {
        Node.resetSharedPool();
        root.readFrom(in);
        Node.clearSharedPool();
    }

    /**
     * Depth first: each child's subtree is emptied before this node unlinks its own children.
     */
    public static final void clearTree(final Node node) {
        if (node == null) {
            return;
        }
        Node c = node.firstChild;
        while (c != null) {
            clearTree(c);
            c = c.nextSibling;
        }
        node.removeAllChildren();
    }




}
