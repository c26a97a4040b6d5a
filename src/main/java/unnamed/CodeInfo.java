/*
 * Holds the background colour and image, font weight and style, and display value of one style,
 * with backgroundPriority kept beside them. reset restores the initial values, read and write move
 * the fields through data streams in one fixed order, and sameAs compares all six fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Background and display data of a CssStyle (CssStyle.textStyle): background colour and image,
 * the font weight/style tokens of the background shorthand, and the display value.
 */
public final class CodeInfo {
    public static final int UNSET = 0;
    /**
     * BOLD and ITALIC are values of fontWeight and fontStyle, while BLOCK, NONE, LIST_ITEM and
     * INLINE are display values; the sets overlap numerically but live in separate fields, with
     * UNSET (0) for none.
     */
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int BLOCK = 1;
    public static final int NONE = 2;
    public static final int LIST_ITEM = 3;
    public static final int INLINE = 4;

    /** Background colour; -1 = none. */
    public int color = -1;
    public short backgroundPriority = 0;
    public int fontWeight = UNSET;
    public int fontStyle = UNSET;
    public int display = UNSET;
    public String backgroundImage = null;

    public final void reset() {
        this.color = -1;
        this.backgroundPriority = 0;
        this.fontWeight = UNSET;
        this.fontStyle = UNSET;
        this.display = UNSET;
        this.backgroundImage = null;
    }

    /** Reads the fields in the order write writes them. */
    public final void read(DataInputStream in) throws IOException {
        this.color = in.readInt();
        this.backgroundPriority = in.readShort();
        this.fontWeight = in.readInt();
        this.fontStyle = in.readInt();
        this.display = in.readInt();
        this.backgroundImage = ResourceCache2.readString(in);
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(this.color);
        // backgroundPriority goes out as a short, two bytes, matching readShort in read; changing
        // either side alone shifts every later field.
        out.writeShort(this.backgroundPriority);
        out.writeInt(this.fontWeight);
        out.writeInt(this.fontStyle);
        out.writeInt(this.display);
        ResourceCache2.writeString(out, this.backgroundImage);
    }

    public final boolean sameAs(CodeInfo other) {
        if (other == null) {
            return false;
        }
        // Images compare by equals, with two nulls counting as equal.
        return this.color == other.color && this.backgroundPriority == other.backgroundPriority
                && this.fontWeight == other.fontWeight && this.fontStyle == other.fontStyle
                && this.display == other.display
                && (this.backgroundImage == null ? other.backgroundImage == null
                        : this.backgroundImage.equals(other.backgroundImage));
    }
}
