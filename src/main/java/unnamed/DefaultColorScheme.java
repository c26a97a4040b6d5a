/*
 * Fills the inherited palette with fixed colour values and picks from it when painting. Two search
 * and address image keys are mapped to PNG resources, and colours are chosen from element state or
 * an explicit value.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class DefaultColorScheme extends WidgetRenderer {

    public DefaultColorScheme() {
        // Entries are reached by fixed position, so computeColorIndex depends on entries 31
        // through 43 keeping their meaning.
        palette = new int[]{
                855568, 5329233, 11711154, 2236962, 864850, 5263440, 2236962, 2829099, 5263440, 2039583, 2171169,
                862532, 1590897, 3158064, 2960685, 2960685, 2631720, 5066061, 2105376, 2829099, 1973790, 1842204,
                2105376, 2048093, 1644825, 2434341, 1447446, 1513239, 1579032, 2048093, 2048093, 5263440, 1127510,
                1127510, 5336973, 4140901, 5131854, 8816776, 5132369, 8816776, 2246762, 1584449, 789516, 1615967,
                346133, 728624, 5066061, 1973790, 864850, 3026478, 3026478, 2768203, 1710618, 3026478, 2048093, 1842204,
                2236962, 1842204, 2236962, 5329233, 864850, 11711154, 789516, 65793, 1915734, 2039583, 2105376, 2039583,
                789516, 2039583, 2829099, 864850, 2829099, 2302755, 2302755, 5132369, 4144959, 2048093, 2829099,
                2182911
        };
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Image loadScaledImage(String type, boolean isSmallScreen) {
        Image image = null;

        StringBuffer sb = new StringBuffer();
        if ("mttsearch".equals(type)) {
            sb.append("/n_browser_search");
        } else if ("mtturl".equals(type)) {
            sb.append("/n_browser_url");
        }

        if (sb.length() > 0) {
            sb.append(".png");
            image = loadImageNamed(sb.toString());
        }
        return image;
    }

    @Override
    public int computeColorIndex(int flags, int alpha, boolean isThrobber, boolean m2g, boolean active, boolean focus, boolean dim, boolean link) {
        // select the palette color based upon the element's state
        int color;

        // Throbber state picks a palette entry. focus, dim and link all set gives entry 34.
        // Otherwise m2g picks 35 or 32, and active overrides either choice with 43. Without a
        // throbber, a non-zero flags value such as 0x112233 is returned as the colour itself, and
        // 0 gives entry 31.
        if (isThrobber) {
            if (focus && dim && link) {
                color = palette[34];
            } else {
                if (m2g) {
                    color = palette[35];
                } else {
                    color = palette[32];
                }

                if (active) {
                    color = palette[43];
                }
            }
        } else {
            // a non-zero explicit color wins over the palette default
            if (flags != 0) {
                color = flags;
            } else {
                color = palette[31];
            }
        }
        return color;
    }
}
