/*
 * Shows a bottom-anchored dialog where the user names an image before it is written into the
 * QQDownloads folder on the memory card. setImagePath fills in the path and a default name, and
 * the dialog shows the name, size and target folder. Tapping the name field or pressing action 8
 * opens a TextBox whose OK command replaces the name. saveImage reads the image bytes, adds a
 * missing extension from the detected image type, recreates the file and reports success or a
 * numbered failure. isSaveable decides from a menu item and the renderer whether saving is
 * offered.
 */
package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ImageSaveScreen extends BaseScreen implements CommandListener {
    private Rect fileNameRect;
    private Rect folderRect;
    private String fileName;
    private boolean dirty;
    private boolean pointerDragged;
    private int fileNameY;
    private int sizeY;
    private int directoryY;

    private Font font;

    private static Command backCommand;
    private static Command okCommand;

    /**
     * Set from outside and only used for the size line in paint.
     */
    public long fileSize;
    private String imagePath;

    public ImageSaveScreen(CommandListener2 commandListener) {
        dirty = false;
        pointerDragged = false;
        fileNameY = 0;
        sizeY = 0;
        directoryY = 0;
        fileNameRect = new Rect();
        folderRect = new Rect();
        font = TextRenderer.smallFont;
        // Content height is six default-font lines plus 30 pixels; the title and soft-key heights
        // are added on top.
        int regionHeight = 6 * Font.getDefaultFont().getHeight() + 30;
        bounds = new Rect(uiManager.getViewport());
        bounds.height = regionHeight + UiKit.softKeyHeight + UiKit.titleHeight;
        bounds.x = 0;
        // The dialog sits at the bottom of the screen: with a 320-pixel screen and a 200-pixel
        // height, it starts at y 120.
        bounds.y = uiManager.getHeight() - bounds.height;
        fileNameY = bounds.y + 2 + UiKit.titleHeight;
        // The name box sits one text line plus 2 pixels under the "File Name:" label.
        int r1Top = fileNameY + font.getHeight() + 2;
        // Leaves room for the name box and a gap of one more line before the second box, from
        // which the size and directory lines are laid out.
        int r2Top = r1Top + font.getHeight() + 5 + font.getHeight() + 3;
        fileNameRect.x = 5;
        fileNameRect.width = bounds.width - 10;
        fileNameRect.y = r1Top;
        fileNameRect.height = font.getHeight() + 4;
        folderRect.x = 5;
        folderRect.y = r2Top;
        folderRect.width = bounds.width - 10;
        folderRect.height = font.getHeight() + 4;
        sizeY = r2Top + font.getHeight() + 5;
        directoryY = sizeY + font.getHeight() + 3;
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(Browser.getRenderer().lineHeight());
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        UiKit.drawTitleBarInRect("Save Image", bounds, UiKit.ALIGN_CENTER, graphics);
        graphics.setColor(ColorTheme.palette[96]);
        graphics.drawString("File Name:  ", 5, fileNameY, Graphics.TOP | Graphics.LEFT);
        UiKit.drawTextFieldSimple(fileName, font, 5, fileNameRect.y, fileNameRect.width, fileNameRect.height, 0, true, false, graphics);
        UiKit.drawFocusFrame(5, fileNameRect.y, fileNameRect.width, font.getHeight() + 4, graphics);
        String label = "Size: ";
        graphics.drawString(label, 5, sizeY, Graphics.TOP | Graphics.LEFT);
        int x = 5 + font.stringWidth(label);
        String sizeText;
        // The unit switches only above 1024: 2048 shows "2K", 1024 shows "1024 B", and 0 or less
        // shows "Unknown".
        if (fileSize > 1024) {
            sizeText = new StringBuffer(String.valueOf(fileSize / 1024)).append("K").toString();
        } else if (fileSize > 0) {
            sizeText = new StringBuffer(String.valueOf(fileSize)).append(" B").toString();
        } else {
            sizeText = "Unknown";
        }
        graphics.drawString(sizeText, x, sizeY, Graphics.TOP | Graphics.LEFT);
        // The target folder is fixed; only the file name can be edited.
        graphics.drawString(new StringBuffer("Directory: ").append(FileUtil.memoryCardDir).append("QQDownloads/").toString(), 5, directoryY, Graphics.TOP | Graphics.LEFT);
        UiKit.drawSoftKeys(bounds, "OK", "Cancel", graphics);
    }

    public final boolean handleAction(KeyEvent keyEvent) {
        switch (keyEvent.getType()) {
            case 257:
                int gameAction = uiManager.getGameAction(keyEvent.code);
                // The fire key clears the dirty flag. The right key restores the previous screen,
                // and action 8 opens the name editor.
                if (uiManager.isFireKey(keyEvent.code)) {
                    dirty = false;
                    onError();
                }
                if (uiManager.isRightKey(keyEvent.code)) {
                    uiManager.restoreScreen();
                } else if (gameAction == 8) {
                    showTextBox("File Name:  ", fileName, false, "", 100);
                }
                break;
            case 260:
            case 261:
            case 262:
                // A drag marks the gesture, so the release that ends it does not open the editor.
                if (261 == keyEvent.getType()) {
                    pointerDragged = true;
                    break;
                } else if (262 == keyEvent.getType()) {
                    // The event's code and gameAction carry the pointer x and y here for the hit
                    // test.
                    if (!pointerDragged && fileNameRect.contains(keyEvent.code, keyEvent.gameAction)) {
                        showTextBox("File Name:  ", fileName, false, "", 100);
                    }

                    pointerDragged = false;
                }
        }

        return true;
    }

    private void showTextBox(String title, String input, boolean masked, String constraintHint, int maxChars) {
        // a hint containing 'n' requests numeric input
        boolean numericOnly = constraintHint != null && constraintHint.toLowerCase().indexOf(110) != -1;
        int constraints = numericOnly ? TextField.NUMERIC : TextField.ANY;

        if (title == null) {
            title = "";
        }

        if (input == null) {
            input = "";
        }

        // A MIDP TextBox rejects initial text longer than its maximum size, so the name is cut to
        // the 100 characters given below.
        if (input.length() > 100) {
            input = input.substring(0, 100);
        }

        TextBox textBox = new TextBox(title, input, 100, constraints);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        uiManager.showScreen(textBox, true);
    }

    public final boolean getDirty() {
        return dirty;
    }

    public final void setDirty(boolean modified) {
        dirty = modified;
    }

    /**
     * OK stores the edited text as the new name; Back keeps the old one. Either command returns to
     * the previous screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(okCommand)) {
            String input = ((TextBox) displayable).getString();
            fileName = input;
        }

        uiManager.restoreScreen();
    }

    /**
     * The default name is the last part of the path, passed through FileUtil.uniqueName for the
     * download folder.
     */
    public final void setImagePath(String path) {
        imagePath = path;
        String name = CodecUtils.getFileName(path, null);
        fileName = FileUtil.uniqueName(new StringBuffer(String.valueOf(FileUtil.memoryCardDir)).append("QQDownloads/").toString(), name);
    }

    public final int saveImage() {
        byte[] imageData = Browser.readResource(imagePath);

        String name = fileName;
        // A name without a known image extension gets one from the parsed header: types 0 and 1
        // give ".png", 2 ".gif", 3 ".jpg" and 4 ".bmp". Any other type leaves the name unchanged.
        if (name == null || (!name.endsWith(".jpg") && !name.endsWith(".jpeg") && !name.endsWith(".png") && !name.endsWith(".gif") && !name.endsWith(".bmp"))) {
            ImageInfo info = ImageInfo.parse(imageData);
            switch (info.type) {
                case 0:
                case 1:
                    fileName = fileName.concat(".png");
                    break;
                case 2:
                    fileName = fileName.concat(".gif");
                    break;
                case 3:
                    fileName = fileName.concat(".jpg");
                    break;
                case 4:
                    fileName = fileName.concat(".bmp");
                    break;
            }
        }

        String dirPath = new StringBuffer(String.valueOf(FileUtil.memoryCardDir)).append("QQDownloads/").toString();
        int errorCode = 0;
        String errorMsg = "";

        // errorCode tracks the last step reached, so a failure reports where it stopped
        try {
            errorCode = -1;
            errorMsg = "Failed to access the directory: check the memory card and try again. ";
            // Mode 3 is Connector.READ_WRITE, which the later mkdir, delete and create calls need.
            FileConnection dirConn = (FileConnection) Connector.open(dirPath, 3);
            errorCode = -2;
            // isDirectory is false for a missing path, so the folder is created on the first save.
            if (dirConn.isOpen() && !dirConn.isDirectory()) {
                errorCode = -21;
                errorMsg = "Failed to create the directory: check the memory card and try again. ";
                dirConn.mkdir();
            }

            errorCode = -3;
            dirConn.close();

            errorCode = -4;
            errorMsg = "Failed to create the file: check the file name and try again. ";
            FileConnection fileConn = (FileConnection) Connector.open(new StringBuffer(String.valueOf(dirPath)).append(fileName).toString(), 3);
            errorCode = -5;
            // An existing file is deleted and recreated, so the new bytes never mix with old
            // content.
            if (fileConn.exists()) {
                fileConn.delete();
            }

            errorCode = -6;
            fileConn.create();

            errorCode = -7;
            DataOutputStream outputStream = fileConn.openDataOutputStream();
            errorCode = -8;
            outputStream.write(imageData);

            errorCode = -9;
            outputStream.flush();
            outputStream.close();
            fileConn.close();
            errorCode = 0;
        } catch (Exception ignored) {
        }

        if (errorCode != 0) {
            MainController.getInstance().showDialog(new StringBuffer("Failed to save the image. Error code: ").append(errorCode).append(", ").append(errorMsg).toString(), 1, MainController.noticeIdG);
        } else {
            GameCanvas.getInstance().showMessage("Saved successfully");
        }

        return errorCode;
    }

    /**
     * Saving is offered only with a memory card directory, an enabled renderer with a nonzero
     * style code, an item URL, and an icon of nonzero width and height.
     */
    public static boolean isSaveable(MenuItem item) {
        if (item == null) {
            return false;
        } else {
            Image image = item.icon;
            return FileUtil.memoryCardDir != null && Browser.getRenderer().isEnabled() && 0 != Browser.getRenderer().getStyleCode()
                    && item.url != null && image != null && image.getWidth() != 0 && image.getHeight() != 0;
        }
    }

    static {
        // Both commands are created once and shared, so commandAction can compare them with
        // equals.
        backCommand = new Command("Back", Command.BACK, 2);
        okCommand = new Command("OK", Command.OK, 1);
    }
}
