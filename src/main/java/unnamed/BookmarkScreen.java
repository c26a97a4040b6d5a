/*
 * Keeps two persistent lists of string arrays in static Vectors: bookmarks (name, URL pairs) and
 * auto-complete accounts (title, user name, password triples). The type given to the constructor
 * picks which list an instance uses. In list mode a ReorderableList draws and moves through the
 * entries, and menu items, soft keys and dialog buttons all reach handleCommand as numeric ids. In
 * edit mode the screen paints two or three fields; activating a field opens a TextBox, and its OK
 * command copies the text back into pending fields. Saving checks those fields, the limit of 50
 * entries and duplicate names (asking before replacing), then writes the Vector through
 * BookmarkStore. Static helpers load each list lazily, clear it, count it, and convert bookmarks
 * to and from an MttStruct encoding carried over Jce streams.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class BookmarkScreen extends Screen implements CommandListener {
    /**
     * Shared controller used to open a bookmark's URL in a new window and to submit an account's
     * user name and password into a form.
     */
    private MainController autoFill = MainController.getInstance();

    /**
     * These ids tell handleCommand which confirm dialog the OK command (98) is answering. They are
     * static, so every instance compares against the same two values.
     */
    private static final int deleteDialogId = IdGenerator.nextId();
    private static final int replaceDialogId = IdGenerator.nextId();

    /**
     * Static and loaded lazily, so every instance and every static helper share one Vector. Each
     * element is a String[2] holding the name, then the URL.
     */
    private static Vector bookmarks;
    /**
     * Each element is a String[3] holding title, user name and password, in the order saveAccount
     * writes them.
     */
    public static Vector accounts;

    /**
     * Hit areas for the edit-form fields. layout2 computes them and handlePointerEvent tests them;
     * passwordArea matters only for accounts.
     */
    private Rect nameArea = new Rect();
    private Rect addressArea = new Rect();
    private Rect passwordArea = new Rect();

    // 0 = list view, 1 = edit form
    private byte mode;
    // 0 = bookmarks, 1 = auto-complete accounts
    private byte kind;

    /**
     * Pending form values. They are filled by addBookmark, addAccount or the Edit command, updated
     * by commandAction, and read by saveBookmark, saveAccount and the replace confirmation.
     */
    private String bookmarkName = "";
    private String bookmarkUrl = "";
    private String accountTitle = "";
    private String accountUser = "";
    private String accountPassword = "";

    /**
     * Highlighted form field: 0 is name or title, 1 is URL or user name, 2 is password (accounts
     * only).
     */
    private int focusIndex;
    /**
     * List position being edited, or -1 when the form creates a new entry. It also chooses between
     * the "Save" and "Edit" form titles in paintContent.
     */
    private int editIndex;
    /**
     * Index of an entry with the same name, found during a save. The replace confirmation
     * overwrites this slot.
     */
    private int existingIndex;

    /**
     * The TextBox currently shown for a field. commandAction reads its text, so only one field is
     * edited at a time.
     */
    private TextBox editBox = null;
    /**
     * Command types 4 and 2 are the MIDP OK and BACK types. Paste is added to the TextBox only
     * while TextInserter reports it is active.
     */
    private Command okCommand = new Command("OK", 4, 0);
    private Command pasteCommand = new Command("Paste", 4, 2);
    private Command backCommand = new Command("Back", 2, 0);

    /**
     * Set when the bookmark Vector has changed but has not been written yet. It is flushed when
     * leaving through Goto or Back, or right after a save if another scene ends up on top.
     */
    private boolean saveNeeded = false;

    private ReorderableList list = null;

    /**
     * Window id passed to openUrlInNewWindow when a bookmark is opened.
     */
    private int itemId = 1;

    /**
     * Type 0 builds the bookmark list and type 1 the account list. No other value creates the
     * list, and layout, paint and command handling all use it.
     */
    public BookmarkScreen(byte type, int id) {
        kind = type;
        itemId = id;
        if (type == 0) {
            loadBookmarks();
            list = new ReorderableList(bookmarks, this);
            // The bookmark list starts with no selection. The account list keeps whatever default
            // ReorderableList gives it.
            list.setSelected(-1);
            list.emptyMessage = "No bookmark added";
        } else if (type == 1) {
            loadAccounts();
            list = new ReorderableList(accounts, this);
            list.emptyMessage = "No account added";
        }
    }

    /**
     * The list gets the band between the title bar and the soft keys. The form fields are stacked
     * at fixed offsets: with a bold font height of 14, lineHeight is 16, the name field sits at
     * titleHeight + 20, and each later field is 44 pixels lower (16 + 16 + 12).
     */
    public final void layout2() {
        Rect layoutRect = new Rect(0, UiKit.titleHeight, bounds.width, bounds.height - UiKit.softKeyHeight - UiKit.titleHeight);
        list.setBounds(layoutRect);

        int lineHeight = TextRenderer.boldFont.getHeight() + 2;
        int startX = 6;
        int startY = UiKit.titleHeight + lineHeight + 4;
        int fieldWidth = bounds.width - 8 - 10;
        int fieldHeight = lineHeight;

        nameArea.setBounds(startX, startY, fieldWidth, fieldHeight);
        addressArea.set(nameArea);
        addressArea.y += lineHeight + lineHeight + 12;
        passwordArea.set(addressArea);
        passwordArea.y += lineHeight + lineHeight + 12;

        // Only the edit form, or the account screen in any mode, is made the current scene here. A
        // bookmark list in mode 0 is not set as the scene by layout2.
        if (kind == 1 || mode == 1) {
            uiManager.setScene(this, true);
        }
    }

    private int indexOfBookmark(String name) {
        // Searches the bookmark or account list for an entry with this name;
        // returns its index, or -1 if there is none
        String[] items;
        Vector e = bookmarks;
        if (kind == 1) {
            e = accounts;
        }
        // Only element 0 is compared, so for accounts this matches on title. Comparison is
        // case-sensitive and the first match wins.
        for (int i = 0; i < e.size(); i++) {
            items = (String[]) e.elementAt(i);
            if (items[0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads the accounts if needed and returns the first index whose second and third fields (user
     * name and password) equal the two arguments, or -1 if none does. title must not be null,
     * because equals is called on it.
     */
    public static int indexOfAccount(String title, String name) {
        loadAccounts();
        int count = accounts.size();
        for (int i = 0; i < count; i++) {
            String[] pair = (String[]) accounts.elementAt(i);
            if ((title.equals(pair[1])) && (name.equals(pair[2]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null arguments become empty strings. With fewer than 50 bookmarks the form opens for a new
     * entry; at 50 a notice is shown and the screen stays in list mode.
     */
    public final void addBookmark(String name, String url) {
        String safeName = name != null ? name : "";
        String safeUrl = url != null ? url : "";

        bookmarkName = safeName;
        bookmarkUrl = safeUrl;

        if (bookmarks.size() < 50) {
            mode = 1;
            focusIndex = 0;
            // layout2 runs first so the form scene is set. Setting editIndex to -1 afterwards
            // marks the form as a create, which both saveBookmark and the title in paintContent
            // depend on.
            this.layout2();
            editIndex = -1;
        } else {
            String errorMsg = "Bookmark list is full. Please delete some first. ";
            dialog.show(errorMsg, 1, MainController.noticeIdG, true);
        }
    }

    /**
     * Works like addBookmark for the three account fields. In addition, the title is cut to 256
     * characters, the same maximum the title TextBox allows.
     */
    public final void addAccount(String title, String user, String password) {
        String safeTitle = title != null ? title : "";
        String safeUser = user != null ? user : "";
        String safePassword = password != null ? password : "";

        accountTitle = safeTitle;
        accountUser = safeUser;
        accountPassword = safePassword;

        int MAX_TEXT_LEN = 256;
        if (safeTitle.length() > MAX_TEXT_LEN) {
            safeTitle = safeTitle.substring(0, MAX_TEXT_LEN);
            accountTitle = safeTitle;
        }

        if (accounts.size() < 50) {
            mode = 1;
            focusIndex = 0;
            this.layout2();
            editIndex = -1;
        } else {
            // When the list is full, the notice goes to whichever Screen is on top rather than to
            // this screen's own dialog.
            BaseScreen top = uiManager.getScene();
            if (top instanceof Screen) {
                String errorMsg = "Auto-complete list is full. Please delete some first. ";
                ((Screen) top).dialog.show(errorMsg, 1, MainController.noticeIdG, true);
            }
        }
    }

    /**
     * On any validation failure it shows a notice and returns with the form still open, so the
     * user can correct the fields. On success it stores the entry and returns to list mode.
     */
    private synchronized void saveBookmark(int index, String newName, String newUrl) {
        String errorMsg;

        BookmarkScreen bookmarkTab = this;
        errorMsg = "Enter content first";

        int checkIndex = index;
        // A name made only of spaces counts as empty, though a valid name is stored untrimmed. The
        // notice reads "Bookmark Name" followed directly by "Enter content first".
        if (newName == null || newName.trim().length() <= 0) {
            errorMsg = "Bookmark Name" + errorMsg;
            bookmarkTab.dialog.show(errorMsg, 1, MainController.noticeIdG, true);
            return;
        }
        String urlToSave = newUrl;
        if (newUrl != null) {
            urlToSave = newUrl.trim();
        }
        if (urlToSave != null && urlToSave.startsWith("http://http://")) {
            urlToSave = urlToSave.substring(7);
        }
        if (urlToSave == null || urlToSave.trim().equals("")) {
            errorMsg = "Bookmark URL " + errorMsg;
            bookmarkTab.dialog.show(errorMsg, 1, MainController.noticeIdG, true);
            return;
        }

        // The capacity check applies only to new entries, since editing does not grow the list. On
        // overflow the form is dropped and list mode is restored.
        if (checkIndex == -1 && bookmarkTab.bookmarks.size() >= 50) {
            errorMsg = "Bookmark list is full. Please delete some first. ";
            bookmarkTab.dialog.show(errorMsg, 1, MainController.noticeIdG, true);
            bookmarkTab.dialog.setVisible(true);
            bookmarkTab.mode = 0;
            bookmarkTab.uiManager.restoreScreen();
            return;
        }

        // Kept in the field so the replace confirmation (command 98) knows which slot to
        // overwrite.
        existingIndex = bookmarkTab.indexOfBookmark(newName);
        int dupIndex = existingIndex;

        // It is a duplicate when a new entry's name matches any entry, or an edited entry's name
        // matches a different entry. Editing without renaming finds the entry itself and saves
        // directly.
        if ((checkIndex == -1 && dupIndex != -1) || (checkIndex != -1 && dupIndex != -1 && dupIndex != checkIndex)) {
            errorMsg = "Bookmark exists. Do you want to replace it? ";
            bookmarkTab.dialog.show(errorMsg, 2, replaceDialogId, true);
            bookmarkTab.dialog.setVisible(true);
        } else {
            String[] newEntry = new String[2];
            newEntry[0] = newName;
            newEntry[1] = urlToSave;

            if (checkIndex == -1) {
                bookmarkTab.bookmarks.addElement(newEntry);
            } else {
                bookmarkTab.bookmarks.setElementAt(newEntry, checkIndex);
            }

            // The change is first only marked dirty. If restoreScreen leaves another scene on top,
            // the write happens at once; otherwise it waits until Goto or Back.
            bookmarkTab.saveNeeded = true;
            bookmarkTab.mode = 0;
            bookmarkTab.uiManager.restoreScreen();
            BaseScreen topDisplayable = bookmarkTab.uiManager.getScene();

            if (!topDisplayable.equals(bookmarkTab)) {
                if (bookmarkTab.saveNeeded) {
                    bookmarkTab.saveBookmarks();
                    bookmarkTab.saveNeeded = false;
                }
            }
        }
    }

    /**
     * Checks title, user name and password in that order and reports only the first empty one. For
     * example, an empty user name shows "User name" followed by "Enter content first".
     */
    private synchronized void saveAccount(int accountIndex, String title, String user, String password) {
        StringBuffer errorBuffer = new StringBuffer(16);
        String prefix = "Enter content first";

        int editIdx = accountIndex;
        String accountTitle = title;
        String accountUser = user;
        String accountPassword = password;

        if (accountTitle == null || accountTitle.trim().length() <= 0) {
            errorBuffer.append("Title");
        } else if (accountUser == null || accountUser.trim().length() <= 0) {
            errorBuffer.append("User name");
        } else if (accountPassword == null || accountPassword.trim().length() <= 0) {
            errorBuffer.append("Password");
        } else {
            // A null buffer means all three fields are present and saving can continue.
            errorBuffer = null;
        }

        if (errorBuffer != null) {
            errorBuffer.append(prefix);
            dialog.show(errorBuffer.toString(), 1, MainController.noticeIdG, true);
            return;
        }

        // Same rule as for bookmarks: only new entries are limited to 50, and on overflow the form
        // closes.
        if (editIdx == -1 && accounts.size() >= 50) {
            String listFull = "Auto-complete list is full. Please delete some first. ";
            dialog.show(listFull, 1, MainController.noticeIdG, true);
            this.mode = 0;
            this.uiManager.restoreScreen();
            return;
        }

        // indexOfBookmark searches accounts by title here, because kind is 1.
        existingIndex = indexOfBookmark(accountTitle);
        int indexToSave = existingIndex;

        // On a duplicate it returns with the form still open. The actual replacement happens when
        // the user confirms, in command 98.
        if ((editIdx == -1 && indexToSave != -1) || (editIdx != -1 && indexToSave != -1 && indexToSave != editIdx)) {
            String replacePrompt = "Account name exists. Do you want to replace it? ";
            dialog.show(replacePrompt, 2, replaceDialogId, true);
            return;
        }

        String[] accountTriple = new String[3];
        accountTriple[0] = accountTitle;
        accountTriple[1] = accountUser;
        accountTriple[2] = accountPassword;

        if (editIdx == -1) {
            accounts.addElement(accountTriple);
        } else {
            accounts.setElementAt(accountTriple, editIdx);
        }

        // Accounts are written right away instead of being marked dirty.
        mode = 0;
        saveAccounts();
        uiManager.restoreScreen();
    }

    /**
     * Writes the Vector under store id 2 (accounts use 6). Status 0 means success, 3 is reported
     * as out of storage, and any other nonzero value as an unsupported phone. Only on success is
     * the bookmark count passed to Config.setScreenWidth.
     */
    private synchronized void saveBookmarks() {
        short status = BookmarkStore.getInstance().save(bookmarks, (byte) 2);
        if (status != 0) {
            if (status == 3) {
                String storageError = "Failed to save bookmark: out of storage. ";
                dialog.show(storageError, 1, MainController.noticeIdG, true);
            } else {
                String unsupportedMsg = "Operation failed: your mobile phone is not supported. ";
                dialog.show(unsupportedMsg, 1, MainController.noticeIdG, true);
            }
        } else {
            Config.setScreenWidth(bookmarks.size());
        }
    }

    /**
     * Same status handling as saveBookmarks, but without the Config update.
     */
    private synchronized void saveAccounts() {
        short status = BookmarkStore.getInstance().save(accounts, (byte) 6);
        if (status != 0) {
            if (status == 3) {
                String storageError = "Failed to save bookmark: out of storage. ";
                dialog.show(storageError, 1, MainController.noticeIdG, true);
            } else {
                String unsupportedMsg = "Operation failed: your mobile phone is not supported. ";
                dialog.show(unsupportedMsg, 1, MainController.noticeIdG, true);
            }
        }
    }

    /**
     * Reads from the store only the first time. Later calls keep the in-memory Vector until
     * parseBookmarks replaces it.
     */
    private static void loadBookmarks() {
        if (bookmarks == null) {
            bookmarks = new Vector();
            BookmarkStore.getInstance().load(bookmarks, (byte) 2);
        }
    }

    public static void loadAccounts() {
        if (accounts == null) {
            accounts = new Vector();
            BookmarkStore.getInstance().load(accounts, (byte) 6);
        }
    }

    /**
     * Makes sure the bookmarks are loaded, then returns the shared Vector itself, so any change
     * the caller makes is seen by every screen.
     */
    public static Vector getBookmarks() {
        loadBookmarks();
        return bookmarks;
    }

    /**
     * Builds a new popup on every call, and adds items only in list mode. Each item id matches a
     * case in handleCommand. Items that need a selection get state 2 when the list is empty or
     * nothing is selected, and 0 otherwise. Move needs at least two entries and a selection, and
     * then gets state 1.
     */
    public final void openMenu() {
        super.activeMenu = new PopupMenu(0);

        switch (mode) {
            case 0:
                int bookmarkCount = 0;
                if (kind == 0) {
                    bookmarkCount = bookmarks.size();
                } else if (kind == 1) {
                    bookmarkCount = accounts.size();
                }

                PopupMenu menu = super.activeMenu;
                int hasSelection = 2;
                if (bookmarkCount > 0 && list.getSelected() >= 0) {
                    hasSelection = 0;
                }

                if (kind == 0) {
                    menu.addItem(new MenuItem2("Goto", 38, this, hasSelection));
                } else if (kind == 1) {
                    menu.addItem(new MenuItem2("Select", 153, this, hasSelection));
                }

                menu.addItem(new MenuItem2("New", 39, this, 0));
                menu.addItem(new MenuItem2("Edit", 41, this, hasSelection));
                menu.addItem(new MenuItem2("Delete", 42, this, hasSelection));

                int moveState = 2;
                if (bookmarkCount > 1 && list.getSelected() >= 0) {
                    moveState = 1;
                }
                menu.addItem(new MenuItem2("Move", 84, this, moveState));

                if (kind == 0) {
                    int addSpeedDialState = 2;
                    if (bookmarkCount > 0 && list.getSelected() >= 0) {
                        addSpeedDialState = 0;
                    }
                    menu.addItem(new MenuItem2("Add as Speed Dial", 171, this, addSpeedDialState));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds Up, Down, Top and End only when the current list is non-empty, and returns false on an
     * empty list so callers know nothing was added. Up and Top get state 2 at the first entry or
     * with no selection; Down and End get it at the last entry. Example with 3 entries and index 2
     * selected: Up and Top get 0, Down and End get 2.
     */
    private boolean buildContextMenu(PopupMenu dest) {
        int selectedIndex = list.getSelected();
        boolean result = false;

        int listSize = 0;
        if (kind == 0) {
            listSize = bookmarks.size();
        } else if (kind == 1) {
            listSize = accounts.size();
        }

        if (listSize != 0) {
            result = true;

            int upState = 0;
            if (listSize == 0 || selectedIndex == -1 || selectedIndex == 0) {
                upState = 2;
            }
            dest.addItem(new MenuItem2("Up", 80, this, upState));

            int downState = 0;
            if (listSize == 0 || selectedIndex == -1 || selectedIndex == listSize - 1) {
                downState = 2;
            }
            dest.addItem(new MenuItem2("Down", 81, this, downState));

            int topState = 0;
            if (listSize == 0 || selectedIndex == -1 || selectedIndex == 0) {
                topState = 2;
            }
            dest.addItem(new MenuItem2("Top", 82, this, topState));

            int endState = 0;
            if (listSize == 0 || selectedIndex == -1 || selectedIndex == listSize - 1) {
                endState = 2;
            }
            dest.addItem(new MenuItem2("End", 83, this, endState));
        }

        return result;
    }

    /**
     * Puts the reorder submenu 20 pixels from the right edge, beside the selected row, assuming
     * rows 24 pixels tall. Example: titleHeight 30, selected 5, first visible 3 gives posY = 30 +
     * 3 * 24 = 102. If the menu would run past the soft-key bar, it is moved up to end just above
     * it.
     */
    private void showContextMenu() {
        super.submenu = new PopupMenu(2);
        int menuBuilt = 0;
        menuBuilt = this.buildContextMenu(super.submenu) ? 1 : 0;
        if (menuBuilt == 0) {
            return;
        }

        int selectedIndex = list.getSelected();
        if (selectedIndex < 0) {
            return;
        }

        int posX = uiManager.getWidth() - super.submenu.bounds.width - 20;
        int posY = UiKit.titleHeight + (selectedIndex - list.getFirstVisible() + 1) * 24;

        if (super.submenu.getItemCount() > 0) {
            int menuBottom = posY + super.submenu.bounds.height;
            int softKeyHeight = uiManager.getHeight() - UiKit.softKeyHeight;
            if (menuBottom > softKeyHeight) {
                posY = uiManager.getHeight() - UiKit.softKeyHeight - super.submenu.bounds.height;
            }
            super.submenu.setPosition(posX, posY);
            super.submenu.setOpen(true);
            onError();
        }
    }

    /**
     * The base class sees each command first. After that, ids from menu items, soft keys and
     * dialog buttons are handled here.
     */
    public final void handleCommand(int command, int targetId) {
        int cmd = command;
        int actionId = targetId;
        super.handleCommand(cmd, actionId);

        switch (cmd) {
            // Goto restores the previous scene, opens the selected entry's URL in a new window,
            // then flushes any unsaved bookmark changes. With no bookmarks it does nothing.
            case 38:
                if (bookmarks.size() > 0) {
                    this.uiManager.restoreScreen();
                    String selectedUrl = list.getSelectedValue();
                    this.autoFill.openUrlInNewWindow(itemId, 2, selectedUrl);
                    if (saveNeeded) {
                        saveBookmarks();
                        saveNeeded = false;
                    }
                    return;
                } else {
                    // No action when no bookmark exists
                    return;
                }
            case 39:
                if (kind == 0) {
                    String empty = "";
                    String defaultUrl = "http://";
                    addBookmark(empty, defaultUrl);
                    return;
                } else if (kind == 1) {
                    addAccount("", "", "");
                    return;
                }
                // No action when any other type exists
                return;
            // Back in list mode leaves the screen and writes pending bookmark changes. In edit
            // mode it returns to the list and drops the form's values without saving them.
            case 40:
                this.uiManager.restoreScreen();
                if (mode == 0) {
                    if (saveNeeded) {
                        saveBookmarks();
                        saveNeeded = false;
                    }
                    return;
                }
                if (mode == 1) {
                    mode = 0;
                    return;
                }
                return;
            // Edit copies the selected entry into the pending fields (a null element keeps the
            // earlier pending value) and opens the form with editIndex set to the selection. A
            // valid selection is needed, since elementAt throws for -1.
            case 41:
                if (kind == 0) {
                    int bookmarkIndex = list.getSelected();
                    String[] bookmarkInfo = (String[]) bookmarks.elementAt(bookmarkIndex);
                    String accountId = bookmarkInfo[0];
                    String password = bookmarkInfo[1];
                    String bookmarkName = accountId;
                    String bookmarkUrl = password;
                    BookmarkScreen screen = this;
                    if (bookmarkName != null) {
                        screen.bookmarkName = bookmarkName;
                    }
                    if (bookmarkUrl != null) {
                        screen.bookmarkUrl = bookmarkUrl;
                    }
                    screen.mode = 1;
                    screen.focusIndex = 0;
                    screen.editIndex = screen.list.getSelected();
                    screen.layout2();
                    return;
                } else if (kind == 1) {
                    int accountIndex = list.getSelected();
                    String[] bookmarkInfo = (String[]) accounts.elementAt(accountIndex);
                    String accountId = bookmarkInfo[0];
                    String account = bookmarkInfo[1];
                    String password = bookmarkInfo[2];
                    String accountName = accountId;
                    String accountNumber = account;
                    String accountPwd = password;
                    BookmarkScreen screen = this;
                    if (accountName != null) {
                        screen.accountTitle = accountName;
                    }
                    if (accountNumber != null) {
                        screen.accountUser = accountNumber;
                    }
                    if (accountPwd != null) {
                        screen.accountPassword = accountPwd;
                    }
                    screen.mode = 1;
                    screen.focusIndex = 0;
                    screen.editIndex = screen.list.getSelected();
                    screen.layout2();
                    return;
                }
                // No action when any other type exists
                return;
            // Delete only asks for confirmation. Entries are removed in command 98 once the delete
            // dialog is confirmed.
            case 42:
                if (kind == 0) {
                    int selectedIdx = list.getSelected();
                    if (selectedIdx >= 0 && bookmarks.size() > 0) {
                        String deleteMessage = "Do you want to delete selected bookmarks?";
                        dialog.show(deleteMessage, 2, deleteDialogId, true);
                        return;
                    }
                    // No action when the condition is not met
                    return;
                } else if (kind == 1) {
                    int selectedIdx = list.getSelected();
                    if (selectedIdx >= 0 && accounts.size() > 0) {
                        String deleteMessage2 = "Do you want to delete selected accounts?";
                        dialog.show(deleteMessage2, 2, deleteDialogId, true);
                        return;
                    }
                    // No action when the condition is not met
                    return;
                }
                // No action when the condition is not met
                return;
            // Commands 80 to 83 move the selected entry. The list is saved at once, but only when
            // the ReorderableList reports that something actually moved.
            case 80:
                if (list.moveUp()) {
                    if (kind == 0) {
                        saveBookmarks();
                        return;
                    }
                    if (kind == 1) {
                        saveAccounts();
                        return;
                    }
                }
                return;
            case 81:
                if (list.moveDown()) {
                    if (kind == 0) {
                        saveBookmarks();
                        return;
                    }
                    if (kind == 1) {
                        saveAccounts();
                        return;
                    }
                }
                return;
            case 82:
                if (list.moveToTop()) {
                    if (kind == 0) {
                        saveBookmarks();
                        return;
                    }
                    if (kind == 1) {
                        saveAccounts();
                        return;
                    }
                }
                return;
            case 83:
                if (list.moveToBottom()) {
                    if (kind == 0) {
                        saveBookmarks();
                        return;
                    }
                    if (kind == 1) {
                        saveAccounts();
                        return;
                    }
                }
                return;
            // Move builds the reorder submenu and attaches it under item 84 of the open main menu.
            case 84: {
                PopupMenu parent = super.activeMenu;
                int id = 84;
                BookmarkScreen screen = this;
                PopupMenu submenu = new PopupMenu(1);
                if (id == 84) {
                    screen.buildContextMenu(submenu);
                }
                parent.openSubmenu(submenu, id);
                return;
            }
            // Save soft key of the edit form, sent to the validator for the current list type.
            case 85:
                if (kind == 0) {
                    saveBookmark(editIndex, bookmarkName, bookmarkUrl);
                    return;
                } else if (kind == 1) {
                    saveAccount(editIndex, accountTitle, accountUser, accountPassword);
                    return;
                }
                // No action when any other type exists
                return;
            // Menu soft key: rebuilds the popup from the current selection and opens it.
            case 87:
                openMenu();
                PopupMenu menu = super.activeMenu;
                boolean showMenu = true;
                menu.setOpen(showMenu);
                return;
            // OK on a dialog. What it does depends on which dialog id is showing.
            case 98: {
                BookmarkScreen screen = this;
                if (super.dialog.getId() == deleteDialogId) {
                    // For bookmarks, clearBookmarks removes the selected entry, saves, and clears
                    // the selection when the list becomes empty.
                    if (screen.kind == 0) {
                        screen.clearBookmarks();
                    } else if (screen.kind == 1) {
                        screen.list.removeSelected();
                        screen.saveAccounts();
                    }
                    ((Screen) screen).dialog.clear();
                    return;
                }
                // Replace writes the pending values over the duplicate's slot. When a different
                // entry was being edited, that entry is then removed, so a rename does not leave
                // two copies. Example: renaming entry 4 to the name at index 1 overwrites slot 1
                // and removes element 4.
                if (((Screen) screen).dialog.getId() == replaceDialogId) {
                    if (screen.kind == 0) {
                        BookmarkScreen target = screen;
                        String name = target.bookmarkName;
                        String url = target.bookmarkUrl;
                        String[] bookmarkInfo = new String[2];
                        bookmarkInfo[0] = name;
                        bookmarkInfo[1] = url;
                        // If no duplicate index was recorded, the selected row is used as the
                        // target instead.
                        if (target.existingIndex == -1) {
                            target.existingIndex = target.list.getSelected();
                        }
                        bookmarks.setElementAt(bookmarkInfo, target.existingIndex);
                        if (target.editIndex >= 0) {
                            bookmarks.removeElementAt(target.editIndex);
                        }

                        target.saveNeeded = true;
                        target.mode = 0;
                        target.uiManager.restoreScreen();
                        BaseScreen topDisplayable = target.uiManager.getScene();
                        if (!topDisplayable.equals(target) && target.saveNeeded) {
                            target.saveBookmarks();
                            target.saveNeeded = false;
                        }
                    } else if (screen.kind == 1) {
                        BookmarkScreen target = screen;
                        String accountTitle = target.accountTitle;
                        String accountUser = target.accountUser;
                        String accountPassword = target.accountPassword;
                        String[] accountTriple = new String[3];
                        accountTriple[0] = accountTitle;
                        accountTriple[1] = accountUser;
                        accountTriple[2] = accountPassword;
                        if (target.existingIndex == -1) {
                            target.existingIndex = target.list.getSelected();
                        }
                        accounts.setElementAt(accountTriple, target.existingIndex);
                        if (target.editIndex >= 0) {
                            accounts.removeElementAt(target.editIndex);
                        }

                        target.mode = 0;
                        target.saveAccounts();
                        target.uiManager.restoreScreen();
                    }
                    ((Screen) screen).dialog.clear();
                    return;
                }
                if (((Screen) screen).dialog.getId() == MainController.noticeIdG) {
                    ((Screen) screen).dialog.clear();
                }
                return;
            }
            // Cancel closes the dialog. The form or list underneath stays as it was.
            case 99:
                super.dialog.clear();
                return;
            // Select sends the chosen account's user name and password to the page. If the page
            // does not accept them, a notice is shown and this screen stays open.
            case 153:
                if (accounts.size() > 0) {
                    int accountIndex = list.getSelected();
                    String[] accountInfo = (String[]) accounts.elementAt(accountIndex);
                    String accountUser = accountInfo[1];
                    String accountPassword = accountInfo[2];
                    boolean fillSucceeded = autoFill.submitFormField(accountUser, accountPassword);
                    if (fillSucceeded) {
                        this.uiManager.restoreScreen();
                        return;
                    } else {
                        String warningMessage = "You don't need to enter account details in this page. ";
                        this.dialog.show(warningMessage, 1, MainController.noticeIdG, true);
                        return;
                    }
                }
                return;
            // Command 155 forwards to Goto for bookmarks or to Select for accounts, so one action
            // opens whichever kind of entry is listed.
            case 155:
                if (kind == 0) {
                    int actionType = 38;
                    handleCommand(actionType, -1);
                    return;
                } else if (kind == 1) {
                    int accountActionType = 153;
                    handleCommand(accountActionType, -1);
                    return;
                }
                // No action when any other type exists
                return;
            case 156:
                this.uiManager.restoreScreen();
                return;
            // Adds the selected bookmark as a speed dial. Success shows a message for 2000 ms;
            // failure is reported as a full speed dial list.
            case 171:
                if (kind == 0) {
                    int selectedIdx = list.getSelected();
                    String[] bookmarkInfo = (String[]) bookmarks.elementAt(selectedIdx);
                    String url = bookmarkInfo[1];
                    String name = bookmarkInfo[0];
                    boolean speedDialAdded = SpeedDialScreen.addDial(url, name);
                    if (speedDialAdded) {
                        GameCanvas manager = uiManager;
                        String successMessage = "Added successfully.";
                        long duration = 2000L;
                        int alertType = -1;
                        int textAlign = -1;
                        boolean centered = true;
                        manager.showMessageAt(successMessage, duration, alertType, textAlign, centered);
                    } else {
                        String errorMsg = "Failed to add: speed dial list is full. ";
                        dialog.show(errorMsg, 1, MainController.noticeIdG, true);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Decodes UTF-8 Jce data into struct type 32 and replaces the shared bookmark Vector with its
     * vBookMark entries (sTitle, sUrl), then saves them. result[0] holds the store status, or -1
     * if any exception occurs. result[1] holds the number of entries received, or 0. Example: 3
     * entries saved successfully gives {0, 3}.
     */
    public static int[] parseBookmarks(byte[] data) {
        int[] result = new int[2];
        MttStruct rootStruct = null;

        try {
            rootStruct = MttStruct.create((short) 32);
            JceInputStream stream = new JceInputStream(data);
            stream.setEncoding("UTF-8");
            rootStruct.readFrom(stream);
            // The Vector is replaced before any entry is read. If an exception happens after this
            // point, the in-memory list is left with whatever was added before it.
            bookmarks = new Vector();

            Vector serverBookmarks = (Vector) rootStruct.get("vBookMark");
            if (serverBookmarks != null && serverBookmarks.size() > 0) {
                result[1] = serverBookmarks.size();

                for (int k = 0; k < serverBookmarks.size(); k++) {
                    MttStruct bookmarkStruct = (MttStruct) serverBookmarks.elementAt(k);
                    String[] bookmark = new String[2];
                    String name = (String) bookmarkStruct.get("sTitle");
                    String url = (String) bookmarkStruct.get("sUrl");
                    bookmark[0] = name;
                    bookmark[1] = url;
                    bookmarks.addElement(bookmark);
                }
            }

            result[0] = BookmarkStore.getInstance().save(bookmarks, (byte) 2);
            if (result[0] == 0) {
                Config.setScreenWidth(bookmarks.size());
            }
        } catch (Exception e) {
            int errorCode = -1;
            result[0] = errorCode;
        }

        return result;
    }

    /**
     * Turns each bookmark into a struct of type 31 with type 1, a 1-based id and parent 0. It
     * relies on the type 32 struct already holding a vBookMark Vector. If writing fails, it
     * returns null.
     */
    public static byte[] serializeBookmarks() {
        loadBookmarks();
        MttStruct rootStruct = MttStruct.create((short) 32);
        int i = 0;

        while (i < bookmarks.size()) {
            String[] entry = (String[]) bookmarks.elementAt(i);
            MttStruct bookmarkStruct = MttStruct.create((short) 31);
            bookmarkStruct.put("bType", new Byte((byte) 1));
            bookmarkStruct.put("iID", new Integer(i + 1));
            bookmarkStruct.put("iParentId", new Integer(0));
            bookmarkStruct.put("sTitle", entry[0]);
            bookmarkStruct.put("sUrl", entry[1]);

            Vector structList = (Vector) rootStruct.get("vBookMark");
            structList.addElement(bookmarkStruct);
            i++;
        }

        byte[] result = null;
        try {
            JceOutputStream output = new JceOutputStream();
            rootStruct.writeTo(output);
            result = output.toByteArray();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Removes the selected entry and saves. If the bookmark list is then empty,
     * handleConfirm(true) clears the selection and marks the parent dirty.
     */
    private synchronized void clearBookmarks() {
        list.removeSelected();
        saveBookmarks();

        if (kind == 0 && bookmarks.size() == 0) {
            handleConfirm(true);
        }
    }

    /**
     * In list mode every pointer event goes to the list. In edit mode only type 260 events are
     * used, with code and gameAction read as x and y. It always returns false.
     */
    public final boolean handlePointerEvent(KeyEvent event) {
        if (mode == 0) {
            list.handlePointer(event);
        } else if (1 == mode && 260 == event.getType()) {
            Rect nameRect = nameArea;
            int x = event.code;
            int y = event.gameAction;

            if (nameRect.contains(x, y)) {
                focusIndex = 0;
                showNameBox();
            } else {
                Rect addressRect = addressArea;
                if (addressRect.contains(event.code, event.gameAction)) {
                    focusIndex = 1;
                    if (kind == 0) {
                        showUrlBox();
                    } else if (kind == 1) {
                        showUserBox();
                    }
                } else if (kind == 1) {
                    Rect passwordRect = passwordArea;
                    if (passwordRect.contains(event.code, event.gameAction)) {
                        focusIndex = 2;
                        showPasswordBox();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Creates a new TextBox for each edit. MIDP constraints 0, 4 and 65536 stand for any text, URL
     * and the password flag.
     */
    private void showTextBox(String title, String initialValue, int maxLength, int inputMode) {
        editBox = new TextBox(title, initialValue, maxLength, inputMode);
        editBox.addCommand(okCommand);

        if (TextInserter.isActive()) {
            editBox.addCommand(pasteCommand);
        }

        editBox.addCommand(backCommand);
        editBox.setCommandListener(this);
        uiManager.showScreen(editBox, false);
    }

    private void showNameBox() {
        if (kind == 0) {
            showTextBox("Bookmark Name", bookmarkName, 256, 0);
        } else if (kind == 1) {
            showTextBox("Title", accountTitle, 256, 0);
        }
    }

    private void showUrlBox() {
        showTextBox("Bookmark URL ", bookmarkUrl, 512, 4);
    }

    private void showUserBox() {
        showTextBox("User name", accountUser, 256, 0);
    }

    /**
     * The password box always starts empty. commandAction keeps the old password when OK is
     * pressed with nothing typed.
     */
    private void showPasswordBox() {
        showTextBox("Password", "", 256, 65536);
    }

    /**
     * OK copies the box's text into the pending field chosen by focusIndex; Back returns without
     * any change. Either way the form scene is shown again. Paste inserts the pending text, and a
     * result of -1 is reported as too long.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd.equals(okCommand)) {
            if (focusIndex == 0) {
                if (kind == 0) {
                    bookmarkName = editBox.getString();
                } else if (kind == 1) {
                    accountTitle = editBox.getString();
                }
            } else if (focusIndex == 1) {
                if (kind == 0) {
                    bookmarkUrl = editBox.getString();
                } else if (kind == 1) {
                    accountUser = editBox.getString();
                }
            } else if (focusIndex == 2) {
                int length = editBox.getString().length();
                if (length > 0) {
                    accountPassword = editBox.getString();
                }
            }

            uiManager.setScene(this, false);
            return;
        }

        if (cmd.equals(backCommand)) {
            uiManager.setScene(this, false);
            return;
        }

        if (cmd.equals(pasteCommand)) {
            int insertResult = TextInserter.insertPendingText(editBox);
            if (insertResult == -1) {
                Alert errorAlert = new Alert("Error", "Content is too long", null, AlertType.ERROR);
                uiManager.showAlert(errorAlert);
            }
        }
    }

    /**
     * Unlike getBookmarks, this does not load first, so it returns null before any load.
     */
    public static Vector getBookmarkList() {
        return bookmarks;
    }

    /**
     * Mode 0 paints the background and the list; only the account list draws its own title bar.
     * Mode 1 paints the form title, then the label and field pairs, with a focus frame drawn
     * around the field that focusIndex selects.
     */
    public final void paintContent(Graphics g) {
        switch (mode) {
            case 0:
                g.setColor(ColorTheme.palette[0]);
                g.fillRect(0, 0, bounds.width, bounds.height);

                if (kind == 1) {
                    UiKit.drawTitleBar("Auto-complete", 0, 0, bounds.width, UiKit.ALIGN_CENTER, g);
                }
                list.paint(g);
                break;

            case 1:
                g.setColor(ColorTheme.palette[0]);
                g.fillRect(0, 0, bounds.width, bounds.height);

                String saveTitleText = null;
                if (mode == 1 && editIndex < 0) {
                    if (kind == 0) {
                        saveTitleText = "Save as Bookmark";
                    } else if (kind == 1) {
                        saveTitleText = "Save account";
                    }
                } else if (mode == 1 && editIndex >= 0) {
                    if (kind == 0) {
                        saveTitleText = "Edit Bookmark";
                    } else if (kind == 1) {
                        saveTitleText = "Edit account";
                    }
                }
                UiKit.drawTitleBar(saveTitleText, 0, 0, bounds.width, UiKit.ALIGN_CENTER, g);

                g.setFont(TextRenderer.smallFont);
                Font textFont = TextRenderer.boldFont;
                int baseHeight = 2;
                int lineHeight = baseHeight + textFont.getHeight();

                int startX = 6;
                int startY = UiKit.titleHeight;
                String fieldLabel = null;
                String fieldValue = null;

                if (kind == 0) {
                    fieldLabel = "Bookmark Name";
                    fieldValue = bookmarkName;
                } else if (kind == 1) {
                    fieldLabel = "Title";
                    fieldValue = accountTitle;
                }

                g.setColor(ColorTheme.palette[1]);
                int labelHeight = 20;
                TextRenderer.drawString(fieldLabel, startX, startY, labelHeight, g);

                // Each field sits one lineHeight plus 4 below its label, and the next label starts
                // lineHeight plus 8 below the field. This follows the same spacing idea as the hit
                // areas set in layout2.
                int fieldY = startY + lineHeight + 4;
                int fieldHeight = lineHeight;
                int fieldPad = 8;
                int rightMargin = 10;
                int fieldWidth = bounds.width - fieldPad - rightMargin;
                int caretPosition = bookmarkName.length();
                Font fieldFont = TextRenderer.smallFont;

                boolean isSpecial = false;
                boolean isCentered = false;
                boolean isFocused = true;

                UiKit.drawTextField(fieldValue, fieldFont, startX, fieldY, fieldWidth, fieldHeight, caretPosition, isSpecial, isCentered, isFocused, false, null, g);
                if (focusIndex == 0) {
                    UiKit.drawFocusFrame(startX, fieldY, fieldWidth, fieldHeight, g);
                }

                int secondFieldY = fieldY + lineHeight + 8;
                if (kind == 0) {
                    fieldLabel = "Bookmark URL ";
                    fieldValue = bookmarkUrl;
                } else if (kind == 1) {
                    fieldLabel = "User name";
                    fieldValue = accountUser;
                }

                g.setColor(ColorTheme.palette[1]);
                labelHeight = 20;
                TextRenderer.drawString(fieldLabel, startX, secondFieldY, labelHeight, g);

                int secondFieldInputY = secondFieldY + lineHeight + 4;
                fieldHeight = lineHeight;
                fieldPad = 8;
                rightMargin = 10;
                fieldWidth = bounds.width - fieldPad - rightMargin;
                caretPosition = fieldValue.length();
                fieldFont = TextRenderer.smallFont;

                isSpecial = false;
                isCentered = false;
                isFocused = true;

                UiKit.drawTextField(fieldValue, fieldFont, startX, secondFieldInputY, fieldWidth, fieldHeight, caretPosition, isSpecial, isCentered, isFocused, false, null, g);
                if (focusIndex == 1) {
                    UiKit.drawFocusFrame(startX, secondFieldInputY, fieldWidth, fieldHeight, g);
                }

                // The password row is drawn only for accounts, matching the third hit area.
                if (kind == 1) {
                    int thirdFieldY = secondFieldInputY + lineHeight + 8;
                    g.setColor(ColorTheme.palette[1]);
                    String passwordLabel = "Password";
                    labelHeight = 20;
                    TextRenderer.drawString(passwordLabel, startX, thirdFieldY, labelHeight, g);

                    int passwordInputY = thirdFieldY + lineHeight + 4;
                    // The shown password is the same length as the real one, with every character
                    // replaced by '*'.
                    StringBuffer passwordBuffer = new StringBuffer(accountPassword);
                    int i = 0;
                    while (i < accountPassword.length()) {
                        passwordBuffer.setCharAt(i, '*');
                        i++;
                    }

                    String maskedPassword = passwordBuffer.toString();
                    fieldHeight = lineHeight;
                    fieldPad = 8;
                    rightMargin = 10;
                    fieldWidth = bounds.width - fieldPad - rightMargin;
                    caretPosition = accountPassword.length();
                    fieldFont = TextRenderer.smallFont;

                    isSpecial = false;
                    isCentered = false;
                    isFocused = true;

                    UiKit.drawTextField(maskedPassword, fieldFont, startX, passwordInputY, fieldWidth, fieldHeight, caretPosition, isSpecial, isCentered, isFocused, false, null, g);
                    if (focusIndex == 2) {
                        UiKit.drawFocusFrame(startX, passwordInputY, fieldWidth, fieldHeight, g);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * With a dialog open, the soft keys are OK (98) plus Cancel (99), except dialog types 1 and 3,
     * which get no Cancel. In list mode the keys are Menu and Back, or Select and Cancel with ids
     * 89/88 for an open main menu and 90/91 for a submenu. In edit mode they are Save and Back.
     */
    public final void layoutContent() {
        if (dialog.isVisible()) {
            leftItem = new MenuItem2("OK", 98, this, 0);
            int dialogType = dialog.getType();
            if (dialogType == 1 || dialogType == 3) {
                rightItem = null;
            } else {
                rightItem = new MenuItem2("Cancel", 99, this, 0);
            }
            return;
        }

        if (mode == 0) {
            leftItem = new MenuItem2("Menu", 87, this, 0);
            rightItem = new MenuItem2("Back", 40, this, 0);

            if (super.activeMenu != null) {
                leftItem = new MenuItem2("Select", 89, this, 0);
                rightItem = new MenuItem2("Cancel", 88, this, 0);
            } else if (super.submenu != null) {
                leftItem = new MenuItem2("Select", 90, this, 0);
                rightItem = new MenuItem2("Cancel", 91, this, 0);
            }
        } else if (mode == 1) {
            leftItem = new MenuItem2("Save", 85, this, 0);
            rightItem = new MenuItem2("Back", 40, this, 0);
        }
    }

    /**
     * Only events of type 257 are handled. The action is looked up from the key code first, then
     * from the game action. It always returns true, so the key is treated as consumed.
     */
    public final boolean handleKeyEvent(KeyEvent keyEvent) {
        KeyEvent action;
        int keyCode;
        int eventType;

        eventType = keyEvent.getType();
        if (eventType == 257) {
            keyCode = keyEvent.code;
            action = KeyHandler.findAction(keyCode);
            if (action == null) {
                keyCode = keyEvent.gameAction;
                action = KeyHandler.findAction(keyCode);
            }

            switch (mode) {
                case 0:
                    int x = keyEvent.code;
                    // In list mode, a soft key reaching this method sends the Delete command.
                    if (uiManager.isSoftKey(x)) {
                        handleCommand(42, -1);
                    } else {
                        boolean needMoreProcessing = true;
                        // Game action 9 opens the reorder submenu unless one is already open.
                        // Other keys go to the list.
                        needMoreProcessing = (action != null && action.gameAction == 9) ? true : false;

                        if (needMoreProcessing) {
                            PopupMenu currentSubmenu = submenu;
                            if (currentSubmenu == null) {
                                showContextMenu();
                            }
                        } else {
                            boolean shouldClearList = false;
                            short keyAction7 = 7;
                            shouldClearList = (action != null && (action.gameAction == keyAction7 || action.gameAction == 5)) ? true : false;

                            // For bookmarks, actions 7 or 5 on the first entry or on an empty list
                            // clear the selection and mark the parent dirty instead of reaching
                            // the list.
                            if (shouldClearList && kind == 0 && (list.getSelected() == 0 || bookmarks.size() == 0)) {
                                list.setSelected(-1);
                                ((ItemPanel) parentScreen).setDirty(true);
                                return true;
                            }
                            list.handleKey(keyEvent);
                        }
                    }
                    break;

                case 1:
                    keyCode = keyEvent.gameAction;
                    switch (keyCode) {
                        // Game action 1 moves focus back one field, and 6 moves it forward. For
                        // accounts (focusIndex + 2) % 3 steps back with wrap, so 0 becomes 2. With
                        // two bookmark fields, both directions simply toggle.
                        case 1:
                            if (kind == 0) {
                                focusIndex = (focusIndex + 1) % 2;
                            } else if (kind == 1) {
                                focusIndex = (focusIndex + 2) % 3;
                            }
                            onError();
                            break;

                        case 6:
                            if (kind == 0) {
                                focusIndex = (focusIndex + 1) % 2;
                            } else if (kind == 1) {
                                focusIndex = (focusIndex + 1) % 3;
                            }
                            onError();
                            break;

                        // Game action 8 opens the TextBox for the focused field. Field 2 only
                        // exists for accounts.
                        case 8:
                            if (focusIndex == 0) {
                                showNameBox();
                            } else if (focusIndex == 1) {
                                if (kind == 0) {
                                    showUrlBox();
                                } else if (kind == 1) {
                                    showUserBox();
                                }
                            } else {
                                if (focusIndex == 2) {
                                    if (kind == 1) {
                                        showPasswordBox();
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Reacts only to game action 9, which opens the reorder submenu in the same way as
     * handleKeyEvent.
     */
    public final void handleOtherEvent(KeyEvent keyEvent) {
        boolean needSubmenu = false;

        short keyCode = 9;
        needSubmenu = (keyEvent.gameAction == keyCode);

        if (needSubmenu) {
            PopupMenu currentSubmenu = submenu;
            if (currentSubmenu == null) {
                showContextMenu();
            }
        }
    }

    /**
     * Empties the bookmarks and saves them. The store status is ignored and Config is not updated.
     */
    public static void clearBookmarksAll() {
        loadBookmarks();
        bookmarks.removeAllElements();
        BookmarkStore.getInstance().save(bookmarks, (byte) 2);
    }

    /**
     * Empties the accounts and saves them, also ignoring the store status.
     */
    public static void clearAccounts() {
        loadAccounts();
        accounts.removeAllElements();
        BookmarkStore.getInstance().save(accounts, (byte) 6);
    }

    public static int bookmarkCount() {
        loadBookmarks();
        return bookmarks.size();
    }

    /**
     * Acts only for bookmarks. true clears the selection and marks the parent dirty. false marks
     * the parent clean and selects the first entry when nothing is selected.
     */
    public final void handleConfirm(boolean confirmed) {
        if (kind == 0) {
            if (confirmed) {
                list.setSelected(-1);
                ((ItemPanel) parentScreen).setDirty(true);
                return;
            } else {
                ((ItemPanel) parentScreen).setDirty(false);
                int selectedIndex = list.getSelected();
                if (selectedIndex == -1) {
                    list.setSelected(0);
                }
            }
        }
    }
}
