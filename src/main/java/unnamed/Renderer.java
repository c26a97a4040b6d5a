package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interface for rendering text, styles, and visual elements on a
 * MIDP Graphics context. Contains font, color, and dimension queries
 * as well as paint methods for drawing various content types such as
 * text, images, lists, frames, and tables.
 */
public interface Renderer {

    /**
     * Most of this interface is per-element paint calls, each drawing into the Graphics given as
     * its last or first argument.
     */
    public int lineHeight();

    // get the font
    public Font getFont();

    // get the baseline
    public int getBaseline();

    // measure using the specified font
    public int measureText(Font pose);

    // get the ascent
    public int getAscent();

    // get the padding space
    public int getPadding();

    // get the current title
    String getTitle();

    String getLabel();

    public Image scaleImage(Image group, int width, int height);

    public Image loadImageNamed(String imgName);

    /**
     * Browser.setPageImageQuality passes the code here, and a non-zero code also enables images in
     * the Manager.
     */
    public void setStyleCode(byte b);

    // get the style flag
    public byte getStyleCode();

    public void setLineSpacing(int gap);

    public void setFontSize(int size);

    public int getFontSize();

    public int getLineSpacing();

    // get the default style
    public int getStyle();

    /**
     * Browser.setAnimation calls this on the session buffer.
     */
    public void setVisible(boolean visible);

    public boolean isVisible();

    int getScale();

    public Image loadScaledImage(String fileName, boolean i);

    public String formatText(String cellData);

    public void paintBox(int i, int j, int k, int l, Graphics g);

    public void paintList(Vector vector, Font font, int i, int j, int k, int l, int m, boolean flag, Graphics g);

    public void paintTextLine(String s, boolean flag, boolean flag1, int i, int j, int k, int l, Graphics g);

    public void paintImageText(String text, Image icon, boolean active, int textX, int textY, int w, int h, Graphics g);

    public void paintLabel(boolean flag, int i, int j, int k, int l, String s, Graphics g);

    /**
     * The Font argument sets how the text is drawn, and the link image may be drawn beside it.
     */
    public void paintFormattedText(String content, Font flags, int lineHeight, int startPoint, int id, int refresh, int width, boolean flag3, boolean page, boolean match, boolean active, Image link, Graphics g);

    public void paintFrame(boolean flag1, boolean flag2, int i, int j, Graphics g);

    public void paintMarker(int i, int j, boolean flag1, boolean flag2, Graphics g);

    /**
     * Returns a color value rather than a position in the palette. In DefaultColorScheme a
     * non-zero flag value is returned unchanged.
     */
    public int computeColorIndex(int flag, int i, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7);

    public int computeFlags(boolean flag2, boolean flag3, boolean flag4, boolean flag5);

    public void paintWrappedText(java.lang.String id, int selected, int link, int startPoint, int lineHeight, int width, boolean header, boolean active, boolean match, boolean selection, boolean page, javax.microedition.lcdui.Image v, javax.microedition.lcdui.Graphics parent);

    public void paintRow(Graphics g, int width, int m, int offset, int k, boolean status);

    public void paintCharsBox(char[] c, boolean flag, int startPoint, int lineHeight, int id, int refresh, Graphics g);

    public void paintCell(int x, int y, int width, int height, Graphics g);

    public void paintCharsWrapped(char[] c, boolean flag, boolean isDead, int startPoint, int lineHeight, int id, int refresh, int width, Graphics g);

    public void paintCharsLine(char[] c, boolean flag, int startPoint, int lineHeight, int id, int refresh, Graphics g);

    public void paintGlyph(int x, int y, int i, int w, int width, Graphics g);

    public void paintBlock(int x, int y, int sx, int sy, int color, int width, Graphics g);

    public void paintBackground(Graphics g, int x, int y, int width, int h);

    public void paintBorder(int background, int img, int width, int h, Graphics g);

    public boolean isEnabled();

    public int getLength();

    /**
     * Browser.setRenderer uses the result to set full screen on every view before switching.
     */
    public boolean isSameAs(Renderer s);

    /**
     * Restores the renderer's own state.
     */
    public void reset();

    public void paintTitle(boolean flag, int startPoint, int lineHeight, int id, int refresh, String s, Graphics g);

    public String getName();

    public int getMaxWidth();
}
