/*
 * Paints a single-line boxed label. An optional outer border marks the highlighted state, then a
 * white inner fill, an optional icon centred vertically, and the text, which is shortened to fit
 * and drawn inside a temporary clip. The colour table set in the constructor becomes the inherited
 * palette. The text colour comes from two fixed entries of that palette.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on WidgetRenderer for the palette field, defaultFont, drawGradientBar and drawSafeString.
 */
public final class LabelPainter extends WidgetRenderer {
  public LabelPainter() {
      // Packed 0xRRGGBB values, read by index. This class reads only entries 59 and 61.
      int[] colors = { 16777215, 0, 16777215, 1465487, 4623038, 6660052, 6660052, 2125997,
                480389, 9553548, 16777215, 3044255, 10868211, 16777215, 3636160, 16777215,
                2202080, 0, 16777215, 11184810, 16119537, 2780452, 8535, 13948116,
                16777215, 10132122, 8535, 12047578, 0, 4079166, 14281687, 14281687,
                3902272, 13817560, 14673130, 4236591, 3506875, 16382713, 14474462, 14474462,
                13619153, 0, 16777215, 8947848, 14277081, 14935011, 15527148, 16185078,
                629257, 16777215, 10132122, 13948116, 15066597, 16185078, 4236591, 4236591,
                3975401, 625624, 1657708, 12049393, 487350, 8112377, 3975401, 1216732,
                16777215, 529697, 1987721, 529697, 1192013, 1192013, 0, 1522784,
                16777215, 16777215, 1269008, 1929265, 8535, 14151675, 16777215, 16777215,
                0, 3705664, 3705664, 16777215, 11178002, 16777215, 16777215, 11711154,
                16777215, 4277317, 16777215, 7979756, 4039213, 2063388, 15658734, 428503,
                10132122, 8948188, 14013909, 15395562, 16777215, 16777215, 11119357, 11119357,
                8535, 8535, 12508146, 10201784, 4415173, 16777215, 35584, 3177395,
                611975, 2059941, 1134474, 5345472, 0, 1861297, 4233940, 3379149,
                1535672, 1861037, 1202596, 1203627, 6344951, 3983090, 892901, 299486,
                1070495, 1203627, 16241255, 15972900, 15373340, 15042317, 15040011, 15972152,
                10736373, 11788018, 11592436, 14610911, 11193005, 14408667, 14935011, 15790320,
                10658466, 12829635, 2782637, 15066597, 16185078, 12902630, 13756911, 5352931,
                492495, 16777215, 12769517, 16777215, 0, 10132122, 6077285, 15592942,
                3705664, 14540253, 14283738, 13036231, 11462065, 11199402, 14474460, 16777215,
                4236591, 14013909, 16777215, 14013909, 16119537, 11447982, 2780452, 11447982,
                4105006, 2129180, 6074957, 4013373, 2129180, 4231230, 6842472, 3750201,
                8421504, 16370772, 14921728, 11107328, 11172864, 13613350, 16777215, 6074957,
                2253855, 5000268, 11184810, 7105644, 11908533, 2120467, 11908533, 11908533,
                16777215, 943272, 9335997, 0, 943272, 4232835 };
      this.palette = colors;
  }
  /**
   * The first five arguments are the text and the box's x, y, width and height. The first flag
   * selects the highlighted look, and the image is an optional leading icon. Graphics clip and
   * font are restored before the method returns.
   */
  public final void paintWrappedText(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, boolean paramBoolean5, Image paramImage, Graphics paramGraphics) {
    Font localFont = this.defaultFont;
    int i = localFont.getHeight();
    if (paramBoolean1) {
      // Highlighted labels get a border 2 pixels wider on every side. Example: a box at (10, 20)
      // sized 100×30 gets a bar at (8, 18) sized 104×34.
      drawGradientBar(paramInt1 - 2, paramInt2 - 2, paramInt3 + 4, paramInt4 + 4, 2937616, 2937616, paramGraphics);
    }
    // White fill inset 1 pixel, drawn with equal start and end colours, so it is a solid fill.
    drawGradientBar(paramInt1 + 1, paramInt2 + 1, paramInt3 - 2, paramInt4 - 2, 16777215, 16777215, paramGraphics);
    int j = paramInt1 + 3;
    int k = 0;
    int m = 0;
    if (paramImage != null) {
      k = paramImage.getWidth();
      // Anchor 20 is TOP|LEFT. The icon is centred vertically: a 16-pixel-high icon in a 30-pixel
      // box sits 7 pixels below the top.
      paramGraphics.drawImage(paramImage, j, paramInt2 + (paramInt4 - paramImage.getHeight()) / 2, 20);
      // Text starts 3 pixels after the icon. With x=10 and a 16-wide icon, text starts at
      // 13+16+3=32.
      j = j + k + 3;
    }
    // A null label is treated as empty, so ellipsize and stringWidth always get a string.
    if (paramString == null) {
      paramString = "";
    }
    Font font = localFont;
    int i6 = paramInt3;
    String str = paramString;
    // Shortens the text against the full box width, before the icon's space is taken away below.
    paramString = UiUtils.ellipsize(paramString, font, i6);
    int i7 = paramString.length();
    m = localFont.stringWidth(paramString.substring(0, i7));
    // Text clip width: box width minus 6 pixels of padding, then minus icon width plus gap. A
    // 100-wide box with a 16-wide icon leaves 100-6-16-3=75.
    int n = paramInt3 - 6;
    if (paramBoolean1) {
      paramGraphics.setColor(this.palette[61]);
    } else {
      paramGraphics.setColor(this.palette[59]);
    }
    if (paramImage != null) {
      n = n - k - 3;
    }
    // Saves the caller's clip so it can be restored after the narrower text clip is applied.
    int i1 = paramGraphics.getClipX();
    int i2 = paramGraphics.getClipY();
    int i3 = paramGraphics.getClipWidth();
    int i4 = paramGraphics.getClipHeight();
    paramGraphics.clipRect(j, paramInt2, n, paramInt4);
    Font localFont2 = paramGraphics.getFont();
    paramGraphics.setFont(localFont);
    int i5 = 0;
    // Centres one text line vertically. With box height 30 and font height 14, the top of the text
    // sits 8 pixels below y.
    i5 = paramInt2 + (paramInt4 - i) / 2;
    WidgetRenderer.drawSafeString(paramString, j, i5, 20, paramGraphics);
    paramGraphics.setFont(localFont2);
    paramGraphics.setClip(i1, i2, i3, i4);
  }
}
