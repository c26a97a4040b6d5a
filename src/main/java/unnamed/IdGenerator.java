package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The message dialog of a screen (text, a type that decides its soft keys, and an id that the
 * screen's OK/Cancel handlers read), and the counter that hands out those ids.
 * Types: 1 and 3 = OK only, 2 = OK and Cancel, 4 = a wait message with Cancel.
 */
public final class IdGenerator {
    private static int lastId;
    private String text;
    private int type;
    private int id;
    private boolean visible;
    private Vector lines;
    private int firstLine;
    private int shownLines;

    /**
     * Synchronized so that callers on different threads never get the same id; the first id is 1,
     * so 0 is never handed out.
     */
    public static synchronized int nextId() {
        return ++lastId;
    }

    public final void show(String text, int type, int id, boolean repaint) {
        this.text = text;
        this.type = type;
        this.id = id;
        this.visible = true;
        // Wrapped anew at the next paint, since the text has changed.
        this.lines = null;
        this.firstLine = 0;
        if (repaint) {
            GameCanvas.getInstance().repaintAll();
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final int getId() {
        return id;
    }

    public final int getType() {
        return type;
    }

    public final void clear() {
        visible = false;
        text = null;
        lines = null;
        GameCanvas.getInstance().repaintAll();
    }

    // Draws the box across the screen, its bottom edge at bottom.
    public final void paint(int bottom, Graphics g) {
        Font font = TextRenderer.smallFont;
        int width = GameCanvas.getInstance().getWidth();
        int lineHeight = font.getHeight() + 2;
        if (lines == null) {
            lines = UiUtils.wrapText(text, font, width - 16, true);
        }
        // At least one line, else as many as fit below the title with 12 pixels of padding; e.g.
        // bottom 200, title 20, line height 14 gives (200 - 20 - 12) / 14 = 12.
        shownLines = Math.max(1, Math.min(lines.size() - firstLine, (bottom - UiKit.titleHeight - 12) / lineHeight));
        int height = shownLines * lineHeight + 12;
        int y = bottom - height;
        g.setColor(ColorTheme.palette[100]);
        g.fillRect(2, y, width - 4, height);
        g.setColor(ColorTheme.palette[95]);
        // drawRect covers one pixel more than its width, hence width - 5 to match the fill's width
        // - 4.
        g.drawRect(2, y, width - 5, height - 1);
        g.setColor(ColorTheme.palette[1]);
        g.setFont(font);
        for (int i = 0; i < shownLines && firstLine + i < lines.size(); i++) {
            char[] line = (char[]) lines.elementAt(firstLine + i);
            TextRenderer.drawChars(line, 0, line.length, 8, y + 6 + i * lineHeight, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    // The dialog is modal: UP and DOWN scroll a long text, every other event is swallowed.
    public final boolean handleAction(KeyEvent event) {
        // Scrolling stops at the first line and once the last line is shown; before the first
        // paint there are no lines, so nothing scrolls.
        if (event.getType() == 257 && lines != null) {
            if (event.gameAction == 1 && firstLine > 0) {
                firstLine--;
                GameCanvas.getInstance().repaintAll();
            } else if (event.gameAction == 6 && firstLine + shownLines < lines.size()) {
                firstLine++;
                GameCanvas.getInstance().repaintAll();
            }
        }
        return true;
    }
}
