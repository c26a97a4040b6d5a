/*
 * Keeps one global 110-entry color palette and a theme number from 0 to 2, and swaps both the
 * palette and the browser's Renderer when the theme changes. The static initializer builds the
 * default palette when the class loads, so palette can be read before any setTheme call. setTheme
 * reduces its argument modulo 3, builds a new palette array for that theme and picks a renderer
 * class. It then copies the old renderer's visibility and the Settings font size, line spacing and
 * pageImageQuality onto the new renderer before installing it with Browser.setRenderer.
 * getAccentColor reads entry 82 of whichever palette is current.
 */
package unnamed;

// Color theme manager
public final class ColorTheme
{
    // Current theme selection (0=Default, 1=Theme1, 2=Theme2)
    private static int theme = 0;

    // RGB color array used by renderers
    public static int[] palette;

    /**
     * Runs once at class load, so palette already holds the theme 0 colors before any caller reads
     * it, matching the initial theme value of 0.
     */
    static
    {
        initDefaultPalette();
    }

    // Getters/Setters
    public static int getTheme()
    {
        // Returns the stored value, which setTheme has already reduced with % 3.
        return theme;
    }

    /**
     * Replaces the palette with a freshly built array instead of editing it in place, so code
     * still holding the old array reference keeps seeing the old colors.
     */
    public static void setTheme(int v)
    {
        // Java's remainder keeps the sign, so 4 becomes 1 and 5 becomes 2, but -1 stays -1; a
        // negative result matches none of the branches below, so the palette is left as it was and
        // the settings are re-applied to the current renderer.
        theme = v % 3;

        // Selects and applies the matching renderer and color palette based on the theme value.
        Renderer renderer;
        // Visibility is read from the renderer being replaced so that the same state can be given
        // to the new one at the end; this local also stays the current renderer when no theme
        // branch runs.
        boolean visible = (renderer = Browser.getRenderer()).isVisible();
        if (theme == 0)
        {
            // Theme 0 reuses the builder that the static initializer calls, so switching back to
            // theme 0 restores exactly the load-time palette.
            initDefaultPalette();
            // Each branch constructs a new renderer instance rather than reusing the previous one.
            renderer = new WidgetRenderer();
        }
        else if (theme == 2)
        {
            // A new int array starts zero-filled, so every index this branch never assigns (7, 34,
            // 40, 75, 76, 82 and 91) holds 0 in the theme 2 palette.
            int[] colors = new int[110];
            colors[0] = 855568;
            colors[1] = 5329233;
            colors[2] = 11711154;
            colors[3] = 7039851;
            colors[4] = 10132122;
            colors[5] = 3044255;
            colors[6] = 10868211;
            colors[8] = 5329233;
            colors[9] = 10132122;
            colors[10] = 3355443;
            colors[11] = 2236962;
            colors[12] = 864850;
            colors[13] = 5263440;
            colors[14] = 2236962;
            colors[15] = 2829099;
            colors[16] = 5263440;
            colors[17] = 2171169;
            colors[18] = 3684408;
            colors[19] = 14281687;
            colors[20] = 11711154;
            colors[21] = 2048093;
            colors[22] = 2039583;
            colors[23] = 2171169;
            colors[24] = 862532;
            colors[25] = 1590897;
            colors[26] = 1644825;
            colors[27] = 2434341;
            colors[28] = 2048093;
            colors[29] = 2048093;
            colors[30] = 5789527;
            colors[31] = 2631720;
            colors[32] = 5789527;
            colors[33] = 11711154;
            colors[35] = 11574;
            colors[36] = 931414;
            colors[37] = 7042169;
            colors[38] = 5201766;
            colors[39] = 728624;
            colors[41] = 7039851;
            colors[42] = 6845561;
            colors[43] = 6058871;
            colors[44] = 5271157;
            colors[45] = 5073782;
            colors[46] = 1710618;
            colors[47] = 3026478;
            colors[48] = 2048093;
            colors[49] = 1842204;
            colors[50] = 2236962;
            colors[51] = 1842204;
            colors[52] = 2236962;
            colors[53] = 4868682;
            colors[54] = 1907997;
            colors[55] = 2105633;
            colors[56] = 1318956;
            colors[57] = 4868682;
            colors[58] = 1907997;
            colors[59] = 1645082;
            colors[60] = 6107401;
            colors[61] = 10384897;
            colors[62] = 5256204;
            colors[63] = 6052956;
            colors[64] = 10980155;
            colors[65] = 3823217;
            colors[66] = 6447714;
            colors[67] = 7039851;
            colors[68] = 5066061;
            colors[69] = 6447714;
            colors[70] = 4868682;
            colors[71] = 1907997;
            colors[72] = 864850;
            colors[73] = 2048093;
            colors[74] = 2048093;
            colors[77] = 2763306;
            colors[78] = 1644825;
            colors[79] = 6447714;
            colors[80] = 4868682;
            colors[81] = 1907997;
            colors[83] = 2245471;
            colors[84] = 864074;
            colors[85] = 6710886;
            colors[86] = 6710886;
            colors[87] = 1776411;
            colors[88] = 1118481;
            colors[89] = 4342082;
            colors[90] = 2170913;
            colors[92] = 1191950;
            colors[93] = 1319689;
            colors[94] = 5728889;
            colors[95] = 1781567;
            colors[96] = 5263440;
            colors[97] = 2894892;
            colors[98] = 2002398;
            colors[99] = 2002398;
            colors[100] = 263172;
            colors[101] = 6710886;
            colors[102] = 2368291;
            colors[103] = 5592405;
            colors[104] = 2368291;
            colors[105] = 8409894;
            colors[106] = 11773017;
            colors[107] = 8416794;
            colors[108] = 4342082;
            colors[109] = 2170913;
            // palette is assigned before the renderer object is created, so anything that reads
            // ColorTheme.palette from this point on gets the theme 2 colors.
            palette = colors;
            renderer = new DefaultColorScheme();
        }
        else if (theme == 1)
        {
            // Built the same way as theme 2; the indices left at 0 here are 1, 8, 13, 16, 17, 41,
            // 94 and 96. Several entries, such as 82 and 105 to 109, equal the default palette's.
            int[] colors = new int[110];
            colors[0] = 16777215;
            colors[2] = 16777215;
            colors[3] = 15115183;
            colors[4] = 16777215;
            colors[5] = 3044255;
            colors[6] = 10868211;
            colors[7] = 16777215;
            colors[9] = 16777215;
            colors[10] = 11184810;
            colors[11] = 16119537;
            colors[12] = 12272742;
            colors[14] = 16777215;
            colors[15] = 10132122;
            colors[18] = 4079166;
            colors[19] = 14281687;
            colors[20] = 14281687;
            colors[21] = 94413;
            colors[22] = 14473694;
            colors[23] = 15262955;
            colors[24] = 11618921;
            colors[25] = 13142940;
            colors[26] = 16777215;
            colors[27] = 10132122;
            colors[28] = 13128308;
            colors[29] = 13128308;
            colors[30] = 529697;
            colors[31] = 1987721;
            colors[32] = 11429500;
            colors[33] = 16777215;
            colors[34] = 16777215;
            colors[35] = 14505352;
            colors[36] = 8932962;
            colors[37] = 16119285;
            colors[38] = 15640508;
            colors[39] = 2782637;
            colors[40] = 16777215;
            colors[42] = 16703723;
            colors[43] = 16031929;
            colors[44] = 15830441;
            colors[45] = 16295101;
            colors[46] = 14474460;
            colors[47] = 12366276;
            colors[48] = 12541310;
            colors[49] = 14013909;
            colors[50] = 16777215;
            colors[51] = 14013909;
            colors[52] = 16119537;
            colors[53] = 14735333;
            colors[54] = 16777215;
            colors[55] = 16733324;
            colors[56] = 12038852;
            colors[57] = 14114184;
            colors[58] = 11750505;
            colors[59] = 8012396;
            colors[60] = 6109033;
            colors[61] = 16745652;
            colors[62] = 16736926;
            colors[63] = 16777215;
            colors[64] = 14735333;
            colors[65] = 16761304;
            colors[66] = 15445699;
            colors[67] = 16777215;
            colors[68] = 11750505;
            colors[69] = 15511235;
            colors[70] = 14179207;
            colors[71] = 11881321;
            colors[72] = 14505352;
            colors[73] = 13928610;
            colors[74] = 12541310;
            colors[75] = 14408667;
            colors[76] = 16777215;
            colors[77] = 13801893;
            colors[78] = 11750505;
            colors[79] = 15511235;
            colors[80] = 14179207;
            colors[81] = 11881321;
            colors[82] = 16777215;
            colors[83] = 15755415;
            colors[84] = 12537453;
            colors[85] = 16777215;
            colors[86] = 7952215;
            colors[87] = 12439238;
            colors[88] = 16777215;
            colors[89] = 13692334;
            colors[90] = 12050057;
            colors[91] = 16777215;
            colors[92] = 14677450;
            colors[93] = 12381337;
            colors[95] = 14196401;
            colors[97] = 14541286;
            colors[98] = 15830185;
            colors[99] = 14196401;
            colors[100] = 16775162;
            colors[101] = 16176864;
            colors[102] = 16042969;
            colors[103] = 12277111;
            colors[104] = 16042969;
            colors[105] = 12548144;
            colors[106] = 16771711;
            colors[107] = 14337633;
            colors[108] = 16642482;
            colors[109] = 16245891;
            palette = colors;
            renderer = new SecondaryPalette();
        }

        // Apply current rendering settings to the renderer and update the browser's active renderer.
        Settings settings = Settings.getInstance();
        // Settings are applied to whichever renderer was chosen, so a theme change keeps the
        // user's font size and line spacing; pageImageQuality is passed on as the style code.
        renderer.setFontSize(settings.fontSize);
        renderer.setLineSpacing(settings.lineSpacing);
        renderer.setStyleCode(settings.pageImageQuality);
        renderer.setVisible(visible);
        // Installation comes last, so the browser switches only after the new renderer has its
        // palette, settings and visibility.
        Browser.setRenderer(renderer);

    }

    // Default palette initialization
    private static void initDefaultPalette()
    {
        // Builds the theme 0 palette; the indices it never assigns (1, 8, 13, 16, 17, 41 and 96)
        // stay 0.
        int[] colors;
        (colors = new int[110])[0] = 16777215;
        colors[2] = 16777215;
        colors[3] = 8040178;
        colors[4] = 16777215;
        colors[5] = 3044255;
        colors[6] = 10868211;
        colors[7] = 16777215;
        colors[9] = 16777215;
        colors[10] = 11184810;
        colors[11] = 16119537;
        colors[12] = 94413;
        colors[14] = 16777215;
        colors[15] = 10132122;
        colors[18] = 4079166;
        colors[19] = 14281687;
        colors[20] = 14281687;
        colors[21] = 94413;
        colors[22] = 14147041;
        colors[23] = 14739951;
        colors[24] = 3506875;
        colors[25] = 6134729;
        colors[26] = 16777215;
        colors[27] = 10132122;
        colors[28] = 562678;
        colors[29] = 562678;
        colors[30] = 529697;
        colors[31] = 1987721;
        colors[32] = 529697;
        colors[33] = 16777215;
        colors[34] = 16777215;
        colors[35] = 347533;
        colors[36] = 943272;
        colors[37] = 15135995;
        colors[38] = 11454165;
        colors[39] = 2782637;
        colors[40] = 9585708;
        colors[42] = 14874111;
        colors[43] = 13429239;
        colors[44] = 11788018;
        colors[45] = 11394033;
        colors[46] = 14474460;
        colors[47] = 11059917;
        colors[48] = 562678;
        colors[49] = 14013909;
        colors[50] = 16777215;
        colors[51] = 14013909;
        colors[52] = 16119537;
        colors[53] = 13755116;
        colors[54] = 16777215;
        colors[55] = 2183552;
        colors[56] = 11059917;
        colors[57] = 2397919;
        colors[58] = 1074604;
        colors[59] = 1591931;
        colors[60] = 10504960;
        colors[61] = 16104704;
        colors[62] = 14256640;
        colors[63] = 14869218;
        colors[64] = 16772788;
        colors[65] = 15200242;
        colors[66] = 9620463;
        colors[67] = 16777215;
        colors[68] = 1134455;
        colors[69] = 9356520;
        colors[70] = 1803725;
        colors[71] = 22935;
        colors[72] = 3636173;
        colors[73] = 3975401;
        colors[74] = 559832;
        colors[75] = 14408667;
        colors[76] = 16777215;
        colors[77] = 7446998;
        colors[78] = 1398142;
        colors[79] = 9620463;
        colors[80] = 2331869;
        colors[81] = 1074604;
        colors[82] = 16777215;
        colors[83] = 1154038;
        colors[84] = 159947;
        colors[85] = 16777215;
        colors[86] = 5728889;
        colors[87] = 12439238;
        colors[88] = 16777215;
        colors[89] = 13692334;
        colors[90] = 12050057;
        colors[91] = 16777215;
        colors[92] = 14677450;
        colors[93] = 12381337;
        colors[94] = 5728889;
        colors[95] = 6129355;
        colors[97] = 14541286;
        colors[98] = 1755609;
        colors[99] = 2281681;
        colors[100] = 16120831;
        colors[101] = 13100023;
        colors[102] = 10733511;
        colors[103] = 1144780;
        colors[104] = 10733511;
        colors[105] = 12548144;
        colors[106] = 16771711;
        colors[107] = 14337633;
        colors[108] = 16642482;
        colors[109] = 16245891;
        // Swaps the reference instead of refilling the old array, the same way setTheme does.
        palette = colors;
    }

    // Palette entry 82
    public static int getAccentColor()
    {
        // Under themes 0 and 1 this returns 16777215, but under theme 2 it returns 0, because that
        // palette never sets index 82.
        return palette[82];
    }
}
