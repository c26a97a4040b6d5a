/*
 * Reorders the Vector it displays by moving the selected item up, down, to the top or to the
 * bottom. It updates selected and firstVisible so the moved item stays in view. Each move returns
 * false and changes nothing when the list is empty or the item is already at that end. activate
 * sends command 155 to the listener, and getSelectedValue reads the second string of the selected
 * String[] entry.
 */
package unnamed;

import java.util.Vector;

public final class ReorderableList extends ScrollList {
  public ReorderableList(Vector items, CommandListener2 listener) {
    // Keeps the caller's Vector itself, so every move reorders it directly.
    this.items = items;
    this.scroller = listener;
  }

  public final boolean moveUp() {
    if(this.items.size() > 0 && this.selected > 0) {
      Object above = this.items.elementAt(this.selected - 1);
      this.items.setElementAt(this.items.elementAt(this.selected), this.selected - 1);
      this.items.setElementAt(above, this.selected);
      --this.selected;
      // The view scrolls only when the moved item rises above the first visible row.
      if(this.selected < this.firstVisible) {
        this.firstVisible = this.selected;
      }

      return true;
    } else {
      return false;
    }
  }

  public final boolean moveDown() {
    if(this.items.size() > 0 && this.selected < this.items.size() - 1) {
      Object below = this.items.elementAt(this.selected + 1);
      this.items.setElementAt(this.items.elementAt(this.selected), this.selected + 1);
      this.items.setElementAt(below, this.selected);
      ++this.selected;
      // Scrolls one row when the item passes the last visible row: with firstVisible 3 and
      // visibleCount 5, reaching index 8 sets firstVisible to 4.
      if(this.selected >= this.firstVisible + this.visibleCount) {
        ++this.firstVisible;
      }

      return true;
    } else {
      return false;
    }
  }

  public final boolean moveToTop() {
    if(this.items.size() > 0 && this.selected > 0) {
      Object item = this.items.elementAt(this.selected);
      this.items.removeElementAt(this.selected);
      this.items.insertElementAt(item, 0);
      this.firstVisible = 0;
      this.selected = 0;
      return true;
    } else {
      return false;
    }
  }

  public final boolean moveToBottom() {
    if(this.items.size() > 0 && this.selected < this.items.size() - 1) {
      Object item = this.items.elementAt(this.selected);
      this.items.removeElementAt(this.selected);
      this.items.addElement(item);
      int size;
      if((size = this.items.size()) > 0) {
        this.selected = size - 1;
        if(size <= this.visibleCount) {
          this.firstVisible = 0;
        } else {
          // Example: 12 items and visibleCount 5 give selected 11 and firstVisible 7, showing rows
          // 7 to 11.
          this.firstVisible = this.selected + 1 - this.visibleCount;
        }
      }

      return true;
    } else {
      return false;
    }
  }

  public final void activate() {
    this.scroller.handleCommand(155, -1);
  }

  public final String getSelectedValue() {
    // Requires a valid selection whose item is a String[] of at least two elements.
    String[] entry = (String[])this.items.elementAt(this.selected);
    return entry[1];
  }
}
