/*
 * Plain data holder with a key, two string arrays, a short type code and three strings, and no
 * behaviour of its own.
 */
package unnamed;

public final class ResourceInfo {
    public String key;
    public String[] names;
    public String[] values;
    public short type;
    public String text;
    public String source;
    public String tooltip;
}
