/*
 * Holds a file's name, its URL in value, and its size; the no-argument constructor gives empty
 * strings and 0.
 */
package unnamed;

// File metadata wrapper
public final class FileInfo
{
    public String value;
    public String name;
    public int size;

    public FileInfo(String name, String url, int size)
    {
        value = url;
        this.name = name;
        this.size = size;
    }

    public FileInfo()
    {
        value = "";
        name = "";
        size = 0;
    }
}
