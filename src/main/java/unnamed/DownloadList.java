/*
 * Shows the tasks of a RecentFileStore as a scrolling list in two collapsible groups: a pending
 * header row, then its tasks if expanded, then a completed header row and its tasks. rebuildList
 * regroups any task vector into that layout in items. The static pendingExpanded and
 * finishedExpanded flags, shared by every instance, decide which groups show. Selection and
 * scrolling keep selected and firstVisible within items. activate reads the selected row's status
 * to pause, resume, toggle a group or offer to open the file, then asks the owning TaskScreen to
 * start the next download. Header rows are DownloadTask objects with status -1 or -2 and a count.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DownloadList extends ScrollList {
    private TaskScreen owner = null;
    /**
     * Row height of a task: two small-font lines plus 8 pixels, so a 12-pixel font gives 8 + 24 =
     * 32.
     */
    public static final int itemHeight2 = 8 + (TextRenderer.smallFont.getHeight() << 1);
    /**
     * Row height of a group header: one small-font line plus 6 pixels, so 18 with a 12-pixel font.
     * paint and DownloadTask.draw use it for header rows and for the y offsets below them.
     */
    public static final int rowPadding = 6 + TextRenderer.smallFont.getHeight();
    private RecentFileStore source = null;
    /**
     * Static, so each group's expanded state survives a new DownloadList being built; rebuildList
     * reads both flags.
     */
    public static boolean pendingExpanded = false;
    public static boolean finishedExpanded = false;

    public DownloadList(TaskScreen owner, RecentFileStore source) {
        this.owner = owner;
        this.source = source;

        if (this.items == null) {
            this.items = new Vector();
        }
        // Copies the store's tasks into items first; rebuildList then regroups items in place.
        if (source.entries.size() != 0) {
            Object[] elements = new Object[source.entries.size()];
            source.entries.copyInto(elements);
            for (int i = 0; i < elements.length; i++) {
                this.items.addElement(elements[i]);
            }
        }
        // Passing items itself works because rebuildList sorts the tasks into its own vectors
        // before it clears items.
        rebuildList(this.items);
        this.itemHeight = itemHeight2;
    }

    /**
     * Acts on the selected row by its status. A downloading task (1) is paused and its request
     * cancelled, and a waiting one (0) is paused. A paused one (2) becomes complete if every byte
     * is in, or waiting if not. A header row (-1 or -2) flips its group and rebuilds. A completed
     * task (3) asks whether to open the file. The first three cases, and any other status such as
     * 4, end by asking the owner to start the next download.
     */
    public final void activate() {
        DownloadTask item1 = (DownloadTask) this.items.elementAt(this.selected);

        if (item1.status == 1) {
            // pauseCount above zero is what lets DownloadTask.appendFromFile reopen and refill the
            // file later.
            item1.pauseCount++;
            item1.status = 2;
            this.owner.cancelRequest();
        } else if (item1.status == 0) {
            item1.pauseCount++;
            item1.status = 2;
        } else if (item1.status == 2) {
            // For example, 5000 of 5000 bytes goes straight to Complete instead of waiting in the
            // queue.
            if (item1.downloadedBytes == item1.totalBytes) {
                item1.status = 3;
            } else {
                item1.status = 0;
            }
        } else if (item1.status == -1) {
            pendingExpanded = !pendingExpanded;
            // Rebuilds from the store's entries, not from items, since items now holds headers and
            // only the tasks of expanded groups.
            rebuildList(this.source.entries);
            onError();
            return;
        } else if (item1.status == -2) {
            finishedExpanded = !finishedExpanded;
            rebuildList(this.source.entries);
            onError();
            return;
        } else if (item1.status == 3) {
            ((Screen) this.owner).parentScreen.dialog.show("Do you want to open a local file?  (If failed, please exit the browser and open the file again.)", 1, MainController.DLG_OPEN_FILE, true);
            return;
        }

        this.owner.startNextDownload();
    }

    /**
     * Draws only the rows from firstVisible through one past visibleCount; y comes from the row's
     * place on screen (itemIndex), not its place in items.
     */
    public final void paint(Graphics graphics) {
        int itemIndex = 0;
        DownloadTask item = null;

        if (this.items.size() > 0) {
            for (int i = 0; i < this.items.size(); i++) {
                if (i >= this.firstVisible && i - this.firstVisible < this.visibleCount + 1) {
                    itemIndex = i - this.firstVisible;
                    item = (DownloadTask) this.items.elementAt(i);
                    int yPos = 0;
                    // y allows for the pending header above and, for completed tasks, the
                    // completed header too. Headers are rowPadding tall and tasks itemHeight2.
                    // With 32 and 18: a pending task at itemIndex 1 is at 0*32+18 = 18. The
                    // completed header (status -2, else branch) at itemIndex 3 is at 2*32+18 = 82.
                    // A completed task at itemIndex 4 is at 2*32+36 = 100.
                    if (item.status == -1) {
                        yPos = 0;
                    } else if (item.status == 3) {
                        yPos = (itemIndex - 2) * itemHeight2 + (rowPadding << 1);
                    } else {
                        yPos = (itemIndex - 1) * itemHeight2 + rowPadding;
                    }
                    // The selection highlight is drawn only while owner.isNotInGame() is true.
                    boolean isSelected = this.selected == i && this.owner.isNotInGame();
                    boolean isOdd = i % 2 == 1;
                    item.draw(graphics, yPos, this.bounds.width, isSelected, isOdd);
                }
            }
        }

        // The scroll bar sits 3 pixels in from the right edge and spans the canvas height less two
        // soft-key bars.
        UiKit.drawScrollBar(this.selected, this.items.size(), this.visibleCount, this.bounds.width - 3, 0, GameCanvas.getInstance().getHeight() - (UiKit.softKeyHeight << 1), graphics);
    }

    public final void setBounds(Rect bounds) {
        this.bounds = new Rect(bounds);
        // Fits whole task rows only and centres the leftover. A height of 200 with itemHeight2 32
        // gives visibleCount 6 and listOffset (200 - 192) / 2 = 4. Selection and scroll reset to
        // the top.
        this.visibleCount = this.bounds.height / itemHeight2;
        this.listOffset = (this.bounds.height - this.visibleCount * itemHeight2) / 2;
        this.firstVisible = 0;
        this.selected = 0;
    }

    /**
     * Removes the selected row from items and deletes its file from saveDirectory. It then drops
     * the first store entry with the same fileName; later entries with that name stay.
     */
    public final void removeSelected() {
        DownloadTask task = (DownloadTask) this.items.elementAt(getSelected());
        this.items.removeElementAt(getSelected());
        FileUtil.deleteFile(task.fileName, task.saveDirectory);

        for (int i = 0; i < this.source.entries.size(); i++) {
            DownloadTask entry = (DownloadTask) this.source.entries.elementAt(i);
            if (entry.fileName.equals(task.fileName)) {
                this.source.entries.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Returns null on an empty list or with no selection (-1); otherwise the result may be a
     * header row.
     */
    public final Object getSelectedTask() {
        if (this.items.size() == 0 || getSelected() == -1) {
            return null;
        }
        return (DownloadTask) this.items.elementAt(getSelected());
    }

    public final void setSelected(int index) {
        this.selected = index;
    }

    public final int size() {
        return this.items.size();
    }

    public final void scrollToTop() {
        this.firstVisible = 0;
        this.selected = 0;
    }

    /**
     * Selects the last row and scrolls so it is the bottom visible one. With 10 rows and
     * visibleCount 6, selected becomes 9 and firstVisible 9 + 1 - 6 = 4.
     */
    public final void scrollToEnd() {
        int itemCount = this.items.size();
        if (itemCount > 0) {
            this.selected = itemCount - 1;
            if (itemCount <= this.visibleCount) {
                this.firstVisible = 0;
            } else {
                this.firstVisible = this.selected + 1 - this.visibleCount;
            }
        }
    }

    /**
     * Moves the selection up a page, clamped at 0, and scrolls only if the selection is now above
     * the first visible row.
     */
    public final void pageUp() {
        this.selected -= this.visibleCount;
        if (this.selected < 0) {
            this.selected = 0;
        }
        if (this.firstVisible > this.selected) {
            this.firstVisible = this.selected;
        }
    }

    /**
     * From no selection (-1) it goes to row 0; otherwise it moves a page down, clamped to the last
     * row (so -1 on an empty list). firstVisible follows the selection but never so far that the
     * last page is short. With 10 rows, visibleCount 6 and selected 8, firstVisible becomes min(8,
     * 4) = 4.
     */
    public final void pageDown() {
        if (this.selected == -1) {
            this.selected = 0;
        } else {
            this.selected += this.visibleCount;
        }

        if (this.selected > this.items.size() - 1) {
            this.selected = this.items.size() - 1;
        }

        if (this.items.size() <= this.visibleCount) {
            this.firstVisible = 0;
        } else {
            this.firstVisible = Math.min(this.selected, this.items.size() - this.visibleCount);
        }
    }

    /**
     * Calls owner.showBusy(false) before moving. The selection stops at the last row, and the view
     * scrolls one row when the selection passes the bottom.
     */
    public final void moveDown() {
        this.owner.showBusy(false);

        if (this.selected < this.items.size() - 1) {
            this.selected++;
        }
        if (this.selected > this.firstVisible + this.visibleCount - 1) {
            this.firstVisible++;
        }
    }

    /**
     * At the top or on an empty list, pins both indexes to 0 and calls owner.showBusy(true).
     * Otherwise it steps up and scrolls one row once the selection comes within two rows of the
     * top: selected going from 5 to 4 with firstVisible 3 scrolls to 2.
     */
    public final void moveUp() {
        if (this.items.size() == 0 || this.selected <= 0) {
            this.selected = 0;
            this.firstVisible = 0;
            this.owner.showBusy(true);
        } else {
            this.selected--;
            if (this.selected < 0) {
                this.selected = 0;
            }
            if (this.selected < this.firstVisible + 2 && this.firstVisible > 0) {
                this.firstVisible--;
            }
        }
    }

    /**
     * Sorts the non-header tasks into completed (status 3) and pending (every other status,
     * including paused and failed), keeping their order. It then refills items with the pending
     * header, the pending tasks if expanded, the completed header, then the completed tasks if
     * expanded. Both headers are always present and carry their group's full count even when
     * collapsed. A null vector leaves items unchanged.
     */
    public final void rebuildList(Vector tasks) {
        if (tasks == null) {
            return;
        }

        Vector completedTasks = new Vector();
        Vector pendingTasks = new Vector();
        int pendingCount = 0;
        int completedCount = 0;

        Enumeration enumeration = tasks.elements();
        while (enumeration.hasMoreElements()) {
            DownloadTask task = (DownloadTask) enumeration.nextElement();

            // Skips header rows, so a vector that already holds headers can be passed in.
            if (task.status == -1 || task.status == -2) {
                continue;
            }

            if (task.status == 3) {
                completedTasks.addElement(task);
                completedCount++;
            } else {
                pendingTasks.addElement(task);
                pendingCount++;
            }
        }

        if (this.items == null) {
            return;
        }

        // Clearing comes only after the loop above, which matters when tasks is items itself.
        this.items.removeAllElements();

        DownloadTask pendingHeader = new DownloadTask();
        pendingHeader.status = -1;
        pendingHeader.count = pendingCount;
        this.items.addElement(pendingHeader);

        if (pendingExpanded) {
            enumeration = pendingTasks.elements();
            while (enumeration.hasMoreElements()) {
                DownloadTask task = (DownloadTask) enumeration.nextElement();
                this.items.addElement(task);
            }
        }

        DownloadTask completedHeader = new DownloadTask();
        completedHeader.status = -2;
        completedHeader.count = completedCount;
        this.items.addElement(completedHeader);

        if (finishedExpanded) {
            enumeration = completedTasks.elements();
            while (enumeration.hasMoreElements()) {
                DownloadTask task = (DownloadTask) enumeration.nextElement();
                this.items.addElement(task);
            }
        }
    }
}
