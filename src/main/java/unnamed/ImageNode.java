/*
 * Extends the tree node with image attributes, a link and padding, writing them after the base
 * node's fields and reading them back in the same order. The decoded image and mask are held only
 * in memory, and refresh drops them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageNode extends Node {
    public String src;
    public String alt;
    public int width;
    public int height;
    public int align;
    public String title;
    /**
     * Decoded images are not part of the stream, so after readFrom or refresh they are null until
     * something assigns them again.
     */
    public Image image;
    public Image maskImage;
    public boolean animated;
    public String linkUrl;
    public String linkTarget;
    private int paddingLeft;
    private int paddingTop;

    public ImageNode() {
        super();
        this.animated = false;
        this.linkUrl = null;
        this.linkTarget = null;
        this.paddingLeft = 0;
        this.paddingTop = 0;
    }

    /**
     * Field order here must match readFrom exactly, because the stream carries no field names and
     * each value is read purely by position.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);
        ResourceCache2.writeString(out, this.src);
        ResourceCache2.writeString(out, this.alt);
        ResourceCache2.writeString(out, this.title);
        out.writeInt(this.width);
        out.writeInt(this.height);
        out.writeInt(this.align);
        out.writeBoolean(this.animated);
        ResourceCache2.writeString(out, this.linkUrl);
        ResourceCache2.writeString(out, this.linkTarget);
        out.writeInt(this.paddingLeft);
        out.writeInt(this.paddingTop);
    }

    public void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        this.src = ResourceCache2.readString(in);
        this.alt = ResourceCache2.readString(in);
        this.title = ResourceCache2.readString(in);
        this.width = in.readInt();
        this.height = in.readInt();
        this.align = in.readInt();
        this.animated = in.readBoolean();
        this.linkUrl = ResourceCache2.readString(in);
        this.linkTarget = ResourceCache2.readString(in);
        this.paddingLeft = in.readInt();
        this.paddingTop = in.readInt();
    }

    /**
     * Refreshes the child subtree first, then releases this node's own images, so a refreshed node
     * holds no decoded image or mask.
     */
    public final void refresh() {
        super.refresh();
        this.releaseImages();
    }

    public final void releaseImages() {
        if (this.image != null || this.maskImage != null) {
            this.image = null;
            this.maskImage = null;
        }
    }
}
