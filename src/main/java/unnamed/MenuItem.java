/*
 * Plain data holder for one menu entry: texts, link, icon, type, on-screen rectangle, index and
 * timestamp.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuItem {
    public String label;
    public String subtitle;
    public String url;
    public Image icon;
    public byte type;
    public int x;
    public int y;
    public int width;
    public int height;
    public int index;
    public long timestamp;
}
