/*
 * Shows a scrollable list of the current directory so the user can pick a file or choose a target
 * directory, then hands the result to a PageRequest callback or to a background FileTask.
 * startPick or startSave sets the mode and callback and then starts a thread whose run() lists the
 * directory and shows the screen; this is the call order the screen needs. Key, pointer and
 * soft-key input all move the shared cursor and scrollOffset. activateSelected and handleCommand
 * then either enter a directory through enterDirectory/loadEntries or finish the session through
 * onHide. The static currentDir carries the browsing position from one instance to the next.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FileBrowserScreen extends Screen implements Runnable {
    /**
     * Static, so every instance shares it and a new browser starts where the last one stopped. ""
     * means the root, and other values end with '/' because names ending in '/' are appended to
     * build them.
     */
    private static String currentDir = "";

    private Font font = TextRenderer.smallFont;
    private int lineHeight = font.getHeight();
    /**
     * One list row is the font height plus 4 pixels of padding; rendering, pointer hit tests and
     * drag thresholds all divide or multiply by it.
     */
    private int rowHeight = font.getHeight() + 4;

    private int scrollOffset = 0;
    private Rect listRect;
    private int visibleRows = 0;

    /**
     * Names as listed by FileUtil. Directory names end in '/', and ".." is first whenever
     * currentDir is not the root.
     */
    private Vector entries;
    /**
     * Stays -1 until startPick (3) or startSave (4) runs; activateSelected and handleCommand
     * branch on it.
     */
    private int mode = -1;

    /**
     * Character offset into the selected name for horizontal scrolling; paintContent advances it
     * every other tick.
     */
    private int textScroll = 0;
    private int operation = 3;
    private String sourcePath = "";
    private PageRequest callback;
    private String title;
    private Vector extensions;
    private boolean absolute = false;
    /**
     * One flag per entry, reallocated by each successful loadEntries, so indices always match
     * entries.
     */
    private boolean[] selection;
    private int scrollBarLength;
    private int pageSize;
    private int cursor;

    /**
     * -1 means no press is being tracked.
     */
    private int dragStartY = -1;
    private boolean dragged = false;

    public FileBrowserScreen() {
        // The list starts 4 pixels below the title bar and leaves 6 pixels on the right for the
        // scroll bar; its height excludes title, soft keys and an 8-pixel margin.
        listRect = new Rect(bounds.x, bounds.y + UiKit.titleHeight + 4, bounds.width - 5 - 1, bounds.height - UiKit.titleHeight - UiKit.softKeyHeight - 8);
        visibleRows = listRect.height / rowHeight;
        entries = new Vector();
        extensions = new Vector();
        scrollBarLength = bounds.height - UiKit.softKeyHeight - UiKit.titleHeight;
        // pageSize is the number of rows that fit in listRect, the same as visibleRows.
        pageSize = visibleRows;
        layoutContent();
    }

    /**
     * Listing happens on a new thread, and run() calls setScene only after entries are loaded.
     */
    public final void startPick(PageRequest callback, String title) {
        mode = 3;
        this.callback = callback;
        this.title = title;
        operation = 1;
        absolute = false;
        new Thread(this).start();
    }

    /**
     * overwrite is not stored; only sourcePath, title and callback are used later.
     */
    public final void startSave(PageRequest callback, String sourcePath, boolean overwrite, String title) {
        mode = 4;
        this.callback = callback;
        this.title = title;
        operation = 3;
        this.sourcePath = sourcePath;
        absolute = false;
        new Thread(this).start();
    }

    /**
     * Every finishing path calls this to drop the listing and return to the previous screen before
     * or after notifying the callback.
     */
    public final void onHide() {
        entries.removeAllElements();
        extensions.removeAllElements();
        uiManager.restoreScreen();
    }

    private void runFileTask(String source, String destination, int op) {
        new Thread(new FileTask(this, source, destination, op)).start();
    }

    /**
     * Directories and ".." are entered whatever the mode. Files are handled according to mode, and
     * a mode that matches no branch does nothing.
     */
    private void activateSelected() {
        String entry = (String) entries.elementAt(cursor);
        if (entry.endsWith("/") || entry.equals("..")) {
            enterDirectory(entry, true);
        } else if (mode == 1) {
            runFileTask(entry, currentDir, operation);
            onHide();
        } else if (mode == 3) {
            callback.deliverResult(entry, currentDir, 3);
            onHide();
        } else if (mode == 2) {
            if (entry.endsWith("/") || entry.equals("..")) {
                enterDirectory(entry, true);
            } else {
                selection[cursor] = !selection[cursor];
            }
        }
    }

    protected final boolean handlePointerEvent(KeyEvent keyEvent) {
        // Press events select the row under the pointer, and move events scroll once the pointer
        // has moved a row height. A release that follows no drag activates the row if it is the
        // selected one. The event's gameAction value serves as the vertical pointer position.
        if (260 == keyEvent.getType()) {
            if (keyEvent.gameAction > listRect.y) {
                // Example: listRect.y 40, rowHeight 20, pointer at 95 gives row (95-40)/20 = 2, so
                // the cursor becomes scrollOffset + 2.
                int row = (keyEvent.gameAction - listRect.y) / rowHeight;
                if (row < pageSize && scrollOffset + row < entries.size()) {
                    cursor = scrollOffset + row;
                    dragStartY = keyEvent.gameAction;
                }
            }
        } else if (261 == keyEvent.getType()) {
            // Movement smaller than one row is ignored, so a slightly shaky tap still counts as a
            // tap.
            if (Math.abs(keyEvent.gameAction - dragStartY) >= rowHeight) {
                dragged = true;
                if (entries.size() > pageSize) {
                    // Dragging upward scrolls down. For example, a start of 300, a pointer at 255
                    // and rowHeight 20 give an offset of 45/20 = 2 rows.
                    int offset = (dragStartY - keyEvent.gameAction) / rowHeight;
                    scrollOffset += offset;
                    // Clamp so the last page stays full and the offset never goes below zero.
                    // Resetting dragStartY makes the next move measure from here.
                    if (scrollOffset + pageSize > entries.size()) {
                        scrollOffset = entries.size() - pageSize;
                    }

                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }

                    dragStartY = keyEvent.gameAction;
                }
            }
        } else if (262 == keyEvent.getType()) {
            if (!dragged) {
                // A release activates only if it lands on the row the press selected, so sliding
                // off a row cancels the action.
                int row = (keyEvent.gameAction - listRect.y) / rowHeight;
                if (row == cursor - scrollOffset) {
                    activateSelected();
                }
            }

            dragStartY = -1;
            dragged = false;
        }

        onError();
        return true;
    }

    /**
     * Returns false and leaves entries untouched when the directory can't be listed; otherwise
     * rebuilds entries under their lock and resizes selection.
     */
    private boolean loadEntries() {
        Enumeration dirEntries = FileUtil.listDir(currentDir, true);
        if (dirEntries == null) {
            return false;
        } else {
            synchronized (entries) {
                entries.removeAllElements();
                if (!currentDir.equals("")) {
                    entries.addElement("..");
                }

                // directories are always listed; files only when they match the extension filter
                while (dirEntries.hasMoreElements()) {
                    String entry = (String) dirEntries.nextElement();
                    boolean shouldAdd = false;
                    // The first '/' being the last character marks a directory, and directories
                    // bypass the extension filter.
                    if (entry.indexOf(47) == entry.length() - 1) {
                        shouldAdd = true;
                    } else {
                        // Extensions are compared lowercased and with the dot, so with the filter
                        // holding ".jpg" the name "Photo.JPG" yields ".jpg" and is kept. Names
                        // without a dot are dropped whenever a filter is set.
                        int dotIndex = entry.lastIndexOf(46);
                        if (extensions.isEmpty()) {
                            shouldAdd = true;
                        } else if (dotIndex >= 0) {
                            String extension = entry.toLowerCase().substring(dotIndex);
                            if (extensions.indexOf(extension) >= 0) {
                                shouldAdd = true;
                            }
                        }
                    }

                    if (shouldAdd) {
                        entries.addElement(entry);
                    }
                }
            }

            selection = new boolean[entries.size()];
            return true;
        }
    }

    /**
     * Accepts only a name ending in '/' or "..", and returns false for anything else.
     */
    private boolean enterDirectory(String name, boolean reload) {
        if (!name.endsWith("/") && !name.equals("..")) {
            return false;
        } else {
            String prevDir = currentDir;
            if (name.equals("..")) {
                if (currentDir.length() > 0) {
                    // The search starts before the trailing slash. "a/b/" finds the slash at index
                    // 1 and becomes "a/"; "a/" finds none and becomes the root "".
                    int slashIndex = currentDir.lastIndexOf(47, currentDir.length() - 2);
                    if (slashIndex != -1) {
                        currentDir = currentDir.substring(0, slashIndex + 1);
                    } else {
                        currentDir = "";
                    }
                }
            } else {
                currentDir = new StringBuffer(String.valueOf(currentDir)).append(name).toString();
            }

            scrollOffset = 0;

            cursor = 0;
            // Below the root, index 1 is the first entry after "..", so the cursor starts on real
            // content.
            if (loadEntries()) {
                if (entries.size() > 1) {
                    cursor = 1;
                }

                return true;
            } else {
                // On a listing failure the previous directory is restored, so currentDir keeps
                // naming the last directory that listed.
                currentDir = prevDir;
                return false;
            }
        }
    }

    private static boolean isImageFile(String filename) {
        String lowerCase = filename.toLowerCase();
        // Case-insensitive: "PIC.GIF" counts as an image.
        return lowerCase.endsWith(".jpg") || lowerCase.endsWith(".gif") || lowerCase.endsWith(".bmp");
    }

    // icons are 16x16 cells laid out side by side in one strip image
    private static void drawFileIcon(int iconIndex, int x, int y, int anchor, Graphics graphics) {
        // The source x is iconIndex * 16, so index 5 (used for directories) reads the cell at x
        // 80.
        UiUtils.drawAligned(StringUtil.loadImage("/filetype.png"), x, y, iconIndex << 4, 0, 16, 16, 20, graphics);
    }

    public final void handleCommand(int commandId, int subId) {
        // commandId 0 comes from the Back soft key and 105 from Select, both set up in
        // layoutContent.
        String entry;
        switch (commandId) {
            case 0:
                onHide();
                callback.dismiss();
                break;
            case 105:
                entry = (String) entries.elementAt(cursor);
                // In save mode, the chosen directory is reported. If the cursor is on a
                // subdirectory ("..", the way up, is none), that subdirectory is entered first.
                // Nothing happens at the root.
                if (mode == 4 && !currentDir.equals("")) {
                    if (!entry.equals("..") && FileUtil.isDirectory(entry, currentDir)) {
                        currentDir = new StringBuffer(String.valueOf(currentDir)).append(entry).toString();
                    }
                    callback.deliverResult("", currentDir, 4);
                    onHide();
                } else if (mode == 0 && !currentDir.equals("")) {
                    // Runs operation 3 with sourcePath against the current directory, but does
                    // nothing while at the root.
                    runFileTask(sourcePath, currentDir, 3);
                    onHide();
                } else if (mode == 1 || mode == 3) {
                    if (entry.endsWith("/") || entry.equals("..")) {
                        enterDirectory(entry, true);
                        return;
                    }

                    if (mode == 3) {
                        callback.deliverResult(entry, currentDir, 3);
                        onHide();
                        return;
                    }

                    // In mode 1, selecting an image file does nothing and the browser stays open.
                    if (isImageFile(entry)) {
                        return;
                    }

                    runFileTask(entry, currentDir, operation);
                    onHide();
                } else if (mode == 2) {
                    // Each flagged entry gets its own FileUtil call; operation 1 goes to
                    // openExisting and the rest to openConnection.
                    for (int i = 0; i < entries.size(); i++) {
                        if (selection[i]) {
                            entry = (String) entries.elementAt(i);
                            if (operation == 1) {
                                FileUtil.openExisting(entry, currentDir, operation);
                            } else {
                                FileUtil.openConnection(entry, currentDir, operation);
                            }
                        }
                    }
                    onHide();
                }
                break;
        }
    }

    public final void run() {
        // If the shared currentDir can't be listed, browsing falls back to the root before the
        // screen is shown.
        if (!loadEntries()) {
            currentDir = "";
            loadEntries();
        }

        scrollOffset = 0;
        cursor = 0;
        uiManager.setScene(this, true);
    }

    /**
     * Paints the background, the title bar, the visible rows with icons, and a scroll bar; the
     * list is drawn under a narrowed clip that is restored afterwards.
     */
    public final void paintContent(Graphics graphics) {
        graphics.setColor(ColorTheme.palette[0]);
        graphics.fillRect(0, 0, bounds.width, bounds.height);
        UiKit.drawTitleBar(title, 0, 0, bounds.width, UiKit.ALIGN_CENTER, graphics);
        if (entries.size() != 0) {
            int x = graphics.getClipX();
            int y = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(listRect.x, bounds.y, listRect.width - 3, bounds.height);
            graphics.setFont(font);
            if (uiManager.getTick() % 2 == 0) {
                textScroll++;
            }

            // Draws at most visibleRows rows starting at scrollOffset, stopping early at the end
            // of the list.
            for (int i = scrollOffset; i < entries.size() && i <= scrollOffset + visibleRows - 1; i++) {
                if (i == cursor) {
                    UiKit.fillHighlight(listRect.x, listRect.y + (i - scrollOffset) * rowHeight + 1, listRect.width - 1, rowHeight, graphics);
                    graphics.setColor(ColorTheme.palette[2]);
                } else {
                    graphics.setColor(ColorTheme.palette[1]);
                }

                String entry = (String) entries.elementAt(i);
                if (entry.endsWith("/") || entry.equals("..")) {
                    // Icons are centred vertically in the row: a rowHeight of 20 places a 16-pixel
                    // icon 2 pixels down.
                    drawFileIcon(5, listRect.x + 3, listRect.y + (i - scrollOffset) * rowHeight + (rowHeight - 16) / 2, 20, graphics);
                } else if (isImageFile(entry)) {
                    drawFileIcon(3, listRect.x + 3, listRect.y + (i - scrollOffset) * rowHeight + (rowHeight - 16) / 2, 20, graphics);
                } else {
                    drawFileIcon(2, listRect.x + 3, listRect.y + (i - scrollOffset) * rowHeight + (rowHeight - 16) / 2, 20, graphics);
                }

                if (entry.equals("..")) {
                    // Only the label changes; the list still holds "..", which the tests above
                    // rely on.
                    entry = "..Up";
                }

                if (i == cursor) {
                    // names too wide for the row scroll horizontally while selected
                    if (font.stringWidth(entry) >= listRect.width - 3) {
                        if (textScroll > entry.length()) {
                            textScroll = 0;
                        }
                        entry = entry.substring(textScroll, entry.length());
                        TextRenderer.drawString(entry, listRect.x + 3 + 16 + 3, listRect.y + (i - scrollOffset) * rowHeight + (rowHeight - lineHeight) / 2, 20, graphics);
                        if (font.stringWidth(entry) < listRect.width - 6 - 16) {
                            textScroll = 0;
                        }
                        continue;
                    }
                } else {
                    boolean selected = selection[i];
                    graphics.setColor(ColorTheme.palette[1]);
                }

                TextRenderer.drawString(entry, listRect.x + 3 + 16 + 3, listRect.y + (i - scrollOffset) * rowHeight + (rowHeight - lineHeight) / 2, 20, graphics);
            }

            graphics.setClip(x, y, clipWidth, clipHeight);
            // The scroll bar follows the cursor position rather than scrollOffset.
            UiKit.drawScrollBar(cursor, entries.size(), pageSize, bounds.width - 5, UiKit.titleHeight, scrollBarLength, graphics);
        }
    }

    protected final void openMenu() {
    }

    protected final void layoutContent() {
        // These soft keys send 105 and 0 to handleCommand.
        leftItem = new MenuItem2("Select", 105, this, 0);
        rightItem = new MenuItem2("Back", 0, this, 0);
    }

    protected final boolean handleKeyEvent(KeyEvent keyEvent) {
        // Only events of type 257 are handled. It returns true only for the four jump keys and
        // false otherwise, even after a cursor move.
        if (keyEvent.getType() == 257) {
            int keyCode = keyEvent.code;
            // The fire key goes up one level instead of opening the selected entry.
            if (uiManager.isFireKey(keyCode)) {
                enterDirectory("..", true);
            } else {
                // Key code 51 jumps to the top.
                if (keyCode == 51) {
                    scrollOffset = 0;
                    cursor = 0;
                    return true;
                } else if (keyCode == 54) {
                    int size = entries.size();
                    if (size > 0) {
                        cursor = size - 1;
                        if (size <= pageSize) {
                            scrollOffset = 0;
                        } else {
                            scrollOffset = cursor + 1 - pageSize;
                        }
                    }

                    return true;
                } else if (keyCode == 49) {
                    cursor -= pageSize;
                    if (cursor < 0) {
                        cursor = 0;
                    }

                    if (scrollOffset > cursor) {
                        scrollOffset = cursor;
                    }

                    return true;
                } else if (keyCode == 52) {
                    int size = entries.size();
                    if (size > 0) {
                        cursor += pageSize;
                        if (cursor > size - 1) {
                            cursor = size - 1;
                        }

                        if (size <= pageSize) {
                            scrollOffset = 0;
                        } else {
                            scrollOffset = Math.min(cursor, size - pageSize);
                        }
                    }

                    return true;
                }

                switch (uiManager.getGameAction(keyCode)) {
                    // Action 1 moves up one row, and from the first row it wraps to the last.
                    case 1:
                        if (cursor > 0) {
                            --cursor;
                            if (cursor < scrollOffset) {
                                --scrollOffset;
                            }
                        } else {
                            int size = entries.size();
                            if (size > 0) {
                                cursor = size - 1;
                                if (size <= pageSize) {
                                    scrollOffset = 0;
                                } else {
                                    scrollOffset = cursor + 1 - pageSize;
                                }
                            }
                        }
                        break;
                    // Action 6 moves down one row, and from the last row it wraps to the top.
                    case 6:
                        int size = entries.size();
                        if (cursor < size - 1) {
                            ++cursor;
                            if (cursor > scrollOffset + pageSize - 1) {
                                ++scrollOffset;
                            }
                        } else {
                            cursor = 0;
                            scrollOffset = 0;
                        }
                        break;
                    case 8:
                        activateSelected();
                }
            }

            onError();
        }

        return false;
    }

    /**
     * Static accessors let FileTask read this browser's state when its thread runs.
     */
    static boolean isAbsolute(FileBrowserScreen obj) {
        return obj.absolute;
    }

    static int getMode(FileBrowserScreen obj) {
        return obj.mode;
    }
}
