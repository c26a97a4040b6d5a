/*
 * Base for full screens that add two soft keys, a pop-up menu, a submenu and a dialog around
 * content drawn by subclasses. handleAction tries the soft keys first, then lets a visible dialog
 * or open menu swallow the event, and only then passes it to the subclass hooks by event type.
 * paint lays out and draws the content, then the soft keys, then the overlays, so menus and the
 * dialog appear on top. Subclasses supply layoutContent, paintContent and openMenu, which must set
 * activeMenu because the open commands call setOpen on it right afterward.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen extends BaseScreen implements CommandListener2 {
   private Rect leftSoftKeyArea;
   private Rect rightSoftKeyArea;
   public IdGenerator dialog;
   public PopupMenu activeMenu;
   public PopupMenu submenu;
   public MenuItem2 leftItem;
   public MenuItem2 rightItem;
   protected boolean dimmed;
   public String title;
   public Screen parentScreen;

   public Screen(int flags, String title) {
      this();
      this.title = title;
   }

   public Screen() {
      this.leftSoftKeyArea = new Rect();
      this.rightSoftKeyArea = new Rect();
      // Each soft key area is a third of the width along the bottom strip, with the right one
      // moved over by two thirds; both are computed only here, from the bounds at construction.
      int third = this.bounds.width / 3;
      this.leftSoftKeyArea.setBounds(0, this.bounds.y + this.bounds.height - UiKit.softKeyHeight, third, UiKit.softKeyHeight);
      this.rightSoftKeyArea.set(this.leftSoftKeyArea);
      this.rightSoftKeyArea.x += third + third;
      this.dialog = new IdGenerator();
   }

   public boolean handleAction(KeyEvent event) {
      if (this.handleSoftKeyEvent(event)) {
         return true;
      } else if (this.handleMenuEvent(event)) {
         return true;
      } else {
         switch(event.getType()) {
         case 257:
         case 258:
            this.handleKeyEvent(event);
            break;
         case 260:
         case 261:
         case 262:
            this.handlePointerEvent(event);
            break;
         case 263:
            this.handleOtherEvent(event);
         }

         return true;
      }
   }

   protected boolean handleKeyEvent(KeyEvent ev) {
      return true;
   }

   protected boolean handlePointerEvent(KeyEvent ev) {
      return true;
   }

   public void paint(Graphics g) {
      this.layoutContent();
      this.paintContent(g);
      this.paintSoftKeys(g);
      this.paintOverlays(g);
   }

   protected void paintSoftKeys(Graphics g) {
      String leftLabel = this.leftItem == null ? null : this.leftItem.getLabel();
      String rightLabel = this.rightItem == null ? null : this.rightItem.getLabel();
      UiKit.drawSoftKeys(this.uiManager.getViewport(), leftLabel, rightLabel, g);
   }

   public boolean handleSoftKeyEvent(KeyEvent ev) {
      boolean consumed = false;
      // For key events, the left or right key fires that item's command with -1, and action 8 also
      // fires the left item when its code is 176 or 178. A key with no matching item returns false
      // so that other handling continues.
      if (257 == ev.getType()) {
         int keycode = ev.gameAction;
         if (this.uiManager.isLeftKey(ev.code)) {
            if (this.leftItem == null) {
               return consumed;
            }

            int code = this.leftItem.getCode();
            this.leftItem.getHandler().handleCommand(code, -1);
         } else if (this.uiManager.isRightKey(ev.code)) {
            if (this.rightItem == null) {
               return consumed;
            }

            this.rightItem.getHandler().handleCommand(this.rightItem.getCode(), -1);
         } else if (keycode == 8 && this.leftItem != null && (this.leftItem.getCode() == 178 || this.leftItem.getCode() == 176)) {
            this.leftItem.getHandler().handleCommand(this.leftItem.getCode(), -1);
         } else {
            return consumed;
         }
      } else {
         // A type-260 pointer event at or below the top of the soft key strip is consumed even
         // when it hits neither area or the area has no item.
         if (260 != ev.getType() || ev.gameAction < this.leftSoftKeyArea.y) {
            return consumed;
         }

         if (this.leftSoftKeyArea.contains(ev.code, ev.gameAction) && this.leftItem != null) {
            this.leftItem.getHandler().handleCommand(this.leftItem.getCode(), -1);
         } else if (this.rightSoftKeyArea.contains(ev.code, ev.gameAction) && this.rightItem != null) {
            this.rightItem.getHandler().handleCommand(this.rightItem.getCode(), -1);
         }
      }

      consumed = true;
      return consumed;
   }

   protected void paintOverlays(Graphics g) {
      if (this.activeMenu != null) {
         if (this.dimmed) {
            // Covers everything above the soft keys with this color to dim the screen under the
            // menu.
            int dimIntensity = -1358954496;
            Painter2.fillAlpha(g, 0, 0, this.uiManager.getWidth(), this.uiManager.getHeight() - UiKit.softKeyHeight, dimIntensity);
         }

         byte menuX = 0;
         // The menu is drawn at the left edge with its bottom resting on the soft key bar.
         int menuY = this.uiManager.getHeight() - UiKit.softKeyHeight - this.activeMenu.bounds.height;
         this.activeMenu.paintMenu(menuX, menuY, g);
      }

      if (this.submenu != null) {
         this.submenu.paint2(g);
      }

      // The dialog stays until the screen clears it.
      if (this.dialog.isVisible()) {
         this.dialog.paint(this.uiManager.getHeight() - UiKit.softKeyHeight, g);
      }

   }

   public boolean handleMenuEvent(KeyEvent ev) {
      // The dialog comes first, then the menu, then the submenu. Whichever is showing takes every
      // event, and a menu that has closed is dropped with a full repaint.
      if (this.dialog.isVisible()) {
         this.dialog.handleAction(ev);
         return true;
      } else if (this.activeMenu != null) {
         this.activeMenu.handleAction(ev);
         if (!this.activeMenu.isOpen()) {
            this.activeMenu = null;
            this.uiManager.repaintAll();
         }

         return true;
      } else if (this.submenu != null) {
         this.submenu.handleAction(ev);
         if (!this.submenu.isOpen()) {
            this.submenu = null;
            this.uiManager.repaintAll();
         }

         return true;
      } else {
         return false;
      }
   }

   public void handleCommand(int code, int backCode) {
      switch(code) {
      // Codes 87 and 178 both build the menu through openMenu and then open it.
      case 87:
         this.openMenu();
         this.activeMenu.setOpen(true);
         this.onError();
         return;
      case 88:
         // close shuts only the deepest level, so activeMenu is dropped only once the top menu
         // itself has closed.
         this.activeMenu.close();
         if (!this.activeMenu.isOpen()) {
            this.activeMenu = null;
         }

         this.onError();
         return;
      case 89:
         // Activates the selected item of the deepest open level; if that closed the chain, the
         // menu reference is cleared.
         this.activeMenu.activateSelected();
         if (!this.activeMenu.isOpen()) {
            this.activeMenu = null;
         }

         this.onError();
         return;
      case 90:
         this.submenu.activateSelected();
         return;
      case 91:
         this.submenu.setOpen(false);
         this.onError();
         return;
      case 178:
         this.openMenu();
         this.activeMenu.setOpen(true);
         this.onError();
      default:
      }
   }

   protected abstract void layoutContent();

   public void handleOtherEvent(KeyEvent ev) {
   }

   public final String getTitle() {
      // Never returns null.
      return this.title == null ? "" : this.title;
   }

   public void onRemove(String title) {
      this.title = title;
   }

   protected void setParentScreen(Screen parent) {
      this.parentScreen = parent;
   }

   public void layout() {
   }

   public void onHide() {
   }

   public abstract void paintContent(Graphics g);

   protected abstract void openMenu();
}
