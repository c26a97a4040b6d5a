package unnamed;

/**
 * Font part of a CssStyle: style bits (1 = Font.STYLE_BOLD, 2 = Font.STYLE_ITALIC), size
 * (Font.SIZE_MEDIUM 0, SIZE_SMALL 8, SIZE_LARGE 16) and visibility, each with the priority of the
 * rule that set it; a setter changes a value only for a strictly higher priority.
 */
public final class StyleAttributes {
    public int fontStyle = 0;
    public int fontSize = 0;
    public boolean visible = true;
    public int spacing = 0;
    /** Settings > Show Underline, for every style: links are underlined when set. */
    public static boolean underline = false;
    public short boldPriority = 0;
    public short italicPriority = 0;
    public short visiblePriority = 0;
    public short sizePriority = 0;

    public final void setBold(short priority) {
        // Only a strictly higher priority wins, so a later rule with the same priority does not
        // apply, and priority 0 never sets anything.
        if (priority > this.boldPriority) {
            // Style bits are only ever set, never cleared; a later rule cannot take bold away.
            this.fontStyle |= 1;
            this.boldPriority = priority;
        }
    }

    public final void setItalic(short priority) {
        if (priority > this.italicPriority) {
            this.fontStyle |= 2;
            this.italicPriority = priority;
        }
    }

    public final void setSize(int size, short priority) {
        if (priority > this.sizePriority) {
            this.fontSize = size;
            this.sizePriority = priority;
        }
    }

    /**
     * Compares the fields CssStyle stores (readFrom/writeTo); priorities are not compared.
     */
    public final boolean sameAs(StyleAttributes other) {
        // Styles that differ only in priority count as the same.
        return other != null && this.fontStyle == other.fontStyle && this.fontSize == other.fontSize
                && this.visible == other.visible && this.spacing == other.spacing;
    }
}
