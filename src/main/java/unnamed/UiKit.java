/*
 * Static drawing helpers shared by screens: title and soft-key bars, a timed scrolling ticker,
 * scroll bars, popup menus, focus frames, row highlights, text fields and download rows. Colours
 * come from ColorTheme.palette entries, and most text uses TextRenderer.smallFont, whose height
 * fixes the bar heights when the class loads. The ticker is shared state: showTicker stores the
 * text, its width and a start time, and each drawTicker call clears the text once its duration has
 * passed, centres it when it fits, or otherwise scrolls it by 3 pixels. enabled controls whether
 * the soft-key bar shows the elapsed time.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiKit {

    /**
     * Font height plus 2 pixels above and 2 below; drawTitleBar centres text with (titleHeight -
     * fontHeight) / 2 = 2.
     */
    public static final int titleHeight = TextRenderer.smallFont.getHeight()+4;

    public static final int softKeyHeight = TextRenderer.smallFont.getHeight()+4;

    private static int fontHeight = TextRenderer.smallFont.getHeight();

    /**
     * Width of the digit '1', which drawTextField uses to estimate how many characters fit.
     */
    private static int digitWidth;

    public static int ALIGN_LEFT = 0;

    /**
     * drawTitleBar compares align with 0 and with this value, and any other value right-aligns;
     * handlePointer also subtracts it as a pixel offset.
     */
    public static int ALIGN_CENTER = 1;

    /**
     * Holds the caller's clip while drawTextField narrows the clip for its text, and is restored
     * from afterwards.
     */
    private static Rect scratchRect = new Rect();

    private static String tickerText;

    private static boolean tickerPaused = false;

    private static String tickerLabel = null;

    private static long tickerStart = 0;

    private static int tickerWidth;

    private static boolean tickerReset = false;

    /**
     * Scroll position in pixels; it starts at 0 and only decreases while the text scrolls.
     */
    private static int tickerOffset;

    private static long tickerStartTime;

    /**
     * Display time in milliseconds; -1 means the ticker never expires.
     */
    private static long tickerDuration;

    private static boolean enabled = true;

    static {
        // Only the digit width is kept from these measurements.
        digitWidth = TextRenderer.smallFont.charWidth('1');
        TextRenderer.smallFont.charWidth('\u56fd');
        TextRenderer.smallFont.stringWidth("...");
    }

    public static boolean getEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        UiKit.enabled = enabled;
    }

    public static void showTicker(String string, long ms) {
        // tickerReset is cleared only when no ticker was showing before this call.
        if (tickerText == null) {
            tickerReset = false;
        }
        tickerText = string;
        // A null string clears the ticker; the old timing fields are left as they were.
        if (string == null) {
            return;
        }
        tickerWidth = TextRenderer.smallFont.stringWidth(string);
        tickerOffset = 0;
        tickerStartTime = System.currentTimeMillis();
        // Every new ticker shows for 3000 ms from now.
        tickerDuration = 3000L;
    }

    public static String getTicker() {
        return tickerText;
    }

    /**
     * Draws a horizontal rule starting at the first argument as x, spanning the clip width, at the
     * second argument as y. The label goes 2 pixels right of the start and 4 pixels below the
     * rule, and the caller's font is restored afterwards.
     */
    public static void drawLabelLine(int y, int lineHeight, String text, Graphics g, Font font) {
        int w = g.getClipWidth();
        Font oldFont = g.getFont();
        g.setFont(font);
        g.setColor(ColorTheme.palette[107]);
        g.drawLine(y, lineHeight, y + w, lineHeight);
        g.setColor(ColorTheme.palette[105]);
        TextRenderer.drawString(text, y + 2, lineHeight + 4, 20, g);
        g.setFont(oldFont);
    }

    /**
     * Fills a 22-pixel band from y, clips drawing to it and centres the text vertically inside it;
     * the caller's clip is restored at the end.
     */
    public static void drawTicker(int y, int width, Graphics g, boolean animate) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();

        g.setFont(TextRenderer.smallFont);
        g.setColor(ColorTheme.palette[5]);
        g.fillRect(0, y, width, 22);
        g.setClip(0, y, width, 22);

        int actualY = y + (22 - fontHeight) / 2;

        long now = System.currentTimeMillis();
        g.setColor(ColorTheme.palette[6]);

        if (tickerText != null) {
            // Expiry is checked on each draw, so the text disappears on the first frame after
            // tickerDuration has passed.
            if (tickerDuration != -1L && now - tickerStartTime > tickerDuration) {
                tickerText = null;
            } else if (tickerWidth < width) {
                TextRenderer.drawString(tickerText, width / 2, actualY, 17, g);
            } else {
                // scroll the text, drawing a second copy to wrap around
                int tickerX = -(-tickerOffset % (tickerWidth + 50));
                TextRenderer.drawString(tickerText, tickerX, actualY, 20, g);
                TextRenderer.drawString(tickerText, tickerX + tickerWidth + 50, actualY, 20, g);
                // Restarts the cycle before repeated subtraction could wrap past
                // Integer.MIN_VALUE.
                if (tickerOffset < Integer.MIN_VALUE + 100) {
                    tickerOffset = 0;
                }
                tickerOffset -= 3;
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a bar of softKeyHeight at the bottom of bounds: two rule lines, then a gradient below
     * them. The left label is anchored top-left at x 2, the right one top-right (anchor 24) at
     * bounds.width - 2, and the elapsed time is centred (anchor 17) only when enabled and
     * formatTime returns text.
     */
    public static void drawSoftKeys(Rect bounds, String label1, String label2, Graphics g) {
        int fg = ColorTheme.palette[4];
        int borderTop = ColorTheme.palette[68];
        int borderBot = ColorTheme.palette[69];
        int gradStart = ColorTheme.palette[70];
        int gradEnd = ColorTheme.palette[71];

        g.setFont(TextRenderer.smallFont);

        int bar_y = bounds.y + bounds.height - softKeyHeight;
        int padding = (softKeyHeight - TextRenderer.smallFont.getHeight()) / 2;
        g.setColor(borderTop);
        g.drawLine(bounds.x, bar_y, bounds.x + bounds.width, bar_y);
        g.setColor(borderBot);
        g.drawLine(bounds.x, bar_y + 1, bounds.x + bounds.width, bar_y + 1);
        WidgetRenderer.fillGradient(bounds.x, bar_y + 2, bounds.width, softKeyHeight - 2, gradStart, gradEnd, 1, false, g);

        g.setColor(fg);
        if (label1 != null) {
            TextRenderer.drawString(label1, 2, bar_y + padding, 20, g);
        }
        if (label2 != null) {
            TextRenderer.drawString(label2, bounds.width - 2, bar_y + padding, 24, g);
        }
        String timeStr;
        if (enabled && (timeStr = UiUtils.formatTime(ServerGateway.elapsedMillis())) != null) {
            g.setColor(fg);
            TextRenderer.drawString(timeStr, bounds.x + bounds.width / 2, bar_y + padding, 17, g);
        }
    }

    public static void drawScrollBar(int topVisibleEntry, int numberOfEntries, int numberOfEntriesVisible, int xpos, int ypos, int height, Graphics g) {
        // Draws only when the position is a valid index, there is more than one entry and the
        // entries do not all fit.
        if (topVisibleEntry >= 0 && topVisibleEntry <= numberOfEntries - 1 && numberOfEntries != 1 && numberOfEntries > numberOfEntriesVisible) {
            g.setColor(ColorTheme.palette[46]);
            g.fillRect(xpos, ypos, 3, height);
            g.setColor(ColorTheme.palette[47]);
            g.drawRect(xpos, ypos, 3, height);

            // Thumb height is height / entries, clamped to between 14 and 42 pixels.
            int partSize = height / numberOfEntries;
            if (partSize < 14) {
                partSize = 14;
            } else if (partSize > 42) {
                partSize = 42;
            }
            // Places the thumb linearly so that the last entry puts it flush with the bottom.
            // Example: height 200, 20 entries gives 10, clamped to 14; position 19 gives ypos +
            // 186 * 19 / 19 = ypos + 186, so the thumb ends at ypos + 200.
            int startCoordinate = ypos + (height - partSize) * topVisibleEntry / (numberOfEntries - 1);

            g.setColor(ColorTheme.palette[24]);
            g.fillRect(xpos, startCoordinate, 3, partSize);
        }
    }

    public static void drawMenu(String[] menuItems, Font menuFont, int selectedItemIndex, int menuXOffset, int menuYOffset, int colWidth, Graphics g) {
        if (menuItems == null || menuItems.length == 0) {
            return;
        }
        int lineHeight = menuFont.getHeight() + 4;
        // Each line is the font height plus 4 pixels, and the box is one pixel taller than the
        // lines it holds.
        int sectionHeight = menuItems.length * lineHeight + 1;

        g.setColor(ColorTheme.palette[26]);
        g.fillRect(menuXOffset, menuYOffset, colWidth, sectionHeight + 1);

        g.setColor(ColorTheme.palette[27]);
        g.drawRect(menuXOffset, menuYOffset, colWidth - 1, sectionHeight);

        g.setFont(menuFont);

        for (int i = 0; i < menuItems.length; i++) {
            if (selectedItemIndex == i) {
                // The highlight is inset by 2 pixels on each side and is 2 pixels shorter than a
                // line, so neighbouring highlights never touch.
                fillHighlight(menuXOffset + 2, menuYOffset + lineHeight * i + 2, colWidth - 4, lineHeight - 2, g);
                g.setColor(ColorTheme.palette[2]);
            } else {
                g.setColor(ColorTheme.palette[1]);
            }
            TextRenderer.drawString(menuItems[i], menuXOffset + 4, menuYOffset + 2 + lineHeight * i, 20, g);
        }
    }

    /**
     * Draws an outer ring 2 pixels outside the area whose lines stop one pixel short, leaving the
     * corners open. It then draws a rectangle 1 pixel outside the area and marks the four corner
     * pixels of the area itself in the same colour.
     */
    public static void drawFocusFrame(int x, int y, int width, int height, Graphics graphics) {

        graphics.setColor(ColorTheme.palette[28]);
        // top
        graphics.drawLine(x - 1, y - 2, x + width, y - 2);
        // bottom
        graphics.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
        // left
        graphics.drawLine(x - 2, y - 1, x - 2, y + height);
        // right
        graphics.drawLine(x + width + 1, y - 1, x + width + 1, y + height);

        graphics.setColor(ColorTheme.palette[29]);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);

        graphics.drawLine(x, y, x, y); // left top vertex
        graphics.drawLine(x - 1 + width, y, x - 1 + width, y); // right top vertex
        graphics.drawLine(x, y - 1 + height, x, y - 1 + height); // left bot vertex
        graphics.drawLine(x - 1 + width, y - 1 + height, x - 1 + width, y - 1 + height); // right bot vertex
    }

    public static void fillHighlight(int x, int y, int width, int height, Graphics g) {
        g.setColor(ColorTheme.palette[48]);
        g.fillRect(x, y, width, height);
    }

    public static void drawTitleBarInRect(String title, Rect rect, int align, Graphics g) {
        drawTitleBar(title, rect.x, rect.y, rect.width, align, g);
    }

    public static void drawTitleBar(String title, int x, int y, int width, int align, Graphics g) {
        int borderLight = ColorTheme.palette[78];
        int bgColor = ColorTheme.palette[79];
        int bgGradStart = ColorTheme.palette[80];
        int bgGradEnd = ColorTheme.palette[81];
        int fgColor = ColorTheme.palette[67];

        g.setColor(bgColor);
        g.drawLine(x, y + 1, x + width, y + 1);
        // The gradient covers y + 2 to y + titleHeight - 2, between the dark line at y + 1 and the
        // light top and bottom lines drawn next.
        WidgetRenderer.fillGradient(x, y + 2, width, titleHeight - 3, bgGradStart, bgGradEnd, 1, false, g);

        g.setColor(borderLight);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + titleHeight - 1, x + width, y + titleHeight - 1);

        g.setColor(fgColor);
        g.setFont(TextRenderer.smallFont);

        int height = TextRenderer.smallFont.getHeight();

        int padding = (UiKit.titleHeight - height) / 2;

        if (align == 0) {
            TextRenderer.drawString(title, x + 4, y + padding, 20, g);
        } else if (align == UiKit.ALIGN_CENTER) {
            TextRenderer.drawString(title, x + width / 2, y + padding, 17, g);
        } else {
            TextRenderer.drawString(title, x + width - 4, y + padding, 24, g);
        }
    }

    /**
     * An active field uses palette entries 11 to 13, 51 and 52 in place of 14 to 16, 49 and 50.
     * The field is drawn as a bevelled box with a 4-pixel gradient strip along its top, and the
     * text is inset 3 pixels and clipped to that inner width.
     */
    public static void drawTextField(String text, Font font, int x, int y, int width, int height, int cursor, boolean active, boolean showCursor, boolean clip, boolean editable, Image icon, Graphics g) {
        Font oldFont = g.getFont();
        g.setFont(font);
        int fontHeight = font.getHeight();
        int bgTop = ColorTheme.palette[14];
        int bgBottom = ColorTheme.palette[15];
        int borderHighlightTop = ColorTheme.palette[49];
        int borderHighlightBottom = ColorTheme.palette[50];
        int textColor = ColorTheme.palette[16];

        if (active) {
            bgTop = ColorTheme.palette[11];
            bgBottom = ColorTheme.palette[12];
            borderHighlightTop = ColorTheme.palette[51];
            borderHighlightBottom = ColorTheme.palette[52];

            textColor = ColorTheme.palette[13];
        }

        WidgetRenderer.drawBevelBox(x, y, width, height, bgBottom, bgTop, g);
        WidgetRenderer.fillGradient(x + 1, y + 1, width - 2, 4, borderHighlightTop, borderHighlightBottom, 1, false, g);

        int padding = 3;
        int textX = x + padding;

        int maxTextWidth = width - 2 * padding;
        if (text == null) {
            text = "";
        }

        if (!editable) {
            // A read-only field is shortened to fit and puts the cursor after its last character.
            text = UiUtils.ellipsize(text, font, maxTextWidth);
            cursor = text.length();
        } else {
            // Estimates capacity from the digit width; for example, maxTextWidth 100 and
            // digitWidth 6 give 100 / 6 - 1 = 15 characters.
            if (text.length() > maxTextWidth / UiKit.digitWidth - 1) {
                // cut characters from the front until the text before the cursor fits
                int px = font.stringWidth(text.substring(0, cursor));

                int offset = 0;
                String textCopy = "";
                // When the text before the cursor is wider than the field, leading characters are
                // dropped one at a time until it fits. Only the text up to the cursor is kept, and
                // the cursor is shifted by the number dropped.
                if (px > maxTextWidth) {
                    while (px > maxTextWidth) {
                        offset++;
                        textCopy = text.substring(offset, cursor);
                        px = font.stringWidth(textCopy);
                    }
                    text = textCopy;
                    cursor -= offset;
                }
            }
        }

        int w1 = font.stringWidth(text.substring(0, cursor));

        scratchRect.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        g.setColor(textColor);
        if (showCursor && editable && active) {
            g.drawLine(textX + w1, y + 2, textX + w1, y + height - 3);
        }

        g.clipRect(textX, y, maxTextWidth, height);
        TextRenderer.drawString(text, textX, y + (height - fontHeight) / 2, 20, g);
        UiUtils.restoreClip(scratchRect, g);
        g.setFont(oldFont);
    }

    public static void drawTextFieldSimple(String text, Font font, int x, int y, int width, int height, int cursor, boolean active, boolean showCursor, Graphics g) {
        drawTextField(text, font, 5, y, width, height, 0, true, true, true, false, null, g);
    }

    /**
     * Entries with status -1 or -2 are group headers: a gradient, a "Downloading" or "Download
     * completed" label with the group count, and an arrow. The arrow points down when the matching
     * DownloadList flag says the group is expanded, and right otherwise. Other entries get a
     * progress bar, a shortened file name, the size in bytes or K and status text on the second
     * line.
     */
    public static void drawDownloadItem(Graphics g, String name, int size, int total, boolean focused, int y, int width, int height, Image icon, DownloadTask item) {
        int icon_width = icon != null ? icon.getWidth() : 0;

        Font font = TextRenderer.smallFont;

        int bgTop;
        int bgBottom;
        int textFillColor;
        if (focused) {
            bgTop = ColorTheme.palette[83];                // background gradient top & bottom
            bgBottom = ColorTheme.palette[84];
            textFillColor = ColorTheme.palette[85];
        } else {
            bgTop = ColorTheme.palette[87];            // background gradient top & bottom
            bgBottom = ColorTheme.palette[88];
            textFillColor = ColorTheme.palette[86];
        }
        g.setColor(bgBottom);

        if (item.status == -1
                || item.status == -2) {
            // render group header
            // first render gradient
            if (focused) {
                WidgetRenderer.fillGradient(0, y, width, height, bgTop, bgBottom, 1, false, g);
            } else {
                WidgetRenderer.fillGradient(0, y, width, height, ColorTheme.palette[53], ColorTheme.palette[54], 1, false, g);
            }

            // text, and bot. line
            g.setColor(textFillColor);
            g.setFont(font);

            String prefix;
            boolean isExpanded;
            if (item.status == -1) {
                // download running
                prefix = "Downloading";
                isExpanded = DownloadList.pendingExpanded;
            } else {
                // download stopped or finished
                prefix = "Download completed";
                isExpanded = DownloadList.finishedExpanded;
            }
            g.drawString(prefix + " (" + item.count + ")", 0, y + 3, 0);
            // bot. line
            g.setColor(ColorTheme.palette[87]);
            g.drawLine(0, y + height - 1, width, y + height - 1);

            // arrow
            int rightMargin = 16;
            int arrowWidth = 10;
            if (focused) {
                g.setColor(ColorTheme.palette[87]);
            } else {
                g.setColor(ColorTheme.palette[87]);
            }
            if (isExpanded) {
                // expanded
                g.fillTriangle(0 + width - rightMargin - arrowWidth / 2, y + 5 + 3, 0 + width - rightMargin + arrowWidth / 2, y + 5 + 3, 0 + width - rightMargin, y + 5 + 3 + 5);
            } else {
                // normal
                g.fillTriangle(0 + width - rightMargin, y + 5, 0 + width - rightMargin + arrowWidth / 2, y + 5 + 5, 0 + width - rightMargin, y + 5 + 10);
            }
        } else {
            // render download entry with progress bar
            int barTop = ColorTheme.palette[89];                // progress bar gradient top & bottom
            int barBot = ColorTheme.palette[90];
            // The bar is drawn only while size is below total, and its width is truncated to whole
            // percent. Example: size 333, total 1000, width 240 gives 33 % of 240 = 79 pixels.
            if (size < total) {
                // Entries with status 2 or 0 use palette entries 108 and 109 for the bar.
                if (item.status == 2
                        || item.status == 0) {
                    barTop = ColorTheme.palette[108];
                    barBot = ColorTheme.palette[109];
                }
                WidgetRenderer.fillGradient(0, y, (100 * size / total) * width / 100, height, barTop, barBot, 1, false, g);
            }

            if (focused) {
                g.setColor(ColorTheme.palette[83]);
                // Three nested rectangles make a thick focus border inside the row.
                g.drawRect(0, y, width - 1, height - 1);
                g.drawRect(1, y, width - 2, height - 2);
                g.drawRect(1, y + 1, width - 3, height - 4);
            }

            // bot. line
            g.setColor(ColorTheme.palette[87]);
            int margin = 0;
            g.drawLine(margin + 0, y + height - 1, width - margin, y + height - 1);
            y += 2;

            // file name
            font.stringWidth(name);
            String shortName = "";
            // Names wider than two thirds of the row keep split[1] and trim split[0] from length -
            // 3 downward until the result fits. If it never fits, the last try with one leading
            // character is used; if split[0] has 3 or fewer characters, the loop never runs and
            // the name shown is empty.
            if (font.stringWidth(name) > (width << 1) / 3) {
                String split[] = FileUtil.splitName(name);
                for (int i = split[0].length() - 3; i > 0; i--) {
                    shortName = split[0].substring(0, i) + "..." + split[1];
                    if (font.stringWidth(shortName) < (width << 1) / 3) {
                        break;
                    }
                }
            } else {
                shortName = name;
            }

            g.setFont(font);
            g.setColor(ColorTheme.palette[86]);
            g.drawString(shortName, icon_width + 8, y, Graphics.TOP | Graphics.LEFT);

            // The second line starts 5 pixels below the name line.
            int secondLineY = y + 5 + font.getHeight();
            int secondLineHeight = font.getHeight() + 2;
            String message;

            if (icon != null) {
                // draw icon
                g.drawImage(icon, 4, secondLineY - (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(ColorTheme.palette[86]);
            int dy = (secondLineHeight - font.getHeight()) / 2 - 4;
            // Above 1024 bytes, sizes are shown in whole K by integer division; for example, 5000
            // of 20000 gives "4K/19K".
            if (total > 1024) {
                if (size == total) {
                    message = total / 1024 + "K";
                } else {
                    message = size / 1024 + "K/" + total / 1024 + "K";
                }
            } else {
                if (size == total) {
                    message = total + "B";
                } else {
                    message = size + "B/" + total + "B";
                }
            }

            font.stringWidth(message);
            int text_x = icon_width + 8;
            g.setFont(font);
            g.drawString(message, text_x, secondLineY + dy, Graphics.TOP | Graphics.LEFT);

            message = item.getStatusText();
            // Status text is right-aligned 4 pixels from the row's right edge, on the same line as
            // the size.
            g.drawString(message, width - 4, secondLineY + dy, Graphics.TOP | Graphics.RIGHT);
        }
    }

}
