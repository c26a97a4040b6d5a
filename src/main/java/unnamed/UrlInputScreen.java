/*
 * URL entry screen with an input field, a suggestion dropdown and a recent-history list that is
 * saved in the primary record store. The mode field (0 field, 1 suggestions, 2 history) and
 * selectedIndex decide which part the key, pointer and paint code act on, and setMode keeps them
 * consistent. onExit rebuilds the suggestions from the typed text, download entries, bookmarks,
 * history and recent URLs. The Open command (63) normalizes the text and either opens it in the
 * window, moving it to the front of the recent list and saving that list, or sends the typed text
 * to search. layout must run before layoutHistory and painting, since both read listArea.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class UrlInputScreen extends Screen implements CommandListener2, CommandListener {
  /**
   * Each row is the small font height plus 4 px padding, and the input-mode badge is as wide as
   * "ABC" plus 2 px.
   */
  private static final int fontHeight = TextRenderer.smallFont.getHeight();
  private static final int rowHeight = fontHeight + 4;
  private static final int modeWidth = TextRenderer.smallFont.stringWidth("ABC") + 2;
  private PickerListener picker;
  /**
   * Content rectangle between the title bar and the soft-key bar, rebuilt by layout.
   */
  private Rect listArea;
  private int mode = 0;
  /**
   * Whenever onExit rebuilds this list, index 0 is the "Search: " entry, which selection code
   * treats as a search request rather than text to copy.
   */
  private Vector suggestions;
  private boolean suggestionsEnabled = true;
  /**
   * Set whenever the picker consumes a key; onExit clears timeoutFlag and restarts this timer once
   * 2 s pass with the field focused.
   */
  private long idleSince;
  private boolean timeoutFlag;
  /**
   * -1 while the field has focus (mode 0), otherwise the highlighted row in the suggestion or
   * history list.
   */
  private int selectedIndex = -1;
  /**
   * Ellipsized copies parallel to suggestions; null hides the dropdown.
   */
  private String[] wrappedSuggestions;
  /**
   * Most recent first; Open trims it to 10 entries after inserting.
   */
  private Vector recentUrls = new Vector();
  /**
   * Ellipsized copies of only the leading recent URLs that fit on screen, so it can be shorter
   * than recentUrls.
   */
  private String[] wrappedHistory = null;
  private MainController controller = MainController.getInstance();
  private int windowId;
  private TextBox textBox = new TextBox("Input", "", 512, 0);
  private Command completeCommand = new Command("Complete", 1, 1);
  private Command backCommand = new Command("Back", 2, 1);

  public final void onExit() {
    super.onExit();
    this.onError();
    if (this.picker == null) {
      return;
    }

    long elapsed;
    // The timer check only resets idleSince and timeoutFlag; the suggestion rebuild below runs
    // either way.
    if ((this.picker.isFocused()) && ((elapsed = System.currentTimeMillis() - this.idleSince) > 2000L) && (this.timeoutFlag)) {
      this.timeoutFlag = false;
      this.idleSince = System.currentTimeMillis();
    }

    String text;
    // A null text leaves the previous suggestions in place.
    if ((text = this.picker.getText()) == null) {
      return;
    }

    // The raw text is offered first as a search entry, before any scheme is added.
    Vector candidates;
    (candidates = new Vector()).addElement(new StringBuffer().append("Search: ").append(text).toString());
    if ((!text.startsWith("http://")) && (!"http://".startsWith(text)) && (!"hotpre://".startsWith(text)) && (!"dttp://".startsWith(text)) && (!"https://".startsWith(text))) {
      text = new StringBuffer().append("http://").append(text).toString();
    }

    if (text.length() < 8) {
      return;
    }

    if (text.endsWith(".")) {
      candidates.addElement(new StringBuffer().append(text).append("com").toString());
      candidates.addElement(new StringBuffer().append(text).append("in").toString());
      candidates.addElement(new StringBuffer().append(text).append("com.in").toString());
      candidates.addElement(new StringBuffer().append(text).append("net").toString());
      candidates.addElement(new StringBuffer().append(text).append("org").toString());
    }
    if (text.equals("http://w")) {
      candidates.addElement("http://wap.");
      candidates.addElement("http://www.");
    }

    // Sources are searched in a fixed order: downloads, bookmarks, history, then recent URLs, all
    // sharing one target list and its size cap.
    if (this.suggestionsEnabled) {
      String host = "";
      if (text.startsWith("http://")) {
        host = text.substring("http://".length());
      }

      Vector bookmarks = BookmarkScreen.getBookmarks();
      Vector history = HistoryScreen.getHistory();

      Vector downloads;
      if ((downloads = DownloadHistory.getEntries()) != null) {
        addSuggestions(downloads, candidates, host, text, 2);
      }

      if (bookmarks != null) {
        addSuggestions(bookmarks, candidates, host, text, 1);
      }

      if (history != null) {
        addSuggestions(history, candidates, host, text, 1);
      }

      if (this.recentUrls != null) {
        addSuggestions(this.recentUrls, candidates, host, text, 3);
      }
    }

    this.suggestions = candidates;

    // The wrapped array is rebuilt to the same length as suggestions; paintContent draws the
    // dropdown only when both lengths match.
    this.wrappedSuggestions = new String[this.suggestions.size()];
    for (int i = 0; i < this.wrappedSuggestions.length; i++) {
      int maxWidth = this.picker.getBounds().width - 6;
      this.wrappedSuggestions[i] = UiUtils.ellipsize((String)this.suggestions.elementAt(i), TextRenderer.smallFont, maxWidth);
    }
  }

  // kind: 1 = String[] entry holding the URL at index 1, 2 = FileInfo, 3 = plain String
  private static void addSuggestions(Vector source, Vector target, String host, String url, int kind)
  {
    // The loop runs only while the target holds 7 or fewer entries and adds at most one per pass,
    // so it never grows the target past 8.
    for (int i = 0; (i < source.size()) && (target.size() <= 7); i++) {
      String entry = "";
      switch (kind) {
      case 1:
        entry = ((String[])source.elementAt(i))[1];
        break;
      case 2:
        entry = ((FileInfo)source.elementAt(i)).value;
        break;
      case 3:
        entry = (String)source.elementAt(i);
      }

      if ((entry.startsWith(url)) && (!url.equals(entry)) && (target.indexOf(entry) < 0))
        target.addElement(entry);
      else if ((entry.startsWith(host)) && (!entry.equals(host)) && (target.indexOf(host) < 0))
        target.addElement(new StringBuffer().append("http://").append(host).toString());
    }
  }

  public UrlInputScreen(int windowId)
  {
    this.windowId = windowId;
    // The picker must exist before layout, which positions it.
    this.picker = new PickerListener("", 512, PickerListener.DEFAULT_MODE);
    this.picker.setFont(TextRenderer.smallFont);
    this.picker.setEnabled(PlatformInfo.initialized);
    layout();
    this.picker.setActive(true);
    this.picker.setText("");
    this.selectedIndex = -1;
    this.suggestions = new Vector();
    this.recentUrls = new Vector();
    // Filled from the record store after the Vector above is recreated.
    loadHistory();
  }

  public final void layout()
  {
    super.layout();
    // Row 0 of this area holds the "Enter URL: " label, so the field is placed one row down and
    // inset 4 px on each side.
    this.listArea = new Rect(this.bounds.x, this.bounds.y + UiKit.titleHeight, this.bounds.width, this.bounds.height - UiKit.titleHeight - UiKit.softKeyHeight);

    this.picker.setPosition(this.listArea.x + 4, this.listArea.y + rowHeight, this.listArea.width - 8);
  }

  public final void show()
  {
    // The history is re-wrapped on every show so the row count matches the current list size and
    // bounds.
    layoutHistory();
    this.idleSince = System.currentTimeMillis();
    this.uiManager.setScene(this, true);
  }

  public final void onHide()
  {
    this.uiManager.restoreScreen();
  }

  public final void onEnter()
  {
    this.uiManager.resume();
  }

  public final void syncBounds()
  {
    super.syncBounds();
    this.uiManager.pause();
  }

  public static void openStart()
  {
    // Writes a count of 0 and a null payload, which clears the history-present flag without
    // needing a screen instance.
    writeRecords(0, null);
  }

  private void layoutHistory()
  {
    Image icon = StringUtil.loadImage("/miniIcon.png");
    int iconSize = 0;
    if (icon != null) {
      iconSize = icon.getHeight();
    }
    int freeHeight;
    // Free height is the area minus the label row, the "Recent History" header row, the field and
    // a 2 px gap; e.g. height 200, rowHeight 16, field 20 gives 146 / 16 = 9 rows, capped at the
    // list size.
    int rows = Math.min((freeHeight = this.listArea.height - (rowHeight << 1) - this.picker.getBounds().height - 2) / rowHeight, this.recentUrls.size());

    this.wrappedHistory = new String[rows];
    for (int i = 0; i < rows; i++) {
      // Leaves 12 px of margin plus the icon's height, which is also used as its width.
      int maxWidth = this.listArea.width - 12 - iconSize;
      this.wrappedHistory[i] = UiUtils.ellipsize((String)this.recentUrls.elementAt(i), TextRenderer.smallFont, maxWidth);
    }
  }

  /**
   * Each item carries the command id handled by handleCommand and a state of 0 or 2.
   */
  protected final void openMenu()
  {
    super.activeMenu = new PopupMenu(0);
    int openState = 0;
    String text = this.picker.getText().trim();
    // Open gets state 2 when not in history mode and the trimmed text is not a valid http URL.
    if ((this.mode != 2) && (!UrlHelper.isValidHttpUrl(text))) {
      openState = 2;
    }
    super.activeMenu.addItem(new MenuItem2("Open", 63, this, openState));
    int pasteState = 0;
    if ((TextInserter.getPendingText() == null) || (TextInserter.getPendingText().length() == 0)) {
      pasteState = 2;
    }
    super.activeMenu.addItem(new MenuItem2("Paste", 66, this, pasteState));
    int editState = 0;
    // Copy and Clear Input share one state: 2 when the field is empty or the history list has
    // focus.
    if ((text == null) || (text.length() == 0) || (this.mode == 2)) {
      editState = 2;
    }
    super.activeMenu.addItem(new MenuItem2("Copy", 65, this, editState));
    super.activeMenu.addItem(new MenuItem2("Clear Input", 64, this, editState));
    int deleteState = 0;
    if (this.recentUrls.size() == 0) {
      deleteState = 2;
    }
    super.activeMenu.addItem(new MenuItem2("Delete", 188, this, deleteState));
    super.activeMenu.addItem(new MenuItem2("Back", 67, this, 0));
  }

  private static void drawHistoryRow(String text, int x, int y, int height, Graphics graphics)
  {
    int textX = x;
    Image icon;
    if ((icon = StringUtil.loadImage("/miniIcon.png")) != null) {
      int iconSize = icon.getHeight();

      // The icon and text are centred vertically in the row, e.g. a 16 px row and a 10 px icon put
      // the icon at y + 3.
      int iconY = y + (height - iconSize) / 2;

      // Anchor 20 is TOP|LEFT in MIDP's Graphics constants.
      UiUtils.drawAligned(icon, x, iconY, 0, 0, iconSize, iconSize, 20, graphics);
      textX = x + iconSize;
    }
    textX += 4;
    int textY = y + (height - fontHeight) / 2;
    TextRenderer.drawString(text, textX, textY, 20, graphics);
  }

  protected final boolean handlePointerEvent(KeyEvent event)
  {
    if (this.picker.isPopupOpen()) {
      // While the popup keyboard is open, it receives all pointer events.
      this.picker.keyboard.handlePointer(event);
      return true;
    }

    if (260 == event.getType()) {
      // For pointer events the code and gameAction fields carry the x and y of the tap.
      if (this.picker.getBounds().contains(event.code, event.gameAction)) {
        // A tap on the field first returns focus from a list; a tap while the field already has
        // focus opens the native text box.
        if (this.mode != 0)
          setMode(0);
        else
          openInputBox();
      }
      else {
        // listTop is the y just under the field, where paintContent draws both the dropdown and
        // the "Recent History" header.
        int listTop = this.listArea.y + rowHeight + this.picker.getBounds().height + 2;

        if (event.gameAction > listTop) {
          int row = (event.gameAction - listTop) / rowHeight;

          // With suggestions shown, row 0 starts a search and the next rows copy a suggestion;
          // taps below the last suggestion fall through to the history mapping.
          if ((this.wrappedSuggestions != null) && (this.wrappedSuggestions.length > 0)) {
            if (row == 0) {
              this.uiManager.restoreScreen();
              this.controller.openSearchUrl(this.picker.getText().trim());
              this.uiManager.restoreScreen(); return true;
            }
            if (row < this.wrappedSuggestions.length) {
              this.picker.setText((String)this.suggestions.elementAt(row));
              return true;
            }
          }

          // One is subtracted to skip the header row; e.g. with rowHeight 16 a tap at listTop + 20
          // gives row 1, then 0, the first recent URL.
          if (--row >= 0) {
            if ((this.wrappedHistory != null) && (this.wrappedHistory.length > 0)) {
              if (row < this.wrappedHistory.length) {
                this.picker.setText((String)this.recentUrls.elementAt(row));
                setMode(0);
              }
            }
            else if (row == 0) {
              this.picker.setText("http://m.home.example");
              setMode(0);
            }
          }
        }

      }

    }

    return true;
  }

  private void handleKeyPress(int keyCode)
  {
    if (this.picker.isFocused()) {
      // An empty field hides the dropdown before the key is handled.
      if (this.picker.getLength() == 0)
        this.wrappedSuggestions = null;
      // The right key on an empty field leaves the screen; otherwise the picker gets the key
      // first, and a consumed key restarts the idle timer.
      if ((this.picker.getLength() <= 0) && (this.uiManager.isRightKey(keyCode))) {
        this.uiManager.restoreScreen();
      }
      else if (this.picker.handleKey(keyCode)) {
        this.idleSince = System.currentTimeMillis();
        this.timeoutFlag = true;
        return;
      }
    }

    int gameAction = this.uiManager.getGameAction(keyCode);
    // Numeric keys only reactivate the picker here.
    if (GameCanvas.isNumericKey(keyCode)) {
      this.picker.setActive(true);
      return;
    }
    // Game action 8 opens the native text box when PlatformInfo.initialized is set; otherwise it
    // runs the Open command directly.
    if (gameAction == 8) {
      if (PlatformInfo.initialized)
        openInputBox();
      else {
        handleCommand(63, -1);
      }return;
    }
    if (gameAction != 1) {
      // Game action 6 moves focus into the suggestions if any exist, else into the history list,
      // with row 0 selected.
      if (gameAction == 6) {
        this.picker.setActive(false);
        this.selectedIndex = 0;
        if ((this.wrappedSuggestions != null) && (this.wrappedSuggestions.length > 0))
          setMode(1);
        else
          setMode(2);
      }
    }
  }

  // 0 = input field, 1 = suggestion list, 2 = history list
  private void setMode(int newMode)
  {
    // Modes 1 and 2 both deactivate the picker and select row 0; mode 0 clears the selection to
    // -1.
    if (newMode == 0) {
      this.selectedIndex = -1;
      this.picker.setActive(true);
    } else if (newMode == 2) {
      this.picker.setActive(false);
      this.selectedIndex = 0;
    }
    else if (newMode == 1) {
      this.picker.setActive(false);
      this.selectedIndex = 0;
    }
    this.mode = newMode;
  }

  public final void handleCommand(int commandId, int arg)
  {
    // The base class sees every command first; only 101 and 188 reach the onError call at the end,
    // and every other case returns early.
    super.handleCommand(commandId, arg);
    switch (commandId) {
    case 101:
      this.picker.commitSelection();
      break;
    case 102:
      this.picker.keyboard.active = false;
      this.onError();
      return;
    case 95:
      this.wrappedSuggestions = null;
      setMode(0);
      return;
    case 94:
      // Row 0 is the search entry, so it searches the trimmed field text instead of copying it.
      if (this.selectedIndex == 0) {
        this.uiManager.restoreScreen();
        this.controller.openSearchUrl(this.picker.getText().trim());
        return;
      }
      this.picker.setText((String)this.suggestions.elementAt(this.selectedIndex));
      setMode(0);
      return;
    case 67:
      this.uiManager.restoreScreen();
      return;
    case 66:
      StringBuffer buffer = new StringBuffer(this.picker.getText());
      int cursor = this.picker.getCursor();
      String pasted = TextInserter.getPendingText();
      // Carriage returns and line feeds become spaces so pasted text stays on one line.
      String withoutReturns = pasted.replace('\r', ' ');
      String singleLine = withoutReturns.replace('\n', ' ');
      // Text is inserted at the cursor, or appended when the cursor is at or past the end, and
      // then cut to the picker's maximum length.
      if (cursor >= buffer.length())
        buffer.append(singleLine);
      else {
        buffer.insert(cursor, singleLine);
      }
      int maxLength = this.picker.getMaxLength();
      if (buffer.length() > maxLength) {
        buffer.setLength(maxLength);
      }
      this.picker.setText(buffer.toString());
      return;
    case 65:
      TextInserter.setPendingText(this.picker.getText());
      return;
    case 63:
      String url;
      // In history mode the URL comes from the selected recent entry, or the default address when
      // the list is empty.
      if (this.mode != 2)
        url = this.picker.getText().trim();
      else if ((this.selectedIndex == 0) && (this.recentUrls.isEmpty()) && (this.mode == 2))
        url = "http://m.home.example";
      else {
        url = (String)this.recentUrls.elementAt(this.selectedIndex);
      }
      // The text from before normalization is kept so a non-URL is searched exactly as it was
      // entered.
      String typed = url;
      if ((url != null) && (url.length() >= 8)) {
        String prefix;
        if ((prefix = url.substring(0, 8).toLowerCase()).startsWith("http://"))
          url = new StringBuffer().append("http://").append(url.substring(7)).toString();

        if (prefix.startsWith("https://")) {
          url = new StringBuffer().append("https://").append(url.substring(8)).toString();
        }

        if ((url.length() >= 14) && (url.substring(0, 14).equalsIgnoreCase("http://http://"))) {
          url = new StringBuffer().append("http://").append(url.substring(14)).toString();
        }

        if ((url.length() >= 15) && (url.substring(0, 15).equalsIgnoreCase("http://https://"))) {
          url = new StringBuffer().append("https://").append(url.substring(15)).toString();
        }

        if ((!url.startsWith("http://")) && (!url.startsWith("https://")) && (!url.startsWith("page://")) && (!url.startsWith("hotpre://")))
        {
          url = new StringBuffer().append("http://").append(url).toString(); }
      }
      int existingIndex;
      // A valid URL moves to the front of the history without duplicates and opens in the window.
      // Any other text is sent to search as typed.
      if (UrlHelper.isValidHttpUrl(url)) {
        if ((existingIndex = indexInHistory(url)) != -1) {
          this.recentUrls.removeElementAt(existingIndex);
        }
        this.recentUrls.insertElementAt(url, 0);
        // Once above 10 entries, the oldest one at the end is dropped.
        if (this.recentUrls.size() > 10) {
          this.recentUrls.removeElementAt(this.recentUrls.size() - 1);
        }
        // The screen is restored before the URL opens, and the history is saved afterwards.
        this.uiManager.restoreScreen();
        this.controller.openUrlInNewWindow(this.windowId, 1, url);
        saveHistory();
      } else {
        this.uiManager.restoreScreen();
        this.controller.openSearchUrl(typed);
      }
      return;
    case 64:
      this.picker.setText("");
      this.wrappedSuggestions = null;
      return;
    case 93:
      this.picker.clearText();
      return;
    case 188:
      int index = this.selectedIndex;
      // Deletion needs the selection to be a real index, so in field mode (index -1) it does
      // nothing; the list is then saved and re-wrapped.
      if ((this.recentUrls.size() != 0) && (index >= 0) && (index < this.recentUrls.size())) {
        this.recentUrls.removeElementAt(index);
        saveHistory();
        layoutHistory();
      }
      break;
    default:
      return;
    }
    this.onError();
  }

  // Record store keys: 131073 = history present flag, 131074 = entry count, 131075 = serialized URLs
  private void loadHistory()
  {
    int count;
    boolean hasHistory;
    // Entries are read only when the flag is set and the stored count is above 0; a missing or
    // empty payload returns with nothing loaded.
    if (((hasHistory = RmsUtil.getPrimaryStore().getFlag(131073)) && (count = RmsUtil.getPrimaryStore().getInt(131074)) > 0)) {
      byte[] data;
      if ((data = RmsUtil.getPrimaryStore().getPayload(131075)) == null) return;
      if (data.length == 0)
        return;
      try {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        // Exactly count UTF strings are read in stored order; an exception stops reading, and
        // entries added before it stay in the list.
        for (int i = 0; i < count; i++) {
          this.recentUrls.addElement(dataStream.readUTF());
        }
        dataStream.close();
        byteStream.close();
      } catch (Exception e) {
      }
    }
  }

  private void saveHistory() {
    int count = 0;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    try {
      for (int i = 0; i < this.recentUrls.size(); i++) {
        String url;
        // Only non-null URLs are written and counted, so the stored count equals the number of
        // strings loadHistory will read.
        if ((url = (String)this.recentUrls.elementAt(i)) != null) {
          dataStream.writeUTF(url);
          count++;
        }
      }
      byteStream.flush();
      dataStream.close();
      byteStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    writeRecords(count, byteStream.toByteArray());
  }

  private static void writeRecords(int count, byte[] data)
  {
    // The flag is true only when at least one entry was written.
    if (count > 0)
      RmsUtil.getPrimaryStore().setFlag(131073, true);
    else {
      RmsUtil.getPrimaryStore().setFlag(131073, false);
    }
    RmsUtil.getPrimaryStore().setInt(131074, count);

    IndexedRecordStore store = RmsUtil.getPrimaryStore();
    byte[] payload = data;
    int key = 131075;
    store.putBytes(key, payload, true);

    // The store is reopened after the three writes.
    RmsUtil.getPrimaryStore().reopen();
  }

  private int indexInHistory(String url)
  {
    // Exact, case-sensitive comparison returns the first match, or -1 when the URL is absent.
    for (int i = 0; i < this.recentUrls.size(); i++) {
      String entry;
      if ((entry = (String)this.recentUrls.elementAt(i)).equals(url)) {
        return i;
      }
    }
    return -1;
  }

  private void openInputBox()
  {
    // A new TextBox is built each time, preloaded with the field's text, limited to 512 characters
    // and using constraint 0 (TextField.ANY).
    this.textBox = new TextBox("Input", this.picker.getText(), 512, 0);

    this.textBox.addCommand(this.completeCommand);
    this.textBox.addCommand(this.backCommand);
    this.textBox.setCommandListener(this);
    this.uiManager.showScreen(this.textBox, true);
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Complete copies the edited text back into the field; both commands then return to this
    // screen.
    if (command.equals(this.completeCommand)) {
      this.picker.setText(this.textBox.getString());
      this.uiManager.restoreScreen();
    } else if (command.equals(this.backCommand)) {
      this.uiManager.restoreScreen();
    }
  }
  public final void paintContent(Graphics graphics) {
    UiKit.drawTitleBarInRect("Enter URL", this.bounds, 0, graphics);
    int y;
    graphics.setColor(ColorTheme.palette[0]);
    graphics.fillRect(this.listArea.x, this.listArea.y, this.listArea.width, this.listArea.height);
    y = this.listArea.y;
    graphics.setColor(ColorTheme.palette[1]);
    // Anchor 20 is TOP|LEFT; the label is centred vertically in the first row.
    TextRenderer.drawString("Enter URL: ", this.listArea.x + 4, y + (rowHeight - fontHeight) / 2, 20, graphics);
    y += rowHeight;
    if (this.mode == 0) {
      int fieldHeight = this.picker.getBounds().height;
      int fieldWidth = this.picker.getBounds().width;
      UiKit.drawFocusFrame(this.listArea.x + 4, y, fieldWidth, fieldHeight, graphics);
      // The input-mode badge is drawn only while the field has focus and PlatformInfo.initialized
      // is false.
      if ((this.picker.isFocused()) && (!PlatformInfo.initialized)) {
        // input mode badge moves above the field while suggestions are shown
        int offset = 0;
        if ((this.wrappedSuggestions != null) && (this.wrappedSuggestions.length > 0)) {
          // e.g. rowHeight 16 and a 20 px field give an offset of -40, so the badge sits at y - 18
          // instead of y + 22.
          offset = -(rowHeight + fieldHeight + 4);
        }
        int badgeX = this.listArea.x + fieldWidth - modeWidth - 2;

        graphics.setColor(ColorTheme.palette[11]);
        graphics.fillRect(badgeX, y + fieldHeight + 2 + offset, modeWidth + 4, rowHeight);
        graphics.setColor(ColorTheme.palette[12]);
        graphics.drawRect(badgeX, y + fieldHeight + 2 + offset, modeWidth + 3, rowHeight - 1);
        int inputMode = this.picker.getInputMode();
        String label = "";
        // An input mode other than the three checked leaves the badge label empty.
        if (inputMode == PickerListener.LOWER_MODE)
          label = "abc";
        else if (inputMode == PickerListener.UPPER_MODE)
          label = "ABC";
        else if (inputMode == 0) {
          label = "123";
        }
        graphics.setColor(ColorTheme.palette[13]);
        // Anchor 17 is TOP|HCENTER, centring the label in the badge.
        TextRenderer.drawString(label, badgeX + (modeWidth + 4) / 2, y + offset + fieldHeight + 2 + (rowHeight - fontHeight) / 2, 17, graphics);
      }
    }
    this.picker.paint(this.mode == 0, graphics);

    // y stays at the point just below the field, where the dropdown is drawn later on top of the
    // header and history rows.
    int rowY = y += this.picker.getBounds().height + 2;

    graphics.setColor(ColorTheme.palette[1]);
    TextRenderer.drawString("Recent History", this.listArea.x + 4, rowY + (rowHeight - fontHeight) / 2, 20, graphics);
    rowY += rowHeight;

    if (this.wrappedHistory != null) {
      int count;
      // An empty wrapped history still shows one default row, highlighted in history mode, which
      // matches the handlers that open the default address at index 0.
      if ((count = this.wrappedHistory.length) == 0) {
        if (this.mode == 2) {
          UiKit.fillHighlight(this.listArea.x + 4, rowY, this.listArea.width - 8, rowHeight, graphics);
          graphics.setColor(ColorTheme.palette[2]);
        }
        else {
          graphics.setColor(ColorTheme.palette[1]);
        }

        drawHistoryRow("http://m.home.example", this.listArea.x + 4, rowY, rowHeight, graphics);
        rowY += rowHeight;
      } else {
        // Rows stop once the next one would reach the bottom of listArea, even if more wrapped
        // entries remain.
        for (int index = 0; (rowY + rowHeight < this.listArea.y + this.listArea.height) && (index < count); rowY += rowHeight, index++) {
          if ((this.mode == 2) && (index == this.selectedIndex))
          {
            UiKit.fillHighlight(this.listArea.x + 4, rowY, this.listArea.width - 8, rowHeight, graphics);
            graphics.setColor(ColorTheme.palette[2]);
          }
          else {
            graphics.setColor(ColorTheme.palette[1]);
          }
          drawHistoryRow(this.wrappedHistory[index], this.listArea.x + 4, rowY, rowHeight, graphics);
        }
      }
    }
    // The dropdown appears only with field or suggestion focus, non-blank text, and wrapped
    // strings that match the suggestion count.
    if (((this.mode == 0) || (this.mode == 1)) && (this.picker.getText() != null) && (this.picker.getText().trim().length() > 0) && (this.wrappedSuggestions != null) && (this.suggestions.size() > 0) && (this.wrappedSuggestions.length == this.suggestions.size()))
    {
      Rect fieldBounds = this.picker.getBounds();
      UiKit.drawMenu(this.wrappedSuggestions, TextRenderer.smallFont, this.selectedIndex, fieldBounds.x, y, fieldBounds.width, graphics);
    }

    // The popup keyboard is painted last so it stays on top.
    if (this.picker.isPopupOpen())
      this.picker.keyboard.paint(graphics);
  }

  protected final void layoutContent()
  {
    // Soft-key labels are chosen by priority: open menu, popup keyboard, focused field, suggestion
    // list, then the default pair.
    if (super.activeMenu != null) {
      super.leftItem = new MenuItem2("Select", 89, this, 0);
      super.rightItem = new MenuItem2("Cancel", 88, this, 0);
    } else if (this.picker.isPopupOpen()) {
      super.leftItem = new MenuItem2("Select", 101, this, 0);
      super.rightItem = new MenuItem2("Cancel", 102, this, 0);
    } else if (this.picker.isFocused()) {
      super.leftItem = new MenuItem2("Menu", 87, this, 0);
      // An empty field maps the right key to Back (67); otherwise it maps to Clear (93).
      if (this.picker.getLength() <= 0)
        super.rightItem = new MenuItem2("Back", 67, this, 0);
      else
        super.rightItem = new MenuItem2("Clear", 93, this, 0);
    }
    else if (this.mode == 1) {
      super.leftItem = new MenuItem2("Select", 94, this, 0);
      super.rightItem = new MenuItem2("Cancel", 95, this, 0);
    } else {
      super.leftItem = new MenuItem2("Menu", 87, this, 0);
      super.rightItem = new MenuItem2("Back", 67, this, 0);
    }
  }

  protected final boolean handleKeyEvent(KeyEvent event)
  {
    // Only events of type 257 are handled; every event is reported as consumed.
    if (event.getType() == 257) {
      if (this.mode == 0) {
        // In field mode the popup keyboard takes the key when active; otherwise handleKeyPress
        // does.
        if (this.picker.keyboard.active)
          this.picker.keyboard.handleKey(event.code);
        else
          handleKeyPress(event.code);
      }
      else if (this.mode == 2) {
        int keyCode = event.code;
        int gameAction = this.uiManager.getGameAction(keyCode);
        // Moving up from the first history row returns focus to the field.
        if (gameAction == 1) {
          if (this.selectedIndex > 0) {
            this.selectedIndex -= 1;
          }
          else {
            this.setMode(0);
          }
        }
        else if (gameAction == 6) {
          // Moving down is bounded by the visible wrapped rows, not by the full recent list.
          if ((this.wrappedHistory != null) && (this.selectedIndex < this.wrappedHistory.length - 1)) {
            this.selectedIndex += 1;
          }
        }
        else if (gameAction == 8) {
          if (this.recentUrls.size() > 0)
            this.picker.setText((String)this.recentUrls.elementAt(this.selectedIndex));
          else {
            this.picker.setText("http://m.home.example");
          }
          this.setMode(0);
        }
      } else if (this.mode == 1) {
        int keyCode = event.code;
        int gameAction = this.uiManager.getGameAction(keyCode);
        // The fire key hides the suggestions and returns to the field, and it is checked before
        // game action 8.
        if (this.uiManager.isFireKey(keyCode)) {
          this.wrappedSuggestions = null;
          this.setMode(0);
        } else if ((this.uiManager.isSoftKey(keyCode)) || (GameCanvas.isNumericKey(keyCode))) {
          this.setMode(0);
          this.handleKeyPress(keyCode);
        } else if (gameAction == 8) {
          if (this.selectedIndex == 0) {
            this.uiManager.restoreScreen();
            this.controller.openSearchUrl(this.picker.getText().trim());
            this.uiManager.restoreScreen();
          } else {
            this.picker.setText((String)this.suggestions.elementAt(this.selectedIndex));
            this.setMode(0);
          }
        } else if (gameAction == 1) {
          if (this.selectedIndex <= 0) {
            this.setMode(0);
          } else {
            this.selectedIndex -= 1;
          }
        } else if ((gameAction == 6) &&
          (this.wrappedSuggestions != null) && (this.selectedIndex < this.wrappedSuggestions.length - 1))
        {
          this.selectedIndex += 1;
        }
      }

      // Runs after every handled event of type 257, whatever the mode.
      this.onError();
    }
    return true;
  }
}
