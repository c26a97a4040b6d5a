/*
 * A vertical pop-up list of MenuItem2 entries that resizes itself as items are added, scrolls when
 * it is taller than the space above the soft keys, and handles keys, pointer events and painting.
 * Key, pointer and paint code all share selected, scrollOffset and visibleCount, which keep the
 * selected row inside the shown window. Submenus form a chain through child and parent.
 * openSubmenu attaches a style-1 menu to the deepest open menu, and key events go to the deepest
 * child. Activating a plain item closes the whole chain and then calls the item's handler.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu extends BaseScreen {
   /**
    * Picks the back code passed to handlers; style 1 also marks a submenu that openSubmenu accepts
    * and that the left action closes.
    */
   private int style = 0;
   private Vector items;
   private int selected;
   private boolean open;
   private Font font;
   private int lineHeight;
   private int textInset;
   private int itemPadding;
   private PopupMenu child;
   private PopupMenu parent;
   private int anchorX;
   private int anchorY;
   private StringBuffer buffer;
   private String numberSeparator;
   private boolean pressed;
   /**
    * Set by measureItems; when it is below the item count the menu scrolls and reserves 6 px at
    * the top and bottom for arrows.
    */
   private byte visibleCount;
   private int scrollOffset;

   public PopupMenu(int style) {
      this.items = new Vector(0);
      this.open = false;
      this.font = TextRenderer.smallFont;
      this.lineHeight = this.font.getHeight();
      this.textInset = 6;
      this.itemPadding = 3;
      this.anchorX = 0;
      this.anchorY = 0;
      this.buffer = new StringBuffer();
      this.numberSeparator = ". ";
      this.pressed = false;
      this.style = style;
   }

   public final boolean addItem(MenuItem2 item) {
      this.items.addElement(item);
      // Height, width and visibleCount are recomputed after every addition.
      this.measureItems();
      return true;
   }

   public final boolean handleAction(KeyEvent event) {
      // Type 257 goes to key handling and its result is dropped; types 260 to 262 go to pointer
      // handling; any other type reports true.
      switch(event.getType()) {
      case 257:
         this.handleKey(event.code);
         break;
      case 260:
      case 261:
      case 262:
         return this.handlePointer(event);
      }

      return true;
   }

   private boolean handlePointer(KeyEvent event) {
      // The child gets the event first. This menu stops only if the child handled it and is still
      // attached, so a child that closed itself lets this menu process the same event too.
      if (this.child != null && this.child.handlePointer(event) && this.child != null) {
         return true;
      }

      boolean scrollable = this.items.size() > this.visibleCount;
      if (this.visibleCount <= 0) {
         return false;
      } else {
         if (260 == event.getType()) {
            if (!this.bounds.contains(event.code, event.gameAction)) {
               // A press outside leaves selected at -1, which the matching release treats as a
               // request to close.
               this.selected = -1;
               return false;
            }

            this.pressed = true;
            this.onError();
            // Row height comes from the current bounds minus the 12 px arrow strip. For example,
            // height 98 with 4 rows gives 21, and a press 50 px below the top lands on (50-6)/21 =
            // row 2 of the window.
            int itemHeight = (this.bounds.height - (scrollable ? 12 : 0)) / this.visibleCount;
            this.selected = (event.gameAction - this.bounds.y - (scrollable ? 6 : 0)) / itemHeight + this.scrollOffset;
            // The clamp maps a press in the bottom padding to the last shown row.
            if (this.selected > this.scrollOffset + this.visibleCount - 1) {
               this.selected = this.scrollOffset + this.visibleCount - 1;
            }
         } else if (262 == event.getType()) {
            if (this.selected < 0) {
               this.setOpen(false);
               this.onError();
            }

            if (this.pressed && this.bounds.contains(event.code, event.gameAction)) {
               int itemHeight = (this.bounds.height - (scrollable ? 12 : 0)) / this.visibleCount;
               int releasedItem = (event.gameAction - this.bounds.y - (scrollable ? 6 : 0)) / itemHeight + this.scrollOffset;
               // A release activates only when it lands on the same row the press selected.
               if (releasedItem == this.selected) {
                  this.activateSelected();
                  this.onError();
               }
            }

            this.pressed = false;
         }

         return true;
      }
   }

   private boolean handleKey(int keyCode) {
      // Closed or empty menus ignore keys; with an open child, the key goes down the chain and
      // this level reports false.
      if (this.open && this.items.size() != 0) {
         if (this.child != null) {
            this.child.handleKey(keyCode);
            return false;
         } else {
            MenuItem2 item = null;
            boolean handled = false;
            if (uiManager.isFireKey(keyCode)) {
               this.setOpen(false);
               handled = true;
            } else if (GameCanvas.isNumericKey(keyCode)) {
               for(int i = 0; i < this.items.size(); ++i) {
                  item = (MenuItem2)this.items.elementAt(i);
                  if (keyCode == item.getShortcut()) {
                     this.activateItem(item);
                     return true;
                  }
               }

               switch(keyCode) {
               case 48:
               case 49:
               case 50:
               case 51:
               case 52:
               case 53:
               case 54:
               case 55:
               case 56:
               case 57:
                  // '1' gives index 0 and '9' index 8, while '0' gives -1, which (-1+10)%10 turns
                  // into index 9, matching the numbers paintMenu shows.
                  int keyIndex = keyCode - 48 - 1;
                  int index = (keyIndex + 10) % 10;
                  if (this.items.size() > index && index >= 0) {
                     this.selected = index;
                     // Scrolls just enough to show the chosen item. With 4 visible rows at offset
                     // 0, index 5 sets the offset to 5-4+1 = 2; an item above the window becomes
                     // the first row.
                     if (index >= this.visibleCount + this.scrollOffset) {
                        this.scrollOffset += index - this.visibleCount + 1 - this.scrollOffset;
                     }

                     if (index < this.scrollOffset) {
                        this.scrollOffset -= this.scrollOffset - index;
                     }

                     this.activateItem((MenuItem2)this.items.elementAt(index));
                     handled = true;
                  }
               }
            } else {
               int gameAction = uiManager.getGameAction(keyCode);
               if (this.open) {
                  switch(gameAction) {
                  // Moving up from the first item wraps to the last one and scrolls so that it is
                  // the bottom visible row.
                  case 1:
                     if (this.selected > 0) {
                        --this.selected;
                        if (this.selected < this.scrollOffset) {
                           --this.scrollOffset;
                        }
                     } else {
                        this.selected = this.items.size() - 1;
                        this.scrollOffset = Math.max(0, this.items.size() - this.visibleCount);
                     }

                     handled = true;
                     break;
                  // Left closes only a submenu, and focus returns to its parent.
                  case 2:
                     if (this.style == 1) {
                        this.setOpen(false);
                        handled = true;
                     }
                     break;
                  // Right acts only on an item that has a submenu.
                  case 5:
                     MenuItem2 selectedItem = (MenuItem2)this.items.elementAt(this.selected);
                     if (selectedItem.hasSubmenu()) {
                        this.activateItem(selectedItem);
                        handled = true;
                     }
                     break;
                  case 6:
                     if (this.selected < this.items.size() - 1) {
                        ++this.selected;
                        if (this.selected > this.scrollOffset + this.visibleCount - 1) {
                           ++this.scrollOffset;
                        }
                     } else {
                        // Moving down from the last item wraps to the top.
                        this.selected = 0;
                        this.scrollOffset = 0;
                     }

                     handled = true;
                     break;
                  case 8:
                     MenuItem2 menuItem2 = (MenuItem2)this.items.elementAt(this.selected);
                     this.activateItem(menuItem2);
                     handled = true;
                  }
               }
            }

            if (handled) {
               uiManager.markDirty(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }

            return handled;
         }
      } else {
         return false;
      }
   }

   public final void activateSelected() {
      PopupMenu deepest;
      // Walks to the deepest open submenu and activates that menu's selected item.
      for(deepest = this; deepest.child != null; deepest = deepest.child) {
      }

      deepest.activateItem((MenuItem2)deepest.items.elementAt(deepest.selected));
   }

   private void activateItem(MenuItem2 item) {
      if (item.isDisabled()) {
         return;
      }

      PopupMenu parent;
      if (!item.hasSubmenu()) {
         // Items without a submenu close this menu and every parent. The parent link is read
         // before setOpen because closing clears menu.parent.
         for(PopupMenu menu = this; menu != null; menu = parent) {
            parent = menu.parent;
            menu.setOpen(false);
         }
      }

      CommandListener2 target;
      if ((target = item.getHandler()) != null) {
         if (item.isUnnumbered()) {
            // The handler gets the item code plus either the item's slot (an unnumbered item with
            // slot 0 or more) or this menu's back code.
            int command = item.slot >= 0 ? item.slot : this.getBackCode();
            target.handleCommand(item.getCode(), command);
         } else {
            target.handleCommand(item.getCode(), this.getBackCode());
         }
      }
   }

   private int getBackCode() {
      // Style 0 and any unknown style give -101, style 1 gives -102, and style 2 gives -103.
      switch(this.style) {
      case 0:
         return -101;
      case 1:
         return -102;
      case 2:
         return -103;
      default:
         return -101;
      }
   }

   public final void paint2(Graphics g) {
      this.paintMenu(this.bounds.x, this.bounds.y, g);
   }

   public final void paintMenu(int x, int y, Graphics g) {
      int itemCount;
      if ((itemCount = this.items.size()) == 0) {
         return;
      }

      int normalItemInk = ColorTheme.palette[8];
      int selectedItemInk = ColorTheme.palette[9];
      int disabledInk = ColorTheme.palette[10];
      int borderInk = ColorTheme.palette[72];
      int selectionFill = ColorTheme.palette[73];
      int edgeColor = ColorTheme.palette[74];
      int bgColor = ColorTheme.palette[7];
      g.setFont(this.font);
      // Painting stores the given position in bounds, so pointer hit tests use the place where the
      // menu was last drawn.
      this.bounds.x = x;
      this.bounds.y = y;
      // Narrows the menu so it does not run past the right edge of the viewport.
      if (this.bounds.width + x > uiManager.getViewport().width) {
         this.bounds.width = uiManager.getViewport().width - x;
      }

      g.setColor(bgColor);
      g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
      g.setColor(borderInk);
      g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);
      int itemHeight = this.lineHeight + (this.itemPadding << 1);
      if (itemCount > this.visibleCount) {
         int separatorColor = ColorTheme.palette[102];
         g.setColor(separatorColor);
         g.drawLine(this.bounds.x + 1, this.bounds.y + 8, this.bounds.x + this.bounds.width - 2, this.bounds.y + 8);
         g.drawLine(this.bounds.x + 1, this.bounds.y + this.bounds.height - 9, this.bounds.x + this.bounds.width - 2, this.bounds.y + this.bounds.height - 9);
         this.paintScrollArrows(true, g);
         this.paintScrollArrows(false, g);
      }

      // An exclusive end index for the loop, capped at the item count.
      int actualVisibleCount = Math.min(this.scrollOffset + this.visibleCount, this.items.size());

      for(int index = this.scrollOffset; index < actualVisibleCount; ++index) {
         // Row position is relative to scrollOffset, starts after the top padding, and moves 6 px
         // down when arrows are shown.
         int itemY = y + this.itemPadding + (index - this.scrollOffset) * itemHeight + (itemCount > this.visibleCount ? 6 : 0);
         if (index == this.selected) {
            WidgetRenderer.fillGradient(x + 3, itemY, this.bounds.width - 6, itemHeight, selectionFill, edgeColor, 1, false, g);
         }

         MenuItem2 item = (MenuItem2)this.items.elementAt(index);
         this.buffer.setLength(0);
         if (item.isDisabled()) {
            g.setColor(disabledInk);
         } else if (index == this.selected) {
            g.setColor(selectedItemInk);
         } else {
            g.setColor(normalItemInk);
         }

         if (!item.isUnnumbered()) {
            char shortcut;
            // A nonzero shortcut is shown as its character; otherwise the number (index+1)%10 is
            // shown, so the tenth item shows 0.
            if ((shortcut = (char)item.getShortcut()) != 0) {
               this.buffer.append(shortcut).append(this.numberSeparator);
            } else {
               this.buffer.append((index + 1) % 10).append(this.numberSeparator);
            }
         }

         this.buffer.append(item.getLabel());
         TextRenderer.drawString(this.buffer.toString(), this.textInset + x, itemY + this.itemPadding, 20, g);
         if (item.hasSubmenu()) {
            // Three vertical strokes of length 1, 3 and 5 form a small triangle at the right edge
            // that marks a submenu.
            g.drawLine(x + this.bounds.width - 5, itemY + itemHeight / 2, x + this.bounds.width - 5, itemY + itemHeight / 2);
            g.drawLine(x + this.bounds.width - 6, itemY + itemHeight / 2 - 1, x + this.bounds.width - 6, itemY + itemHeight / 2 + 1);
            g.drawLine(x + this.bounds.width - 7, itemY + itemHeight / 2 - 2, x + this.bounds.width - 7, itemY + itemHeight / 2 + 2);
         }

         if (item.isSeparated()) {
            g.setColor(borderInk);
            g.drawLine(x + 3, itemY + itemHeight - 2, x + this.bounds.width - 4, itemY + itemHeight - 2);
         }
      }

      if (this.child != null) {
         // The open child is painted after this menu so it appears on top.
         this.child.paint2(g);
      }
   }

   private void paintScrollArrows(boolean up, Graphics g) {
      int centerX = this.bounds.x + this.bounds.width / 2;
      int leftX = centerX - 4;
      int rightX = centerX + 4;
      int color;
      int roint0Y;
      if (up) {
         roint0Y = this.bounds.y + 2;
         int point2Y = roint0Y + 4;
         // Each arrow uses palette entry 103 when more items lie in its direction and 104
         // otherwise.
         if (this.scrollOffset > 0) {
            color = ColorTheme.palette[103];
         } else {
            color = ColorTheme.palette[104];
         }

         g.setColor(color);
         g.fillTriangle(centerX, roint0Y, leftX, point2Y, rightX, point2Y);
      } else {
         if (this.scrollOffset + this.visibleCount < this.items.size()) {
            color = ColorTheme.palette[103];
         } else {
            color = ColorTheme.palette[104];
         }

         g.setColor(color);
         roint0Y = this.bounds.y + this.bounds.height - 3;
         int point2Y = roint0Y - 4;
         g.fillTriangle(centerX, roint0Y, leftX, point2Y, rightX, point2Y);
      }
   }

   public final void setPosition(int x, int y) {
      this.bounds.x = x;
      this.bounds.y = y;
   }

   public final boolean isOpen() {
      return this.open;
   }

   public final void setOpen(boolean isOpen) {
      // Opening an empty menu is ignored, and selection and scroll reset only when the open state
      // actually changes.
      if (!isOpen || this.items.size() != 0) {
         if (isOpen != this.open) {
            this.selected = 0;
            this.scrollOffset = 0;
            // Closing a child also unlinks it from its parent.
            if (!isOpen && this.parent != null) {
               this.parent.child = null;
               this.parent = null;
            }

            this.open = isOpen;
         }

      }
   }

   public final int getItemCount() {
      return this.items.size();
   }

   private void measureItems() {
      int itemHeight = this.font.getHeight() + (this.itemPadding << 1);
      int fullHeight = this.items.size() * itemHeight + (this.itemPadding << 1);
      // The available height is the viewport minus the soft key bar, the title bar and 4 px.
      int maxHeight = uiManager.getViewport().height - UiKit.softKeyHeight - UiKit.titleHeight - 4;
      if (fullHeight > maxHeight) {
         // Rows are removed one at a time until the height, with the 12 px arrow strip, fits. With
         // row height 20, padding 3, a limit of 150 and 10 items: 9 rows need 198, 8 need 178, 7
         // need 158 and 6 need 138, so 6 rows are shown.
         this.visibleCount = (byte)(this.items.size() - 1);

         // If even one row does not fit, the loop ends at 0 with the one-row height left in
         // bounds, and pointer handling then ignores the menu.
         while(this.visibleCount > 0) {
            this.bounds.height = this.visibleCount * itemHeight + (this.itemPadding << 1) + 12;
            if (this.bounds.height <= maxHeight) {
               break;
            }

            --this.visibleCount;
         }
      } else {
         this.bounds.height = fullHeight;
         this.visibleCount = (byte)this.items.size();
      }

      this.bounds.width = this.textInset << 1;

      for(int index = 0; index < this.items.size(); ++index) {
         MenuItem2 item = (MenuItem2)this.items.elementAt(index);
         // Width is measured with a number and ". " prefix for every item, plus 4 px for a submenu
         // marker.
         int width = this.font.stringWidth(new StringBuffer(String.valueOf((index + 1) % 10)).append(". ").append(item.getLabel()).toString()) + (this.textInset << 1);
         if (item.hasSubmenu()) {
            width += 4;
         }

         if (width > this.bounds.width) {
            this.bounds.width = width;
         }
      }

   }

   public final void openSubmenu(PopupMenu submenu, int code) {
      PopupMenu deepest;
      for(deepest = this; deepest.child != null; deepest = deepest.child) {
      }

      PopupMenu parent = deepest;
      MenuItem2 item = null;

      // when no item matches, the last item examined is used
      for(int i = 0; i < parent.items.size(); ++i) {
         item = (MenuItem2)parent.items.elementAt(i);
         if (item.getCode() == code) {
            break;
         }
      }

      MenuItem2 target = item;
      // Only style-1 menus attach, and only when the deepest menu has at least one item.
      if (submenu.style == 1 && target != null) {
         deepest.child = submenu;
         deepest.child.measureItems();
         // Setting open directly skips setOpen's reset of selection and scroll.
         submenu.open = true;
         submenu.parent = deepest;
         // The anchor starts 4 px inside the parent's right edge, level with the matched item's
         // row. It is then pulled up to stay above the soft keys, pulled left to keep 2 px from
         // the right edge, and kept at x 4 or more.
         deepest.anchorX = deepest.bounds.x + deepest.bounds.width - 4;
         deepest.anchorY = deepest.bounds.y + deepest.items.indexOf(target) * (deepest.lineHeight + (deepest.itemPadding << 1));
         if (deepest.anchorY + submenu.bounds.height > deepest.uiManager.getViewport().height - UiKit.softKeyHeight) {
            deepest.anchorY = deepest.uiManager.getViewport().height - UiKit.softKeyHeight - submenu.bounds.height;
         }

         if (deepest.anchorX + submenu.bounds.width > deepest.uiManager.getViewport().width - 2) {
            deepest.anchorX = deepest.uiManager.getViewport().width - 2 - submenu.bounds.width;
         }

         if (deepest.anchorX < 4) {
            deepest.anchorX = 4;
         }

         submenu.setPosition(deepest.anchorX, deepest.anchorY);
         deepest.onError();
      }
   }

   public final void close() {
      // Each call closes only the deepest open level; callers check isOpen to see whether the top
      // menu itself closed.
      if (this.child != null) {
         this.child.close();
      } else {
         this.setOpen(false);
      }

   }
}
