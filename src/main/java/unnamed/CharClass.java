package unnamed;

/**
 * ASCII character classes for the parsers and URL code (other characters are in no class).
 */
public final class CharClass {
    private CharClass() {
    }

    /**
     * ASCII only; every non-ASCII letter or digit returns false in all of these tests.
     */
    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isUpperCase(char c) {
        return c >= 'A' && c <= 'Z';
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isHexDigit(char c) {
        return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    public static boolean isAlphanumeric(char c) {
        return isLetter(c) || isDigit(c);
    }
}
