/*
 * At class load, fills a width table for three system fonts: face 0, style 0, and sizes 0, 8 and
 * 16, which are the MIDP medium, small and large sizes. The two public methods do not consult that
 * table and measure through the Font they are given.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontWidthCache {
    private static int[][] widths = new int[3][128];

    static {
        Font[] fonts = new Font[3];
        for (int i = 0; i < 3; i++) {
            fonts[i] = Font.getFont( 0, 0, i << 3 );
        }

        for (int i = 0; i < 3; i++) {
            // Measures codes 28 to 127 only, so indices 1 to 27 stay zero.
            for (int j = 28; j <= 127; j++) {
                widths[i][j] = fonts[i].charWidth( (char) j );
            }
        }
        for (int i = 0; i < 3; i++) {
            // Index 0 is skipped by the loop above, so it holds the width of the CJK character
            // U+56FD for each font.
            widths[i][0] = fonts[i].charWidth( '\u56fd' );
        }
    }

    public static int charWidth( Font f, char ch ) {
        return f.charWidth( ch );
    }

    public static int charsWidth( Font f, char[] buf, int off, int len ) {
        return f.charsWidth( buf, off, len );
    }

}
