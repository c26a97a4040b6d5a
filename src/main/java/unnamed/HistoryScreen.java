/*
 * Keeps browsing history as one static Vector of two-string entries, title then URL, newest first.
 * The Vector is shared by every HistoryScreen and by the static helpers. It is loaded on first use
 * from BookmarkStore under kind 1 and written back after each change. A screen instance wraps the
 * Vector in an AsyncListTask, paints it under a title bar, and derives soft keys and a popup menu
 * from the dialog, menu and history state. Numeric command codes from menu items, soft keys and
 * dialogs all arrive in handleCommand, which opens, bookmarks, deletes or speed-dials the selected
 * entry, while addEntry moves each new or revisited page to the front and caps the list at 50.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HistoryScreen extends Screen {
   private MainController bookmarks = MainController.getInstance();
   /**
    * Unique dialog id for the delete-all confirmation, so the OK command can tell it apart from
    * the shared notice dialog.
    */
   private static final int historyKey = IdGenerator.nextId();
   /**
    * Null until loadHistory runs; each element is a String[2] holding title and URL.
    */
   private static Vector history;
   private AsyncListTask historyList = null;
   /**
    * Passed to openUrlInNewWindow when an entry is opened.
    */
   private int tabIndex = 1;

   public HistoryScreen(int tabIndex) {
      this.tabIndex = tabIndex;
      loadHistory();
      this.historyList = new AsyncListTask(history, this);
      // Starts with no row selected, so openMenu gives the row actions state 2 instead of 0 until
      // a row is picked.
      this.historyList.setSelected(-1);
      this.historyList.emptyMessage = "No history found";
   }

   public static Vector getHistory() {
      loadHistory();
      return history;
   }

   public final void layoutList() {
      // The list fills the space between the title bar and the soft key bar.
      Rect listBounds = new Rect(0, UiKit.titleHeight, this.bounds.width, this.bounds.height - UiKit.softKeyHeight - UiKit.titleHeight);
      this.historyList.setBounds(listBounds);
   }

   private static void loadHistory() {
      // Loads only once; later calls keep the in-memory Vector, which the add and delete paths
      // save back after each change.
      if(history == null) {
         history = new Vector();
         BookmarkStore.getInstance().load(history, (byte)1);
      }

   }

   protected final void openMenu() {
      super.activeMenu = new PopupMenu(0);
      int size;
      // With empty history the menu gets no items; Delete All always uses state 0 because it needs
      // no selection.
      if((size = history.size()) > 0) {
         int state = 2;
         if(this.historyList.getSelected() >= 0) {
            state = 0;
         }

         super.activeMenu.addItem(new MenuItem2("Open", 43, this, state));
         super.activeMenu.addItem(new MenuItem2("Set as Bookmark", 56, this, state));
         super.activeMenu.addItem(new MenuItem2("Delete", 55, this, state));
         super.activeMenu.addItem(new MenuItem2("Delete All", 44, this, 0));
         super.activeMenu.addItem(new MenuItem2("Add as Speed Dial", 171, this, state));
      }

   }

   protected final void layoutContent() {
      super.leftItem = null;
      super.rightItem = null;
      if(super.dialog.isVisible()) {
         int type;
         // Dialogs of type 1 or 3, such as the notices shown here with type 1, get only OK; the
         // delete-all confirmation uses type 2 and so also gets Cancel.
         if((type = super.dialog.getType()) != 1 && type != 3) {
            super.rightItem = new MenuItem2("Cancel", 99, this, 0);
         } else {
            super.rightItem = null;
         }

         super.leftItem = new MenuItem2("OK", 98, this, 0);
      } else {
         // While a popup menu is open the soft keys drive it, and the early return keeps Back from
         // replacing Cancel.
         if(super.activeMenu != null) {
            super.leftItem = new MenuItem2("Select", 89, this, 0);
            super.rightItem = new MenuItem2("Cancel", 88, this, 0);
            return;
         }

         if(history.size() > 0) {
            super.leftItem = new MenuItem2("Menu", 87, this, 0);
         }

         super.rightItem = new MenuItem2("Back", 45, this, 0);
      }

   }

   public final void paintContent(Graphics graphics) {
      graphics.setColor(ColorTheme.palette[0]);
      graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
      UiKit.drawTitleBar("Browsing History", 0, 0, this.bounds.width, UiKit.ALIGN_CENTER, graphics);
      this.historyList.paint(graphics);
   }

   public final void handleCommand(int command, int param) {
      super.handleCommand(command, param);
      switch(command) {
         case 43:
         case 155:
            // The Open item (43) and code 155 share this path; an empty URL leaves the screen
            // unchanged.
            int selected = this.historyList.getSelected();
            String url;
            if(history != null && history.size() != 0) {
               url = "";
               String[] entry;
               if((entry = (String[])history.elementAt(selected)) != null && entry.length == 2) {
                  url = entry[1];
               }
            } else {
               url = "";
            }

            if(url != null) {
               if(url.length() <= 0) {
                  return;
               }

               // The previous screen is restored before the URL opens in a new window tied to this
               // tab index.
               super.uiManager.restoreScreen();
               this.bookmarks.openUrlInNewWindow(this.tabIndex, 3, url);
               return;
            }
            break;
         case 44:
        	// Only asks; the history is cleared in the OK branch once the dialog id matches
        	// historyKey.
        	super.dialog.show("Do you want to delete all browsing history?", 2, historyKey, true);
            return;
         case 45:
            super.uiManager.restoreScreen();
            return;
         case 55:
        	 HistoryScreen screen = this;
            if(history.size() > 0) {
               // After the list removes the selected row the store is rewritten, and once the last
               // entry is gone focus goes back to the tab bar.
               screen.historyList.removeSelected();
               saveHistory();
               if(history.size() == 0) {
                  screen.finish(true);
               }
            }

            return;
         case 56:
            if(history.size() > 0 && this.historyList.getSelected() >= 0) {
               // When the bookmark list is full a notice is shown instead, and its OK only closes
               // the dialog.
               if(MainController.canAddBookmark()) {
                  String[] entry;
                  if((entry = (String[])history.elementAt(this.historyList.getSelected())) != null && entry.length == 2) {
                     MainController.addBookmark(entry[0], entry[1]);
                  }
                  break;
               }

               super.dialog.show("Bookmark list is full. Please delete some first. ", 1, MainController.noticeIdG, true);
               return;
            }
            break;
         case 98:
            HistoryScreen current = this;
            // OK is resolved by dialog id: a notice is just closed, while the delete-all
            // confirmation empties the shared Vector, saves it and returns focus to the tab bar.
            if(super.dialog.getId() == MainController.noticeIdG) {
               current.dialog.clear();
            } else {
               HistoryScreen confirmed;
               if((confirmed = current).dialog.getId() == historyKey) {
                  confirmed.dialog.clear();
                  history.removeAllElements();
                  saveHistory();
                  confirmed.finish(true);
               }
            }

            return;
         case 99:
            super.dialog.clear();
            return;
         case 171:
            if(history.size() > 0 && this.historyList.getSelected() >= 0) {
               String[] entry;
               if((entry = (String[])history.elementAt(this.historyList.getSelected())) != null && entry.length == 2) {
                  // addDial takes the URL first and the title second, the reverse of addBookmark;
                  // a false result shows the list-full notice.
                  if(SpeedDialScreen.addDial(entry[1], entry[0])) {
                  super.uiManager.showMessageAt("Added successfully.", 2000L, -1, -1, true);
                  return;
                  }
                  super.dialog.show("Failed to add: speed dial list is full. ", 1, MainController.noticeIdG, true);
               }
            }
            break;
         default:
            return;
      }

   }

   public final boolean handlePointerEvent(KeyEvent event) {
      return this.historyList.handlePointer(event);
   }

   public final boolean handleKeyEvent(KeyEvent event) {
      // Only events of type 257 are acted on, yet every key event is reported as handled.
      if(event.getType() == 257) {
         KeyEvent action;
         // The action is looked up by key code first and by game action only when that finds
         // nothing.
         if((action = KeyHandler.findAction(event.code)) == null) {
            action = KeyHandler.findAction(event.gameAction);
         }

         // The right key fires whatever command the right soft key carries at that moment; any
         // other soft key deletes the selected entry.
         if(super.uiManager.isRightKey(event.code)) {
            if(super.rightItem != null) {
               super.rightItem.getHandler().handleCommand(super.rightItem.getCode(), -1);
            }
         } else if(super.uiManager.isSoftKey(event.code)) {
            this.handleCommand(55, -1);
         } else if(action != null && (action.gameAction == 7 || action.gameAction == 5) && (this.historyList.getSelected() == 0 || history.size() == 0)) {
            // leaving the top of the list hands focus back to the tab bar
            this.historyList.setSelected(-1);
            ((ItemPanel)this.parentScreen).setDirty(true);
         } else {
            this.historyList.handleKey(event);
         }
      }

      return true;
   }

   public static int getHistorySize() {
      // Does not load first, so history must already have been loaded by another call.
      return history.size();
   }

   private static short saveHistory() {
      return BookmarkStore.getInstance().save(history, (byte)1);
   }

   public static void addEntry(String title, String url) {
      if(history == null) {
         loadHistory();
      }

      if(url != null) {
         // Empty URLs are ignored, and a null title is stored as an empty string.
         if(url.length() == 0) {
            return;
         } else {
            int size;
            if(title == null) {
               title = "";
            }

            String[] entry;
            (entry = new String[2])[0] = title;
            entry[1] = url;
            size = history.size();
            int index;
            // A match on URL, or failing that on title, is removed and the new entry goes to the
            // front, so a revisit replaces the first matching entry instead of adding one.
            if((index = findEntry(entry[1], 1)) != -1) {
               history.removeElementAt(index);
               history.insertElementAt(entry, 0);
               saveHistory();
            } else if((index = findEntry(entry[0], 0)) != -1) {
               history.removeElementAt(index);
               history.insertElementAt(entry, 0);
               saveHistory();
            } else {
               // New entries first trim the tail to 49 items, so this path never grows the list
               // past 50; with 52 items indices 51, 50 and 49 go, then the insert makes 50.
               if(size >= 50) {
                  for(index = size - 1; index >= 49; --index) {
                     history.removeElementAt(index);
                  }
               }

               history.insertElementAt(entry, 0);
               saveHistory();
            }
         }
      }
   }

   /**
    * Linear scan returning the index of the first entry whose title (field 0) or URL (any other
    * field) equals value, or -1; an empty value never matches, so untitled pages are matched only
    * by URL.
    */
   private static int findEntry(String value, int field) {
      if(value.length() == 0) {
         return -1;
      } else {
         for(int i = 0; i < history.size(); ++i) {
            String candidate;
            if(field == 0) {
               candidate = ((String[])history.elementAt(i))[0];
            } else {
               candidate = ((String[])history.elementAt(i))[1];
            }

            if(candidate.equals(value)) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Loads first so the store is rewritten as empty even if history was never read.
    */
   public static void clearHistory() {
      if(history == null) {
         loadHistory();
      }

      history.removeAllElements();
      saveHistory();
   }

   /**
    * true clears the selection and marks the parent panel dirty, giving the tab strip focus; false
    * takes focus back into the list, selecting the first row if none is selected. The parent
    * screen must be an ItemPanel.
    */
   public final void finish(boolean toTabBar) {
      if(toTabBar) {
         this.historyList.setSelected(-1);
         ((ItemPanel)this.parentScreen).setDirty(true);
      } else {
         ((ItemPanel)this.parentScreen).setDirty(false);
         if(this.historyList.getSelected() == -1) {
            this.historyList.setSelected(0);
         }

      }
   }
}
