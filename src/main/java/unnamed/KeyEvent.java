package unnamed;

/**
 * One input event: 257 key press, 258 key release, 260 pointer press, 261 drag, 262 pointer
 * release, 263 hold (long press, or a command bound to a key).
 */
public final class KeyEvent {
    // The key code, or the pointer x.
    public int code;
    // The game action of a key, the pointer y, or the command id of a key binding.
    public int gameAction;
    /**
     * One of the event codes listed above, fixed at construction.
     */
    private final int type;

    public KeyEvent(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }
}
