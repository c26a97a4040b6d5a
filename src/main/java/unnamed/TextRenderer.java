package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Wrapper around MIDP Font + Graphics for consistent text drawing
public final class TextRenderer
{
    // Predefined fonts
    public static final Font smallFont;
    public static final Font boldFont;
    public static final Font defaultFont;

    private static int unusedSize;

    // Global Y offset added to all text positions
    private static int yOffset;

    static
    {
        // These calls discard their results. Only the fonts assigned to fields are kept.
        Font.getFont(0, 0, 0);
        Font.getFont(0, 1, 0);
        // Size 8 is the MIDP small size, 16 is large, and 0 is medium. Style 1 is bold.
        smallFont = Font.getFont(0, 0, 8);
        boldFont = Font.getFont(0, 1, 8);
        Font.getFont(0, 0, 16);
        Font.getFont(0, 1, 16);
        defaultFont = Font.getFont(0, 0, 0);
        unusedSize = 0;
        yOffset = 0;
    }

    private TextRenderer()
    {
    }

    // Offset applied to all text positions
    public static void setYOffset(int y)
    {
        yOffset = y;
    }

    // Draw a string using Graphics with optional offset
    public static void drawString(String str, int x, int y, int anchor, Graphics g)
    {
        if (str == null)
        {
            return;
        }
        int savedX = x;
        int savedY = y;
        // Only the y position is shifted by yOffset; x is passed through as given.
        g.drawString(str, x, y + yOffset, anchor);
    }

    // Draw a single character using Graphics with optional offset
    public static void drawChar(char ch, int x, int y, int anchor, Graphics g)
    {
        int savedX = x;
        int savedY = y;
        g.drawChar(ch, x, y + yOffset, anchor);
    }

    // Draw the first len characters of an array
    public static void drawChars(char[] chars, int start, int len, int x, int y, int anchor, Graphics g)
    {
        if (chars == null)
        {
            return;
        }
        int savedX = x;
        int savedY = y;
        // This draws from index 0 with anchor 20 (TOP|LEFT), whatever start and anchor are passed
        // in.
        g.drawChars(chars, 0, len, x, y + yOffset, 20);
    }
}
