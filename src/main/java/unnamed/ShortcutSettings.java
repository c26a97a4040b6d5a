/*
 * Keeps one shared instance that holds the key assigned to each browser shortcut, shows the keys
 * for editing through a ShortcutList, and stores them in the primary record store under id 65541.
 * The constructor loads stored values into the fields, and show and setupList then build list rows
 * from those fields. The first fourteen rows are editable, and the rest come from
 * KeyHandler.buildKeyHelpList. Enable writes the list's edited rows back to the fields and to
 * storage, Disable rewrites storage from the fields so unsaved edits are dropped, and
 * getKeyMappings turns the fields into sorted id and key pairs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShortcutSettings extends Screen {

    /**
     * Persisted as record pair id 0; passed to ShortcutList as allowEdit, where it only picks the
     * label color.
     */
    public boolean enabled = false;

    /**
     * Key character codes for each shortcut, one per record id from 1 to 22 in declaration order;
     * a space means no key. These initial values are the same ones Restore Defaults sets.
     */
    public int windowListKey = '#';
    private int searchKey = '0';
    private int enterUrlKey = '1';
    private int openBookmarkKey = '2';
    private int saveBookmarkKey = '3';
    private int openNewWindowKey = '4';
    private int closeWindowKey = '5';
    private int easyCopyKey = '6';
    private int imageKey = '7';
    private int reloadImageKey = '8';
    private int clearHistoryKey = '9';
    private int downloadsKey = '*';
    private int closeAllWindowsKey = ' ';
    private int saveImageKey = ' ';
    private int extraKey1 = ' ';
    private int extraKey2 = ' ';
    private int extraKey3 = ' ';
    private int extraKey4 = ' ';
    private int extraKey5 = ' ';
    private int extraKey6 = ' ';
    private int extraKey7 = ' ';
    private int extraKey8 = ' ';

    /**
     * Number of built-in rows produced by buildEntries, rewritten each time buildEntries runs;
     * setupList reads it after that call to mark the editable rows.
     */
    private int builtinCount = 0;
    private ShortcutList list = null;

    private static ShortcutSettings instance = null;

    /**
     * Creates the instance on the first call, which loads stored settings once; the null check has
     * no synchronization.
     */
    public static ShortcutSettings getInstance() {
        if (null == instance) {
            instance = new ShortcutSettings();
        }
        return instance;
    }

    private ShortcutSettings() {
        loadSettings();
    }

    /**
     * Fills the whole screen, draws the title bar, then lets the list draw its rows below it; list
     * is only set by setupList, so show must have run first.
     */
    public void paintContent(Graphics g) {
        g.setColor(ColorTheme.palette[0]);
        g.fillRect(0, 0, bounds.width, bounds.height);
        UiKit.drawTitleBar("Customize Shortcut", 0, 0, bounds.width, UiKit.ALIGN_CENTER, g);
        list.paint(g);
    }

    protected void openMenu() {
        this.activeMenu = new PopupMenu(0);
        this.activeMenu.addItem(new MenuItem2("Enable", 163, this, 0));
        // Only the Disable item's last argument depends on enabled: 0 when enabled, 2 otherwise.
        this.activeMenu.addItem(new MenuItem2("Disable", 164, this, this.enabled ? 0 : 2));
        this.activeMenu.addItem(new MenuItem2("Restore Defaults", 165, this, 0));
    }

    protected void layoutContent() {
        // Soft keys depend on whether a popup menu is open: Select and Cancel while it is,
        // otherwise Menu and Back, with Back sending command 0.
        this.leftItem = null;
        this.rightItem = null;
        if (this.activeMenu != null) {
            this.leftItem = new MenuItem2("Select", 89, this, 0);
            this.rightItem = new MenuItem2("Cancel", 88, this, 0);
        } else {
            this.leftItem = new MenuItem2("Menu", 87, this, 0);
            this.rightItem = new MenuItem2("Back", 0, this, 0);
        }
    }

    public void handleCommand(int commandId, int keyCode) {
        // The base class handles the command first; the switch below only reacts to the ids this
        // screen created.
        super.handleCommand(commandId, keyCode);

        switch (commandId) {
            case 0:
                uiManager.restoreScreen();
                break;
            // Enable saves the rows as edited in the list, so the new keys become both the fields
            // and the stored record.
            case 163:
                this.enabled = true;
                saveSettings(list.getEntries());
                uiManager.restoreScreen();
                break;
            // Disable saves rows rebuilt from the current fields, so edits made in the list since
            // the last save are not kept.
            case 164:
                this.enabled = false;
                saveSettings(buildEntries());
                uiManager.restoreScreen();
                break;
            // Restore Defaults sets every key field back to its initial value and rebuilds the
            // list from those values; loadSettings then reads the stored record into the fields
            // again, and enabled is not changed here.
            case 165:
                this.windowListKey = '#';
                this.searchKey = '0';
                this.enterUrlKey = '1';
                this.openBookmarkKey = '2';
                this.saveBookmarkKey = '3';
                this.openNewWindowKey = '4';
                this.closeWindowKey = '5';
                this.easyCopyKey = '6';
                this.imageKey = '7';
                this.reloadImageKey = '8';
                this.clearHistoryKey = '9';
                this.downloadsKey = '*';
                this.closeAllWindowsKey = ' ';
                this.saveImageKey = ' ';
                this.extraKey1 = ' ';
                this.extraKey2 = ' ';
                this.extraKey3 = ' ';
                this.extraKey4 = ' ';
                this.extraKey5 = ' ';
                this.extraKey6 = ' ';
                this.extraKey7 = ' ';
                this.extraKey8 = ' ';
                setupList();
                loadSettings();
                break;
        }
    }

    protected boolean handleKeyEvent(KeyEvent keyEvent) {
        // Only events of type 257 are acted on, but every event is reported as consumed by
        // returning true.
        if (keyEvent.getType() == 257) {
            // The fire key runs the right soft key's command, which is Back or Cancel depending on
            // the layout, with -1 as the key code.
            if (uiManager.isFireKey(keyEvent.code)) {
                if (this.rightItem != null) {
                    this.rightItem.getHandler().handleCommand(this.rightItem.getCode(), -1);
                }
            } else if (GameCanvas.isNumericKey(keyEvent.code)) {
                // Numeric keys assign their own character to the selected row.
                this.list.setKey(keyEvent.code);
            } else if (uiManager.isSoftKey(keyEvent.code)) {
                // Soft keys clear the selected row's key to a blank.
                this.list.setKey(' ');
            } else {
                // Any other key goes to the list's own key handling.
                this.list.handleKey(keyEvent);
            }
        }
        return true;
    }

    protected boolean handlePointerEvent(KeyEvent keyEvent) {
        this.list.handlePointer(keyEvent);
        return true;
    }

    /**
     * The scene is set before the list is built, and setupList then sizes the list from bounds.
     */
    public void show() {
        uiManager.setScene(this, true);
        setupList();
    }

    private void setupList() {
        // The list sits under the title bar and stops above the soft key bar; with a height of
        // 320, a 20-pixel title and a 24-pixel soft key bar, it is 276 pixels high.
        Rect listBounds = new Rect(
                0,
                UiKit.titleHeight,
                bounds.width,
                bounds.height - UiKit.softKeyHeight - UiKit.titleHeight);
        // builtinCount is written by buildEntries, so it is only valid once this call returns.
        this.list = new ShortcutList(buildEntries(), this.enabled);
        this.list.editableCount = this.builtinCount;
        this.list.setBounds(listBounds);
    }

    /**
     * Builds a fresh Vector of label and key rows from the fields, in the fixed order saveSettings
     * relies on: row n holds the key for record id n+1.
     */
    private Vector buildEntries() {
        Vector entries = new Vector();

        entries.addElement(new String[]{"Window List", String.valueOf((char) this.windowListKey)});
        entries.addElement(new String[]{"Search", String.valueOf((char) this.searchKey)});
        entries.addElement(new String[]{"Enter URL", String.valueOf((char) this.enterUrlKey)});
        entries.addElement(new String[]{"Open Bookmark", String.valueOf((char) this.openBookmarkKey)});
        entries.addElement(new String[]{"Save as Bookmark", String.valueOf((char) this.saveBookmarkKey)});
        entries.addElement(new String[]{"Open in New Window", String.valueOf((char) this.openNewWindowKey)});
        entries.addElement(new String[]{"Close Current Window", String.valueOf((char) this.closeWindowKey)});
        entries.addElement(new String[]{"Easy Copy", String.valueOf((char) this.easyCopyKey)});
        entries.addElement(new String[]{"Image", String.valueOf((char) this.imageKey)});
        entries.addElement(new String[]{"Reload Image", String.valueOf((char) this.reloadImageKey)});
        entries.addElement(new String[]{"Clear History", String.valueOf((char) this.clearHistoryKey)});
        entries.addElement(new String[]{"Downloads", String.valueOf((char) this.downloadsKey)});
        entries.addElement(new String[]{"Close All Windows", String.valueOf((char) this.closeAllWindowsKey)});
        entries.addElement(new String[]{"Save Image", String.valueOf((char) this.saveImageKey)});

        // builtinCount is taken before the help rows are appended, so it counts only the fourteen
        // built-in rows.
        Vector helpEntries = KeyHandler.buildKeyHelpList();
        this.builtinCount = entries.size();

        for (int i = 0; i < helpEntries.size(); i++) {
            entries.addElement(helpEntries.elementAt(i));
        }
        return entries;
    }

    /**
     * Writes int pairs of id and value: first 0 with the enabled flag, then ids 1 to 22, each read
     * from row id-1 of entries and also copied into its field. Each key is the first character of
     * the row's key string, which setKey keeps one character long. If entries has fewer than 22
     * rows, elementAt throws and the exception is swallowed, so nothing is stored, though fields
     * assigned before that point keep their new values.
     */
    private void saveSettings(Vector entries) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(0);
            dos.writeInt(this.enabled ? 1 : 0);

            this.windowListKey = ((String[]) entries.elementAt(0))[1].charAt(0);
            dos.writeInt(1);
            dos.writeInt(this.windowListKey);

            this.searchKey = ((String[]) entries.elementAt(1))[1].charAt(0);
            dos.writeInt(2);
            dos.writeInt(this.searchKey);

            this.enterUrlKey = ((String[]) entries.elementAt(2))[1].charAt(0);
            dos.writeInt(3);
            dos.writeInt(this.enterUrlKey);

            this.openBookmarkKey = ((String[]) entries.elementAt(3))[1].charAt(0);
            dos.writeInt(4);
            dos.writeInt(this.openBookmarkKey);

            this.saveBookmarkKey = ((String[]) entries.elementAt(4))[1].charAt(0);
            dos.writeInt(5);
            dos.writeInt(this.saveBookmarkKey);

            this.openNewWindowKey = ((String[]) entries.elementAt(5))[1].charAt(0);
            dos.writeInt(6);
            dos.writeInt(this.openNewWindowKey);

            this.closeWindowKey = ((String[]) entries.elementAt(6))[1].charAt(0);
            dos.writeInt(7);
            dos.writeInt(this.closeWindowKey);

            this.easyCopyKey = ((String[]) entries.elementAt(7))[1].charAt(0);
            dos.writeInt(8);
            dos.writeInt(this.easyCopyKey);

            this.imageKey = ((String[]) entries.elementAt(8))[1].charAt(0);
            dos.writeInt(9);
            dos.writeInt(this.imageKey);

            this.reloadImageKey = ((String[]) entries.elementAt(9))[1].charAt(0);
            dos.writeInt(10);
            dos.writeInt(this.reloadImageKey);

            this.clearHistoryKey = ((String[]) entries.elementAt(10))[1].charAt(0);
            dos.writeInt(11);
            dos.writeInt(this.clearHistoryKey);

            this.downloadsKey = ((String[]) entries.elementAt(11))[1].charAt(0);
            dos.writeInt(12);
            dos.writeInt(this.downloadsKey);

            this.closeAllWindowsKey = ((String[]) entries.elementAt(12))[1].charAt(0);
            dos.writeInt(13);
            dos.writeInt(this.closeAllWindowsKey);

            this.saveImageKey = ((String[]) entries.elementAt(13))[1].charAt(0);
            dos.writeInt(14);
            dos.writeInt(this.saveImageKey);

            this.extraKey1 = ((String[]) entries.elementAt(14))[1].charAt(0);
            dos.writeInt(15);
            dos.writeInt(this.extraKey1);

            this.extraKey2 = ((String[]) entries.elementAt(15))[1].charAt(0);
            dos.writeInt(16);
            dos.writeInt(this.extraKey2);

            this.extraKey3 = ((String[]) entries.elementAt(16))[1].charAt(0);
            dos.writeInt(17);
            dos.writeInt(this.extraKey3);

            this.extraKey4 = ((String[]) entries.elementAt(17))[1].charAt(0);
            dos.writeInt(18);
            dos.writeInt(this.extraKey4);

            this.extraKey5 = ((String[]) entries.elementAt(18))[1].charAt(0);
            dos.writeInt(19);
            dos.writeInt(this.extraKey5);

            this.extraKey6 = ((String[]) entries.elementAt(19))[1].charAt(0);
            dos.writeInt(20);
            dos.writeInt(this.extraKey6);

            this.extraKey7 = ((String[]) entries.elementAt(20))[1].charAt(0);
            dos.writeInt(21);
            dos.writeInt(this.extraKey7);

            this.extraKey8 = ((String[]) entries.elementAt(21))[1].charAt(0);
            dos.writeInt(22);
            dos.writeInt(this.extraKey8);

            baos.flush();
            // Stores the whole buffer under record id 65541, the same id loadSettings reads.
            RmsUtil.getPrimaryStore().putBytes(65541, baos.toByteArray(), true);
        } catch (Exception e) {
            // ignored; the streams are closed below
        } finally {
            try {
                dos.close();
            } catch (Exception ignored) {
            }
            try {
                baos.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Leaves the field defaults untouched when no record exists. Otherwise it reads id and value
     * pairs and dispatches on the id, so pair order does not matter and unknown ids are skipped. A
     * short record ends in an exception that is swallowed, keeping whatever was read before it.
     */
    private void loadSettings() {
        byte[] data = RmsUtil.getPrimaryStore().getPayload(65541);
        if (null == data) {
            return;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // Reads at most 22 pairs, one per pass.
            for (int i = 1; i < 23; i++) {
                int id = dis.readInt();
                int value = dis.readInt();
                switch (id) {
                    case 0:
                        this.enabled = value != 0;
                        break;
                    case 1:
                        this.windowListKey = value;
                        break;
                    case 2:
                        this.searchKey = value;
                        break;
                    case 3:
                        this.enterUrlKey = value;
                        break;
                    case 4:
                        this.openBookmarkKey = value;
                        break;
                    case 5:
                        this.saveBookmarkKey = value;
                        break;
                    case 6:
                        this.openNewWindowKey = value;
                        break;
                    case 7:
                        this.closeWindowKey = value;
                        break;
                    case 8:
                        this.easyCopyKey = value;
                        break;
                    case 9:
                        this.imageKey = value;
                        break;
                    case 10:
                        this.reloadImageKey = value;
                        break;
                    case 11:
                        this.clearHistoryKey = value;
                        break;
                    case 12:
                        this.downloadsKey = value;
                        break;
                    case 13:
                        this.closeAllWindowsKey = value;
                        break;
                    case 14:
                        this.saveImageKey = value;
                        break;
                    case 15:
                        this.extraKey1 = value;
                        break;
                    case 16:
                        this.extraKey2 = value;
                        break;
                    case 17:
                        this.extraKey3 = value;
                        break;
                    case 18:
                        this.extraKey4 = value;
                        break;
                    case 19:
                        this.extraKey5 = value;
                        break;
                    case 20:
                        this.extraKey6 = value;
                        break;
                    case 21:
                        this.extraKey7 = value;
                        break;
                    case 22:
                        this.extraKey8 = value;
                        break;
                }
            }
        } catch (Exception e) {
            // ignored; the streams are closed below
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns id and key pairs for the fourteen built-in shortcuts, ordered by key and using the
     * same ids as the record; pairs whose key fails GameCanvas.isNumericKey are left out by
     * insertSorted.
     */
    public Vector getKeyMappings() {
        Vector mappings = new Vector();
        insertSorted(mappings, new int[]{1, this.windowListKey});
        insertSorted(mappings, new int[]{2, this.searchKey});
        insertSorted(mappings, new int[]{3, this.enterUrlKey});
        insertSorted(mappings, new int[]{4, this.openBookmarkKey});
        insertSorted(mappings, new int[]{5, this.saveBookmarkKey});
        insertSorted(mappings, new int[]{6, this.openNewWindowKey});
        insertSorted(mappings, new int[]{7, this.closeWindowKey});
        insertSorted(mappings, new int[]{8, this.easyCopyKey});
        insertSorted(mappings, new int[]{9, this.imageKey});
        insertSorted(mappings, new int[]{10, this.reloadImageKey});
        insertSorted(mappings, new int[]{11, this.clearHistoryKey});
        insertSorted(mappings, new int[]{12, this.downloadsKey});
        insertSorted(mappings, new int[]{13, this.closeAllWindowsKey});
        insertSorted(mappings, new int[]{14, this.saveImageKey});
        return mappings;
    }

    /**
     * Inserts by key, ranking '*' as 92 and '#' as 95, so both sort after the digits 48 to 57 and
     * '*' comes before '#'. The scan runs from the end and inserts just after the last element
     * with a smaller rank, or at the front if none is smaller; a tie goes before the existing
     * equal element. For example, inserting '#' into ['1', '*'] ranks it 95, finds '*' at 92 is
     * smaller, and appends it.
     */
    private void insertSorted(Vector mappings, int[] mapping) {
        int originalKey = mapping[1];
        if (!GameCanvas.isNumericKey(originalKey)) {
            return;
        }

        // '*' is 42 shifted by 50 and '#' is 35 shifted by 60; the loop applies the same ranking
        // to each existing element.
        int keyA = 42 == originalKey ? originalKey + 50 : originalKey;
        if (35 == keyA) {
            keyA += 60;
        }

        for (int i = mappings.size() - 1; i >= 0; i--) {
            int keyB = ((int[]) mappings.elementAt(i))[1];
            int transformedKeyB = 42 == keyB ? keyB + 50 : keyB;
            if (35 == transformedKeyB) {
                transformedKeyB += 60;
            }

            if (transformedKeyB < keyA) {
                mappings.insertElementAt(mapping, i + 1);
                return;
            }
        }
        mappings.insertElementAt(mapping, 0);
    }
}
