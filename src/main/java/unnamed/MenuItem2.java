/*
 * Holds one menu entry: a label cut to fit within twenty 'Z' widths of the small font, a command
 * code and the listener that receives it, an optional shortcut key, and a bit set of flags that
 * PopupMenu reads for display and behavior.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class MenuItem2 {
   private String label;
   private int code;
   private CommandListener2 handler;
   /**
    * Zero means no shortcut, and PopupMenu then shows the item's position number instead.
    */
   private int shortcut = 0;
   /**
    * For an unnumbered item with a slot of 0 or more, PopupMenu passes slot to the handler in
    * place of its back code.
    */
   public byte slot;
   private int flags;

   public MenuItem2(String label, int code, CommandListener2 handler, int flags) {
      this.code = code;
      this.handler = handler;
      this.flags = flags;
      Font font = TextRenderer.smallFont;
      int charWidth = font.charWidth('Z');
      int maxWidth = 20 * charWidth;
      this.label = UiUtils.ellipsize(label, font, maxWidth);
   }

   public final String getLabel() {
      return this.label;
   }

   public final void setShortcut(int shortcutKey) {
      this.shortcut = shortcutKey;
   }

   public final int getShortcut() {
      return this.shortcut;
   }

   public final int getCode() {
      return this.code;
   }

   public final CommandListener2 getHandler() {
      return this.handler;
   }

   public final boolean hasSubmenu() {
      return (this.flags & 1) != 0;
   }

   public final boolean isDisabled() {
      return (this.flags & 2) != 0;
   }

   public final boolean isSeparated() {
      return (this.flags & 4) != 0;
   }

   public final boolean isUnnumbered() {
      return (this.flags & 8) != 0;
   }
}
