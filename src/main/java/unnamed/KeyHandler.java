/*
 * Maps device key codes to action events and runs a small per-key hint system for key indices 0 to
 * 9. loadBindings fills a shared Vector of KeyBinding entries from one of two fixed tables, chosen
 * by Settings.isLoaded(). findAction and buildKeyHelpList read that Vector, so loadBindings must
 * run first. handleKeyPress counts repeated presses of one index; when the count reaches the
 * caller's threshold it shows a layout-specific message through GameCanvas and advances a counter.
 * These counters live in two 10-byte arrays, which loadStates reads lazily from the record store
 * and advanceStateNibble writes back after each change.
 */
package unnamed;

import java.util.Vector;

// Central key-event dispatcher
public final class KeyHandler
{
    // Active key bindings
    private static Vector bindings = null;

    // Primary key → action map. Each row is [keyCode, actionCommand].
    private static int[][] primaryKeyMap = {
            {49, 1}, {50, 16}, {51, 3}, {52, 2},
            {53, 9}, {54, 4}, {55, 14}, {56, 13},
            {57, 15}, {48, 10}, {42, 12}, {35, 11},
            {2, 5}, {5, 6}, {1, 7}, {6, 8}
    };

    // Secondary key → action map. Each row is [keyCode, actionCommand].
    private static int[][] secondaryKeyMap = {
            {2, 1}, {5, 2}, {6, 6}, {1, 5},
            {49, 9}, {50, 7}, {51, 15}, {52, 1},
            {53, 19}, {54, 2}, {55, 17}, {56, 8},
            {57, 16}, {48, 18}, {42, 13}, {35, 11}
    };

    // Multi-press tracking state
    private static int pressCount;
    /**
     * -1 matches no index from 0 to 9, so the first eligible press always starts a new sequence.
     */
    private static byte lastKey = -1;
    /**
     * Time of the previous counted press; only indices 1 to 4 compare against it, using a 1000 ms
     * window.
     */
    private static long lastPressTime;

    // Persisted per-key hint counters (two nibbles each) for the primary map
    private static byte[] primaryState;

    // Persisted per-key hint counters (two nibbles each) for the secondary map
    private static byte[] secondaryState;

    // Look up an action for a key code
    public static KeyEvent findAction(int keyCode)
    {
        // Returns the action of the first binding whose key equals keyCode, or null when bindings
        // has never been loaded or nothing matches.
        KeyEvent result = null;
        if (bindings != null)
        {
            int size = bindings.size();

            for (int i = 0; i < size; i++)
            {
                KeyBinding b;
                // Scans in table order; neither table repeats a key code, so at most one binding
                // can match.
                if ((b = (KeyBinding) bindings.elementAt(i)).key == keyCode)
                {
                    return b.action;
                }
            }

            return result;
        }
        return result;
    }

    // Build a display list describing bound keys and actions
    public static Vector buildKeyHelpList()
    {
        // Each element is a two-String array holding the action name and the key code as a
        // character; bindings is read without a null check, so loadBindings must already have run.
        Vector vector = new Vector(11);

        for (int i = 0; i < bindings.size(); i++)
        {
            String actionName = "";
            KeyBinding keyBind = null;

            //Maps action IDs to human-readable names for the key binding help list.
            switch ((keyBind = (KeyBinding) bindings.elementAt(i)).action.gameAction)
            {
                case 1:
                    actionName = "Page Up";
                    break;
                case 2:
                    actionName = "Page Down";
                    break;
                case 3:
                    actionName = "Top";
                    break;
                case 4:
                    actionName = "Bottom";
                    break;
                case 7:
                    actionName = "Move Up";
                    break;
                case 8:
                    actionName = "Move Down";
                    break;
                case 9:
                    actionName = "Shortcut Menu";
                    break;
                case 10:
                    actionName = "Change Theme";
                    break;
                case 12:
                    actionName = "Full Screen";
                    break;
                case 13:
                    actionName = "Refresh";
                    break;
                case 14:
                    actionName = "Switch to Left Window";
                    break;
                case 15:
                    actionName = "Switch to Right Window";
                    break;
                case 16:
                    actionName = "Forward";
                    break;
                case 17:
                    actionName = "Back";
                    break;
                case 18:
                    actionName = "Homepage";
                    break;
                case 19:
                    actionName = "OK";
            }

            if (actionName.length() > 0)
            {
                GameCanvas.getInstance();

                // Only named actions whose key GameCanvas.isNumericKey accepts are added; for
                // example, row {48, 10} would give {"Change Theme", "0"}, since code 48 cast to
                // char is '0'.
                if (GameCanvas.isNumericKey(keyBind.key))
                {
                    vector.addElement(new String[]{actionName, String.valueOf((char)keyBind.key)});
                }
            }
        }

        return vector;
    }

    // Load bindings based on active layout
    public static void loadBindings()
    {
        if (bindings == null)
        {
            // Created on first use with capacity 5, growing by 5; later calls clear and refill the
            // same Vector instead of creating a new one.
            bindings = new Vector(5, 5);
        }
        else
        {
            bindings.removeAllElements();
        }

        // The same isLoaded() flag also selects the hint state array and the label column in this
        // class, so bindings, counters and messages always follow one layout.
        int[][] map = Settings.getInstance().isLoaded() ? primaryKeyMap : secondaryKeyMap;

        for (int i = 0; i < map.length; i++)
        {
            KeyEvent event;
            //Builds a key-binding entry and inserts it into the active key binding list.
            (event = new KeyEvent(263)).gameAction = map[i][1];
            KeyBinding binding = new KeyBinding(map[i][0], event);
            bindings.addElement(binding);
        }
    }

    // Reset to default bindings
    public static void resetBindings()
    {
        // Rebuilding from the tables is the whole reset, so the result depends on the current
        // layout flag exactly as loadBindings does.
        loadBindings();
    }

    // Load key states from persistent storage
    private static void loadStates(boolean multiPress)
    {
        // Each layout's array is loaded at most once; after that, calls return without rereading
        // the store.
        if (multiPress)
        {
            if (primaryState == null)
            {
                // A fresh array is zero-filled, so with no stored payload every key starts with
                // both counters at 0.
                primaryState = new byte[10];

                byte[] data;
                // Record 65542 is also where advanceStateNibble saves this array.
                if ((data = RmsUtil.getPrimaryStore().getPayload(65542)) != null)
                {
                    int length = data.length;
                    // A longer payload is cut to 10 bytes; a shorter one fills only its own length
                    // and leaves the remaining bytes 0.
                    if (length > 10)
                    {
                        length = 10;
                    }

                    for (int i = 0; i < length; i++)
                    {
                        primaryState[i] = data[i];
                    }
                }
            }
        }
        else if (secondaryState == null)
        {
            secondaryState = new byte[10];

            byte[] data;
            // Same handling as the primary array, but using record 65543.
            if ((data = RmsUtil.getPrimaryStore().getPayload(65543)) != null)
            {
                int length = data.length;
                if (length > 10)
                {
                    length = 10;
                }

                for (int i = 0; i < length; i++)
                {
                    secondaryState[i] = data[i];
                }
            }
        }
    }

    // Advance the persisted hint counter for a key
    public static void updateKeyState(byte keyIndex, boolean shift)
    {
        boolean primaryLayout = Settings.getInstance().isLoaded();

        // Indices outside 0 to 9 are ignored without touching storage; otherwise the layout's
        // array is loaded first, so advanceStateNibble never receives null.
        if (keyIndex >= 0 && keyIndex < 10)
        {
            loadStates(primaryLayout);
            if (primaryLayout)
            {
                advanceStateNibble(keyIndex, shift, primaryState, 65542);
            }
            else
            {
                advanceStateNibble(keyIndex, shift, secondaryState, 65543);
            }
        }
    }

    // Advance the state nibble for a given key
    private static void advanceStateNibble(byte keyIndex, boolean upShift, byte[] states, int recordId)
    {
        // Each byte packs two 4-bit counters: the low nibble (upShift true) is capped at 1 and the
        // high nibble (upShift false) at 3; once a counter is at its cap, the method returns
        // without writing.
        byte nibble = states[keyIndex];
        byte count;
        byte incremented;
        if (upShift)
        {
            if ((count = (byte)(nibble & 15)) > 0)
            {
                return;
            }
        }
        else if ((count = (byte)(nibble >>> 4 & 15)) >= 3)
        {
            return;
        }

        // Example: byte 33 holds high nibble 2 and low nibble 1; with upShift false the count
        // becomes 3 and the byte becomes 49, with the low nibble unchanged.
        byte newNibble = (byte)((incremented = (byte)(count + 1)) & 15);
        if (upShift)
        {
            // Mask 240 keeps the high nibble while the low one is replaced.
            states[keyIndex] = (byte)(states[keyIndex] & 240 | newNibble);
        }
        else
        {
            // Mask 15 keeps the low nibble while the new count is shifted into the high one.
            states[keyIndex] = (byte)(states[keyIndex] & 15 | newNibble << 4 & 240);
        }

        IndexedRecordStore store = RmsUtil.getPrimaryStore();
        byte[] data = states;
        int id = recordId;
        IndexedRecordStore sameStore = store;
        // The whole 10-byte array is written under recordId on every change, so the store always
        // matches the array in memory.
        store.putBytes(id, data, true);
    }

    // Reset multi-press timers
    public static void resetPressState()
    {
        // lastKey becomes 0 here, so the next press of index 0 counts as a repeat instead of
        // starting a new sequence.
        lastKey = 0;
        pressCount = 0;
    }

    // Main key-press handler
    public static void handleKeyPress(byte pressedKey, int threshold)
    {
        byte index = pressedKey;
        int success;
        // A press counts only when the index is 0 to 9 and that key's hint is still open, meaning
        // the low nibble is 0 and the high nibble is below 3; otherwise success stays 0 and no
        // tracking state changes.
        if (pressedKey >= 0 && index < 10)
        {
            boolean primaryLayout = Settings.getInstance().isLoaded();
            loadStates(primaryLayout);
            byte[] states;
            if (primaryLayout)
            {
                states = primaryState;
            }
            else
            {
                states = secondaryState;
            }

            byte state;
            if (((state = states[index]) & 15) > 0)
            {
                success = 0;
            }
            else if ((state & 240) >>> 4 >= 3)
            {
                success = 0;
            }
            else
            {
                success = 1;
            }
        }
        else
        {
            success = 0;
        }

        if (success != 0)
        {
            // Pressing the same key again continues the sequence; a different key restarts it.
            if (pressedKey == lastKey)
            {
                switch (pressedKey)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        long currentTime;
                        // Example: index 2 pressed at 0, 700 and 1500 ms gives counts 1, 2 and 3,
                        // because each gap is measured from the previous press and is under 1000
                        // ms.
                        if ((currentTime = System.currentTimeMillis()) - lastPressTime < 1000L)
                        {
                            pressCount++;
                        }
                        else
                        {
                            pressCount = 1;
                        }

                        lastPressTime = currentTime;
                        break;
                    default:
                        // Indices other than 1 to 4 have no time limit, so presses far apart still
                        // add up as long as no other key comes in between.
                        pressCount++;
                }
            }
            else
            {
                // A new key discards the old count and starts at 1.
                lastKey = pressedKey;
                pressCount = 1;
                lastPressTime = System.currentTimeMillis();
            }

            // Reaching the threshold resets all tracking, so the next press starts fresh; with a
            // threshold of 1, every eligible press triggers.
            if (pressCount >= threshold)
            {
                pressCount = 0;
                lastKey = -1;
                lastPressTime = 0L;
                // If a message is already shown, nothing is displayed and the counter does not
                // advance, although the press count has already been reset.
                if (!GameCanvas.getInstance().isMessageShown())
                {
                    // Advances the high nibble, so each key can trigger at most three times per
                    // layout before the eligibility check stops counting it.
                    updateKeyState(pressedKey, false);
                    byte code = pressedKey;
                    Settings settings = Settings.getInstance();

                    // The index picks a row of KeyLabels.shortcutLabels, using column 0 on the
                    // primary layout and column 1 otherwise; index 0 has no case, so its counter
                    // advances without any message.
                    switch (code)
                    {
                        case 1:
                            if (settings.isLoaded())
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[1][0]);
                            }
                            else
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[1][1]);
                            }
                            break;
                        case 2:
                            if (settings.isLoaded())
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[0][0]);
                            }
                            else
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[0][1]);
                            }
                            break;
                        case 3:
                            if (settings.isLoaded())
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[3][0]);
                            }
                            else
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[3][1]);
                            }
                            break;
                        case 4:
                            if (settings.isLoaded())
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[2][0]);
                            }
                            else
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[2][1]);
                            }
                            break;
                        case 5:
                            if (settings.isLoaded())
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[4][0]);
                            }
                            else
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[4][1]);
                            }
                            break;
                        case 6:
                            if (settings.isLoaded())
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[5][0]);
                            }
                            else
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[5][1]);
                            }
                            break;
                        // Only the primary layout shows a message here; that row's other column is
                        // empty.
                        case 7:
                            if (settings.isLoaded())
                            {
                                GameCanvas.getInstance().showMessage(KeyLabels.shortcutLabels[6][0]);
                            }
                            break;
                        case 8:
                            ShortcutSettings shortcuts;
                            // With shortcuts enabled, the message embeds windowListKey as a
                            // character, and a value of 32 shows nothing; with shortcuts disabled,
                            // a fixed text is shown.
                            if ((shortcuts = ShortcutSettings.getInstance()).enabled)
                            {
                                if (shortcuts.windowListKey != 32)
                                {
                                    GameCanvas.getInstance().showMessage((new StringBuffer("#")).append(String.valueOf((char)shortcuts.windowListKey)).append("Window List").toString());
                                }
                            }
                            else
                            {
                                GameCanvas.getInstance().showMessage("#Window List");
                            }
                            break;
                        case 9:
                            GameCanvas.getInstance().showMessage("Press OK to edit");
                    }

                }
            }
        }
    }

    // Show the shortcut-setup hint for key codes -101 and -102
    public static void showKeyHint(int keyCode)
    {
        // Only these two codes produce a message. The text depends on the layout, and unlike
        // handleKeyPress, no counter is checked or advanced.
        if (keyCode == -101 || keyCode == -102)
        {
            //Picks the hint text for the active key layout.
            if (Settings.getInstance().isLoaded())
            {
                GameCanvas.getInstance().showMessage("5Set shortcuts for easy operation");
            }
            else
            {
                GameCanvas.getInstance().showMessage("1Set shortcuts for easy operation");
            }
        }

    }
}
