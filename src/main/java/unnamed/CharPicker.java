/*
 * Shows a fixed set of punctuation and symbol characters as a grid panel and lets the user move a
 * selection with keys or the pointer. layout derives columnCount, margin and gridArea from the
 * width and font, and paint and pointer handling both rely on those values. Choosing a character
 * clears active and calls listener.onPicked(); the caller then reads the choice with
 * getSelectedChar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CharPicker extends BaseScreen {
   private char[] symbols;
   /**
    * Static and rewritten by every layout call, so all pickers share the value from the most
    * recent layout.
    */
   private static int margin;
   private static final int cellSize;
   private PickerListener listener;
   private int rowCount;
   private int columnCount;
   /**
    * Starts at 1, the '.' entry; each handler keeps it within 0..symbols.length-1.
    */
   private int selectedIndex;
   private Rect gridArea;
   private boolean pressed;
   public boolean active;

   static {
      margin = 4;
      cellSize = TextRenderer.smallFont.getHeight() + 4;
   }

   public CharPicker(PickerListener listener) {
      this.symbols = new char[]{' ', '.', ',', '-', '_', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '+', '=', '*', '#', '%', '"', '^', '\\', '&', '~', '[', ']', '{', '}', '<', '>', '|', '`', '$'};
      this.rowCount = 0;
      this.columnCount = 0;
      this.selectedIndex = 1;
      this.gridArea = new Rect();
      this.pressed = false;
      this.active = false;
      this.listener = listener;
      this.layout();
   }

   public final void layout() {
      // Example with width 176 and cellSize 18: 168/18 gives 9 columns, 33 symbols need 4 rows (3
      // full plus 6 left over), margin is (176-162)/2 = 7, and the panel is 4*18+14+24 = 110 tall.
      this.columnCount = (this.bounds.width - 8) / cellSize;
      this.rowCount = this.symbols.length / this.columnCount + (this.symbols.length % this.columnCount > 0 ? 1 : 0);
      margin = (this.bounds.width - cellSize * this.columnCount) / 2;
      int totalHeight = this.rowCount * cellSize + 2 * margin + 24;
      this.bounds.y = this.bounds.height - totalHeight;
      this.bounds.height = totalHeight;
      this.gridArea = new Rect(this.bounds.x + margin, this.bounds.y + margin, this.columnCount * cellSize, (this.symbols.length + this.columnCount - 1) / this.columnCount * cellSize);
   }

   public final void handlePointer(KeyEvent event) {
      // Pointer events carry the X coordinate in code and the Y coordinate in gameAction.
      int evtY = event.gameAction;
      int evtX = event.code;
      if (this.gridArea.contains(evtX, evtY)) {
         if (260 == event.getType()) {
            // With 18 px cells and 9 columns, a point 40 px right and 20 px down in the grid gives
            // row 1, col 2, index 11 ('/'). Empty cells after the last symbol in the final row are
            // ignored.
            int row = (evtY - this.gridArea.y) / cellSize;
            int col = (evtX - this.gridArea.x) / cellSize;
            int picked = row * this.columnCount + col;
            if (picked < this.symbols.length) {
               this.selectedIndex = picked;
            }
         } else if (261 == event.getType()) {
            this.pressed = true;
         } else if (262 == event.getType()) {
            // A release picks only if no type-261 event came since the previous release and it
            // lands on the cell already selected, so the first tap selects and a second tap on the
            // same cell confirms.
            if (!this.pressed) {
               int i = (evtY - this.gridArea.y) / cellSize;
               int j = (evtX - this.gridArea.x) / cellSize;
               if (i * this.columnCount + j == this.selectedIndex) {
                  this.active = false;
                  this.listener.onPicked();
                  this.onError();
               }
            }

            this.pressed = false;
         }
      }
   }

   public final void handleKey(int keyCode) {
      int gameAction;
      // Actions 1 and 6 move a whole row and stop at the top or bottom edge. Actions 2 and 5 step
      // one symbol and wrap around the ends. Action 8 confirms like a second tap.
      if ((gameAction = this.uiManager.getGameAction(keyCode)) == 1) {
         if (this.selectedIndex >= this.columnCount) {
            this.selectedIndex -= this.columnCount;
            return;
         }
      } else if (gameAction == 6) {
         if (this.selectedIndex + this.columnCount < this.symbols.length) {
            this.selectedIndex += this.columnCount;
            return;
         }
      } else {
         if (gameAction == 2) {
            // Adding length-1 before the modulo keeps the result non-negative; from 0 it gives
            // (0+32)%33 = 32, the last symbol.
            this.selectedIndex = (this.selectedIndex + this.symbols.length - 1) % this.symbols.length;
            return;
         }

         if (gameAction == 5) {
            this.selectedIndex = (this.selectedIndex + 1) % this.symbols.length;
            return;
         }

         if (gameAction == 8) {
            this.active = false;
            this.listener.onPicked();
            this.onError();
         }
      }

   }

   public final void paint(Graphics g) {
      g.setFont(TextRenderer.smallFont);
      WidgetRenderer.drawBevelBox(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height + 2, ColorTheme.palette[17], ColorTheme.palette[18], g);
      g.setColor(ColorTheme.palette[19]);

      for(int i = 0; i < this.symbols.length; ++i) {
         // Anchor 17 is HCENTER|TOP, so each character is centered in its cell and hangs from the
         // cell top.
         TextRenderer.drawChar(this.symbols[i], this.bounds.x + margin + i % this.columnCount * cellSize + cellSize / 2, this.bounds.y + margin + i / this.columnCount * cellSize, 17, g);
      }

      // The highlight box and the recolored selected character are painted over the plain grid
      // drawn above.
      WidgetRenderer.drawBevelBox(this.bounds.x + margin + this.selectedIndex % this.columnCount * cellSize, this.bounds.y + margin + this.selectedIndex / this.columnCount * cellSize, cellSize, cellSize, ColorTheme.palette[21], ColorTheme.palette[21], g);
      g.setColor(ColorTheme.palette[20]);
      TextRenderer.drawChar(this.symbols[this.selectedIndex], this.bounds.x + margin + this.selectedIndex % this.columnCount * cellSize + cellSize / 2, this.bounds.y + margin + this.selectedIndex / this.columnCount * cellSize, 17, g);
   }

   public final char getSelectedChar() {
      return this.symbols[this.selectedIndex];
   }
}
