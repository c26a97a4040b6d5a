/*
 * Shows the shortcut table as a scrolling list of two-string entries, with the label at index 0
 * and the key character at index 1. The first editableCount rows get a boxed key cell and accept
 * setKey, while the rest only show their key. setKey edits the shared Vector in place, so the
 * caller that passed it in sees the changes. Each paint schedules task 5 with the Scheduler after
 * 500 ms, whose onTick calls onError, and the selected row's cursor is drawn on every other paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShortcutList extends ScrollList implements Tickable {

    /**
     * Picks the label color in paint: palette entry 1 when true, entry 10 otherwise.
     */
    private boolean allowEdit = false;
    /**
     * Rows with an index below this get the key box and accept setKey; the owner sets it after
     * construction, and it starts at 0, so no row is editable until then.
     */
    public int editableCount = 0;
    /**
     * Counts paints of the selected editable row; the cursor is drawn when the count before
     * incrementing is odd.
     */
    private int blinkCounter = 0;

    public ShortcutList(Vector items, boolean allowEdit) {
        this.items = items;
        this.allowEdit = allowEdit;
    }

    public void activate() {
    }

    public Vector getEntries() {
        return this.items;
    }

    /**
     * Assigns the typed character to the selected row and keeps non-blank keys unique among
     * editable rows by swapping: if row 0 holds '#' and the selected row 1 holds '0', typing '#'
     * leaves row 0 with '0' and row 1 with '#'. A blank ' ' is written without any swap, so
     * several rows may be blank. Nothing happens when the selected row is not editable or already
     * has that key.
     */
    public void setKey(int keyCode) {
        String key = String.valueOf((char) keyCode);
        String existingKey = ((String[]) this.items.elementAt(this.selected))[1];

        if (this.selected < editableCount && !key.equals(existingKey)) {
            if (!key.equals(" ")) {
                for (int i = 0; i < this.editableCount; i++) {
                    if (key.equals(((String[]) this.items.elementAt(i))[1])) {
                        ((String[]) this.items.elementAt(i))[1] = existingKey;
                        break;
                    }
                }
            }
            ((String[]) this.items.elementAt(this.selected))[1] = key;
            onError();
        }
    }

    public void paint(Graphics g) {
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();

        g.setFont(TextRenderer.smallFont);
        int itemCount = this.items.size();
        int fontHeight = TextRenderer.smallFont.getHeight();
        // The key area is two font heights wide; with a 12-pixel font it is 24 pixels, and the key
        // box is drawn 12 pixels in and 12 pixels wide.
        int keyCellSize = fontHeight * 2;

        for (int i = 0; i < itemCount; i++) {
            // Only rows from firstVisible up to firstVisible+visibleCount-1 are drawn; row is the
            // position within that window.
            if (i >= this.firstVisible && i - this.firstVisible < this.visibleCount) {
                int row = i - this.firstVisible;
                String[] entry = (String[]) this.items.elementAt(i);

                int itemX = this.bounds.x;
                int itemY = this.listOffset + UiKit.titleHeight + row * this.itemHeight;
                int contentW = this.bounds.width - this.padding * 2 - 4 - keyCellSize;
                int rowH = this.itemHeight;

                int textX = itemX + this.padding + keyCellSize + 2;
                int textY = itemY + (rowH - fontHeight) / 2 + 1;

                int textColor = ColorTheme.palette[this.allowEdit ? 1 : 10];

                if (i < this.editableCount) {
                    // Draw indicator ("#") for editable items
                    g.setColor(ColorTheme.palette[10]);
                    g.drawString("#", textX - this.padding - keyCellSize * 3 / 4, textY, Graphics.TOP | Graphics.HCENTER);

                    // Draw key box border
                    g.setColor(0xA1A1A1);
                    g.drawRect(this.bounds.x + 2 + keyCellSize / 2, textY, keyCellSize / 2, fontHeight);

                    // Highlight selected item
                    if (this.selected == i) {
                        WidgetRenderer.drawBevelBox(this.bounds.x + 2 + keyCellSize / 2, textY, keyCellSize / 2, fontHeight, ColorTheme.palette[29], ColorTheme.palette[29], g);
                        // Blinking cursor
                        if (this.blinkCounter++ % 2 != 0) {
                            g.setColor(ColorTheme.palette[13]);
                            int lineX = this.bounds.x + 2 + keyCellSize - 3;
                            if (entry[1].equals(" ")) {
                                lineX -= g.getFont().stringWidth("#");
                            }
                            g.drawLine(lineX, textY + 2, lineX, textY + fontHeight - 3);
                        }
                    }

                    // Draw key character
                    g.setColor(ColorTheme.palette[1]);
                    g.drawString(entry[1], textX - this.padding - keyCellSize / 4, textY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    // Non-editable item, just show key
                    g.setColor(ColorTheme.palette[10]);
                    g.drawString(entry[1], (keyCellSize + this.bounds.x + this.padding) / 2, textY, Graphics.TOP | Graphics.HCENTER);
                }

                // Draw label text
                g.setColor(textColor);
                // Clips to the label area so the ellipsized text cannot run past contentW; the
                // clip is then reset to the list bounds for the next row.
                g.setClip(textX, itemY, contentW, rowH);
                String label = UiUtils.ellipsize(entry[0], TextRenderer.smallFont, contentW);
                TextRenderer.drawString(label, textX + 7, textY, Graphics.TOP | Graphics.LEFT, g);
                g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }
        }

        // Draw scroll bar
        UiKit.drawScrollBar(this.selected, itemCount, this.visibleCount, this.bounds.width - 5, UiKit.titleHeight, this.bounds.height, g);
        // Puts back the clip saved on entry so the caller's later drawing is not limited to the
        // list.
        g.setClip(savedX, savedY, savedW, savedH);

        // Schedule blinking
        Scheduler.getInstance().schedule(5, 500L, this);
    }

    public void onTick(int taskId) {
        onError();
    }
}
