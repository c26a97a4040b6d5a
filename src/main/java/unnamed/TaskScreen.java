/*
 * Shows the download queue as one tab of an ItemPanel and runs the downloads themselves, one
 * request at a time. Tasks live in the shared RecentFileStore, at most 50 and newest first, and
 * the static DownloadList taskView draws them; it is rebuilt whenever the store changes.
 * startNextDownload picks a queued task, opens or reopens its file and fetches the request.
 * ResponseHandler, registered with Clock in setParentScreen, receives the chunks and calls back
 * into startDownload, startNextDownload and rebuildList. pendingRequest and activeTask are the
 * state the two classes share, and requestCounter gives each request a fresh label so stale
 * responses can be told apart.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

public final class TaskScreen extends Screen implements CommandListener {
    /**
     * Static, so shared by every instance; rebuildList and a rename replace it with a new list
     * built from taskStore rather than updating it.
     */
    private static DownloadList taskView = null;
    private static RecentFileStore taskStore = null;
    /**
     * The request most recently fetched; ResponseHandler drops responses whose label differs from
     * this one's.
     */
    HttpRequest pendingRequest = null;
    /**
     * Task whose file receives the data of pendingRequest.
     */
    DownloadTask activeTask = null;
    /**
     * Incremented before each fetch, here and in ResponseHandler, so every request gets a new
     * decimal label.
     */
    public static int requestCounter = 0;
    public static DownloadTask lastTask = null;
    /**
     * Created anew for each rename command; commandAction reads it when OK is pressed.
     */
    private TextBox renameBox;
    private ScrollBuffer contentView;
    private ResponseHandler responseHandler = new ResponseHandler(this);

    public TaskScreen(int id, String title) {
        super(id, title);
    }

    /**
     * True when the parent panel's dirty flag is clear; showBusy(true) sets that flag and several
     * key cases clear it.
     */
    public final boolean isNotInGame() {
        return !((ItemPanel)super.parentScreen).isDirty();
    }

    public final void paintContent(Graphics graphics) {
    }

    /**
     * Takes the shared browser buffer; until this runs, paint draws straight onto the given
     * Graphics.
     */
    public final void syncBounds() {
        this.contentView = Browser.getSession().getBuffer();
    }

    /**
     * With a buffer, the frame is drawn off-screen first and then copied, so the background and
     * list appear together.
     */
    public final void paint(Graphics graphics) {
        if (this.contentView != null) {
            this.contentView.reset();
            Graphics frame = this.contentView.beginFrame();
            this.drawBackground(frame);
            this.contentView.endFrame();
            this.contentView.paint(graphics);
        } else {
            this.drawBackground(graphics);
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.setColor(ColorTheme.getAccentColor());
        graphics.fillRect(0, 0, ((BaseScreen)this).bounds.width, ((BaseScreen)this).bounds.height);
        taskView.paint(graphics);
    }

    /**
     * Event types 260, 261 and 262 go to the list's pointer handling; every other type goes
     * through handleKeyEvent.
     */
    public final boolean handleAction(KeyEvent event) {
        if (260 != event.getType() && 261 != event.getType() && 262 != event.getType()) {
            return this.handleKeyEvent(event);
        }
        taskView.handlePointer(event);
        return true;
    }

    /**
     * Only type 257 events are acted on, and any other type returns true. The result is false only
     * for an unmapped action or when the context menu can't open.
     */
    public final boolean handleKeyEvent(KeyEvent event) {
        if (event.getType() == 257) {
            // Game action 8, or key code 53 while Settings isn't loaded, activates the selected
            // row.
            if (event.gameAction == 8 || !Settings.getInstance().isLoaded() && event.code == 53) {
                taskView.activate();
                this.onError();
                return true;
            }

            // A soft key asks to delete (command 122) when the panel isn't dirty and the list has
            // rows; in the dirty state it sends command 53 to the parent instead.
            if (((BaseScreen)this).uiManager.isSoftKey(event.code)) {
                if (!((ItemPanel)super.parentScreen).isDirty() && taskView.size() > 0) {
                    this.handleCommand(122, -1);
                    return true;
                }
                if (((ItemPanel)super.parentScreen).isDirty()) {
                    super.parentScreen.handleCommand(53, -1);
                    return true;
                }
            }

            KeyEvent action;
            // The key code is looked up first, and the game action only if the code has no
            // mapping.
            if ((action = KeyHandler.findAction(event.code)) == null) {
                action = KeyHandler.findAction(event.gameAction);
            }

            if (action != null) {
                switch(action.gameAction) {
                    case 1:
                        // At the top row or with an empty list, selection goes to row 0 and the
                        // panel enters busy mode through showBusy(true).
                        if (taskView.size() != 0 && taskView.getSelected() > 0) {
                            taskView.pageUp();
                        } else {
                            taskView.setSelected(0);
                            this.showBusy(true);
                        }

                        this.onError();
                        break;
                    case 2:
                        ((ItemPanel)super.parentScreen).setDirty(false);
                        taskView.pageDown();
                        this.onError();
                        break;
                    case 3:
                        if (taskView.size() != 0 && taskView.getSelected() != 0) {
                            taskView.scrollToTop();
                        } else {
                            taskView.setSelected(0);
                            this.showBusy(true);
                        }

                        this.onError();
                        break;
                    case 4:
                        ((ItemPanel)super.parentScreen).setDirty(false);
                        taskView.scrollToEnd();
                        this.onError();
                        break;
                    case 5:
                    case 7:
                        taskView.moveUp();
                        this.onError();
                        break;
                    case 6:
                    case 8:
                        taskView.moveDown();
                        this.onError();
                        break;
                    case 9:
                        // The menu opens only when none is open, the panel isn't dirty, the list
                        // isn't empty and the selected status is not -1 or -2; currentStatus
                        // returns -1 when nothing is selected.
                        if (super.parentScreen.submenu == null && !((ItemPanel)super.parentScreen).dirty && currentStatus() != -2 && currentStatus() != -1 && taskView.size() > 0) {
                            super.parentScreen.submenu = new PopupMenu(2);
                            int status;
                            // The last MenuItem2 argument is 0 or 2 by status: Delete gets 0 for a
                            // non-negative status, Download Again gets 0 for status 3 or 4, and
                            // Resume gets 0 only for status 2.
                            if ((status = currentStatus()) >= 0) {
                                super.parentScreen.submenu.addItem(new MenuItem2("Delete", 122, this, 0));
                            } else {
                                super.parentScreen.submenu.addItem(new MenuItem2("Delete", 122, this, 2));
                            }

                            if (status != 3 && status != 4) {
                                super.parentScreen.submenu.addItem(new MenuItem2("Download Again", 123, this, 2));
                            } else {
                                super.parentScreen.submenu.addItem(new MenuItem2("Download Again", 123, this, 0));
                            }

                            if (status != 2) {
                                super.parentScreen.submenu.addItem(new MenuItem2("Resume", 131, this, 2));
                            } else {
                                super.parentScreen.submenu.addItem(new MenuItem2("Resume", 131, this, 0));
                            }

                            // Place the popup beside the selected row, kept inside the panel.
                            ItemPanel panel;
                            int menuX = (panel = (ItemPanel)super.parentScreen).bounds2.width / 2;
                            // Offset of the selected row's middle from the first visible row; e.g.
                            // selected 5, first visible 3 and itemHeight2 20 give 50, and for a
                            // status-3 task it moves up half a row to 40.
                            int menuY = (taskView.getSelected() - taskView.getFirstVisible()) * DownloadList.itemHeight2 + DownloadList.itemHeight2 / 2;
                            if (((DownloadTask)taskView.getSelectedTask()).status == 3) {
                                menuY -= DownloadList.itemHeight2 / 2;
                            }

                            if (panel.submenu.getItemCount() > 0) {
                                int x = menuX + panel.bounds2.x;
                                int y = menuY + panel.bounds2.y;
                                // Each edge clamp leaves a 5-pixel margin so the popup stays
                                // inside the panel.
                                if (x + panel.submenu.bounds.width > panel.bounds2.width) {
                                    x = panel.bounds2.width - panel.submenu.bounds.width - 5;
                                }

                                if (y + panel.submenu.bounds.height > panel.bounds2.height) {
                                    y = panel.bounds2.y + panel.bounds2.height - panel.submenu.bounds.height - 5;
                                }

                                panel.submenu.setPosition(x, y);
                                panel.submenu.setOpen(true);
                                this.onError();
                            }
                            break;
                        }
                        return false;
                    case 10:
                        // Advances the theme index by one; ColorTheme receives the new index.
                        ColorTheme.setTheme(ColorTheme.getTheme() + 1);
                        break;
                    case 14:
                        ((ItemPanel)super.parentScreen).selectNextTab();
                        break;
                    case 15:
                        ((ItemPanel)super.parentScreen).selectPreviousTab();
                        break;
                    default:
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Forwards to the superclass only while this screen is the panel's selected tab.
     */
    public final void onError() {
        if (((ItemPanel)super.parentScreen).getSelected() == this) {
            super.onError();
        }

    }

    protected final void openMenu() {
    }

    /**
     * Must run before any method that touches taskStore or taskView, since both stay null until
     * then. It also adds the response handler to Clock under id 3.
     */
    protected final void setParentScreen(Screen parent) {
        super.setParentScreen(parent);
        ((BaseScreen)this).bounds = new Rect(parent.bounds);
        taskStore = RecentFileStore.getInstance();
        (taskView = new DownloadList(this, taskStore)).setBounds(new Rect(0, UiKit.titleHeight, ((BaseScreen)this).bounds.width, ((BaseScreen)this).bounds.height));
        Clock.getInstance().addListener(3, this.responseHandler);
    }

    public final void onEnter() {
    }

    public final void addTask(DownloadTask task) {
        // At the 50-task cap the last entry is dropped before the new task goes to the front; the
        // list is then shown from the top with the pending group expanded, and the queue is
        // started.
        if (taskStore.entries.size() == 50) {
            taskStore.entries.removeElementAt(taskStore.size() - 1);
        }

        taskStore.entries.insertElementAt(task, 0);
        taskStore.save();
        DownloadList.pendingExpanded = true;
        taskView.rebuildList(taskStore.entries);
        taskView.scrollToTop();
        this.startNextDownload();
    }

    /**
     * Requests the next piece of a task that isn't done. With totalBytes 1000000, downloadedBytes
     * 0 asks "bytes=0-307200" and 800000 asks "bytes=800000-1000000". Unlike startNextDownload, it
     * doesn't check supportsResume, change the status or open the file.
     */
    public final void startDownload(DownloadTask task) {
        if (!task.isDone()) {
            HttpRequest request = new HttpRequest(56, task.url, (byte[])null);
            // Large files are fetched in ranges of at most 307200 bytes.
            if (task.totalBytes > 307200) {
                String range;
                if (task.downloadedBytes + 307200 < task.totalBytes) {
                    range = "bytes=" + task.downloadedBytes + "-" + (task.downloadedBytes + 307200);
                } else {
                    range = "bytes=" + task.downloadedBytes + "-" + task.totalBytes;
                }

                request.putHeader("range", range);
            }

            // Reset before the fetch so the new response is sniffed again.
            this.responseHandler.reset();
            request.setMethod(task.httpMethod);
            request.setAborted(true);
            request.setRetryCount(1);
            ++requestCounter;
            request.setLabel(requestCounter + "");
            request.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            // A non-blank extraData is sent as the Referer header.
            if (task.extraData != null && !task.extraData.trim().equals("")) {
                request.putHeader("Referer", task.extraData);
            }

            this.pendingRequest = request;
            this.activeTask = task;
            Clock.getInstance().fetch(request);
        }

    }

    /**
     * Starts a task only when no task has status 1; otherwise it just saves the store. The task
     * found with status 0 gets status 1 and becomes both active and pending.
     */
    public final void startNextDownload() {
        if (findTaskByStatus(1) == null) {
            DownloadTask next;
            if ((next = findTaskByStatus(0)) != null) {
                next.status = 1;
                this.responseHandler.reset();
                // The previously active task's streams are closed before another task takes over.
                if (this.activeTask != next && this.activeTask != null) {
                    this.activeTask.closeStreams();
                }

                HttpRequest request = new HttpRequest(56, next.url, (byte[])null);
                // Resumable tasks continue at downloadedBytes: tasks over 307200 bytes use ranges
                // as in startDownload, smaller ones an open-ended range once bytes exist, e.g.
                // "bytes=1024-".
                if (next.supportsResume) {
                    String range;
                    if (next.totalBytes > 307200) {
                        if (next.downloadedBytes + 307200 < next.totalBytes) {
                            range = "bytes=" + next.downloadedBytes + "-" + (next.downloadedBytes + 307200);
                        } else {
                            range = "bytes=" + next.downloadedBytes + "-" + next.totalBytes;
                        }

                        request.putHeader("range", range);
                    } else if (next.downloadedBytes > 0) {
                        request.putHeader("range", "bytes=" + next.downloadedBytes + "-");
                    }
                }

                request.setMethod(next.httpMethod);
                request.setAborted(true);
                request.setRetryCount(1);
                ++requestCounter;
                request.setLabel(requestCounter + "");
                request.putHeader("Content-Length", "0");
                request.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
                if (next.extraData != null && !next.extraData.trim().equals("")) {
                    request.putHeader("Referer", next.extraData);
                }

                this.pendingRequest = request;
                this.activeTask = next;
                // A task never paused gets its file opened afresh; a paused one goes through
                // appendFromFile instead.
                if (next.pauseCount == 0) {
                    next.openFile();
                } else {
                    next.appendFromFile();
                }

                Clock.getInstance().fetch(request);
            }
        }

        // Saved on every call, even when nothing starts, so status changes made by callers
        // persist.
        taskStore.save();
    }

    /**
     * Searches from the end of the store, where the oldest entries sit because addTask inserts at
     * the front, and returns the first match or null. Statuses -1 and -2 never match.
     */
    private static DownloadTask findTaskByStatus(int status) {
        Object found = null;

        for(int index = taskStore.entries.size() - 1; index >= 0; --index) {
            DownloadTask task;
            if ((task = (DownloadTask)taskStore.entries.elementAt(index)).status != -1 && task.status != -2 && task.status == status) {
                found = task;
                break;
            }
        }

        return (DownloadTask)found;
    }

    /**
     * Refuses only when the store holds 50 or more tasks and the last entry, the one addTask would
     * drop, has status 0, 1 or 2.
     */
    public static boolean canAddTask() {
        boolean canAdd = true;
        if (taskStore.size() >= 50) {
            DownloadTask last = (DownloadTask)taskStore.entries.lastElement();
            if (last.status == 2 || last.status == 1 || last.status == 0) {
                canAdd = false;
            }
        }

        return canAdd;
    }

    public static boolean isTaskListFull() {
        return taskStore.size() >= 50;
    }

    /**
     * If the removed row was the last, selection moves to the new last row; the queue is started
     * when no task has status 1, and the list is rebuilt keeping the selection.
     */
    public final void removeCurrent() {
        boolean wasLast = taskView.isLastSelected();
        taskView.removeSelected();
        taskStore.save();
        if (wasLast) {
            taskView.setSelected(taskView.size() - 1);
        }

        if (findTaskByStatus(1) == null) {
            this.startNextDownload();
        }

        this.rebuildList(2, taskView.getSelected());
        this.onError();
    }

    public final void showBusy(boolean busy) {
        if (busy) {
            ((ItemPanel)super.parentScreen).setDirty(true);
            ((ItemPanel)super.parentScreen).setMode(3);
        } else {
            ((ItemPanel)super.parentScreen).toggleMode();
        }

    }

    public static DownloadList getTaskList() {
        return taskView;
    }

    public static int currentStatus() {
        return taskView.getSelectedTask() == null?-1:((DownloadTask)taskView.getSelectedTask()).status;
    }

    /**
     * A task in status 3 or 4 loses its file and byte count so it downloads from zero; any other
     * status keeps its progress. It is then queued with status 0 and the list is rebuilt with row
     * 0 selected.
     */
    public final void restartCurrent() {
        DownloadTask task;
        if ((task = (DownloadTask)taskView.getSelectedTask()).status == 3 || task.status == 4) {
            FileUtil.deleteFile(task.fileName, task.saveDirectory);
            task.downloadedBytes = 0;
        }

        task.status = 0;
        this.startNextDownload();
        this.rebuildList(1, 0);
    }

    protected final void layoutContent() {
    }

    /**
     * Mode 0 selects the last row, 1 the first and 2 the given index; any other mode selects row
     * 0.
     */
    public final void rebuildList(int mode, int index) {
        taskView = new DownloadList(this, taskStore);
        taskView.setBounds(new Rect(0, UiKit.titleHeight, ((BaseScreen)this).bounds.width, ((BaseScreen)this).bounds.height));
        int selected = 0;
        if (mode == 0) {
            selected = taskView.size() - 1;
        } else if (mode == 1) {
            selected = 0;
        } else if (mode == 2) {
            selected = index;
        }

        taskView.setSelected(selected);
        taskView.onError();
    }

    public final void cancelRequest() {
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
        }

    }

    /**
     * OK renames the selected task's file to the trimmed box text. Only if the file rename
     * succeeds are the first store entry with the old name, the store and the list updated, with
     * the finished group expanded. Both OK and Back return to the previous screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals("OK")) {
            DownloadTask selected;
            boolean renamed = FileUtil.renameFile((selected = (DownloadTask)taskView.getSelectedTask()).fileName, selected.saveDirectory, this.renameBox.getString().trim());
            if (renamed) {
                for(int index = 0; index < taskStore.entries.size(); ++index) {
                    DownloadTask entry;
                    if ((entry = (DownloadTask)taskStore.entries.elementAt(index)).fileName.equals(selected.fileName)) {
                        entry.fileName = this.renameBox.getString().trim();
                        taskStore.entries.setElementAt(entry, index);
                        break;
                    }
                }

                taskStore.save();
                DownloadList.finishedExpanded = true;
                (taskView = new DownloadList(this, taskStore)).setBounds(new Rect(0, UiKit.titleHeight, ((BaseScreen)this).bounds.width, ((BaseScreen)this).bounds.height));
                taskView.onError();
            }

            ((BaseScreen)this).uiManager.restoreScreen();
        } else if (command.getLabel().equals("Back")) {
            ((BaseScreen)this).uiManager.restoreScreen();
        }

    }

    /**
     * Commands 122 and 123 only open confirmation dialogs keyed by MainController ids. 124 shows a
     * read-only details form, 160 a rename box, and 131 queues the selected task again with status
     * 0.
     */
    public final void handleCommand(int commandId, int argument) {
        switch(commandId) {
        case 121:
            taskView.activate();
            break;
        case 122:
            super.parentScreen.dialog.show("Do you want to delete all tasks?", 1, MainController.DLG_DELETE_TASK, true);
            break;
        case 123:
            super.parentScreen.dialog.show("Do you want to download again?", 1, MainController.DLG_RESTART_TASK, true);
            break;
        case 124:
            Form form = new Form("Task Details");
            DownloadTask detailsTask = (DownloadTask)taskView.getSelectedTask();
            StringItem nameItem = new StringItem("File Name:  ", detailsTask.fileName);
            StringItem urlItem = new StringItem("URL:  ", detailsTask.url);
            StringItem locationItem = new StringItem("File Location:  ", detailsTask.saveDirectory);
            // Only status 3 is shown as Complete.
            String statusText = "Incomplete";
            if (detailsTask.status == 3) {
                statusText = "Complete";
            }

            StringItem statusItem = new StringItem("File Status:  ", statusText);
            StringItem sizeItem = new StringItem("File Size:  ", detailsTask.totalBytes + " B");
            StringItem downloadedItem = new StringItem("Downloaded:  ", detailsTask.downloadedBytes + " B");
            StringItem resumeItem = new StringItem("Resume:  ", "Supported by Server");
            form.append(nameItem);
            form.append(urlItem);
            form.append(locationItem);
            form.append(statusItem);
            form.append(sizeItem);
            form.append(downloadedItem);
            form.append(resumeItem);
            form.addCommand(new Command("Back", 2, 0));
            form.setCommandListener(this);
            ((BaseScreen)this).uiManager.show(form);
            break;
        case 160:
            DownloadTask renameTask = (DownloadTask)taskView.getSelectedTask();
            this.renameBox = null;
            // The rename box is prefilled with the current name and takes up to 64 characters.
            this.renameBox = new TextBox("Rename", renameTask.fileName, 64, 0);
            this.renameBox.addCommand(new Command("OK", 4, 0));
            this.renameBox.addCommand(new Command("Back", 2, 0));
            this.renameBox.setCommandListener(this);
            ((BaseScreen)this).uiManager.show(this.renameBox);
            break;
        case 131:
            DownloadTask resumeTask;
            if ((resumeTask = (DownloadTask)taskView.getSelectedTask()) != null) {
                resumeTask.status = 0;
                this.startNextDownload();
            }
        }

    }
}
