/*
 * Fixed hint texts for KeyHandler.handleKeyPress, which picks the row by key index and uses column
 * 0 when Settings.isLoaded() is true and column 1 otherwise.
 */
package unnamed;

// Overlay labels describing key shortcuts
public final class KeyLabels
{
    // Short on-screen key mapping hints, one column per key layout
    public static final String[][] shortcutLabels = {
            {
                    "4 - Page Down", "6 - Page Down"
            },
            {
                    "1 - Page Up", "4 - Page Up"
            },
            {
                    "6 - Page End", "8 - Move Down"
            },
            {
                    "3 - Page Top", "2 - Move Up"
            },
            {
                    "2 - Forward", "9 - Forward"
            },
            {
                    "9 - Switch to Right Window", "3 - Switch to Right Window"
            },
            {
                    "7 - Switch to Left Window", ""
            }
    };

    /**
     * Private, so the class is used only through its static table.
     */
    private KeyLabels()
    {
    }
}
