package unnamed;

// Generic key binding entry
public final class KeyBinding
{
    // Key code this binding listens for
    public int key;

    // Resolved action for this binding
    public KeyEvent action;

    /**
     * Stores action by reference, so changes to the KeyEvent show through this binding.
     */
    public KeyBinding(int key, KeyEvent action)
    {
        this.key = key;
        this.action = action;
    }
}
