package unnamed;

/**
 * Receives a command code from a soft key, a menu item or a list; arg is -1 for soft keys and
 * lists, the menu's back code or the item's slot.
 */
public interface CommandListener2 {
    /**
     * Handlers must accept arg -1, which soft keys and lists always pass.
     */
    void handleCommand(int code, int arg);
}
