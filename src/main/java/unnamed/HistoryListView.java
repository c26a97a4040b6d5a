/*
 * A scrolling list that draws the name of each FileInfo in the Vector it is given, one row per
 * item. Each name is shortened to fit the width, the selected row is highlighted, and a scroll bar
 * is drawn at the right edge. Activation reports command 74 to the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HistoryListView
extends ScrollList {
    public HistoryListView(Vector vector, CommandListener2 commandListener2) {
        this.items = vector;
        this.scroller = commandListener2;
    }

    public void paint(Graphics graphics) {
        int n = TextRenderer.smallFont.getHeight();
        // Stops at whichever comes first, the end of the visible window or the end of the list, so
        // a short list draws fewer rows.
        for (int i = this.firstVisible; i < this.firstVisible + this.visibleCount && i <= this.items.size() - 1; ++i) {
            if (i == this.selected) {
                UiKit.fillHighlight(5, this.bounds.y + 2 + this.itemHeight * (i - this.firstVisible), this.bounds.width - 5 - 5, this.itemHeight, graphics);
                graphics.setColor(ColorTheme.palette[2]);
            } else {
                graphics.setColor(ColorTheme.palette[1]);
            }
            FileInfo fileInfo = (FileInfo)this.items.elementAt(i);
            String string = fileInfo.name;
            string = UiUtils.ellipsize(string, TextRenderer.smallFont, this.bounds.width - 5 - 5);
            // Text starts 2px inside the 5px highlight margin and is centred vertically in its
            // row. For example, an itemHeight of 20 and a font height of 14 give a 3px offset
            // below the row top.
            TextRenderer.drawString(string, 7, this.bounds.y + 2 + this.itemHeight * (i - this.firstVisible) + (this.itemHeight - n) / 2, 20, graphics);
        }
        UiKit.drawScrollBar(this.selected, this.items.size(), this.visibleCount, this.bounds.width - 5, UiKit.titleHeight, this.bounds.height, graphics);
    }

    public void activate() {
        this.scroller.handleCommand(74, -1);
    }
}
