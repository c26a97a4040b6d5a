/*
 * Draws the widgets of a small-device browser UI (list boxes, text fields, check boxes, button
 * labels, scroll bars and a title bar) onto an MIDP Graphics, taking every color from one fixed
 * palette addressed by slot number. The constructor builds that palette and the default font; the
 * style code, line spacing and font size can change later, and each change to a new value sets a
 * dirty flag that isSameAs reports and clears when the renderer is compared with itself. Painting
 * methods share a few helpers: drawBevelBox for corner-cut boxes, fillGradient and blendColor for
 * row-by-row vertical gradients, and drawSafeString and drawCharsAt for text. Methods that narrow
 * the clip save the old clip first and restore it when done. Images are loaded by resource path
 * through a cache keyed by that path.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WidgetRenderer implements Renderer {

    /**
     * Style code, starting at 3; isSameAs compares it with another renderer's value.
     */
    private byte style;
    /**
     * Extra vertical pixels per line, starting at 4: getAscent adds it to the font height and
     * paintBackground shrinks its rectangles by it.
     */
    private int gap;
    /**
     * Visibility flag; computeFlags returns a color only while it is true.
     */
    private boolean active;
    /**
     * Set when a setter receives a value different from the current one; only isSameAs(this)
     * clears it.
     */
    private boolean dirty;
    /**
     * Current text font, replaced by setFontSize and used by the text-drawing methods that do not
     * take a font argument.
     */
    private Font font;
    /**
     * Width of the digit '1' in the default font, fixed at construction; paintFormattedText
     * divides the field width by it to estimate how many characters fit.
     */
    protected final int digitWidth;
    /**
     * An MIDP size constant passed to Font.getFont, not a pixel size; 8 is Font.SIZE_SMALL.
     */
    private int fontSize;
    /**
     * Returned by getLength; nothing else here reads it.
     */
    private int padding;
    /**
     * Side length of the arrow triangle in paintTextLine; half of it gives the triangle's depth.
     */
    private int arrowSize;
    /**
     * Eighty colors, each painting method reading fixed slots; protected, so subclasses see and
     * share this same array.
     */
    protected int[] palette;
    /**
     * Maps a resource path to the Image loaded from it, so each path is decoded once per renderer.
     */
    private Hashtable imageCache;
    protected Font defaultFont;

    public WidgetRenderer() {
        this.style = 3;
        this.gap = 4;
        this.active = true;
        // Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        this.defaultFont = Font.getFont(0, 0, 8);
        this.font = this.defaultFont;

        this.font.charWidth('\u56fd');
        this.digitWidth = this.defaultFont.charWidth('1');
        this.defaultFont.charWidth('\u56fd');
        this.defaultFont.stringWidth("...");
        this.fontSize = 8;
        this.padding = 3;
        this.arrowSize = 10;
        this.imageCache = new Hashtable();

        // Theme colors; entries not set here stay 0 (black)
        int[] colors = new int[80];
        colors[0] = 16777215;
        colors[2] = 16777215;
        colors[3] = 16119537;
        colors[4] = 94413;
        colors[6] = 16777215;
        colors[7] = 10132122;
        colors[9] = 14147041;
        colors[10] = 14739951;
        colors[11] = 3506875;
        colors[12] = 6134729;
        colors[13] = 16382457;
        colors[14] = 14474462;
        colors[15] = 14474462;
        colors[16] = 13619153;
        colors[18] = 16777215;
        colors[19] = 8947848;
        colors[20] = 14277081;
        colors[21] = 14935011;
        colors[22] = 16777215;
        colors[23] = 94413;
        colors[24] = 16777215;
        colors[25] = 10132122;
        colors[26] = 13948116;
        colors[27] = 15066597;
        colors[28] = 16185078;
        colors[29] = 562678;
        colors[30] = 562678;
        colors[32] = 943272;
        colors[33] = 1020910;
        colors[34] = 16777215;
        colors[35] = 11497414;
        colors[36] = 12502474;
        colors[37] = 16777215;
        colors[39] = 16777215;
        colors[40] = 566783;
        colors[41] = 30158;
        colors[42] = 16777215;
        colors[43] = 1615967;
        colors[44] = 35584;
        colors[45] = 2782637;
        colors[47] = 10132122;
        colors[48] = 94413;
        colors[49] = 15592941;
        colors[50] = 15592941;
        colors[51] = 14540253;
        colors[52] = 14474460;
        colors[53] = 11059917;
        colors[54] = 562678;
        colors[55] = 14013909;
        colors[56] = 16777215;
        colors[57] = 14013909;
        colors[58] = 16119537;
        colors[59] = 11447982;
        colors[60] = 94413;
        colors[61] = 11447982;
        colors[62] = 16777215;
        colors[63] = 13754087;
        colors[64] = 41215;
        colors[65] = 16777215;
        colors[66] = 13424348;
        colors[67] = 15791865;
        colors[68] = 16777215;
        colors[69] = 11191247;
        colors[70] = 15594744;
        colors[71] = 94413;
        colors[72] = 11517640;
        colors[73] = 16777215;
        colors[74] = 16777215;
        colors[75] = 9151931;
        colors[76] = 12502474;
        colors[77] = 1020910;
        colors[78] = 9288153;
        colors[79] = 94413;
        // The palette is assigned only after every slot is filled, so no method sees a half-built
        // array.
        this.palette = colors;
    }

    /**
     * Marks the renderer dirty only when the code actually changes; repeating the current value
     * leaves the flag as it was.
     */
    public final void setStyleCode(byte aByte) {
        if (this.style != aByte) {
            this.dirty = true;
        }
        this.style = aByte;
    }

    public final byte getStyleCode() {
        return this.style;
    }

    /**
     * Sets the line spacing, the gap used by getAscent and paintBackground, and marks the renderer
     * dirty when it changes.
     */
    public final void setLineSpacing(int gap) {
        if (this.gap != gap) {
            this.dirty = true;
        }
        this.gap = gap;
    }

    public final int getLineSpacing() {
        return this.gap;
    }

    /**
     * Returns measureText of the current font, a horizontal character width, so the result changes
     * after setFontSize.
     */
    public final int getBaseline() {
        return this.measureText(this.font);
    }

    /**
     * Rejects a null font with a NullPointerException carrying a message, instead of failing
     * inside the Font call.
     */
    public final int measureText(Font font) {
        if (font == null) {
            throw new NullPointerException("Font object is empty.");
        }
        return font.charWidth('\u56fd'); // width of a full-width CJK character
    }

    public final Font getFont() {
        return this.font;
    }

    /**
     * Line pitch is font height plus gap; a 12-pixel font with the default gap of 4 gives 16.
     */
    public final int getAscent() {
        int fontHeight = this.font.getHeight();
        return fontHeight + this.gap;
    }

    /**
     * Checks the cache first and loads through Image.createImage only on a miss. An IOException is
     * swallowed and null is returned; since nothing is cached in that case, a later call with the
     * same path tries loading again.
     */
    public final Image loadImageNamed(String filename) {
        Image image = null;
        try {
            image = (Image) this.imageCache.get(filename);
            if (image == null) {
                image = Image.createImage(filename);
                this.imageCache.put(filename, image);
            }
        } catch (IOException e) {
        }
        return image;
    }

    /**
     * Returns a fixed resource path, suitable for loadImageNamed.
     */
    public final String getTitle() {
        return "/imgLoading.png";
    }

    /**
     * Returns palette slot 32, a color also used by paintRow and computeColorIndex; the padding
     * field is read by getLength instead.
     */
    public final int getPadding() {
        return this.palette[32];
    }

    public final Image scaleImage(Image image, int w, int h) {
        return Painter2.scaleImage(image, w, h);
    }

    /**
     * Returns palette slot 0, the background color paintImageText fills with.
     */
    public final int lineHeight() {
        return this.palette[0];
    }

    /**
     * Returns palette slot 31, which the constructor leaves at 0; computeColorIndex uses the same
     * slot as its last fallback.
     */
    public final int getStyle() {
        return this.palette[31];
    }

    public final void setVisible(boolean visible) {
        this.active = visible;
    }

    public final boolean isVisible() {
        return this.active;
    }

    /**
     * Returns palette slot 51, a color entry.
     */
    public final int getScale() {
        return this.palette[51];
    }

    public final String getLabel() {
        return "/nofile.png";
    }

    /**
     * Draws a two-color focus frame around the rectangle: slot 29 lines two pixels outside each
     * edge, stopping short of the corners, then a slot 30 rectangle one pixel outside the edges.
     */
    public final void paintBox(int x, int y, int w, int h, Graphics g) {
        g.setColor(this.palette[29]);

        g.drawLine(x - 1, y - 2, x + w, y - 2);
        g.drawLine(x - 1, y + h + 1, x + w, y + h + 1);
        g.drawLine(x - 2, y - 1, x - 2, y + h);
        g.drawLine(x + w + 1, y - 1, x + w + 1, y + h);
        g.setColor(this.palette[30]);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        // A line with equal end points sets a single pixel; these four dots soften the inner
        // corners of the frame.
        g.drawLine(x + 0, y + 0, x + 0, y + 0);
        g.drawLine(x + w - 1, y, x + w - 1, y);
        g.drawLine(x + 0, y + h - 1, x + 0, y + h - 1);
        g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
    }

    /**
     * Draws a framed box with a 4-row gradient strip along its top, then each item as a line of
     * text. The font only sets the row pitch (its height plus gap/2); strings are drawn in
     * whatever font g already holds. A null vector draws nothing, and every element must be a
     * String because of the cast. flag chooses between two palette sets for frame, strip and text.
     */
    public final void paintList(Vector items, Font font, int x, int y, int w, int h, int gap, boolean flag, Graphics g) {
        if (items == null) {
            return;
        }

        if (flag) {
            drawBevelBox(x, y, w, h, this.palette[4], this.palette[3], g);
            fillGradient(x + 1, y + 1, w - 2, 4, this.palette[57], this.palette[58], 1, false, g);
        } else {
            drawBevelBox(x, y, w, h, this.palette[7], this.palette[6], g);
            fillGradient(x + 1, y + 1, w - 2, 4, this.palette[55], this.palette[56], 1, false, g);
        }
        x += 3;

        if (flag) {
            g.setColor(this.palette[5]);
        } else {
            g.setColor(this.palette[8]);
        }

        // With a 12-pixel font and gap 4, rows start at y+2, y+16, y+30 and so on.
        y += gap / 2;
        Object entry = null;
        int index;
        for (index = 0; index < items.size(); ++index) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString((String) items.elementAt(index), x, y, 20);
            y += font.getHeight() + (gap / 2);
        }
    }

    /**
     * Fills the interior one pixel in, then draws the four edges each shortened by a pixel at both
     * ends, so the four corner pixels stay unpainted and the box looks rounded. Needs w and h of
     * at least 2 for a non-empty fill.
     */
    static void drawBevelBox(int x, int y, int w, int h, int outline, int fill, Graphics g) {
        g.setColor(fill);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(outline);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
    }

    /**
     * Saves the clip, narrows it to the target rectangle, fills h one-pixel rows with
     * blendColor(start, end, row, h), then restores the clip. Row 0 is exactly startColor and the
     * last row stops one step short of endColor; with h 4 the rows take weights 0, 1/4, 2/4 and
     * 3/4 of the end color. With h of 0 the loop never runs, so blendColor never divides by zero.
     */
    static void fillGradient(int x, int y, int w, int h, int startColor, int endColor, int direction, boolean flag, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);

        int row;
        for (row = 0; row < h; ++row) {
            g.setColor(WidgetRenderer.blendColor(startColor, endColor, row, h));
            g.fillRect(x, y + row, w, 1);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Interpolates each 8-bit channel (alpha, red, green, blue) separately as (end*index +
     * start*(total-index)) / total, truncating by integer division. For a red channel going from 0
     * to 200 with index 1 of total 4 this gives 50. total must be nonzero; index equal to total
     * returns endColor.
     */
    private static int blendColor(int startColor, int endColor, int index, int total) {
        int blended = (((endColor >>> 24) * index + (startColor >>> 24) * (total - index)) / total) << 24 & 0xFF000000 |
                (((endColor >> 16 & 0xFF) * index + (startColor >>> 16 & 0xFF) * (total - index)) / total) << 16 & 0xFF0000 |
                (((endColor >> 8 & 0xFF) * index + (startColor >>> 8 & 0xFF) * (total - index)) / total) << 8 & 0xFF00 |
                ((endColor & 0xFF) * index + (startColor & 0xFF) * (total - index)) / total & 0xFF;
        return blended;
    }

    /**
     * Maps three known keys to resource base names, appends ".png" and loads through the cache.
     * For "mttmore" the opened flag picks between two images. Any other key, including null,
     * leaves the buffer empty, so null is returned and the cache is not touched.
     */
    public Image loadScaledImage(String key, boolean opened) {
        StringBuffer path = new StringBuffer();
        if ("mttsearch".equals(key)) {
            path.append("/browser_search");
        } else if ("mtturl".equals(key)) {
            path.append("/browser_url");
        } else if ("mttmore".equals(key)) {
            path.append((opened ? "/opened" : "/closed"));
        }

        Image image = null;
        if (path.length() > 0) {
            path.append(".png");
            image = this.loadImageNamed(path.toString());
        }

        return image;
    }

    /**
     * Returns the display text for the two known keys and null for any other key.
     */
    public final String formatText(String key) {
        String text = null;
        if ("mttsearch".equals(key)) {
            text = "Search";
        } else if ("mtturl".equals(key)) {
            text = "Enter URL";
        }

        return text;
    }

    /**
     * When flag is true the row is filled with slot 33 and the text uses slot 34; otherwise only
     * the text color is set (slot 32) and the background is left as it is.
     */
    public final void paintRow(Graphics g, int x, int y, int w, int h, boolean flag) {
        if (flag) {
            g.setColor(this.palette[33]);
            g.fillRect(x, y, w, h);
            g.setColor(this.palette[34]);
        } else {
            g.setColor(this.palette[32]);
        }

        String label = "Enter URL";
        WidgetRenderer.drawCharsAt(label.toCharArray(), 0, label.length(), x, y, 20, g);
    }

    /**
     * Paints a collapsible header row: a vertical gradient, separator lines, a triangle near the
     * right edge and vertically centered text. selected replaces the text, bottom line and both
     * gradient colors; expanded without selected changes only the gradient end. An unselected row
     * first draws a top line, so its gradient starts one row lower.
     */
    public final void paintTextLine(String text, boolean selected, boolean expanded, int x, int y, int w, int h, Graphics g) {
        int textColor = this.palette[38];
        int topLineColor = this.palette[65];
        int bottomLineColor = this.palette[66];
        int gradientStart = this.palette[67];
        int gradientEnd = this.palette[68];
        if (selected) {
            textColor = this.palette[39];
            bottomLineColor = this.palette[64];
            gradientStart = this.palette[40];
            gradientEnd = this.palette[41];
        } else if (expanded) {
            gradientEnd = this.palette[42];
        }

        if (!selected) {
            g.setColor(topLineColor);
            g.drawLine(x, y, x + w - 1, y);
            this.fillGradient(x, y + 1, w, h - 1, gradientStart, gradientEnd, 1, false, g);
        } else {
            this.fillGradient(x, y, w, h - 1, gradientStart, gradientEnd, 1, false, g);
        }

        // The bottom line is skipped only for an expanded row that is not selected.
        if (!expanded || selected) {
            g.setColor(bottomLineColor);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }

        // Centers the arrow box vertically, 17 pixels in from the right edge; with h 20 and
        // arrowSize 10 it sits at y+5.
        int arrowY = y + (h - this.arrowSize) / 2;
        int arrowX = x + w - 17;
        if (selected) {
            g.setColor(this.palette[37]);
        } else {
            g.setColor(this.palette[36]);
        }

        int half = this.arrowSize / 2;
        // Expanded rows shift the arrow 5 left and 3 down and draw it pointing down (vertices x,
        // x+10 on top, apex x+5 five rows below); collapsed rows draw it pointing right, 10 pixels
        // tall.
        if (expanded) {
            arrowX -= 5;
            arrowY += 3;
            g.fillTriangle(arrowX, arrowY, arrowX + (half << 1), arrowY, arrowX + half, arrowY + half);
        } else {
            g.fillTriangle(arrowX, arrowY, arrowX + half, arrowY + half, arrowX, arrowY + (half << 1));
        }

        Font textFont = this.font;
        // Centers the font height in the row and adds one pixel; h 20 with a 12-pixel font gives
        // an offset of 5.
        int textOffset = (h - textFont.getHeight()) / 2 + 1;
        g.setColor(textColor);
        g.setFont(textFont);
        WidgetRenderer.drawSafeString(text, x + 2, y + textOffset, 20, g);
    }

    /**
     * Fills the row with slot 0, draws the optional icon vertically centered, then the text after
     * it; a 16-pixel icon puts the text 20 pixels in. A selected row gets a rounded outline plus a
     * plain rectangle in slot 29.
     */
    public final void paintImageText(String text, Image icon, boolean selected, int x, int y, int w, int h, Graphics g) {
        g.setColor(this.palette[0]);
        g.fillRect(x, y, w, h);
        int textX = 2;
        if (icon != null) {
            g.drawImage(icon, 2, y + (h - icon.getHeight()) / 2, 20);
            textX = 2 + (icon.getWidth() + 2);
        }

        Font textFont = this.font;
        int textColor = this.palette[38];
        int textOffset = (h - textFont.getHeight()) / 2 + 1;
        g.setColor(textColor);
        g.setFont(textFont);
        WidgetRenderer.drawSafeString(text, x + textX, y + textOffset, 20, g);
        if (selected) {
            g.setColor(this.palette[29]);
            g.drawRoundRect(x + 1, y - 1, w - 3, h + 2, 4, 4);
            g.drawRect(x + 2, y, w - 5, h);
        }
    }

    /**
     * Paints a button-style label: two gradients for the top and bottom halves, two inset
     * outlines, and text centered horizontally (anchor 17 is TOP | HCENTER) using g's current font
     * for vertical centering. focused counts only while the renderer registered with Browser is
     * visible, which may be another instance. g's color is restored on exit.
     */
    public final void paintLabel(boolean focused, int x, int y, int w, int h, String label, Graphics g) {
        focused &= Browser.getRenderer().isVisible();
        int savedColor = g.getColor();
        // For h 20, half is 10: the top gradient covers rows y+1 to y+9 and the bottom one y+10 to
        // y+18.
        int half = h >>> 1;
        this.fillGradient(x + 1, y + 1, w - 2, half - 1, this.palette[13], this.palette[14], 1, false, g);
        this.fillGradient(x + 1, y + half, w - 2, half - 1, this.palette[15], this.palette[16], 1, false, g);
        if (focused) {
            WidgetRenderer.drawInsetRect(x + 2, y + 2, w - 5, h - 5, this.palette[50], g);
            WidgetRenderer.drawInsetRect(x + 1, y + 1, w - 3, h - 3, this.palette[48], g);
            this.paintBox(x, y, w, h, g);
            g.setColor(this.palette[46]);
        } else {
            WidgetRenderer.drawInsetRect(x + 2, y + 2, w - 5, h - 5, this.palette[49], g);
            WidgetRenderer.drawInsetRect(x + 1, y + 1, w - 3, h - 3, this.palette[47], g);
            g.setColor(this.palette[17]);
        }

        WidgetRenderer.drawSafeString(label, x + w / 2, y + (h - g.getFont().getHeight()) / 2, 17, g);
        g.setColor(savedColor);
    }

    /**
     * Draws a 16 by 16 check box at x, y, with a focus frame around it when hot.
     */
    public final void paintFrame(boolean hot, boolean selected, int x, int y, Graphics g) {
        if (hot) {
            this.paintBox(x, y, 16, 16, g);
        }

        this.drawCheckBoxIcon(hot, selected, x, y, g);
    }

    /**
     * Paints a vertical gradient with rounded ends: the top and bottom three or four rows are
     * shorter lines (inset 4, 2, 1 and 1 pixels) that form the corners, and the rows between are
     * full width. Expects h of at least 8, so the edge rows and the middle loop do not overlap.
     * The clip is narrowed to the bar and restored afterwards.
     */
    public final void drawGradientBar(int x, int y, int w, int h, int topColor, int bottomColor, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setColor(topColor);
        g.drawLine(x + 4, y, x + w - 5, y);
        g.setColor(WidgetRenderer.blendColor(topColor, bottomColor, 1, h));
        g.drawLine(x + 2, y + 1, x + w - 3, y + 1);
        g.setColor(WidgetRenderer.blendColor(topColor, bottomColor, 2, h));
        g.drawLine(x + 1, y + 2, x + w - 2, y + 2);
        g.setColor(WidgetRenderer.blendColor(topColor, bottomColor, 3, h));
        g.drawLine(x + 1, y + 3, x + w - 2, y + 3);

        int row;
        for (row = 4; row < h - 4; ++row) {
            g.setColor(WidgetRenderer.blendColor(topColor, bottomColor, row, h));
            g.fillRect(x, y + row, w, 1);
        }

        g.setColor(WidgetRenderer.blendColor(topColor, bottomColor, h - 3, h));
        g.drawLine(x + 1, y + h - 4, x + w - 2, y + h - 4);
        g.setColor(WidgetRenderer.blendColor(topColor, bottomColor, h - 2, h));
        g.drawLine(x + 1, y + h - 3, x + w - 2, y + h - 3);
        g.setColor(WidgetRenderer.blendColor(topColor, bottomColor, h - 1, h));
        g.drawLine(x + 2, y + h - 2, x + w - 3, y + h - 2);
        g.setColor(bottomColor);
        g.drawLine(x + 4, y + h - 1, x + w - 5, y + h - 1);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints a single-line read-only text box: background, optional focus frame, rounded border,
     * optional icon and clipped text. highlighted swaps all three colors to the highlighted set.
     */
    public void paintWrappedText(String text, int x, int y, int w, int h, int cursor, boolean active, boolean showCursor, boolean masked, boolean editing, boolean highlighted, Image icon, Graphics g) {
        int background = this.palette[74];
        int textColor = this.palette[76];
        int border = this.palette[72];
        Font textFont = this.font;
        if (highlighted) {
            background = this.palette[73];
            textColor = this.palette[75];
            border = this.palette[71];
        }

        g.setColor(background);
        g.fillRect(x, y, w, h);
        if (highlighted) {
            // paintBox leaves g set to slot 30, so the following rectangle is drawn in that color.
            this.paintBox(x, y, w + 1, h + 1, g);
            g.drawRect(x, y, w, h);
        }

        g.setColor(border);
        g.drawRoundRect(x, y, w, h, 6, 6);
        // Text starts 3 pixels inside the box, or 3 pixels after the icon when one is given.
        int textX = x + 3;
        if (icon != null) {
            int iconWidth = icon.getWidth();
            g.drawImage(icon, textX, y + (h - icon.getHeight()) / 2, 20);
            textX = textX + iconWidth + 3;
        }

        // A null text is drawn as empty, so ellipsize and the width measurement never see null.
        if (text == null) {
            text = "";
        }

        // The text is shortened to the full width w, then the clip below trims it to w-6 pixels
        // starting at textX.
        String shown = UiUtils.ellipsize(text, textFont, w);
        int length = shown.length();
        textFont.stringWidth(shown.substring(0, length));
        int clipW = w - 6;
        int fontHeight = textFont.getHeight();
        g.setColor(textColor);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(textX, y, clipW, h);
        g.clipRect(textX, y, clipW, h);
        Font previousFont = g.getFont();
        g.setFont(textFont);
        WidgetRenderer.drawSafeString(shown, textX, y + (h - fontHeight) / 2, 20, g);
        g.setFont(previousFont);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints an editable text field with a caret. When not editing, the text is ellipsized and the
     * caret put at its end. When editing and the text is longer than about w/digitWidth - 1
     * characters, leading characters are dropped until the part before the caret fits in w, and
     * the text after the caret is no longer shown. cursor must lie between 0 and the text length,
     * or substring throws.
     */
    public final void paintFormattedText(String text, Font textFont, int x, int y, int w, int h, int cursor, boolean active, boolean showCursor, boolean masked, boolean editing, Image icon, Graphics g) {
        int fontHeight = textFont.getHeight();
        if (active) {
            drawBevelBox(x, y, w, h, this.palette[4], this.palette[3], g);
            this.fillGradient(x + 1, y + 1, w - 2, 4, this.palette[57], this.palette[58], 1, false, g);
        } else {
            drawBevelBox(x, y, w, h, this.palette[7], this.palette[6], g);
            this.fillGradient(x + 1, y + 1, w - 2, 4, this.palette[55], this.palette[56], 1, false, g);
        }

        int textX = x + 3;
        if (text == null) {
            text = "";
        }

        if (!editing) {
            text = UiUtils.ellipsize(text, textFont, w);
            cursor = text.length();
        } else if (text.length() > w / this.digitWidth - 1) {
            // scroll the text so the part before the cursor fits
            int width = textFont.stringWidth(text.substring(0, cursor));
            int skipped = 0;
            String visible = "";
            if (width > w) {
                // Each pass drops one more leading character; once skipped reaches cursor the
                // visible part is empty with width 0, so the loop ends.
                while (true) {
                    if (width <= w) {
                        break;
                    }

                    ++skipped;
                    visible = text.substring(skipped, cursor);
                    width = textFont.stringWidth(visible);
                }

                text = visible;
                cursor -= skipped;
            }
        }

        int textWidth = textFont.stringWidth(text.substring(0, cursor));
        int clipW = w - 6;
        // The caret is drawn only when showCursor, editing and active all hold; if the text before
        // it is wider than the clip, the caret is pinned to the right edge at x+w-3.
        if (showCursor) {
            if (editing) {
                if (active) {
                    g.setColor(this.palette[5]);
                    if (textWidth > clipW) {
                        g.drawLine(x + w - 3, y + 2, x + w - 3, y + h - 3);
                    } else {
                        g.drawLine(textX + textWidth, y + 2, textX + textWidth, y + h - 3);
                    }
                }
            }
        }

        if (active) {
            g.setColor(this.palette[5]);
        } else {
            g.setColor(this.palette[8]);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(textX, y, clipW, h);
        // Text wider than the clip is drawn right-aligned at x+w-3 (anchor 24 is TOP | RIGHT), so
        // its end, next to the caret, stays visible.
        if (textWidth > clipW) {
            WidgetRenderer.drawSafeString(text, x + w - 3, y + (h - fontHeight) / 2, 24, g);
        } else {
            WidgetRenderer.drawSafeString(text, textX, y + (h - fontHeight) / 2, 20, g);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A null string draws nothing.
     */
    protected static void drawSafeString(String str, int x, int y, int anchor, Graphics g) {
        if (str != null) {
            g.drawString(str, x, y, anchor);
        }
    }

    /**
     * Draws the first len characters at (x, y) with top-left anchoring.
     */
    private static void drawCharsAt(char[] chars, int off, int len, int x, int y, int anchor, Graphics g) {
        g.drawChars(chars, 0, len, x, y, 20);
    }

    /**
     * Uses one image as a sheet of 16 by 16 frames at x offsets 0, 16 and 32. flag2 first draws
     * the frame at 32, then flag1 picks the frame at 16 over the one at 0. If the image cannot be
     * loaded nothing is drawn.
     */
    public final void paintMarker(int x, int y, boolean flag1, boolean flag2, Graphics g) {
        Image icons;
        if ((icons = this.loadImageNamed("/option_0.png")) != null) {
            if (flag2) {
                WidgetRenderer.drawImageClipped(icons, x, y, 32, 0, 16, 16, 20, g);
            }

            if (flag1) {
                WidgetRenderer.drawImageClipped(icons, x, y, 16, 0, 16, 16, 20, g);
                return;
            }

            WidgetRenderer.drawImageClipped(icons, x, y, 0, 0, 16, 16, 20, g);
        }
    }

    /**
     * Shows a w by h part of the image, starting at (sx, sy), at (x, y): the whole image is drawn
     * shifted by -sx and -sy with the clip narrowed to the target box. With sx 16 the image is
     * drawn at x-16 and the clip x to x+15 shows its columns 16 to 31. The previous clip is
     * restored; a null image draws nothing.
     */
    public static void drawImageClipped(Image img, int x, int y, int sx, int sy, int w, int h, int anchor, Graphics g) {
        if (img == null) {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int drawX = x - sx;
        int drawY = y - sy;
        g.clipRect(x, y, w, h);
        g.drawImage(img, drawX, drawY, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns a color value. For bold text: slot 34 when style, focused and enabled all hold;
     * otherwise overrideColor unless it is -1, else slot 35 for isTv or slot 32, and isEpg
     * replaces any of those with slot 43. For other text: a nonzero downloaded value is used
     * directly, then overrideColor unless -1, else slot 31. -1 means no override and 0 means no
     * downloaded color.
     */
    public int computeColorIndex(int downloaded, int overrideColor, boolean bold, boolean isTv, boolean isEpg, boolean style, boolean focused, boolean enabled) {
        int color;
        if (bold) {
            if (!style || !focused || !enabled) {
                if (overrideColor != -1) {
                    color = overrideColor;
                } else if (isTv) {
                    color = this.palette[35];
                } else {
                    color = this.palette[32];
                }

                if (isEpg) {
                    color = this.palette[43];
                }
            } else {
                color = this.palette[34];
            }
        } else if (downloaded != 0) {
            color = downloaded;
        } else if (overrideColor != -1) {
            color = overrideColor;
        } else {
            color = this.palette[31];
        }

        return color;
    }

    /**
     * Returns a color only when isFav, hasFollow, state and the active flag are all true (slot 44
     * if planned, else slot 33); otherwise -1, the value computeColorIndex treats as no override.
     */
    public final int computeFlags(boolean isFav, boolean isPlanned, boolean hasFollow, boolean state) {
        int color = -1;
        if (isFav && this.active && hasFollow && state) {
            if (isPlanned) {
                color = this.palette[44];
            } else {
                color = this.palette[33];
            }
        }

        return color;
    }

    /**
     * Draws lines one pixel outside each edge with the corners left open, then a dot at each of
     * the four corners of the rectangle, giving an outline with rounded corners.
     */
    private static void drawInsetRect(int x, int y, int w, int h, int color, Graphics g) {
        g.setColor(color);
        g.drawLine(x, y - 1, x + w, y - 1);
        g.drawLine(x, y + h + 1, x + w, y + h + 1);
        g.drawLine(x - 1, y, x - 1, y + h);
        g.drawLine(x + w + 1, y, x + w + 1, y + h);
        g.drawLine(x, y, x, y);
        g.drawLine(x + w, y, x + w, y);
        g.drawLine(x, y + h, x, y + h);
        g.drawLine(x + w, y + h, x + w, y + h);
    }

    /**
     * Draws one line of characters in g's current font, ellipsized if wider than w. A selected
     * line first gets a highlight band fontHeight+2 tall, centered in h, and uses text slot 2
     * instead of slot 1. g's color is restored on exit.
     */
    public final void paintCharsLine(char[] text, boolean isSelected, int x, int y, int w, int h, Graphics g) {
        char[] shown = text;
        int savedColor = g.getColor();
        int fontHeight = g.getFont().getHeight();
        if (g.getFont().charsWidth(shown, 0, shown.length) > w) {
            shown = UiUtils.ellipsize(String.valueOf(shown), g.getFont(), w).toCharArray();
        }

        if (isSelected) {
            this.fillBackground(x, y + (h - fontHeight - 2) / 2, w, fontHeight + 2, g);
            g.setColor(this.palette[2]);
        } else {
            g.setColor(this.palette[1]);
        }

        WidgetRenderer.drawCharsAt(shown, 0, shown.length, x + 1, y + (h - fontHeight) / 2, 20, g);
        g.setColor(savedColor);
    }

    /**
     * Fills with slot 54, the highlight color behind selected text.
     */
    private void fillBackground(int x, int y, int w, int h, Graphics g) {
        g.setColor(this.palette[54]);
        g.fillRect(x, y, w, h);
    }

    /**
     * Paints a drop-down box: background, corner-cut border, optional focus frame and a downward
     * triangle 5 to 15 pixels from the right edge. The text is limited to w-17 pixels so it stays
     * clear of the triangle, and it is drawn from the top of the box rather than centered.
     */
    public final void paintCharsBox(char[] text, boolean focused, int x, int y, int w, int h, Graphics g) {
        char[] shown = text;
        int savedColor = g.getColor();
        g.setColor(this.palette[24]);
        g.fillRect(x, y, w, h);
        drawBevelBox(x, y, w, h, this.palette[25], this.palette[24], g);
        if (focused) {
            this.paintBox(x, y, w, h, g);
        }

        g.setColor(this.palette[1]);
        g.fillTriangle(x + w - 15, y + 7, x + w - 5, y + 7, x + w - 10, y + 12);
        int length = shown.length;
        Font textFont = g.getFont();
        if (textFont.charsWidth(shown, 0, length) > w - 17) {
            shown = UiUtils.ellipsize(String.valueOf(shown), textFont, w - 17).toCharArray();
        }

        g.setColor(this.palette[1]);
        g.drawChars(shown, 0, shown.length, x + 2, y, 20);
        g.setColor(savedColor);
    }

    /**
     * Draws a corner-cut box and three shading lines in slots 26, 27 and 28 just below its top
     * edge.
     */
    public final void paintCell(int x, int y, int w, int h, Graphics g) {
        drawBevelBox(x, y, w, h, this.palette[25], this.palette[24], g);
        g.setColor(this.palette[26]);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.setColor(this.palette[27]);
        g.drawLine(x + 1, y + 2, x + w - 2, y + 2);
        g.setColor(this.palette[28]);
        g.drawLine(x + 1, y + 3, x + w - 2, y + 3);
    }

    /**
     * Paints a check-box row: a 16-pixel box at left+2, top+4, then the text 4 pixels after it.
     * When isClicked is true, a highlight band is drawn behind the text, starting at rowX+20,
     * offset down by offset/2 and right-22 pixels wide.
     */
    public final void paintCharsWrapped(char[] lines, boolean isSelected, boolean isClicked, int left, int top, int right, int height, int offset, Graphics g) {
        int rowY = top + 4;
        int rowX = left + 2;
        g.setColor(this.palette[33]);
        this.drawCheckBoxIcon(isClicked, isSelected, rowX, rowY, g);
        rowY -= 4;
        if (isClicked) {
            this.fillBackground(rowX + 16 + 4, rowY + offset / 2, right - 16 - 6, height, g);
            g.setColor(this.palette[2]);
        } else {
            g.setColor(this.palette[1]);
        }

        WidgetRenderer.drawCharsAt(lines, 0, lines.length, rowX + 16 + 2 + 2, rowY + 2, 20, g);
    }

    /**
     * Draws a 16 by 16 box: a 5-row gradient across the top, a solid fill below it, and a border
     * that is a single slot 60 rectangle when hot or two nested rectangles otherwise. selected
     * adds a check mark made of three parallel V-shaped line pairs, so the stroke is three pixels
     * thick.
     */
    private void drawCheckBoxIcon(boolean hot, boolean selected, int x, int y, Graphics g) {
        int fill = this.palette[18];
        this.fillGradient(x + 1, y + 1, 14, 5, this.palette[21], this.palette[22], 1, false, g);
        g.setColor(fill);
        g.fillRect(x + 1, y + 6, 14, 9);
        if (hot) {
            g.setColor(this.palette[60]);
            g.drawRect(x, y, 15, 15);
        } else {
            g.setColor(this.palette[20]);
            g.drawRect(x + 1, y + 1, 13, 13);
            g.setColor(this.palette[19]);
            g.drawRect(x, y, 15, 15);
        }

        if (selected) {
            g.setColor(this.palette[23]);
            g.drawLine(x + 5, y + 7, x + 7, y + 9);
            g.drawLine(x + 11, y + 5, x + 7, y + 9);
            g.drawLine(x + 5, y + 8, x + 7, y + 10);
            g.drawLine(x + 11, y + 6, x + 7, y + 10);
            g.drawLine(x + 5, y + 9, x + 7, y + 11);
            g.drawLine(x + 11, y + 7, x + 7, y + 11);
        }
    }

    /**
     * Draws a 4-pixel-wide scroll thumb for content of length width seen through a window of
     * length visible, scrolled to target. Nothing is drawn when the content fits. The thumb is
     * proportional, at least 14 pixels: visible 100 and width 400 give 25, and target 150 puts it
     * at y + 75*150/301 = y+37. At the largest target, 300, it ends at y+74, inside the track.
     */
    public final void paintGlyph(int target, int width, int x, int y, int visible, Graphics g) {
        int thumb = 14;
        if (width <= visible) {
            return;
        }

        int size = visible * visible / width;
        if (size >= thumb) {
            thumb = size;
        }

        g.setColor(this.palette[78]);
        g.fillRoundRect(x, y + (visible - thumb) * target / (width - visible + 1), 4, thumb, 4, 4);
    }

    /**
     * Draws a 4-pixel-wide track and a thumb for item current of count. The thumb is h/count
     * clamped to 14..42 pixels; h 100 and count 5 give 20, and current 2 puts it at y + 80*2/4 =
     * y+40. The early return covers current out of range, count 0 or less, and count 1, so the
     * division by count-1 never divides by zero.
     */
    public final void paintBlock(int current, int count, int spare, int x, int y, int h, Graphics g) {
        if (current < 0 || current > count - 1 || count == 1 || count < 0) {
            return;
        }

        g.setColor(this.palette[52]);
        g.fillRect(x, y, 4, h);
        g.setColor(this.palette[53]);
        g.drawRect(x, y, 4, h);
        int thumb = h / count;
        if (thumb < 14) {
            thumb = 14;
        } else if (thumb > 42) {
            thumb = 42;
        }

        int thumbY = y + (h - thumb) * current / (count - 1);
        g.setColor(this.palette[11]);
        g.fillRect(x, thumbY, 4, thumb);
    }

    /**
     * Marks the renderer dirty on a change and rebuilds the font as a system plain font of the new
     * size; size must be a valid MIDP size constant, or Font.getFont throws
     * IllegalArgumentException.
     */
    public final void setFontSize(int size) {
        if (this.fontSize != size) {
            this.dirty = true;
        }
        this.fontSize = size;
        this.font = Font.getFont(0, 0, this.fontSize);
        this.font.charWidth('\u56fd');
    }

    public final int getFontSize() {
        return this.fontSize;
    }

    /**
     * Draws two nested rectangles, slot 33 outside and slot 34 inside, with the top moved down by
     * gap/2 and the height reduced by gap; gap 4 and h 20 give an outer box at y, 19 rows tall,
     * and an inner one at y+1, 17 rows tall.
     */
    public final void paintBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(this.palette[33]);

        g.drawRect(x - 2, y + this.gap / 2 - 2, w + 3, h - this.gap + 3);
        g.setColor(this.palette[34]);
        g.drawRect(x - 1, y + this.gap / 2 - 1, w + 1, h - this.gap + 1);
    }

    /**
     * Fills h-2 gradient rows, then two single-pixel lines in slots 69 and 70 along the bottom.
     */
    public final void paintBorder(int x, int y, int w, int h, Graphics g) {
        int gradientStart = this.palette[62];
        int gradientEnd = this.palette[63];
        int upperLine = this.palette[69];
        int lowerLine = this.palette[70];

        // always drawn from the left screen edge
        this.fillGradient(0, y, w + 2, h - 2, gradientStart, gradientEnd, 1, false, g);
        g.setColor(upperLine);
        g.drawLine(0, y + h - 2, w + 2, y + h - 2);
        g.setColor(lowerLine);
        g.drawLine(0, y + h - 1, w + 2, y + h - 1);
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Returns the padding field, 3 unless a subclass changes it.
     */
    public final int getLength() {
        return this.padding;
    }

    /**
     * Returns true when the two differ. For another renderer, that means font size, style code or
     * line spacing do not match; palette and visibility are not compared. For this same instance
     * it returns the pending dirty flag and clears it, so a second call returns false until a
     * setter changes a value again.
     */
    public final boolean isSameAs(Renderer other) {
        boolean changed;
        if (other != this) {
            if (this.fontSize == other.getFontSize() && this.style == other.getStyleCode() && this.gap == other.getLineSpacing()) {
                changed = false;
            } else {
                changed = true;
            }
        } else {
            changed = this.dirty;
            this.dirty = false;
        }

        return changed;
    }

    /**
     * After this call, the Browser.getRenderer() check in paintLabel reads this instance's
     * visibility flag.
     */
    public final void reset() {
        Browser.setRenderer(this);
    }

    /**
     * Paints a path bar: a framed box, a button area on the right with a fixed label on a two-half
     * gradient and a separator line, and the path ellipsized to the space left.
     * TextRenderer.smallFont is used for measuring and positioning, but both strings are drawn in
     * g's current font. With a label 40 pixels wide, the button area starts at x+w-50 and the
     * label at x+w-45.
     */
    public final void paintTitle(boolean flag, int x, int y, int w, int h, String path, Graphics g) {
        Font smallFont = TextRenderer.smallFont;
        if (flag) {
            drawBevelBox(x, y, w, h, this.palette[4], this.palette[3], g);
            this.fillGradient(x + 1, y + 1, w - 2, 4, this.palette[57], this.palette[58], 1, false, g);
        } else {
            drawBevelBox(x, y, w, h, this.palette[7], this.palette[6], g);
            this.fillGradient(x + 1, y + 1, w - 2, 4, this.palette[55], this.palette[56], 1, false, g);
        }

        String label = "Browse";
        int half = h >>> 1;
        int labelWidth = smallFont.stringWidth(label);
        this.fillGradient(x + w - labelWidth - 10, y + 1, labelWidth + 10 - 1, half - 1, this.palette[13], this.palette[14], 1, false, g);
        this.fillGradient(x + w - labelWidth - 10, y + half, labelWidth + 10 - 1, half - 1, this.palette[15], this.palette[16], 1, false, g);
        g.setColor(this.palette[7]);
        g.drawLine(x + w - labelWidth - 10, y, x + w - labelWidth - 10, y + h - 1);
        int textOffset = (h - smallFont.getHeight()) / 2;
        if (flag) {
            g.setColor(this.palette[5]);
        } else {
            g.setColor(this.palette[8]);
        }

        g.drawString(label, x + w - labelWidth - 5, y + textOffset, 20);
        if (path == null) {
            path = "";
        }

        if (flag) {
            g.setColor(this.palette[5]);
        } else {
            g.setColor(this.palette[8]);
        }

        g.drawString(UiUtils.ellipsize(path, smallFont, w - labelWidth - 10), x + 2, y + textOffset, 20);
        g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public final String getName() {
        return "Image";
    }

    /**
     * Returns palette slot 79, a color entry.
     */
    public final int getMaxWidth() {
        return this.palette[79];
    }
}
