/*
 * Keeps the speed-dial entries, eight by default, in a static list shared by every instance. The
 * list is persisted as record set 7 of BookmarkStore, and each entry's snapshot image is kept in
 * an indexed record store keyed by slot. loadDials must run first, because every other static
 * method reads the list it builds. Editing works through an instance: openEditor copies one entry
 * into the name and URL fields, key presses open a MIDP TextBox whose commands write back, and the
 * Save command validates the fields and stores them through updateDial. swapDials moves entries on
 * a two-row grid and keeps a backup, which commitDials restores and resetDials drops.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * 常用入口设置。
 */
public final class SpeedDialScreen extends Screen implements CommandListener {

	/** 正在编辑的常用入口序号 */
	private int editIndex;
	/** 要编辑的常用入口名称 */
	private String nameText;
	/** 要编辑的常用入口 URL */
	private String urlText;
	/** 当前焦点所在的编辑项：0 为名称，1 为 URL */
	private int focusIndex;
	/** 编辑常用入口名称或 URL 时使用的文本框 */
	private TextBox textBox;
	/** 表示“确定”操作的命令 */
	private Command okCommand;
	/** 表示“粘贴”操作的命令 */
	private Command pasteCommand;
	/** 表示“返回”操作的命令 */
	private Command backCommand;
	/** 名称或 URL 为空时的提示对话框 ID */
	private static final int DLG_MISSING_URL;
	/** 0 表示正在编辑，1 表示正在显示提示对话框 */
	private int dialogState;
	public static PageView snapshotStore;
	public static Node snapshotMetaStore;
	/** 已显示编辑提示的次数 */
	private static int tipCount;
	/** 预设的常用入口 URL */
	private static final String[] presetUrls = { "http://m.portal.example",
			"http://in.m.yahoo.com/w/ynews/", "http://m.1mobile.com/?referral=portal",
			ServerGateway.getHostName(), ServerGateway.buildUrl(0),
			ServerGateway.getRootPath() };
	/**
	 * Shared list of SnapshotItem entries; null until loadDials runs, and every entry's slot field
	 * gives its grid position.
	 */
	private static Vector speedDials;
	/**
	 * Deep copy of the list taken by the first swapDials call, so the pre-swap order can be put
	 * back; null when no swap is pending.
	 */
	private static Vector speedDialsBackup;
	/**
	 * Payloads of the eight snapshot records read at the first swapDials call, written back by
	 * commitDials.
	 */
	private static byte[][] snapshotData;

	public SpeedDialScreen() {
		this.nameText = "";
		this.urlText = "";
		this.focusIndex = 0;
		this.textBox = null;
		// OK and Paste use the MIDP OK command type (4) with priorities 0 and 2, while Back uses
		// the BACK type (2).
		this.okCommand = new Command("OK", 4, 0);
		this.pasteCommand = new Command("Paste", 4, 2);
		this.backCommand = new Command("Back", 2, 0);
		this.dialogState = 0;
	}

	/**
	 * Builds the list only once; later calls return at once, so records changed on disk after the
	 * first load are not reread.
	 */
	public static boolean loadDials() {
		if (SpeedDialScreen.speedDials == null) {
			SpeedDialScreen.speedDials = new Vector();
			Vector records;
			// Each element of the loaded vector is the byte array of one entry, as written by
			// saveDials.
			if ((records = BookmarkStore.getInstance().loadVectors((byte) 7)).size() > 0) {
				// An exception on any record ends the loop, and the entries parsed before it stay
				// in the list.
				try {
					for (int speedDialIndex = 0; speedDialIndex < records
							.size(); speedDialIndex++) {
						byte[] bytes = (byte[]) records.elementAt(speedDialIndex);
						ByteArrayInputStream bais = new ByteArrayInputStream(
								bytes);
						DataInputStream dis = new DataInputStream(bais);
						// Field order is url, name, imageUrl, kind, flags, slot, which must match
						// the write order in saveDials.
						SnapshotItem item = new SnapshotItem(dis
								.readUTF(), dis.readUTF(),
								dis.readUTF(), dis.readInt(), dis
										.readInt(), dis.readInt());
						SpeedDialScreen.speedDials.addElement(item);
						dis.close();
						bais.close();
					}
				} catch (Exception e) {
				}
			}
			// An empty result, whether from no records or from a failure on the first one, is
			// replaced by the defaults, which are saved at once.
			if (SpeedDialScreen.speedDials.size() == 0) {
				addDefaultDials(SpeedDialScreen.speedDials);
				saveDials();
			}
		}
		// Always reports success, even when records failed to parse.
		return true;
	}

	/**
	 * Rewrites every entry as its own record and replaces record set 7 as a whole; it expects
	 * loadDials to have created the list.
	 */
	private static void saveDials() {
		int speedDialCount = SpeedDialScreen.speedDials.size();
		try {
			Vector records = new Vector();
			for (int speedDialIndex = 0; speedDialIndex < speedDialCount; speedDialIndex++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				SnapshotItem speedDial = (SnapshotItem) SpeedDialScreen.speedDials
						.elementAt(speedDialIndex);
				dos.writeUTF(speedDial.url);
				dos.writeUTF(speedDial.name);
				dos.writeUTF(speedDial.imageUrl);
				dos.writeInt(speedDial.kind);
				dos.writeInt(speedDial.flags);
				dos.writeInt(speedDial.slot);
				baos.flush();
				dos.close();
				baos.close();
				// ByteArrayOutputStream keeps its buffer after close, so reading the bytes here
				// still yields the full record.
				byte[] sda = baos.toByteArray();
				records.addElement(sda);
			}
			// If any write throws, the trace is printed and the stored records are left as they
			// were.
			BookmarkStore.getInstance().storeVectors((byte) 7, records);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills positions 0 to 2 with the first three preset URLs, so the vector index, the slot field
	 * and the presetUrls index all agree for these.
	 */
	private static void addDefaultDials(Vector speedDials) {
		SnapshotItem item = new SnapshotItem(presetUrls[0], "Portal", "file://ibibo.png", 0, 0, 0);
		speedDials.addElement(item);
		item = new SnapshotItem(presetUrls[1], "Y! News", "file://yahoo.png", 0, 0, 1);
		speedDials.addElement(item);
		item = new SnapshotItem(presetUrls[2], "Brothersoft", "file://microblog.png", 0, 0, 2);
		speedDials.addElement(item);
		item = null;
		// Slots 3 to 7 get empty strings, which addDial treats as free; that gives eight entries
		// in all.
		for (int index = 3; index < 8; index++) {
			item = new SnapshotItem("", "", "", 0, 0, index);
			speedDials.addElement(item);
		}
	}

	/**
	 * Returns the shared list itself, so callers see and make live changes.
	 */
	public static Vector getDials() {
		return SpeedDialScreen.speedDials;
	}

	/**
	 * Blanks every entry whose slot field matches, keeping the entry and its slot so the grid
	 * stays eight long.
	 */
	public static void clearDial(int slot) {
		if (slot >= 0 && slot < 8) {
			for (int index = 0; index < SpeedDialScreen.speedDials.size(); index++) {
				SnapshotItem item;
				if ((item = (SnapshotItem) SpeedDialScreen.speedDials
						.elementAt(index)).slot == slot) {
					item.url = "";
					item.name = "";
					item.imageUrl = "";
				}
			}
		}
		// Saving and the first-page refresh run even when the slot is out of range and nothing
		// changed.
		saveDials();
		MainController.getInstance().refreshFirstPage();
	}

	/**
	 * Fills the first free entry, meaning one with a null or empty URL, and gives it the default
	 * image; e.g. with slots 0 to 2 taken, slot 3 is used.
	 */
	public static boolean addDial(String url, String title) {
		// Scans exactly eight positions, so the list must hold at least eight entries; false means
		// every one is occupied.
		for (int i = 0; i < 8; i++) {
			SnapshotItem slot;
			if ((slot = (SnapshotItem) SpeedDialScreen.speedDials.elementAt(i)).url == null
					|| slot.url.equals("")) {
				slot.url = url;
				slot.name = title;
				slot.imageUrl = "file://default.png";
				saveDials();
				MainController.getInstance().refreshFirstPage();
				return true;
			}
		}
		return false;
	}

	/**
	 * Overwrites URL and title of the entry at the vector position given by slot, which equals the
	 * slot field for the default layout.
	 */
	private static boolean updateDial(String url, String title, String image, int slot) {
		if (slot >= 0 && slot <= 7) {
			SnapshotItem slotItem = (SnapshotItem) SpeedDialScreen.speedDials
					.elementAt(slot);
			slotItem.url = url;
			slotItem.name = title;
			// An existing image, such as a saved snapshot path, is kept; only a missing image gets
			// the default file.
			if (slotItem.imageUrl == null || slotItem.imageUrl.equals("")) {
				slotItem.imageUrl = "file://default.png";
			}
			saveDials();
			MainController.getInstance().refreshFirstPage();
			return true;
		}
		return false;
	}

	/**
	 * Here index is a vector position; the name and URL are copied, so nothing changes in the list
	 * until Save.
	 */
	public final void openEditor(int index) {
		this.editIndex = index;
		SnapshotItem slotItem = (SnapshotItem) SpeedDialScreen.speedDials
				.elementAt(this.editIndex);
		this.nameText = slotItem.name;
		this.urlText = slotItem.url;
		this.uiManager.setScene(this, true);
	}

	/**
	 * Draws the title bar, two labelled fields with a focus frame on the selected one, and a
	 * wrapped grey help text; y advances down the screen from below the title bar.
	 */
	public final void paintContent(Graphics graphics) {
		graphics.setColor(ColorTheme.palette[0]);
		graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
		String titleText = "Edit Speed Dial";
		UiKit.drawTitleBar("Edit Speed Dial", 0, 0, this.bounds.width,
				UiKit.ALIGN_CENTER, graphics);
		graphics.setColor(ColorTheme.palette[0]);
		graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
		UiKit.drawTitleBar(titleText, 0, 0, this.bounds.width, UiKit.ALIGN_CENTER,
				graphics);
		graphics.setFont(TextRenderer.smallFont);
		int rowHeight = TextRenderer.boldFont.getHeight();
		int titleHeight = UiKit.titleHeight;
		int fieldHeight = rowHeight + 2;
		graphics.setColor(ColorTheme.palette[1]);
		String nameLabel = "Speed Dial Name";
		TextRenderer.drawString("Speed Dial Name", 6, titleHeight, 20,
				graphics);
		titleHeight += fieldHeight + 4;
		// Leaves a 6-pixel left margin and more on the right; e.g. a 176-pixel screen gives fields
		// 158 wide.
		int fieldWidth = this.bounds.width - 8 - 10;
		String name;
		UiKit.drawTextField(name = this.nameText, TextRenderer.smallFont,
				6, titleHeight, fieldWidth, fieldHeight, name.length(), false,
				false, true, false, null, graphics);
		if (this.focusIndex == 0) {
			UiKit.drawFocusFrame(6, titleHeight, fieldWidth, fieldHeight, graphics);
		}
		titleHeight += fieldHeight + 8;
		graphics.setColor(ColorTheme.palette[1]);
		String urlLabel = "Speed Dial URL";
		TextRenderer.drawString("Speed Dial URL", 6, titleHeight, 20,
				graphics);
		String url = this.urlText;
		titleHeight += fieldHeight + 4;
		UiKit.drawTextField(url, TextRenderer.smallFont, 6,
				titleHeight, fieldWidth, fieldHeight, url.length(),
				false, false, true, false, null, graphics);
		if (this.focusIndex == 1) {
			UiKit.drawFocusFrame(6, titleHeight, fieldWidth, fieldHeight, graphics);
		}
		// 按可用宽度把提示文字拆分成多行，记录每行起始字符位置
		Vector lineStarts = new Vector();
		// Wraps the hint by hand: each entry in lineStarts is the index of the first character of
		// a line.
		char[] hintChars = "To add speed dials, Press 5 when the cursor is on the page title; or enter Menu in Bookmark or History Management page. "
				.toCharArray();
		// The running width starts at the 6-pixel margin, so it is compared against the field
		// width in the same coordinates.
		int lineWidth = 6;
		lineStarts.addElement(new Integer(0));
		for (int charIndex = 0; charIndex < hintChars.length; charIndex++) {
			int charWidth = FontWidthCache.charWidth(TextRenderer.smallFont,
					hintChars[charIndex]);
			// A character that would pass the field width starts a new line at its own index; e.g.
			// with width 158, a character that would take the line to 160 begins the next line.
			if (lineWidth + charWidth <= fieldWidth) {
				lineWidth += charWidth;
			} else {
				lineWidth = 6;
				lineStarts.addElement(new Integer(charIndex));
			}
		}
		titleHeight += fieldHeight + 8;
		graphics.setColor(7566195);
		graphics.setFont(TextRenderer.smallFont);
		int lineStart = 0;
		int lineEnd = 0;
		for (int lineIndex = 0; lineIndex < lineStarts.size(); lineIndex++) {
			lineStart = ((Integer) lineStarts.elementAt(lineIndex)).intValue();
			// Each line ends one character before the next line starts; the last line ends at the
			// final character.
			if (lineIndex + 1 < lineStarts.size()) {
				lineEnd = ((Integer) lineStarts.elementAt(lineIndex + 1))
						.intValue() - 1;
			} else {
				lineEnd = hintChars.length - 1;
			}
			graphics.drawString(String.valueOf(hintChars, lineStart, lineEnd
					- lineStart + 1), 6, titleHeight, 20);
			titleHeight += TextRenderer.smallFont.getHeight();
		}
	}

	protected final void openMenu() {
	}

	/**
	 * While editing, the soft keys are Save (168) and Back (169); while the empty-field dialog is
	 * up, only Back (170) shows, and it dismisses the dialog.
	 */
	protected final void layoutContent() {
		if (this.dialogState == 0) {
			super.leftItem = new MenuItem2("Save", 168, this, 0);
			super.rightItem = new MenuItem2("Back", 169, this, 0);
			return;
		}
		if (this.dialogState == 1) {
			super.leftItem = null;
			super.rightItem = new MenuItem2("Back", 170, this, 0);
		}
	}

	/**
	 * Game actions 1 and 6 both move focus; with two fields, adding one modulo 2 reaches the other
	 * field from either side.
	 */
	protected final boolean handleKeyEvent(KeyEvent evt) {
		switch (evt.gameAction) {
		case 1: // 上
			this.focusIndex = (this.focusIndex + 1) % 2;
			this.onError();
			break;
		case 6: // 下
			this.focusIndex = (this.focusIndex + 1) % 2;
			this.onError();
			break;
		case 8: // 编辑
			if (this.focusIndex == 0) {
				this.openTextBox("Speed Dial Name", this.nameText, 256, 0);
			} else if (this.focusIndex == 1) {
				// An empty URL is prefilled with the scheme, and that prefix stays in urlText even
				// if the box is then cancelled.
				if (this.urlText == null || this.urlText.equals("")) {
					this.urlText = "http://";
				}
				this.openTextBox("Speed Dial URL", this.urlText, 256, 0);
			}
			break;
		}
		// Every key is reported as handled, including keys with no case.
		return true;
	}

	/**
	 * OK copies the box text into whichever field has focus and returns to this screen; Back
	 * returns without copying; Paste stays in the box.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command.equals(this.okCommand)) {
			if (this.focusIndex == 0) {
				this.nameText = this.textBox.getString();
			} else if (this.focusIndex == 1) {
				this.urlText = this.textBox.getString();
			}
			this.uiManager.setScene(this, false);
		} else if (command.equals(this.backCommand)) {
			this.uiManager.setScene(this, false);
		} else if (command.equals(this.pasteCommand)) {
			// A result of -1 from the inserter means the text did not fit, which is reported with
			// an error alert.
			if (TextInserter.insertPendingText(this.textBox) == -1) {
				this.uiManager.showAlert(new Alert("Error",
						"Content is too long", null, AlertType.ERROR));
			}
		}
	}

	/**
	 * Shows a fresh TextBox each time, with this screen as its listener, so commandAction sees its
	 * commands.
	 */
	private void openTextBox(String title, String text, int maxSize, int constraints) {
		// The box always holds at most 256 characters, and constraint 0 is the MIDP ANY input
		// mode.
		this.textBox = new TextBox(title, text, 256, 0);
		this.textBox.addCommand(this.okCommand);
		// Paste is offered only while TextInserter reports active.
		if (TextInserter.isActive()) {
			this.textBox.addCommand(this.pasteCommand);
		}
		this.textBox.addCommand(this.backCommand);
		this.textBox.setCommandListener(this);
		this.uiManager.showScreen(this.textBox, false);
	}

	/**
	 * The superclass handles the command first, then the editor-specific ids.
	 */
	public final void handleCommand(int commandId, int arg2) {
		super.handleCommand(commandId, arg2);
		switch (commandId) {
		case 168:
			if (this.nameText == null || this.nameText.equals("")) {
				// Save is only offered in state 0, so the toggle moves to state 1 and the soft
				// keys switch to the dialog's Back.
				this.dialogState = (this.dialogState + 1) % 2;
				this.dialog.show("Speed Dial Name can not be left empty. ", 2,
						SpeedDialScreen.DLG_MISSING_URL, true);
			} else if (this.urlText == null || this.urlText.equals("")) {
				this.dialogState = (this.dialogState + 1) % 2;
				this.dialog.show("Speed Dial URL can not be left empty. ", 2,
						SpeedDialScreen.DLG_MISSING_URL, true);
			} else {
				// Both fields are non-empty here, so the entry at editIndex is overwritten and
				// saved before leaving the editor.
				updateDial(this.urlText, this.nameText, null, this.editIndex);
				this.uiManager.restoreScreen();
			}
			break;
		case 169:
			this.uiManager.restoreScreen();
			break;
		case 170:
			this.dialog.clear();
			// Toggles back from 1 to 0, restoring the Save and Back keys.
			this.dialogState = (this.dialogState + 1) % 2;
			break;
		}
	}

	/**
	 * Drops the pre-swap backup and snapshot copies and saves the list as it now is, so swaps made
	 * since the backup stay.
	 */
	public static void resetDials() {
		SpeedDialScreen.speedDialsBackup = null;
		SpeedDialScreen.snapshotData = null;
		saveDials();
	}

	/**
	 * Replaces the list with the backup taken by the first swapDials call and writes the saved
	 * snapshot payloads back, undoing swaps made since; it expects swapDials to have run since the
	 * last reset.
	 */
	public static void commitDials() {
		SpeedDialScreen.speedDials = SpeedDialScreen.speedDialsBackup;
		SpeedDialScreen.speedDialsBackup = null;
		if (SpeedDialScreen.snapshotData != null) {
			IndexedRecordStore store;
			if ((store = new IndexedRecordStore()).open("mttsnapshot",
					true)) {
				// Record ids are a fixed base plus the slot, the same mapping used by swapDials
				// and loadSnapshot.
				for (int i = 0; i < 8; i++) {
					byte[] bytes = SpeedDialScreen.snapshotData[i];
					int recordId = i + 2097153;
					store.putBytes(recordId, bytes, true);
				}
			}
			SpeedDialScreen.snapshotData = null;
		}
		MainController.getInstance().refreshFirstPage();
	}

	/**
	 * Swaps the entry at index with its neighbour in the given direction and returns the
	 * neighbour's index.
	 */
	public static int swapDials(int index, int direction) {
		// Only the first swap after a reset or commit copies the list, so the backup holds the
		// state from before all of these swaps.
		if (SpeedDialScreen.speedDialsBackup == null) {
			SpeedDialScreen.speedDialsBackup = new Vector(
					SpeedDialScreen.speedDials.size());
			for (int i = 0; i < SpeedDialScreen.speedDials.size(); i++) {
				SnapshotItem speedDial = (SnapshotItem) SpeedDialScreen.speedDials
						.elementAt(i);
				SnapshotItem copy = new SnapshotItem(speedDial.url,
						speedDial.name, speedDial.imageUrl, speedDial.kind,
						speedDial.flags, speedDial.slot);
				SpeedDialScreen.speedDialsBackup.addElement(copy);
			}
		}
		// Snapshot records for all eight slots are read once, at the same moment as the list copy.
		if (SpeedDialScreen.snapshotData == null) {
			SpeedDialScreen.snapshotData = new byte[8][];
			IndexedRecordStore backupStore;
			if ((backupStore = new IndexedRecordStore()).open("mttsnapshot",
					true)) {
				for (int i = 0; i < 8; i++) {
					SpeedDialScreen.snapshotData[i] = backupStore.getPayload(i + 2097153);
				}
			}
		}
		int target = 0;
		// Treats positions as a 2 by 4 grid with wrap-around: up and down move by 4, left and
		// right by 1, modulo 8; e.g. index 1 up gives 5, index 0 left gives 7, and index 7 right
		// gives 0. Any other direction gives target 0.
		switch (direction) {
		case 1: // 上
			target = (index + 8 - 4) % 8;
			break;
		case 2: // 左
			target = (index + 8 - 1) % 8;
			break;
		case 5: // 右
			target = (index + 1) % 8;
			break;
		case 6: // 下
			target = (index + 4) % 8;
			break;
		default:
			break;
		}
		SnapshotItem first = (SnapshotItem) SpeedDialScreen.speedDials
				.elementAt(index);
		SnapshotItem second = (SnapshotItem) SpeedDialScreen.speedDials
				.elementAt(target);
		// Only URL, name and image are exchanged; the slot fields stay put, so each entry keeps
		// its grid position.
		String swap = first.url;
		first.url = second.url;
		second.url = swap;
		swap = first.name;
		first.name = second.name;
		second.name = swap;
		swap = first.imageUrl;
		first.imageUrl = second.imageUrl;
		second.imageUrl = swap;
		byte[] firstImage = null;
		byte[] secondImage = null;
		IndexedRecordStore store = new IndexedRecordStore();
		// 快照图片跟随入口移动到新位置对应的记录
		if (first.imageUrl != null && first.imageUrl.startsWith("file://rms")) {
			// Reads the old slot from the last character alone, which works because slots are the
			// single digits 0 to 7.
			int oldSlot = Integer.parseInt(first.imageUrl
					.substring(first.imageUrl.length() - 1));
			if (store.open("mttsnapshot", true)) {
				firstImage = store.getPayload(oldSlot + 2097153);
			}
			first.imageUrl = new StringBuffer("file://rms/mttsnapshot/")
					.append(first.slot).toString();
		}
		if (second.imageUrl != null && second.imageUrl.startsWith("file://rms")) {
			int oldSlot = Integer.parseInt(second.imageUrl
					.substring(second.imageUrl.length() - 1));
			if (store.open("mttsnapshot", true)) {
				secondImage = store.getPayload(oldSlot + 2097153);
			}
			second.imageUrl = new StringBuffer("file://rms/mttsnapshot/")
					.append(second.slot).toString();
		}
		// Both images are read before either write, so swapping two snapshots does not overwrite
		// one before it is copied.
		if (firstImage != null) {
			store.putBytes(2097153 + first.slot, firstImage, true);
		}
		if (secondImage != null) {
			store.putBytes(2097153 + second.slot, secondImage, true);
		}
		return target;
	}

	/**
	 * Returns the snapshot payload for a slot, or null when the record store cannot be opened.
	 */
	public static byte[] loadSnapshot(int slot) {
		IndexedRecordStore store;
		if ((store = new IndexedRecordStore()).open("mttsnapshot",
				true)) {
			return store.getPayload(slot + 2097153);
		} else {
			return null;
		}
	}

	/**
	 * For a URL that matches a saved entry, stores the current Browser.serializeSettings bytes as
	 * that slot's snapshot and points the entry's image at it.
	 */
	public static void saveSnapshotFor(String url) {
		boolean putImageRms = false;
		int putImageSlot = -1;
		String fullUrl = url;
		if (url != null && !url.equalsIgnoreCase("")) {
			// The comparison ignores case; a null or empty URL skips the preset check.
			for (int i = 0; i < SpeedDialScreen.presetUrls.length; i++) {
				if (fullUrl.equalsIgnoreCase(SpeedDialScreen.presetUrls[i])) {
					putImageSlot = i;
					break;
				}
			}
		}
		// 预设 URL
		if (putImageSlot >= 0 && putImageSlot < 8) {
			// A preset URL returns here, since its index is at most 5 and so always below 8.
			return;
		}
		// 已添加的入口
		for (int dialIndex = 0; dialIndex < SpeedDialScreen.speedDials.size(); dialIndex++) {
			// Every matching entry is handled, so duplicate URLs each get their own snapshot
			// record.
			SnapshotItem slotItem;
			if ((slotItem = (SnapshotItem) SpeedDialScreen.speedDials
					.elementAt(dialIndex)).url.equalsIgnoreCase(url)) {
				byte[] rms = null;
				rms = Browser.getInstance()
						.serializeSettings();
				putImageSlot = dialIndex;
				// 保存快照数据
				byte[] imageBytes = rms;
				IndexedRecordStore imageRecord = null;
				imageRecord = new IndexedRecordStore();
				if (imageRecord.open("mttsnapshot", true) && imageBytes != null) {
					imageRecord.putBytes(putImageSlot + 2097153, imageBytes, true);
				}
				slotItem = (SnapshotItem) SpeedDialScreen.speedDials
						.elementAt(putImageSlot);
				putImageRms = false;
				// Only an entry whose image was a plain file, not empty and not already a snapshot
				// path, sets the refresh flag.
				if (slotItem.imageUrl == null || slotItem.imageUrl.equals("")
						|| slotItem.imageUrl.startsWith("file://rms")) {
				} else {
					putImageRms = true;
				}
				// An entry with no image keeps none, so its snapshot bytes are stored but not
				// linked or saved in the list.
				if (slotItem.imageUrl != null && !slotItem.imageUrl.equals("")) {
					slotItem.imageUrl = new StringBuffer(
							"file://rms/mttsnapshot/").append(putImageSlot)
							.toString();
					saveDials();
				}
				if (putImageRms) {
					MainController.getInstance().refreshFirstPage();
				}
			}
		}
	}

	/**
	 * Shows the edit hint at most three times while the class stays loaded; the key named depends
	 * on whether Settings is loaded.
	 */
	public static void showEditHint() {
		if (tipCount < 3) {
			if (Settings.getInstance().isLoaded()) {
				GameCanvas.getInstance().showMessageAt(
						"Press 5 to edit", 3000L, -1, -1, true);
			} else {
				GameCanvas.getInstance().showMessageAt(
						"Press 1 to edit", 3000L, -1, -1, true);
			}
			tipCount++;
		}
	}

	static {
		// Takes a program-wide id for the empty-field dialog when the class is loaded.
		DLG_MISSING_URL = IdGenerator.nextId();
		tipCount = 0;
	}
}
