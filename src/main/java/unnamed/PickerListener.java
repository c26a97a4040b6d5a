/*
 * Holds the text of a one-line input field and edits it from key presses. Arrows move the cursor,
 * the soft key deletes, '#' cycles the input mode, '*' opens the CharPicker, and number keys type
 * digits or multi-tap letters. Every editing method shares text, cursor and the multi-tap state
 * (lastKey, tapIndex, lastTapTime), and each one that ends a letter sequence sets lastKey to -1.
 * Edits repaint through the GameCanvas singleton.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The in-screen one-line text field of UrlInputScreen (multi-tap letters, digits, '#' switches
 * abc / ABC / 123, '*' opens the symbol picker), and the listener of that CharPicker.
 */
public final class PickerListener {
    public static final int LOWER_MODE = 1;
    public static final int UPPER_MODE = 2;
    public static final int DEFAULT_MODE = LOWER_MODE;
    // Letters of keys 0..9 in multi-tap order.
    private static final String[] KEY_CHARS = {" 0", ".,?!1@'-_:;/", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    public CharPicker keyboard;
    private StringBuffer text = new StringBuffer();
    private int maxLength;
    private int inputMode;
    /**
     * The insertion point, kept between 0 and the text length.
     */
    private int cursor;
    private Font font = TextRenderer.smallFont;
    private Rect bounds = new Rect();
    // True when the native TextBox is used for input instead of typing into the field.
    private boolean nativeInput;
    private boolean focused;
    /**
     * The key whose letter a repeated tap may still replace; -1 when there is none.
     */
    private int lastKey = -1;
    private int tapIndex;
    private long lastTapTime;

    public PickerListener(String text, int maxLength, int mode) {
        // maxLength must be set before setText, which truncates to it.
        this.maxLength = maxLength;
        this.inputMode = mode;
        this.keyboard = new CharPicker(this);
        setText(text);
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public final void setEnabled(boolean nativeInput) {
        this.nativeInput = nativeInput;
    }

    public final void setActive(boolean focused) {
        this.focused = focused;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final void setText(String s) {
        text.setLength(0);
        if (s != null) {
            text.append(s.length() > maxLength ? s.substring(0, maxLength) : s);
        }
        cursor = text.length();
        lastKey = -1;
    }

    public final String getText() {
        return text.toString();
    }

    public final int getLength() {
        return text.length();
    }

    public final int getCursor() {
        return cursor;
    }

    public final int getMaxLength() {
        return maxLength;
    }

    public final int getInputMode() {
        return inputMode;
    }

    public final void setPosition(int x, int y, int width) {
        bounds.setBounds(x, y, width, font.getHeight() + 4);
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final boolean isPopupOpen() {
        return keyboard.active;
    }

    // Returns true when the key was used by the field.
    public final boolean handleKey(int keyCode) {
        GameCanvas canvas = GameCanvas.getInstance();
        int action = canvas.getGameAction(keyCode);
        if (canvas.isSoftKey(keyCode)) {
            clearText();
        } else if (action == Canvas.LEFT) {
            // A cursor move ends any pending multi-tap, so the next tap inserts a new letter.
            cursor = Math.max(0, cursor - 1);
            lastKey = -1;
        } else if (action == Canvas.RIGHT) {
            cursor = Math.min(text.length(), cursor + 1);
            lastKey = -1;
        } else if (nativeInput) {
            // Cursor keys and the soft key still work with native input; other keys are left to
            // the caller.
            return false;
        } else if (keyCode == Canvas.KEY_POUND) {
            // Cycles 1 (lower), 2 (upper), 0 (digits), then back to 1.
            inputMode = (inputMode + 1) % 3;
            lastKey = -1;
        } else if (keyCode == Canvas.KEY_STAR) {
            keyboard.active = true;
            lastKey = -1;
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            typeKey(keyCode);
        } else {
            return false;
        }
        canvas.repaintAll();
        return true;
    }

    private void typeKey(int keyCode) {
        long now = System.currentTimeMillis();
        // In digit mode the key code itself is the character, because KEY_NUM0..KEY_NUM9 are the
        // codes of '0'..'9'.
        if (inputMode == 0) {
            insert((char) keyCode);
            lastKey = -1;
            return;
        }
        // Example on key 2 ("abc2"): the first tap inserts 'a'; taps within a second then give
        // 'b', 'c', '2', and wrap back to 'a'.
        String chars = KEY_CHARS[keyCode - Canvas.KEY_NUM0];
        if (keyCode == lastKey && now - lastTapTime < 1000L && cursor > 0) {
            // The same key again within a second replaces the last letter with the next one.
            tapIndex = (tapIndex + 1) % chars.length();
            text.setCharAt(cursor - 1, toMode(chars.charAt(tapIndex)));
        } else {
            tapIndex = 0;
            if (!insert(toMode(chars.charAt(0)))) {
                // A full field stores no tap state, so the next press of this key tries a fresh
                // insert instead of a replace.
                return;
            }
        }
        lastKey = keyCode;
        lastTapTime = now;
    }

    private char toMode(char c) {
        // Only upper mode changes case; digits and punctuation pass through toUpperCase unchanged.
        return inputMode == UPPER_MODE ? Character.toUpperCase(c) : c;
    }

    private boolean insert(char c) {
        // Inserts at the cursor and moves the cursor past the new character. Returns false without
        // any change when the text already holds maxLength characters.
        if (text.length() >= maxLength) {
            return false;
        }
        text.insert(cursor++, c);
        return true;
    }

    // Command "Select" of the symbol picker.
    public final void commitSelection() {
        keyboard.active = false;
        onPicked();
    }

    // The symbol picker confirmed its selection.
    public final void onPicked() {
        // Dropped without notice when the field is full.
        insert(keyboard.getSelectedChar());
        lastKey = -1;
        GameCanvas.getInstance().repaintAll();
    }

    // Deletes the character before the cursor.
    public final void clearText() {
        // Works like backspace: one character goes, and nothing happens at cursor 0.
        if (cursor > 0) {
            text.deleteCharAt(--cursor);
        }
        lastKey = -1;
    }

    public final void paint(boolean showFocus, Graphics g) {
        UiKit.drawTextField(text.toString(), font, bounds.x, bounds.y, bounds.width, bounds.height, cursor, focused && showFocus, focused, true, true, null, g);
    }
}
