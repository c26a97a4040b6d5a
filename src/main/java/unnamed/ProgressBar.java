/*
 * Draws a bordered bar whose gradient fill grows with progress from 0 to 100, with one line of
 * text over it. The text is wrapped once and its first line cached until setText replaces it. With
 * no text, paint clears active and draws nothing. While animate is set, each paint advances
 * progress by 4 until it reaches 96, so repaints alone move the bar forward.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
   private static final Font font = TextRenderer.smallFont;
   private static final int fontHeight;
   private int progress;
   private String text;
   public boolean active;
   private int width;
   private final int height;
   private String cachedText;
   public boolean animate;

   static {
      fontHeight = font.getHeight();
   }

   public ProgressBar(int width) {
      this.progress = 0;
      this.text = null;
      this.active = false;
      this.cachedText = null;
      this.animate = true;
      this.width = width;
      // The height leaves 2 px above and below one text line.
      this.height = fontHeight + 4;
   }

   public final void reset() {
      this.active = false;
      this.text = null;
      this.cachedText = null;
   }

   public final void paint(int x, int y, Graphics g) {
      // Only the first wrapped line is kept, wrapped to the bar width minus 6.
      if (this.cachedText == null) {
         if (this.text == null) {
            this.active = false;
            return;
         }

         Vector lines = UiUtils.wrapText(this.text, font, this.width - 6, true);
         char[] firstLine = (char[])lines.elementAt(0);
         this.cachedText = new String(firstLine);
      }

      int x_off = 3;
      g.setFont(font);
      int borderInk = ColorTheme.palette[35];
      int unfilledInk = ColorTheme.palette[34];
      int filledTopInk = ColorTheme.palette[75];
      int filledBottomInk = ColorTheme.palette[76];
      WidgetRenderer.fillGradient(x_off + 1, y + 1, this.width - 2, 4, filledTopInk, filledBottomInk, 1, false, g);
      g.setColor(unfilledInk);
      g.fillRect(x_off + 1, y + 5, this.width - 2, this.height - 6);
      g.setColor(borderInk);
      g.drawRect(x_off, y, this.width - 1, this.height - 1);
      // The fill space is the width minus 4; for example, width 100 and progress 50 give 50*96/100
      // = 48 px.
      int maxWidth = this.width - (1 << 1 << 1);
      int progWidth = this.progress * maxWidth / 100;
      if (progWidth > 0) {
         int filledTopStart = ColorTheme.palette[42];
         int filledTopEnd = ColorTheme.palette[43];
         int filledBottomStart = ColorTheme.palette[44];
         int filledBottomEnd = ColorTheme.palette[45];
         // The fill is two gradients, one for the top half and one for the bottom half, drawn over
         // the background.
         WidgetRenderer.fillGradient(x_off + 1, y + 1, progWidth, (this.height - (1 << 1)) / 2, filledTopStart, filledTopEnd, 1, false, g);
         WidgetRenderer.fillGradient(x_off + 1, y + this.height / 2, progWidth, this.height - this.height / 2 - 1, filledBottomStart, filledBottomEnd, 1, false, g);
      }

      int textInk = ColorTheme.palette[36];
      int borderTk = ColorTheme.palette[37];
      int willBorderTk = ColorTheme.palette[38];
      g.setColor(borderTk);
      // Two one-pixel lines in different colors mark the leading edge of the fill.
      g.drawLine(progWidth + x_off - 1, y + 1, progWidth + x_off - 1, y + this.height - (1 << 1));
      g.setColor(willBorderTk);
      g.drawLine(progWidth + x_off, y + 1, progWidth + x_off, y + this.height - (1 << 1));
      g.setColor(textInk);
      TextRenderer.drawString(this.cachedText, 6, y + (this.height - fontHeight) / 2, 20, g);
      Rect oldclip = UiUtils.saveClip(g);
      g.setClip(x_off, y, progWidth, this.height);
      UiUtils.restoreClip(oldclip, g);
      // Starting from 0, this stops at 96 after 24 paints; setProgress can still set values up to
      // 100.
      if (this.progress < 24 + 72 && this.animate) {
         this.progress += 4;
      }

   }

   public final boolean isActive() {
      return this.active;
   }

   public final void setText(String text) {
      this.text = text;
      this.cachedText = null;
   }

   /**
    * textId is ignored; both of these methods only replace the text.
    */
   public final void setLabel(String label, int textId) {
      this.setText(label);
   }

   public final void clearText(int textId) {
      this.setText(null);
   }

   public final int getProgress() {
      return this.progress;
   }

   public final void setProgress(int value) {
      // Values above 100 are capped; lower values are not checked.
      this.progress = Math.min(value, 100);
   }
}
