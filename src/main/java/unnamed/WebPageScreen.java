/*
 * Places a browser document view inside a parent ItemPanel and passes input and browser callbacks
 * between that view, a KeyAction state handler and MainController. setParentScreen has to run
 * before the screen is used: it sizes the screen from the parent, opens the view with
 * Browser.openDocument and builds the progress bar, which the constructor leaves null. Key presses
 * go to the state handler while onSelect has set one, and to the view once onBegin clears it.
 * Progress callbacks drive the progress bar and pause or resume the UI manager. The text boxes
 * opened by onMessage and onResult return their text through commandAction.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class WebPageScreen extends Screen implements BrowserListener, PageRequest, CommandListener {
  private MainController core;
  public UiScreen controller;
  /**
   * While this is non-null, handleAction sends every key press here instead of to the document
   * view.
   */
  public KeyAction stateHandler;
  private static Command backCommand;
  private static Command okCommand;
  private static Command pasteCommand;
  public ProgressBar progressBar;

  public WebPageScreen(int id, String title) {
    super(-1, title);
    core = MainController.getInstance();
    progressBar = null;
  }

  /**
   * Type 257 is a key press; 260, 261 and 262 are pointer events whose y comes in event.gameAction and
   * is made relative to this screen before the controller sees it.
   */
  public final boolean handleAction(KeyEvent event) {
    boolean result = false;
    int type = event.getType();
    switch (type) {
      case 257: {
          KeyEvent ev = event;
          WebPageScreen screen = this;
          boolean handled;
          if (stateHandler == null) {
            // Until Settings.isLoaded() is true, key code 53 is treated as if its gameAction were 8, so
            // it takes the same path as that action.
            if (!Settings.getInstance().isLoaded() && 53 == ev.code) {
              // The change is made on the passed event object, so the caller also sees game action
              // 8 afterwards.
              ev.gameAction = 8;
            }
            // Without a handler, action 8 counts as handled only when the view is visible. A soft
            // key makes the parent panel run command 53, and a fire key calls hasPrevious while
            // the view is loading.
            if (ev.gameAction == 8) {
              handled = screen.controller.isVisible();
            } else if (((BaseScreen) screen).uiManager.isSoftKey(ev.code)) {
              ((ItemPanel) ((Screen) screen).parentScreen).handleCommand(53, -1);
              handled = true;
            } else if (((BaseScreen) screen).uiManager.isFireKey(ev.code)) {
              if (screen.controller.isLoading()) {
                screen.controller.hasPrevious();
              }
              handled = true;
            } else {
              handled = false;
            }
          } else {
            // With a handler every key press counts as handled, even in states that have no case
            // below.
            int state = screen.stateHandler.getId();
            switch (state) {
              case 1:
                // For states 1 and 5 a gameAction of 8 calls onShow; for states 2, 7, 8 and 9 it calls
                // onHide.
                if (ev.gameAction == 8) {
                  screen.stateHandler.onShow();
                } else {
                  screen.stateHandler.handleKey(ev.code, ev.gameAction);
                }
                break;
              case 8:
                if (ev.gameAction == 8) {
                  screen.stateHandler.onHide();
                } else {
                  screen.stateHandler.handleKey(ev.code, ev.gameAction);
                }
                break;
              case 9:
                if (ev.gameAction == 8) {
                  screen.stateHandler.onHide();
                } else {
                  screen.stateHandler.handleKey(ev.code, ev.gameAction);
                }
                break;
              case 5:
                if (ev.gameAction == 8) {
                  screen.stateHandler.onShow();
                } else if (((BaseScreen) screen).uiManager.isSoftKey(ev.code)) {
                  screen.stateHandler.onCancel();
                } else {
                  screen.stateHandler.handleKey(ev.code, ev.gameAction);
                }
                break;
              case 2:
                if (ev.gameAction == 8) {
                  screen.stateHandler.onHide();
                } else {
                  screen.stateHandler.handleKey(ev.code, ev.gameAction);
                }
                break;
              case 7:
                if (ev.gameAction == 8) {
                  screen.stateHandler.onHide();
                } else {
                  screen.stateHandler.handleKey(ev.code, ev.gameAction);
                }
                break;
              default:
                break;
            }
            handled = true;
          }
          result = handled;
        }
        break;
      // Press, move and release go to the view. event.code is passed unchanged and y is shifted by
      // this screen's top edge, so y 120 on a screen starting at 40 arrives as 80.
      case 260:
        result = this.controller.isInside(event.code, event.gameAction - ((BaseScreen) this).bounds.y);
        break;
      case 261:
        result = this.controller.hitTestLink(event.code, event.gameAction - ((BaseScreen) this).bounds.y);
        break;
      case 262:
        result = this.controller.hitTestButton(event.code, event.gameAction - ((BaseScreen) this).bounds.y);
        break;
      default:
        break;
    }

    return result;
  }

  public final void paint(Graphics graphics) {
    controller.paint(graphics);
  }

  public final void onEnter() {
    controller.close();
  }

  public final void syncBounds() {
    controller.open();
  }

  public final void onHide() {
    Browser.removeView(controller);
  }

  /**
   * The parent panel's dirty flag, set by onStart and cleared by command 180, decides whether
   * direction and confirm commands reach the page.
   */
  public final void handleCommand(int cmd, int param) {
    switch (cmd) {
      case 10:
        controller.isEmpty();
        break;
      // Commands 20, 22 and 23 act only while the panel is not dirty. While it is dirty, commands
      // 19, 24 and 21 below switch the panel's mode instead of moving.
      case 20:
        if (!((ItemPanel) super.parentScreen).dirty) {
          controller.clearSelection();
        }
        break;
      case 22:
        if (!((ItemPanel) super.parentScreen).dirty) {
          controller.moveDown();
        }
        break;
      case 19:
        if (((ItemPanel) super.parentScreen).dirty) {
          ((ItemPanel) super.parentScreen).toggleMode();
        } else {
          controller.moveUp();
        }
        break;
      case 24:
        if (((ItemPanel) super.parentScreen).dirty) {
          ((ItemPanel) super.parentScreen).toggleMode();
        } else {
          controller.moveRight();
        }
        break;
      case 21:
        if (((ItemPanel) super.parentScreen).dirty) {
          ((ItemPanel) super.parentScreen).toggleMode();
        } else {
          controller.moveLeft();
        }
        break;
      case 23:
        if (!((ItemPanel) super.parentScreen).dirty) {
          controller.confirm();
        }
        break;
      case 25:
        controller.selectItem();
        break;
      case 26:
        controller.cancel();
        break;
      case 97:
        controller.hasPrevious();
        break;
      case 114:
        controller.onPause();
        break;
      case 116: {
          MenuItem item = controller.getPage();
          String status = item.url;
          controller.setStatus(status);
        }
        break;
      case 139: {
          MenuItem item = controller.getPage();
          ((BrowserCanvas) super.parentScreen).showTip(item.url, item.timestamp);
        }
        break;
      // Codes 176 to 93 only forward to the state handler: 176, 172, 94 and 92 call onShow, 177,
      // 173, 95 and 179 call onSelect, and 93 calls onCancel.
      case 176:
        stateHandler.onShow();
        break;
      case 177:
        stateHandler.onSelect();
        break;
      case 172:
        stateHandler.onShow();
        break;
      case 173:
        stateHandler.onSelect();
        break;
      case 94:
        stateHandler.onShow();
        break;
      case 95:
        stateHandler.onSelect();
        break;
      case 179:
        stateHandler.onSelect();
        break;
      case 92:
        stateHandler.onShow();
        break;
      case 93:
        stateHandler.onCancel();
        break;
      // Resets the progress bar and resumes the UI manager, matching the pause made when
      // onItemsLoaded reports a connection start.
      case 96:
        controller.onEnter();
        progressBar.reset();
        ((BaseScreen) this).uiManager.resume();
        ((BaseScreen) this).onError();
        break;
      // Reverses onStart: the panel stops being dirty, the renderer shows again and the view's
      // history is cleared.
      case 180:
        ItemPanel panel2 = (ItemPanel) super.parentScreen;
        panel2.setDirty(false);
        Browser.getRenderer().setVisible(true);
        controller.clearHistory();
        break;
      case 152:
        controller.back();
        break;
      // Stores the referer text for pasting and confirms with a one-second message before calling
      // onShow on the handler.
      case 183: {
          String text = controller.getReferer();
          TextInserter.setPendingText(text);
          GameCanvas.getInstance().showMessageAt("Copied successfully", 1000L, -1, -1, true);
          stateHandler.onShow();
        }
        break;
      // Runs only when the page has a subtitle: the view is refreshed and the subtitle is opened
      // in a new window.
      case 50: {
        MenuItem page = controller.getPage();
        if (page.subtitle != null) {
          controller.refresh();
          core.openUrlInNewWindow(-1, -1, page.subtitle);
        }
      }
        break;
      // If the panel's first item is selected, the first page is refreshed; otherwise the view's
      // onExit runs. onTimeout uses this command.
      case 2:
        if (((ItemPanel) super.parentScreen).getSelectedIndex() == 0) {
          core.refreshFirstPage();
        } else {
          controller.onExit();
        }
        break;
      // Commands 32, 30, 31, 72 and 73 each store one text of the page for later pasting; 32 and
      // 72 also show a key hint for param.
      case 32: {
          MenuItem page = controller.getPage();
          String title = page.subtitle;
          TextInserter.setPendingText(title);
          KeyHandler.showKeyHint(param);
        }
        break;
      case 30: {
          String title = controller.getTitle();
          TextInserter.setPendingText(title);
        }
        break;
      case 31: {
          String icon = controller.getSettings().value;
          TextInserter.setPendingText(icon);
        }
        break;
      case 72: {
          MenuItem page = controller.getPage();
          String label = page.label;
          TextInserter.setPendingText(label);
          KeyHandler.showKeyHint(param);
        }
        break;
      case 73: {
          MenuItem page = controller.getPage();
          String url = page.url;
          TextInserter.setPendingText(url);
        }
        break;
      // Adds the pending paste text to the view's location and submits the result as the query, so
      // "abc" and "def" give "abcdef". Nothing happens when the location is null.
      case 33: {
          String refer = controller.getLocation();
          if (refer != null) {
            StringBuffer buf = new StringBuffer(String.valueOf(refer));
            String pending = TextInserter.getPendingText();
            controller.setQuery(buf.append(pending).toString());
          }
        }
        break;
      case 174:
        core.openLink(null);
        break;
      case 184:
        String ref = controller.getReferer();
        MainController.getInstance().openSearchUrl(ref);
        stateHandler.onShow();
        break;
      default:
        break;
    }
  }

  /**
   * Each group of event codes shares a branch: 510 and 710 start a connection, 518 and 713 end it,
   * 511, 711 and 712 report data, 515 reports an image and 701 reports upload progress.
   */
  public final void onItemsLoaded(int event, Vector payload) {
    switch (event) {
      case 510:
      case 710:
        progressBar.active = true;
        progressBar.setProgress(0);
        progressBar.clearText(MainController.confirmIdB);
        progressBar.setText("Connecting...");
        ((BaseScreen) this).uiManager.pause();
        break;
      case 518:
      case 713:
        // Reset and resume run only for an active bar, so a repeated end event does not resume
        // twice.
        if (progressBar.isActive()) {
          progressBar.reset();
          ((BaseScreen) this).uiManager.resume();
        }
        core.busy = true;
        // The network tip shows only while the stored integer under key 524303 is 0, and clearing
        // ready here keeps it from showing again.
        if (MainController.ready && RmsUtil.getPrimaryStore().getInt(524303) == 0) {
          MainController.ready = false;
          ItemPanel tool = (ItemPanel) super.parentScreen;
          String tip = "Tips: If you are prompted with network problems frequently, please check in Help -> Instruction. ";
          tool.dialog.show(tip, 1, MainController.noticeIdI, true);
        }
        ((BaseScreen) this).onError();
        break;
      case 511:
      case 711:
      case 712:
        progressBar.setLabel("Receiving data...", MainController.confirmIdB);
        progressBar.setProgress(0);
        break;
      case 515:
        progressBar.setLabel("Receiving image...", MainController.confirmIdB);
        progressBar.setProgress(0);
        break;
      // This default comes before case 701, but Java still matches 701 by its value.
      default:
        break;
      case 701:
        // Element 0 holds the uploaded kilobytes. Element 1, when it is present and not "0", holds
        // the total: "12" and "48" give the label "Upload: 12/48K" and progress 100 * 12 / 48 =
        // 25. Without a total the label is "Upload: 12K" and the progress does not change.
        if (progressBar != null && payload != null) {
          String up = new StringBuffer(String.valueOf("Upload: ")).append(payload.elementAt(0)).append("K").toString();
          String v;
          if (payload.size() > 1 && (v = (String) payload.elementAt(1)) != null && !v.equals("0")) {
            up = new StringBuffer(String.valueOf(up)).append("/").append(payload.elementAt(1)).append("K").toString();
            progressBar.animate = false;
            progressBar.setProgress(100 * Integer.parseInt((String) payload.elementAt(0))
                / Integer.parseInt((String) payload.elementAt(1)));
          }
          progressBar.setLabel(up, MainController.confirmIdB);
        }
        break;
    }
  }

  /**
   * Always opens the URL in a new window and returns true; mode 1 passes type 8 and every other
   * mode passes 0.
   */
  public final boolean matches(String url, int mode) {
    int type = 0;
    if (1 == mode) {
      type = 8;
    }
    core.openUrlInNewWindow(2, type, url);
    return true;
  }

  public final void onMessage(String title, String desc, boolean hide, String hint, int limit) {
    // The box holds 256 characters unless a positive limit is given. The preset text is cut to
    // that size because a MIDP TextBox rejects text longer than its maximum.
    int maxSize = 256;
    if (limit > 0) {
      maxSize = limit;
    }
    // 2 is TextField.NUMERIC, 0x10000 is TextField.PASSWORD
    int flag;
    // Any 'n' in the hint, in either case, makes the box numeric, and hide adds the password flag,
    // so hint "N" with hide gives 2 | 65536 = 65538.
    if (hint != null && hint.toLowerCase().indexOf('n') != -1) {
      flag = 2;
    } else {
      flag = 0;
    }
    if (hide) {
      flag |= 65536;
    }
    if (title == null) {
      title = "";
    }
    if (desc == null) {
      desc = "";
    }
    if (desc.length() > maxSize) {
      desc = desc.substring(0, maxSize);
    }
    TextBox box = new TextBox(title, desc, maxSize, flag);
    box.addCommand(WebPageScreen.okCommand);
    box.addCommand(WebPageScreen.backCommand);
    if (TextInserter.isActive()) {
      box.addCommand(WebPageScreen.pasteCommand);
    }
    box.setCommandListener(this);
    ((BaseScreen) this).uiManager.showScreen(box, true);
  }

  public final void onResult(String refer, String url) {
    // The box has no constraint flags and holds 512 characters, or the whole preset text when it
    // is longer.
    TextBox box = new TextBox(refer, url, url != null && url.length() > 512 ? url.length() : 512, 0);
    box.addCommand(WebPageScreen.okCommand);
    box.addCommand(WebPageScreen.backCommand);
    box.setCommandListener(this);
    ((BaseScreen) this).uiManager.showScreen(box, true);
  }

  public final void onTitle(String to) {
    core.showCallConfirm(to);
  }

  public final void onRedirect(String target, String text) {
    core.showSmsForm(target, text);
  }

  public final void onTimeout() {
    handleCommand(2, -1);
  }

  public final void onFinish() {
    if (progressBar.isActive()) {
      progressBar.reset();
      ((BaseScreen) this).uiManager.resume();
    }
    ((BaseScreen) this).onError();
  }

  /**
   * Sets the panel to mode 3, hides the renderer and marks the panel dirty; command 180 reverses
   * the last two.
   */
  public final void onStart() {
    ItemPanel panel = (ItemPanel) super.parentScreen;
    panel.setMode(3);
    Browser.getRenderer().setVisible(false);
    ItemPanel panel2 = (ItemPanel) super.parentScreen;
    panel2.setDirty(true);
  }

  public final void onWarning(String message) {
    core.showDialog(message, 1, MainController.noticeIdG);
  }

  /**
   * A handler with id 6 also opens a page through MainController.openPage with this screen.
   */
  public final void onSelect(KeyAction handler) {
    stateHandler = handler;
    if (stateHandler.getId() == 6) {
      MainController.openPage(this);
    }
  }

  public final void onCancel() {
    MainController.showTabs(2);
  }

  public final void onDone() {
    core.showSearchForm(2);
  }

  /**
   * The text boxes from onMessage and onResult end here. Back restores the earlier screen, OK
   * sends the box text to the view as its query, and Paste shows an alert when TextInserter
   * returns -1.
   */
  public final void commandAction(Command command, Displayable item) {
    if (command.equals(backCommand)) {
      ((BaseScreen) this).uiManager.restoreScreen();
      return;
    }
    if (command.equals(okCommand)) {
      TextBox box = (TextBox) item;
      String text = box.getString();
      controller.setQuery(text);
      ((BaseScreen) this).uiManager.restoreScreen();
      return;
    }
    if (command.equals(pasteCommand) && TextInserter.insertPendingText(item) == -1) {
      Alert alert = new Alert("Error", "Content is too long", null, AlertType.ERROR);
      ((BaseScreen) this).uiManager.showAlert(alert);
    }
  }

  public final void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    controller.onPointerPressed(width, height);
  }

  public final void setParentScreen(Screen parent) {
    super.setParentScreen(parent);
    ((BaseScreen) this).bounds = new Rect(((ItemPanel) parent).bounds2);
    controller = Browser.openDocument(this, ((BaseScreen) this).bounds.width, ((BaseScreen) this).bounds.height);
    progressBar = new ProgressBar(((BaseScreen) this).uiManager.getWidth() - 3 - BrowserCanvas.clearButtonWidth);
  }

  public final void onFlush() {
    core.showBookmarks(2);
  }

  public final void onRetry() {
    core.showHistory(2);
  }

  public final void onUpdateWindows() {
    ((BrowserCanvas) super.parentScreen).scrollUp();
  }

  public final void onLoad(String text) {
    TextInserter.setPendingText(text);
    UiKit.showTicker("Content copied", 3000L);
  }

  public final void onReset() {
    core.showHistory(2);
  }

  public final void onSubmit(String name, String value, String itemsText, String allText) {
    core.sendSmsRequest(name, value, itemsText, allText);
  }

  public final void onReceive(String type, String from, String subject) {
    core.callNumber(type, from, subject);
  }

  public final void onSuspend() {
    core.showLoadingScreen();
  }

  public final void onBegin() {
    stateHandler = null;
  }

  /**
   * "mttfavorite" gives flag 4 and "mtthistory" gives flag 3, compared without regard to case; any
   * other item opens with flag 0.
   */
  public final void onStore(String item, String url) {
    int flag = 0;
    if ("mttfavorite".equalsIgnoreCase(item)) {
      flag = 4;
    } else if ("mtthistory".equalsIgnoreCase(item)) {
      flag = 3;
    }
    core.openUrlInNewWindow(2, flag, url);
  }

  public final void dismiss() {
    if (stateHandler != null) {
      stateHandler.onSelect();
    }
    ((BaseScreen) this).onError();
  }

  /**
   * Resolves url against baseUrl and gives the result to the handler as its label; without a
   * handler nothing happens.
   */
  public final void deliverResult(String url, String baseUrl, int index) {
    if (stateHandler != null) {
      stateHandler.setLabel(FileUtil.resolveUrl(url, baseUrl));
    }
  }

  /**
   * Clears an active progress bar the way onFinish does, then passes the response to
   * MainController as a download.
   */
  public final void onHeaders(String url, String version, String containDisp, Hashtable headers) {
    if (progressBar.isActive()) {
      progressBar.reset();
      ((BaseScreen) this).uiManager.resume();
    }
    core.addDownload(url, version, containDisp, headers);
    ((BaseScreen) this).onError();
  }

  public final void onUpdate(String saveUrl, String title) {
    // Records the entry in both the download history and the history screen. It is skipped when
    // either argument is null or the title equals the built-in home page address.
    if (saveUrl != null && title != null && !title.equals("app://homepage/")) {
      DownloadHistory.addEntry(saveUrl, title);
      HistoryScreen.addEntry(saveUrl, title);
    }
  }

  public final void onNotify(String notify) {
  }

  /**
   * Returns null before setParentScreen has opened a view; setState does nothing in that case.
   */
  public final byte[] getState() {
    if (controller != null) {
      return controller.getData();
    }
    return null;
  }

  public final void setState(byte[] state) {
    if (controller != null) {
      controller.setData(state);
    }
  }

  /**
   * Returns false if auto-complete is off or no saved accounts load; otherwise it builds the
   * parent's popup menu and returns true.
   */
  public final boolean isReady() {
    if (!Settings.getInstance().autoComplete) {
      return false;
    }
    BookmarkScreen.loadAccounts();
    if (BookmarkScreen.accounts.size() == 0) {
      return false;
    }
    ((BrowserCanvas) super.parentScreen).buildPopupMenu(false);
    return true;
  }

  /**
   * Returns true only after offering to save an account that is not yet listed. With auto-complete
   * off or the account already found, it shows nothing and returns false.
   */
  public final boolean onVerify(String refer, String name) {
    if (!Settings.getInstance().autoComplete) {
      return false;
    }
    int idx = BookmarkScreen.indexOfAccount(refer, name);
    if (idx >= 0) {
      return false;
    }
    core.showDialog("Save the account to auto-complete list to avoid duplicate entry. ", 4, MainController.sessionIdP);
    return true;
  }

  public final int onWrite(byte[] write) {
    return MainController.parseHeaderInt(write);
  }

  public final void paintContent(Graphics graphics) {
  }

  protected final void layoutContent() {
  }

  protected final void openMenu() {
  }

  public final void onDestroy() {
  }

  public final boolean hasContent() {
    return controller.canGoBack();
  }

  static {
    // Command types are MIDP's BACK (2), OK (4) and SCREEN (1), and priorities 1 to 3 put OK
    // first, then Back, then Paste.
    backCommand = new Command("Back", 2, 2);
    okCommand = new Command("OK", 4, 1);
    pasteCommand = new Command("Paste", 1, 3);
  }
}
