/*
 * Shows the titles of the source BrowserCanvas's items as a popup list with scrolling and a
 * selection. layout reads and shortens the titles, counts how many rows fit and takes the starting
 * selection from the source. topIndex, selectedIndex and visibleCount are shared by the key,
 * pointer and paint code, so the selection stays in view. Choosing a row passes its index to
 * source.selectItem, and clearItems drops the list, after which paint draws nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WindowListScreen extends BaseScreen {
  public final boolean isReady() {
    return ready;
  }

  public final void markReady(boolean val) {
    ready = true;
  }
  private static final int fontHeight = TextRenderer.smallFont.getHeight();
  /**
   * A row is the small font's height plus 4 pixels, which paint splits evenly above and below the
   * text.
   */
  private static final int itemHeight = WindowListScreen.fontHeight + 4;
  private boolean ready = false;
  private int pressY = -1;
  private boolean dragged = false;
  private BrowserCanvas source;
  private Vector items;
  private int visibleCount = 0;
  private int topIndex = 0;
  private int selectedIndex = 0;

  /**
   * Setting items to null is what hides the list, because paint returns at once without items.
   */
  public final void clearItems() {
    items.removeAllElements();
    items = null;
    ready = false;
    onError();
  }

  public WindowListScreen(BrowserCanvas source) {
    items = new Vector(3, 2);
    this.source = source;
    layout();
  }

  public final void layout() {
    int count = source.size2();
    items.removeAllElements();
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        String item = UiUtils.ellipsize(source.getItem(i).getTitle(), TextRenderer.smallFont, bounds.width - 10);
        items.addElement(item);
      }
    }

    // Counts the rows that fit between the title bar, the soft keys and a 4-pixel margin: height
    // 300, two 30-pixel bars and 16-pixel rows give (300 - 64) / 16 = 14. With fewer items the
    // panel shrinks to them and sits at the bottom of the screen, so 3 items give a height of 3 *
    // 16 + 64 = 112.
    visibleCount = (bounds.height - UiKit.softKeyHeight - UiKit.titleHeight - 4) / itemHeight;
    if (count < visibleCount) {
      bounds.height = count * WindowListScreen.itemHeight + UiKit.softKeyHeight + UiKit.titleHeight + 4;
      bounds.y = (uiManager.getHeight() - bounds.height);
    }

    selectedIndex = source.getSelectedIndex();
  }

  /**
   * Scrolls only as far as needed: with 5 visible rows and topIndex 0, selecting 7 sets topIndex
   * to 3, so rows 3 to 7 show.
   */
  private void selectItem(int index) {
    selectedIndex = index;
    if (topIndex > index) {
      topIndex = index;
    }

    if (index >= topIndex + visibleCount) {
      topIndex = index - visibleCount + 1;
    }

    onError();
  }

  public final boolean handleAction(KeyEvent event) {
    switch (event.getType()) {
      case 257: {
          WindowListScreen screen = this;
          int code = event.code;
          int action;
          // Number keys keep their key code as the action; other keys become game actions, where
          // 1, 6 and 8 are MIDP's UP, DOWN and FIRE.
          if (GameCanvas.isNumericKey(code)) {
            action = code;
          } else {
            action = screen.uiManager.getGameAction(code);
          }

          if (screen.uiManager.isFireKey(code)) {
            screen.clearItems();
          }

          switch (action) {
            // Up from the first row wraps to the last, and down from the last row wraps to the
            // first.
            case 1:
              if (screen.selectedIndex > 0) {
                screen.selectItem(screen.selectedIndex - 1);
              } else if (screen.selectedIndex == 0) {
                screen.selectItem(screen.items.size() - 1);
              }
              break;
            case 6:
              if (screen.selectedIndex < screen.items.size() - 1) {
                screen.selectItem(screen.selectedIndex + 1);
              } else if (screen.selectedIndex == screen.items.size() - 1) {
                screen.selectItem(0);
              }
              break;
            case 8:
              screen.clearItems();
              screen.source.selectItem(screen.selectedIndex);
              break;
            case 35:
              screen.clearItems();
              break;
            case 49:
              screen.source.scrollTo(screen.selectedIndex);
              screen.source.scrollUp();
              screen.layout();
              screen.onError();
              break;
            case 50:
              screen.source.resetScroll();
              screen.layout();
              screen.onError();
              break;
            default:
              break;
          }
        }
        break;
      case 260:
      case 261:
      case 262: {
          KeyEvent ev = event;
          WindowListScreen screen = this;
          if (260 == ev.getType()) {
            // The pressed row is (y - offset) / itemHeight, counted from topIndex. A press above
            // the rows, or past the last item, changes nothing.
            int offset = screen.bounds.y + UiKit.titleHeight + 2;
            int idx;
            if (ev.gameAction > offset && (idx = (ev.gameAction - offset) / WindowListScreen.itemHeight) < screen.visibleCount
                && screen.topIndex + idx < screen.items.size()) {
              screen.selectItem(screen.topIndex + idx);
              screen.pressY = ev.gameAction;
            }
          } else if (261 == ev.getType()) {
            // A move of at least one row counts as a drag. With 16-pixel rows, a move from 200 to
            // 160 raises topIndex by 2, clamped to 0 through items.size() - visibleCount. pressY
            // then follows the pointer.
            if (Math.abs(ev.gameAction - screen.pressY) >= WindowListScreen.itemHeight) {
              screen.dragged = true;
              if (screen.items.size() > screen.visibleCount) {
                int delta = (screen.pressY - ev.gameAction) / WindowListScreen.itemHeight;
                screen.topIndex += delta;
                if (screen.topIndex + screen.visibleCount > screen.items.size()) {
                  screen.topIndex = screen.items.size() - screen.visibleCount;
                }
                if (screen.topIndex < 0) {
                  screen.topIndex = 0;
                }
                screen.pressY = ev.gameAction;
              }
            }
          } else if (262 == ev.getType()) {
            // A release chooses the item only when there was no drag and it lands on the selected
            // row.
            if (!screen.dragged && (ev.gameAction - screen.bounds.y - UiKit.titleHeight - 2) / WindowListScreen.itemHeight
                == screen.selectedIndex - screen.topIndex) {
              screen.source.selectItem(screen.selectedIndex);
              screen.clearItems();
            }
            screen.pressY = -1;
            screen.dragged = false;
          }
        }
        break;
      default:
        break;
    }

    return true;
  }

  public final void paint(Graphics g) {
    if (items == null) {
      return;
    }
    Painter2.fillAlpha(g, 0, 0, uiManager.getWidth(), uiManager.getHeight() - UiKit.softKeyHeight, -1358954496);
    g.setFont(TextRenderer.smallFont);
    int itemCount = items.size();
    g.setColor(ColorTheme.palette[0]);
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    UiKit.drawTitleBarInRect("Window List", bounds, UiKit.ALIGN_CENTER, g);
    int top = bounds.y + UiKit.titleHeight + 2;
    int index = topIndex;

    while (index < itemCount && index < visibleCount + topIndex) {
      String itemLabel = (String) items.elementAt(index);
      if (index == selectedIndex) {
        UiKit.fillHighlight(bounds.x + 5 - 1, top + itemHeight * (index - topIndex), bounds.width - 10 + 1, itemHeight, g);
        g.setColor(ColorTheme.palette[2]);
      } else {
        g.setColor(ColorTheme.palette[1]);
      }

      int textX = bounds.x + 5;
      // The text gap (itemHeight - fontHeight) / 2 is always 2 pixels; anchor 20 is Graphics.TOP |
      // LEFT.
      int textY = top + itemHeight * (index - topIndex) + (itemHeight - WindowListScreen.fontHeight) / 2;
      TextRenderer.drawString(itemLabel, textX, textY, 20, g);
      index += 1;
    }

    // The scroll bar position follows selectedIndex, not topIndex.
    UiKit.drawScrollBar(selectedIndex, itemCount, visibleCount, bounds.x + bounds.width - 5, bounds.y + UiKit.titleHeight,
        bounds.height - UiKit.titleHeight - UiKit.softKeyHeight, g);

    UiKit.drawSoftKeys(bounds, "Select", "Back", g);
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }
}
