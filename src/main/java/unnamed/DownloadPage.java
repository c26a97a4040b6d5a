/*
 * A download confirmation screen that shows a DownloadTask through an embedded Browser. setTask
 * builds two HTML pages into static strings: tipHtml offers Install/Open and Save links, and
 * formHtml is a file name and directory form. For a null task, setTask builds a network-error page
 * instead. Key, pointer and soft-key input is turned into numeric commands for handleCommand. Text
 * entry goes through a MIDP TextBox whose OK handler writes the file name or directory back into
 * the task. Command 115 validates the task with FileUtil.prepareFile and passes it to
 * mainController.startDownload. onDestroy stores the task in pendingTask, and buildPostBody
 * consumes it once as a form-encoded request body.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class DownloadPage
extends PlatformScreen
implements CommandListener2, CommandListener {
    private static Command backCommand = new Command("Back", Command.BACK, 2);
    private static Command okCommand = new Command("OK", Command.OK, 1);
    private static Command pasteCommand = new Command("Paste", Command.SCREEN, 3);
    private Font font = TextRenderer.smallFont;
    /**
     * Its getSelected().syncBounds() is called whenever this screen is dismissed.
     */
    private BrowserCanvas controller = null;
    /**
     * Set true by showDownloadTip and showNetworkError, and cleared by command 150 and onHide.
     */
    private boolean tipMode = false;
    /**
     * Null means the screen is in its network-error state; layoutContent and paintContent both
     * branch on it.
     */
    private DownloadTask task = null;
    /**
     * Written by onDestroy and cleared by buildPostBody, so at most one post body is built per
     * stored task.
     */
    public static DownloadTask pendingTask = null;
    public static String tipHtml = "";
    public static String formHtml = "";

    public DownloadPage(BrowserCanvas browserCanvas) {
        this.controller = browserCanvas;
        this.bounds = new Rect(this.uiManager.getViewport());
        this.dialog = new IdGenerator();
    }

    public void initLoader() {
        // The browser area leaves room below it for one item row and the soft-key bar.
        this.browser = Browser.openDocument(this, this.bounds.width, this.bounds.height - ItemPanel.rowHeight - UiKit.softKeyHeight);
        this.browser.refresh();
    }

    /**
     * Commands 120, 130, 132 and 147 only clear the dialog; 147 and 120 come from the dialog's OK
     * soft key in layoutContent. Commands 19 to 26 map directly onto browser navigation, so 22 and
     * 24 both move right.
     */
    public void handleCommand(int var1, int var2) {
        switch (var1) {
        case 120: {
            this.dialog.clear();
            break;
        }
        case 132: {
            this.dialog.clear();
            break;
        }
        case 19: {
            this.browser.moveUp();
            break;
        }
        case 20: {
            this.browser.moveDown();
            break;
        }
        case 21: {
            this.browser.moveLeft();
            break;
        }
        case 22: {
            this.browser.moveRight();
            break;
        }
        case 23: {
            this.browser.confirm();
            break;
        }
        case 24: {
            this.browser.moveRight();
            break;
        }
        case 25: {
            this.browser.selectItem();
            break;
        }
        case 26: {
            this.browser.cancel();
            break;
        }
        case 143: {
            this.dialog.clear();
            this.dialog.show("Invalid directory. Please select again. ", 1, MainController.sessionIdN, true);
            break;
        }
        case 146: {
            this.dialog.show("Invalid directory. Please select again. ", 1, MainController.sessionIdN, true);
            break;
        }
        case 147: {
            this.dialog.clear();
            break;
        }
        case 130: {
            this.dialog.clear();
            break;
        }
        // Runs from the OK soft key and from onHeaders. While the browser reports loading, the
        // task is checked in this order: file name, then the prepareFile code. Codes 5, 3, 6 and 4
        // show a message and stop. Code 2 renames the file to a unique name and continues. Any
        // other code continues straight to the download.
        case 115: {
            if (this.browser.isLoading()) {
                if (!FileUtil.isValidName(this.task.fileName)) {
                    if (this.task.fileName == null || this.task.fileName.trim().equals("")) {
                        this.dialog.show("Tips: \nThe file name can not be left empty. ", 1, MainController.sessionIdN, true);
                        return;
                    }
                    this.dialog.show("Tips: \nThe file name can not contain the following characters:<>\\/:*?|\"", 1, MainController.sessionIdN, true);
                    return;
                }
                int n = FileUtil.prepareFile(this.task.fileName, this.task.saveDirectory, this.task.totalBytes);
                if (n == 5) {
                    this.dialog.show("Your mobile does not support download. Please select Install or Open. ", 2, MainController.sessionIdN, true);
                    return;
                }
                if (n == 3) {
                    this.dialog.show("Memory card is full. Please remove other files first. ", 2, MainController.sessionIdN, true);
                    return;
                }
                if (n == 2) {
                    this.setFileName(this.task.fileName);
                } else if (n == 6) {
                    this.dialog.show("Operation failed: please check the permission setting. ", 2, MainController.sessionIdN, true);
                    return;
                }
                if (n == 4) {
                    this.dialog.show("Failed to create the file. Please check the file name and storage directory.", 2, MainController.sessionIdN, true);
                    return;
                }
                // onHide runs before startDownload, so its finally block clears currentDownload
                // and calls nextDownload before the new task is started.
                this.onHide();
                RecentFileStore.setBasePath(this.task.saveDirectory);
                this.mainController.startDownload(this.task);
                break;
            }
            // Not editing: treat OK as a back key event (gameAction 8) and route it through the normal
            // key handling.
            KeyEvent keyEvent = new KeyEvent(257);
            keyEvent.code = 8;
            keyEvent.gameAction = 8;
            this.handleAction(keyEvent);
            break;
        }
        // Used by the OK key on the network-error page. It restores the previous screen like
        // onHide, but does not touch mainController's download queue.
        case 150: {
            this.tipMode = false;
            this.uiManager.restoreScreen();
            this.controller.getSelected().syncBounds();
            this.onError();
            break;
        }
        case 97: {
            this.browser.hasPrevious();
            break;
        }
        // Cancel goes through onHide, so the queue is still advanced.
        case 119: {
            this.onHide();
        }
        }
    }

    /**
     * Sets the soft keys by state. A visible dialog gets a single OK: 147 when its id is
     * sessionIdN, which is the id that the validation messages use, otherwise 120. With no task,
     * OK sends 150. With a task, OK sends 115, and the right key is Back (97) while loading or
     * Cancel (119) otherwise.
     */
    protected void layoutContent() {
        if (this.dialog.isVisible()) {
            if (this.dialog.getId() == MainController.sessionIdN) {
                this.leftItem = new MenuItem2("OK", 147, this, 0);
                this.rightItem = null;
            } else {
                this.leftItem = new MenuItem2("OK", 120, this, 0);
                this.rightItem = null;
            }
            return;
        }
        if (this.task == null) {
            this.rightItem = null;
            this.leftItem = new MenuItem2("OK", 150, this, 0);
        } else {
            this.leftItem = new MenuItem2("OK", 115, this, 0);
            if (this.browser.isLoading()) {
                this.rightItem = new MenuItem2("Back", 97, this, 0);
            } else {
                this.rightItem = new MenuItem2("Cancel", 119, this, 0);
            }
        }
    }

    /**
     * The finally block runs after the return in try and after a caught exception alike, so the
     * download queue is always advanced, even if restoring the screen fails.
     */
    public void onHide() {
        try {
            this.tipMode = false;
            this.uiManager.restoreScreen();
            this.controller.getSelected().syncBounds();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        finally {
            this.mainController.currentDownload = null;
            this.mainController.nextDownload();
            this.onError();
        }
    }

    public void onReceive(String string, String string2, String string3) {
        this.mainController.callNumber(string, string2, string3);
    }

    /**
     * Opens a native TextBox for a form field. The maximum length is n when positive, otherwise
     * 256. A type string containing 'n' (char 110) gives TextField.NUMERIC (2), and bl adds
     * TextField.PASSWORD (0x10000). Null strings become "".
     */
    public void onMessage(String string, String string2, boolean bl, String string3, int n) {
        int n2 = 256;
        if (n > 0) {
            n2 = n;
        }
        int n3 = 0;
        if (string3 != null && string3.toLowerCase().indexOf(110) != -1) {
            n3 = 2;
        }
        if (bl) {
            n3 |= 65536;
        }
        if (string == null) {
            string = "";
        }
        if (string2 == null) {
            string2 = "";
        }
        // The initial text is cut to the maximum length because the TextBox constructor throws
        // when its text is longer than maxSize.
        if (string2.length() > n2) {
            string2 = string2.substring(0, n2);
        }
        TextBox textBox = new TextBox(string, string2, n2, n3);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        this.uiManager.showScreen(textBox, true);
    }

    public void onReset() {
        this.mainController.showLoadingScreen();
    }

    public boolean isTipMode() {
        return this.tipMode;
    }

    public void showDownloadTip() {
        this.tipMode = true;
        this.initLoader();
        this.browser.openLink("download://tip");
    }

    public void showNetworkError() {
        this.tipMode = true;
        this.initLoader();
        this.browser.openLink("appscheme://networkerror");
    }

    /**
     * Back discards the typed text. OK passes the text to the browser and then applies it to the
     * task according to the type of the browser's current page item: type 4 sets the file name,
     * and type 9 sets the save directory. Paste shows an error alert when insertPendingText
     * returns -1.
     */
    public void commandAction(Command command, Displayable displayable) {
        MenuItem menuItem;
        if (command.equals(backCommand)) {
            this.uiManager.restoreScreen();
            return;
        }
        if (command.equals(okCommand)) {
            String string = ((TextBox)displayable).getString();
            this.browser.setQuery(string);
            menuItem = this.browser.getPage();
            if (menuItem.type == 4) {
                if (string.trim().equals("")) {
                    this.task.fileName = "";
                } else {
                    // Rebuilds the name from the split base and extension. An empty extension gets
                    // no dot. On platform type 1, jar and jad get "_" instead of "."; for example,
                    // "game.jar" becomes "game_jar".
                    String[] stringArray = FileUtil.splitName(string);
                    String string2 = stringArray[0];
                    String string3 = stringArray[1];
                    String string4 = ".";
                    if (string3.equals("")) {
                        string4 = "";
                    }
                    if (PlatformInfo.getPlatformType() == 1 && ("jar".equals(string3) || "jad".equals(string3))) {
                        string4 = "_";
                    }
                    this.task.fileName = String.valueOf(string2) + string4 + string3;
                }
            } else if (menuItem.type == 9) {
                String string5 = string;
                // A directory that does not exist triggers the 146 message, but the typed value is
                // still assigned below.
                if (!FileUtil.exists("", string5)) {
                    this.handleCommand(146, -1);
                }
                this.task.saveDirectory = string5;
            }
            this.uiManager.restoreScreen();
        } else if (command.equals(pasteCommand) && TextInserter.insertPendingText((TextBox)displayable) == -1) {
            Alert alert = new Alert("Error", "Content is too long", null, AlertType.ERROR);
            this.uiManager.show(alert);
        }
    }

    public void onSubmit(String string, String string2, String string3, String string4) {
    }

    public void onWarning(String string) {
    }

    public void onStore(String string, String string2) {
    }

    public void onResult(String string, String string2) {
    }

    public void onRemove(String string) {
    }

    public void onLoad(String string) {
    }

    protected void openMenu() {
    }

    public void onRetry() {
    }

    public void onSuspend() {
        this.mainController.showLoadingScreen();
    }

    public void onTimeout() {
    }

    public void onStart() {
    }

    public void onUpdate(String string, String string2) {
    }

    public void onFinish() {
    }

    public void onFlush() {
    }

    public void onBegin() {
        this.action = null;
    }

    public void onRedirect(String string, String string2) {
    }

    public void onResumeFrame() {
    }

    /**
     * Keeps the task for buildPostBody before onHide runs, then opens the gateway URL built for id
     * 1.
     */
    public void onDestroy() {
        pendingTask = this.task;
        this.onHide();
        String string = ServerGateway.buildUrl(1);
        this.mainController.openUrlAuto(1, null, string);
    }

    public void onDone() {
    }

    /**
     * Every task value put into markup goes through escapeHtml. The Save link carries the escaped
     * name and the byte total as query parameters. Names ending in .jar or .jad relabel the first
     * link as a recommended Install. A null task only replaces tipHtml with the error page;
     * formHtml and the current task are left unchanged.
     */
    public void setTask(DownloadTask downloadTask) {
        if (downloadTask != null) {
            this.task = downloadTask;
            this.setFileName(this.task.fileName);
            String url = this.task.url;
            if (url != null && UrlHelper.getHostName(url).endsWith(".files.example")) {
                // no special handling for this host
            }
            String string = "Open";
            String string5 = "Open: download and open file using default browser. <br/>";
            String string6 = "Save";
            if (this.task.fileName.endsWith(".jar") || this.task.fileName.endsWith(".jad")) {
                string = "Install <span style=\"color:#ff0000\">(Recommended)</span>";
                string5 = "Install: download and install using default mobile browser<br/>";
                string6 = "Save";
            }
            String htmlName = DownloadPage.escapeHtml(this.task.fileName);
            String htmlUrl = DownloadPage.escapeHtml(this.task.url);
            String htmlDir = DownloadPage.escapeHtml(this.task.saveDirectory);
            tipHtml = "<html><head></head><body>" + "File Name: " + htmlName + "<br/>" + "<a href=\"" + "download://install" + "/" + htmlUrl + "\">" + string + "</a><br/>" + "<a href=\"" + "download://save" + "/?filename=" + htmlName + "&size=" + this.task.totalBytes + "\">" + string6 + "</a><br/>" + " " + "Tips: <br/>" + string5 + "<a>Save: download and save the file with Mobile Sample Surfer</a> <br/>" + " " + "</body></html>";
            formHtml = "<html><head></head><body>" + "<form action=\"download://form\">" + "File name: <br/>" + "<input type=\"text\" name=\"filename\"  value=\"" + htmlName + "\" /><br/>" + "Directory: <br/>" + "<input name=\"dir\" value=\"" + htmlDir + "\" type=\"file\" /><br/>" + "<input name=\"dir\" type=\"submit\" value=\"Download\" /><br/>" + "</form>" + "<p style=\"color:#ff0000\">Tips: <br/>" + "Edit the directory if no memory card. <br/>" + "File name length may be restricted for certain mobiles. <br/>" + "Chinese file name may not be supported by certain mobiles. <br/>" + "Special characters may not be supported by certain mobiles. <br/>" + "Note: the storage directory cannot be the root directory. <br/>" + "</p>" + "</body></html>";
            return;
        }
        tipHtml = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" + "<title>Error</title></head><body>" + "<div style=\"background:#fff4bd\" >" + "<img localsrc=\"/error_qq.png\" alt=\"Sorry!\" /><br/>" + "<span style=\"color:#d77014;font-size:lager\" >Network error.</span>" + "</div><br/><br/>You can try to <br/>" + "<button value=\"Check\" type=\"button\" mttonclick=\"networktest\"/>" + "  Network Again" + "</body></html>";
    }

    public void onTitle(String string) {
        this.mainController.openUrlAuto(1, null, string);
    }

    /**
     * Returns "" for null; escapes the five HTML-special characters, e.g. a"b<c becomes
     * a&quot;b&lt;c.
     */
    private static String escapeHtml(String string) {
        if (string == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(string.length());
        for (int i = 0; i < string.length(); ++i) {
            char c = string.charAt(i);
            switch (c) {
            case '&': {
                stringBuffer.append("&amp;");
                break;
            }
            case '<': {
                stringBuffer.append("&lt;");
                break;
            }
            case '>': {
                stringBuffer.append("&gt;");
                break;
            }
            case '"': {
                stringBuffer.append("&quot;");
                break;
            }
            case '\'': {
                stringBuffer.append("&#39;");
                break;
            }
            default: {
                stringBuffer.append(c);
            }
            }
        }
        return stringBuffer.toString();
    }

    public boolean matches(String string, int n) {
        return false;
    }

    /**
     * Action id 6 opens a page titled with the current file name, which requires task to be set.
     */
    public void onSelect(KeyAction keyAction) {
        this.action = keyAction;
        if (this.action.getId() == 6) {
            MainController.openPageWithTitle(this, this.task.fileName);
        }
    }

    public boolean onVerify(String string, String string2) {
        return false;
    }

    /**
     * For types 260, 261 and 262, code and gameAction carry a position, and the vertical value is
     * shifted up by one row height before hit testing. For type 257 with no active action, the key
     * counts as handled when it is gameAction 8 with the browser visible, when it is a fire key,
     * or when it is a soft key. Other keys fall through to KeyHandler.
     */
    protected boolean handleKeyEvent(KeyEvent keyEvent) {
        switch (keyEvent.getType()) {
        case 262: {
            this.browser.hitTestButton(keyEvent.code, keyEvent.gameAction - ItemPanel.rowHeight);
            break;
        }
        case 261: {
            this.browser.hitTestLink(keyEvent.code, keyEvent.gameAction - ItemPanel.rowHeight);
            break;
        }
        case 260: {
            this.browser.isInside(keyEvent.code, keyEvent.gameAction - ItemPanel.rowHeight);
            break;
        }
        case 257: {
            boolean bl = false;
            if (this.action == null) {
                // Until Settings has loaded, key code 53 is treated as gameAction 8.
                if (!Settings.getInstance().isLoaded() && 53 == keyEvent.code) {
                    keyEvent.gameAction = 8;
                }
                if (keyEvent.gameAction == 8) {
                    if (this.browser.isVisible()) {
                        bl = true;
                    }
                } else if (this.uiManager.isFireKey(keyEvent.code)) {
                    bl = true;
                } else if (this.uiManager.isSoftKey(keyEvent.code)) {
                    if (this.browser.isLoading()) {
                        this.browser.hasPrevious();
                    }
                    bl = true;
                }
            } else {
                // With an active action, every key is consumed. gameAction 8 closes the action,
                // through onShow for id 2 and onCancel for ids 1 and 5. For id 5, a fire key
                // selects. Other keys go to the action's own handleKey.
                int n = this.action.getId();
                switch (n) {
                case 2: {
                    if (keyEvent.gameAction == 8) {
                        this.action.onShow();
                    } else {
                        this.action.handleKey(keyEvent.code, keyEvent.gameAction);
                    }
                    bl = true;
                    break;
                }
                case 1: {
                    if (keyEvent.gameAction == 8) {
                        this.action.onCancel();
                    } else {
                        this.action.handleKey(keyEvent.code, keyEvent.gameAction);
                    }
                    bl = true;
                    break;
                }
                case 5: {
                    if (keyEvent.gameAction == 8) {
                        this.action.onCancel();
                    } else if (this.uiManager.isFireKey(keyEvent.code)) {
                        this.action.onSelect();
                    } else {
                        this.action.handleKey(keyEvent.code, keyEvent.gameAction);
                    }
                    bl = true;
                    break;
                }
                default: {
                    bl = true;
                    break;
                }
                }
            }
            if (!bl) {
                // Looks up by code, then by gameAction; a lookup that fails both times matches no
                // case.
                KeyEvent keyEvent2 = KeyHandler.findAction(keyEvent.code);
                if (keyEvent2 == null) {
                    keyEvent2 = KeyHandler.findAction(keyEvent.gameAction);
                }
                switch (keyEvent2 == null ? 0 : keyEvent2.gameAction) {
                case 7: {
                    this.handleCommand(23, -1);
                    break;
                }
                case 8: {
                    this.handleCommand(24, -1);
                    break;
                }
                case 5: {
                    this.handleCommand(25, -1);
                    break;
                }
                case 6: {
                    this.handleCommand(26, -1);
                    break;
                }
                // Cycles to the next colour theme and stores its number under key 65538 in the
                // primary record store.
                case 10: {
                    ColorTheme.setTheme(ColorTheme.getTheme() + 1);
                    RmsUtil.getPrimaryStore().setInt(65538, ColorTheme.getTheme());
                    this.onError();
                }
                }
            }
        }
        }
        this.onError();
        return true;
    }

    public boolean isReady() {
        return false;
    }

    public int onWrite(byte[] byArray) {
        return 0;
    }

    public void onCancel() {
    }

    protected boolean handlePointerEvent(KeyEvent keyEvent) {
        switch (keyEvent.getType()) {
        case 260: {
            this.browser.isInside(keyEvent.code, keyEvent.gameAction - ItemPanel.rowHeight);
            break;
        }
        case 261: {
            this.browser.hitTestLink(keyEvent.code, keyEvent.gameAction - ItemPanel.rowHeight);
            break;
        }
        case 262: {
            this.browser.hitTestButton(keyEvent.code, keyEvent.gameAction - ItemPanel.rowHeight);
        }
        }
        this.onError();
        return true;
    }

    public void paintContent(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(Browser.getRenderer().lineHeight());
        graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        String string = "Download ";
        // The title is "New Download Task" while loading, "Network Error" with no task, and
        // "Download" otherwise.
        if (this.browser.isLoading()) {
            string = "New Download Task ";
        } else if (this.task == null) {
            string = "Network Error";
        }
        UiKit.drawTitleBarInRect(string, this.bounds, UiKit.ALIGN_CENTER, graphics);
        // The browser paints below the title bar. The translate is undone so later painting uses
        // the original origin.
        graphics.translate(0, UiKit.titleHeight);
        this.browser.paint(graphics);
        graphics.translate(0, -UiKit.titleHeight);
    }

    /**
     * Starts the same validation and download path as pressing OK.
     */
    public void onHeaders(String string, String string2, String string3, Hashtable hashtable) {
        this.handleCommand(115, -1);
    }

    public void onItemsLoaded(int n, Vector vector) {
    }

    /**
     * After the base class handles the result, the save directory is resolved from the second
     * argument. The name is then re-checked against the new directory so it stays unique there.
     */
    public void deliverResult(String string, String string2, int n) {
        super.deliverResult(string, string2, n);
        this.task.saveDirectory = FileUtil.resolveUrl("", string2);
        this.setFileName(this.task.fileName);
    }

    /**
     * The string must be non-null because trim is called on it. A blank name is stored as "",
     * which command 115 later rejects with the empty-name message.
     */
    private void setFileName(String string) {
        if (!string.trim().equals("")) {
            this.task.fileName = FileUtil.uniqueName(this.task.saveDirectory, string);
        } else {
            this.task.fileName = "";
        }
    }

    /**
     * Returns null when no task is pending. Otherwise it returns a form-encoded body with the URL,
     * name, byte total and the Cookie header that CookieManager holds for that URL (empty when
     * absent), and clears pendingTask so a second call returns null. getBytes uses the platform
     * default encoding.
     */
    public static byte[] buildPostBody() {
        if (pendingTask == null) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("qfileurl=").append(UrlHelper.urlEncode(pendingTask.url, true));
        stringBuffer.append("&qfilename=").append(UrlHelper.urlEncode(pendingTask.fileName, true));
        stringBuffer.append("&qfilesize=").append(pendingTask.totalBytes);
        Hashtable hashtable = CookieManager.getInstance().getHeaders(pendingTask.url, false);
        Object object = hashtable.get("Cookie");
        if (object != null) {
            stringBuffer.append("&qother=").append(UrlHelper.urlEncode(object.toString(), true));
        } else {
            stringBuffer.append("&qother=").append("");
        }
        byte[] byArray = stringBuffer.toString().getBytes();
        pendingTask = null;
        return byArray;
    }
}
