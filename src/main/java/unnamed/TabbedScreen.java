/*
 * Hosts two screens, firstTab at index 0 and secondTab at index 1, under a one-row tab strip.
 * Painting, soft keys, menus, commands and most input are forwarded to whichever tab is selected.
 * The inherited dirty flag marks that the strip has focus: it changes the strip colors, makes some
 * keys switch tabs and swallows others, and the tabs set or clear it through finish and
 * handleConfirm. Both tab fields must be assigned before layoutContent, openMenu or a tab switch
 * runs, since they are used without null checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TabbedScreen extends ItemPanel implements CommandListener2 {
  /**
   * Cached small font height, used to center tab titles vertically.
   */
  private int fontHeight2 = TextRenderer.smallFont.getHeight();
  public BookmarkScreen firstTab;
  public HistoryScreen secondTab;

  public TabbedScreen() {
    super.dimmed = true;
    this.layout();
  }

  public final void layout() {
    super.mode = 2;
    // Content sits below the tab row and above the soft key bar; scrollBounds covers the tab row
    // and is where pointer taps switch tabs.
    super.bounds2 = new Rect(0, ItemPanel.rowHeight, super.uiManager.getWidth(), super.uiManager.getHeight() - ItemPanel.rowHeight - UiKit.softKeyHeight);
    super.scrollBounds.setBounds(0, 0, super.bounds2.width, ItemPanel.rowHeight);
  }

  public final void paintContent(Graphics graphics) {
    Screen current;
    if((current = this.getSelected()) != null) {
      current.paintContent(graphics);
      Graphics target = graphics;
      TabbedScreen screen = this;
      // Arrows 7 pixels wide flank the strip only when there are at least two tabs.
      int arrowWidth = 7;
      if(screen.size2() < 2) {
        arrowWidth = 0;
      } else {
        screen.drawScrollArrow(2, false, screen.dirty, 0, target);
        screen.drawScrollArrow(2, true, screen.dirty, screen.uiManager.getWidth() - 7, target);
      }

      int tabX = arrowWidth;
      int tabCount = screen.size2();
      // At most two tabs show and share the width evenly, and a lone tab still gets half; at 240
      // pixels with two tabs and arrows each gets (240 - 14) / 2 = 113.
      int visibleTabs = Math.min(tabCount, 2);
      int tabWidth;
      if(tabCount < 2) {
        tabWidth = (screen.uiManager.getWidth() - arrowWidth * 2) / 2;
      } else {
        tabWidth = (screen.uiManager.getWidth() - arrowWidth * 2) / visibleTabs;
      }

      int textY = 0;
      int index = screen.scrollOffset;

      // Slots start at scrollOffset and wrap modulo the tab count.
      for(int slot = index; slot < screen.scrollOffset + visibleTabs; ++slot) {
        index = slot % tabCount;
        Screen tab;
        if((tab = screen.getItem(index)) == null) {
          break;
        }

        // the last tab takes the remaining width
        if(slot == screen.scrollOffset + visibleTabs - 1) {
          tabWidth = screen.uiManager.getWidth() - arrowWidth - tabX;
        }

        int color;
        if(index == screen.getSelectedIndex()) {
          // The selected title's color depends on strip focus only when two tabs are visible.
          color = 1 == visibleTabs?ColorTheme.palette[67]:(screen.dirty?ColorTheme.palette[40]:ColorTheme.palette[41]);
          screen.drawFrame(tabX, tabWidth, target, true, screen.dirty, true, true);
        } else {
          color = ColorTheme.palette[67];
          screen.drawFrame(tabX, tabWidth, target, false, screen.dirty, true, true);
        }

        target.setColor(color);
        String title = UiUtils.ellipsize(tab.getTitle(), TextRenderer.smallFont, tabWidth - 5);
        target.setFont(TextRenderer.smallFont);
        if(title != null) {
          // Titles are centered vertically in the row and anchored at the tab's horizontal center.
          textY = (ItemPanel.rowHeight - screen.fontHeight2) / 2;
         TextRenderer.drawString(title, tabX + tabWidth / 2 + 1, textY + 0, 17, target);
        }

        tabX += tabWidth;
      }

      // A two-line rule under the strip, recolored while the strip has focus.
      if(visibleTabs > 1) {
        int topColor = ColorTheme.palette[54];
        int bottomColor = ColorTheme.palette[56];
        if(screen.dirty) {
          topColor = ColorTheme.palette[62];
          bottomColor = ColorTheme.palette[60];
        }

        graphics.setColor(topColor);
        graphics.drawLine(0, ItemPanel.rowHeight - 2, screen.uiManager.getWidth(), ItemPanel.rowHeight - 2);
        graphics.setColor(bottomColor);
        graphics.drawLine(0, ItemPanel.rowHeight - 1, screen.uiManager.getWidth(), ItemPanel.rowHeight - 1);
      }

    }
  }

  public final void paintOverlays(Graphics graphics) {
    super.paintOverlays(graphics);
    Screen current;
    if((current = this.getSelected()) != null) {
      current.paintOverlays(graphics);
    }

  }

  public final void handleCommand(int command, int param) {
    // Every command goes to the panel first and then to the selected tab.
    super.handleCommand(command, param);
    this.getSelected().handleCommand(command, param);
  }

  protected final void layoutContent() {
    // The selected tab computes its soft keys, and the panel then shows the same items.
    if(this.getSelectedIndex() == 0) {
      this.firstTab.layoutContent();
      super.leftItem = ((Screen)this.firstTab).leftItem;
      super.rightItem = ((Screen)this.firstTab).rightItem;
    } else {
      this.secondTab.layoutContent();
      super.leftItem = this.secondTab.leftItem;
      super.rightItem = this.secondTab.rightItem;
    }
  }

  protected final void openMenu() {
    if(this.getSelectedIndex() == 0) {
      this.firstTab.openMenu();
      super.activeMenu = ((Screen)this.firstTab).activeMenu;
    } else {
      this.secondTab.openMenu();
      super.activeMenu = this.secondTab.activeMenu;
    }

  }

  protected final boolean handleKeyEvent(KeyEvent event) {
    boolean handled = false;
    KeyEvent action;
    if((action = KeyHandler.findAction(event.code)) == null) {
      action = KeyHandler.findAction(event.gameAction);
    }

    if(257 == event.getType()) {
      // Actions 15 and 14 switch tabs whatever has focus. While the strip has focus, game actions
      // 2 and 5 switch tabs, 6 moves focus into the tab only if it has entries, and anything else
      // is swallowed.
      if(action != null && (action.gameAction == 15 || action.gameAction == 14)) {
        this.toggleTab();
        handled = true;
      } else if(super.dirty) {
        switch(event.gameAction) {
        case 2:
        case 5:
          this.toggleTab();
          handled = true;
          break;
        case 6:
          // Example: on the history tab with empty history, 6 keeps focus on the strip.
          if((this.getSelectedIndex() != 0 || BookmarkScreen.getBookmarkList().size() != 0) && (this.getSelectedIndex() != 1 || HistoryScreen.getHistorySize() != 0)) {
            super.dirty = false;
            break;
          }

          handled = true;
          break;
        default:
          handled = true;
        }
      }

      // Keys the strip did not take go to the selected tab; events of other types return false.
      if(!handled) {
        Screen current;
        handled = (current = this.getSelected()).handleAction(event);
      }
    }

    return handled;
  }

  public final boolean handleMenuEvent(KeyEvent event) {
    return this.getSelected().handleMenuEvent(event);
  }

  public final void handleOtherEvent(KeyEvent event) {
    this.getSelected().handleOtherEvent(event);
  }

  protected final boolean handlePointerEvent(KeyEvent event) {
    // code and gameAction are passed as the point tested against the strip.
    if(super.scrollBounds.contains(event.code, event.gameAction)) {
      if(260 == event.getType()) {
        super.dirty = true;
        super.locked = true;
        // A type-260 tap on the strip gives it focus and picks the tab by position. For example,
        // with width 240 and arrowMargin and arrowOffset of 7, tabWidth is 113, so a code of 150
        // maps to (150 - 7) / 113 = 1.
        int tabWidth = (super.scrollBounds.width - super.arrowMargin - super.arrowOffset) / 2;
        int tabIndex = (event.code - super.scrollBounds.x - super.arrowMargin) / tabWidth;
        if(this.getSelectedIndex() != tabIndex) {
          this.toggleTab();
        }

        // The tapped tab is then told that the strip has focus.
        if(tabIndex == 0) {
         this.firstTab.handleConfirm(true);
        } else {
          this.secondTab.finish(true);
        }
      }
    } else {
      // Taps outside the strip go to the selected tab; every pointer event is reported handled.
      Screen current;
      (current = this.getSelected()).handleAction(event);
    }

    return true;
  }

  /**
   * Switches to the other tab and passes it the current strip focus, so the new tab clears or
   * restores its own selection to match.
   */
  private boolean toggleTab() {
    boolean changed;
    if(this.getSelectedIndex() == 0) {
      changed = this.selectTab(1);
      this.secondTab.finish(super.dirty);
    } else {
      changed = this.selectTab(0);
      this.firstTab.handleConfirm(super.dirty);
    }

    return changed;
  }

  public final boolean selectTab(int index) {
    boolean changed;
    changed = super.select(index, false);
    return changed;
  }

  public final boolean handleSoftKeyEvent(KeyEvent event) {
    return this.getSelected().handleSoftKeyEvent(event);
  }

  public final void show() {
    super.uiManager.setScene(this, true);
  }
}
