/*
 * Hosts a set of page and task screens as tabs: a strip of at most three tab titles runs along the
 * top, the selected screen is painted in the content area `bounds2` below it, and soft-key labels
 * are picked from whichever dialog, menu, overlay or page state is active. Key and pointer events
 * arrive through `handleKeyEvent`, `handlePointerEvent`, `handleMenuEvent` and
 * `handleSoftKeyEvent`. They are turned into numeric commands that `handleCommand` runs here or
 * passes to the selected screen, the shared controller or static helpers. Tab navigation shares
 * the `scrollOffset`, `selected` and `mode` fields, and `setMode` resizes `bounds2` to match.
 * `dirty` marks that the tab strip holds the focus, and `flipped` marks full screen. `windowList`
 * and `tipBar` are optional overlays: while they are ready or dirty they take input and set the
 * soft keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements `Tickable` so the `Scheduler` can call `onTick` back. The only timer scheduled here
 * is id 4, set up by `handleSoftKeyEvent` to end the full-screen soft-key hint.
 */
public final class BrowserCanvas extends ItemPanel implements Tickable {
      /**
       * Shared application controller, taken from `MainController.getInstance` in the constructor.
       * Most menu commands in `handleCommand` are delegated to it.
       */
      private MainController controller;
      /**
       * Time of the last soft-key repaint in `onExit`. It starts at 0, so the first `onExit` call
       * always repaints, because the current time far exceeds any interval.
       */
      private long lastRefreshTime;
      /**
       * Minimum gap in milliseconds between soft-key repaints in `onExit`. It is 10000 normally
       * and 100 while the selected page's progress bar is active, so soft keys refresh often only
       * during loading.
       */
      private int refreshInterval;
      /**
       * Window-list overlay built fresh by command 68. While `isReady` holds, it is painted over
       * the content, receives pointer events in `handleMenuEvent`, and the soft keys become Select
       * (106) and Back (107).
       */
      private WindowListScreen windowList;
      /**
       * Image-save overlay, created lazily by `showTip` and released by commands 140 and 141. Its
       * dirty flag means it is showing: it is then painted last in `paintOverlays`, receives
       * pointer events, and gets OK/Cancel soft keys.
       */
      private ImageSaveScreen tipBar;
      /**
       * True for three seconds after the right key is pressed in full screen with no right item.
       * While true, `paintSoftKeys` draws the soft keys even in mode 1. `onTick` with id 4 resets
       * it.
       */
      private boolean hintPending;
      /**
       * Icon drawn on tabs whose page controller reports `isSecure`. It is loaded on first need.
       * If loading throws, it stays null, no icon is drawn, and the next paint tries again.
       */
      private Image timerIcon;
      /**
       * Width of the word "Clear" in the small font plus 10 pixels of padding. It is evaluated
       * when the class is initialised, so `TextRenderer.smallFont` has to be available by then.
       */
      public static final int clearButtonWidth = TextRenderer.smallFont.stringWidth("Clear") + 10;

      /**
       * Sets the defaults, fetches the controller and calls `layout`, which leaves the canvas in
       * mode 2 with the tab strip and soft keys visible. The null assignments before the
       * controller lookup are replaced straight away.
       */
      public BrowserCanvas() {
            this.controller = null;
            this.refreshInterval = 10000;
            this.windowList = null;
            this.tipBar = null;
            this.hintPending = false;
            this.timerIcon = null;
            this.controller = MainController.getInstance();
            this.layout();
      }

      /**
       * Computes the normal-mode geometry. `bounds2` is the content area between one tab row at
       * the top and the soft-key band at the bottom. For example, a 240x320 screen with rowHeight
       * 20 and softKeyHeight 24 gives `bounds2` (0, 20, 240, 276). `scrollBounds` is the tab row
       * itself, at the top with the content width and one row of height.
       */
      public final void layout() {
            // Assigns mode 2 directly instead of calling `setMode`. So no scene switch, renderer
            // visibility change or `uiManager` resume happens here, and `setMode(2)` called later
            // would return at once because the mode already matches.
            this.mode = 2;
            bounds2 = new Rect(0, rowHeight, uiManager.getWidth(), uiManager.getHeight() - rowHeight - UiKit.softKeyHeight);
            this.scrollBounds.setBounds(0, 0, bounds2.width, rowHeight);
      }

      /**
       * Paints the selected screen and its surrounding chrome. Nothing is painted when no screen
       * is selected. Mode 1 gets a thin 8-pixel bar with an arrow, and every other mode gets the
       * full tab strip.
       */
      public final void paintContent(Graphics g) {
            Screen item = this.getSelected();
            if(item == null) {
                  return;
            } else {
                  if(this.mode != 1) {
                        // The selected screen paints in its own coordinates, so the origin is
                        // moved down one row for it and then moved back. The tab strip drawn
                        // afterwards therefore starts at y 0.
                        g.translate(0, rowHeight);
                        item.paint(g);
                        g.translate(0, -rowHeight);

                        Graphics g3 = g;
                        BrowserCanvas browserCanvas = this;
                        int arrowMargin1;
                        // Scroll arrows appear only when there are at least two tabs. In that case
                        // 7 pixels are kept free on each side for them, and all tab widths below
                        // are computed from the remaining width.
                        if(browserCanvas.size2() < 2) {
                              arrowMargin1 = 0;
                        } else {
                              browserCanvas.drawScrollArrow(3, false, browserCanvas.dirty, 0, g3);
                              browserCanvas.drawScrollArrow(3, true, browserCanvas.dirty, browserCanvas.uiManager.getWidth() - 7, g3);
                              arrowMargin1 = 7;    //边距设置，指向标记的尺寸
                        }

                        int positionX = arrowMargin1;
                        int count;
                        // At most three tabs are visible at once. `count` holds the total number
                        // of tabs, used both for wrapping the index and for choosing the tab
                        // width.
                        int visibleItem = Math.min(count = browserCanvas.size2(), 3);
                        int itemWidth;
                        // With a single tab, the tab takes half the width, so on a 240-pixel
                        // screen it is 120 wide. Otherwise the usable width is split evenly among
                        // the visible tabs: with five tabs and 7-pixel margins, (240 - 14) / 3 =
                        // 75 each.
                        if(count < 2) {
                              itemWidth = (browserCanvas.uiManager.getWidth() - arrowMargin1 * 2)/ 2;
                        } else {
                              itemWidth = (browserCanvas.uiManager.getWidth() - arrowMargin1 * 2) / visibleItem;
                        }

                        int color = 0;
                        // Walks the visible window starting at `scrollOffset`. Taking `i % count`
                        // maps any index at or past the end back to the start of the list, and a
                        // null tab stops the loop early.
                        for (int i = browserCanvas.scrollOffset; (i < browserCanvas.scrollOffset + visibleItem); i++) {
                              int indexInBkList = i % count;
                              Screen item2;
                              if ((item2 = browserCanvas.getItem(indexInBkList)) == null) {
                                    break;
                              }

                              // The last visible tab takes all the width left up to the right
                              // margin, so rounding losses are not left as a gap. In the five-tab
                              // example it becomes 240 - 7 - (7 + 75 + 75) = 76 instead of 75.
                              if (i == browserCanvas.scrollOffset + visibleItem - 1) {
                                    itemWidth = browserCanvas.uiManager.getWidth() - arrowMargin1 - positionX;
                              }

                              int color2 ;
                              // The selected tab's text color depends on the case: palette 67 when
                              // it is the only visible tab, otherwise palette 40 or 41 depending
                              // on whether the strip has focus. Unselected tabs always use palette
                              // 67. `drawFrame` is told whether the tab is selected so it can draw
                              // it differently.
                              if (indexInBkList == browserCanvas.getSelectedIndex()) {
                                    color2 = (1 == visibleItem) ? ColorTheme.palette[67] : (browserCanvas.dirty ? ColorTheme.palette[40] : ColorTheme.palette[41]);
                                    browserCanvas.drawFrame(positionX, itemWidth, g3, true, browserCanvas.dirty, true, true);
                              } else {
                                    color2 = ColorTheme.palette[67];
                                    browserCanvas.drawFrame(positionX, itemWidth, g3, false, browserCanvas.dirty, true, true);
                              }

                              // Tabs whose page controller reports `isSecure` get the timer icon
                              // at their left edge. `timerIconWidth` then shrinks the space left
                              // for the title and moves its centre right.
                              int timerIconWidth = 0;
                              UiScreen scene;
                              if ((item2 instanceof WebPageScreen) && (scene = ((WebPageScreen) item2).controller).isSecure()) {
                                    try {
                                          if (browserCanvas.timerIcon == null) {
                                                browserCanvas.timerIcon = Image.createImage("/timer.png");
                                          }
                                    } catch (Exception e1) {
                                    }
                                    if (browserCanvas.timerIcon != null) {
                                          timerIconWidth = browserCanvas.timerIcon.getWidth();
                                          // Anchor 6 is LEFT|VCENTER, so the icon's left edge sits
                                          // 2 pixels inside the tab and it is centred vertically
                                          // in the row. `color` stays 0 throughout the loop and
                                          // only serves as the row's top y.
                                          g3.drawImage(browserCanvas.timerIcon, positionX + 2, color + browserCanvas.rowHeight / 2, 6);
                                    }
                              }

                              g3.setColor(color2);
                              // The title is cut to fit the tab width minus 5 pixels of padding
                              // minus any icon width. Nothing is drawn when `ellipsize` returns
                              // null.
                              String title = UiUtils.ellipsize(item2.getTitle(), TextRenderer.smallFont, itemWidth - 5 - timerIconWidth);
                              g3.setFont(TextRenderer.smallFont);
                              if (title != null) {
                                    int textY = (browserCanvas.rowHeight - browserCanvas.fontHeight) / 2;
                                    // Anchor 17 is HCENTER|TOP, centred in the space after the
                                    // icon. For a tab at x 7, 75 wide, with a 10-pixel icon, the
                                    // text centre is 7 + (10 + 75) / 2 + 1 = 50.
                                    TextRenderer.drawString(title, positionX + (timerIconWidth + itemWidth) / 2 + 1, color + textY, 17, g3);
                              }

                              positionX += itemWidth;
                        }

                        // Two one-pixel lines close the bottom of the strip when more than one tab
                        // is visible. Their colors switch to palette 62 and 60 while the strip has
                        // focus.
                        if(visibleItem > 1) {
                              int separatorColor = ColorTheme.palette[54];
                              int lineColor = ColorTheme.palette[56];
                              if(browserCanvas.dirty) {
                                    separatorColor = ColorTheme.palette[62];
                                    lineColor = ColorTheme.palette[60];
                              }

                              g3.setColor(separatorColor);
                              g3.drawLine(0, browserCanvas.rowHeight - 2, browserCanvas.uiManager.getWidth(), browserCanvas.rowHeight - 2);
                              g3.setColor(lineColor);
                              g3.drawLine(0, browserCanvas.rowHeight - 1, browserCanvas.uiManager.getWidth(), browserCanvas.rowHeight - 1);
                        }

                        return;
                  } else {
                        // In full screen the page is drawn 8 pixels lower. The 8-pixel band above
                        // it is filled with color 0, and a small upward triangle is drawn at the
                        // centre. The triangle spans rows 2 to 6 and grows by one pixel on each
                        // side per row, from 1 pixel wide to 9 pixels wide.
                        g.translate(0, 8);
                        item.paint(g);
                        g.translate(0, -8);

                        Graphics g2 = g;
                        BaseScreen scene = this;
                        g2.setColor(0);
                        g2.fillRect(0, 0, scene.uiManager.getWidth(), 8);
                        g2.setColor(16777215);
                        int arrowCenter = scene.uiManager.getWidth() / 2;
                        g2.drawLine(arrowCenter, 2, arrowCenter, 2);
                        g2.drawLine(arrowCenter - 1, 3, arrowCenter + 1, 3);
                        g2.drawLine(arrowCenter - 2, 4, arrowCenter + 2, 4);
                        g2.drawLine(arrowCenter - 3, 5, arrowCenter + 3, 5);
                        g2.drawLine(arrowCenter - 4, 6, arrowCenter + 4, 6);
                        return;
                  }
            }
      }

      /**
       * Soft keys are drawn in every mode except full screen. In full screen they are still drawn
       * while the hint is pending, a menu, submenu or dialog is showing, or the selected page's
       * progress bar is active.
       */
      protected final void paintSoftKeys(Graphics g) {
            Screen selected = this.getSelected();
            if(this.mode != 1 || this.hintPending || this.activeMenu != null || this.submenu != null || this.dialog.isVisible() || selected instanceof WebPageScreen && ((WebPageScreen)selected).progressBar.isActive()) {
                  super.paintSoftKeys(g);
            }

      }

      /**
       * Draws overlays after the parent's own: the ticker, then the loading progress bar, then the
       * window list, then the tip bar. Later items cover earlier ones.
       */
      public final void paintOverlays(Graphics g) {
            super.paintOverlays(g);
            if(UiKit.getTicker() != null && UiKit.getTicker().length() > 0) {
                  // The ticker's first argument is the content height minus 22 pixels. It is only
                  // drawn when a non-empty ticker string is set.
                  int tickWidth = bounds2.height - 22;
                  UiKit.drawTicker(tickWidth, this.uiManager.getViewport().width, g, false);
            }

            Screen selected;
            if((selected = this.getSelected()) instanceof WebPageScreen) {
                  WebPageScreen page;
                  if((page = (WebPageScreen)selected).progressBar.isActive()) {
                        int progress;
                        // Each overlay paint advances an animating progress bar by 4 while it is
                        // below 90. Starting from 0, it goes 0, 4, ... 88, 92 and then stops, so
                        // the value can end slightly above 90.
                        if((progress = page.progressBar.getProgress()) < 90 && page.progressBar.animate) {
                              page.progressBar.setProgress(progress += 4);
                        }

                        // The bar is drawn 3 pixels in from the left, on the top edge of the
                        // soft-key band.
                        page.progressBar.paint(3, this.uiManager.getHeight() - UiKit.softKeyHeight, g);
                  }
            }

            if(this.windowList != null && this.windowList.isReady()) {
                  this.windowList.paint(g);
            }

            if(this.tipBar != null && this.tipBar.getDirty()) {
                  this.tipBar.paint(g);
            }

      }

      /**
       * Runs the parent's handling first, then this class's actions for the same command code.
       * Most cases return; the ones that break reach the end of the method, which does nothing
       * more.
       */
      public final void handleCommand(int cmd, int idx) {
            super.handleCommand(cmd, idx);
            WebPageScreen page = null;
            switch(cmd) {
                  // Command 1 toggles full screen. Leaving it sets mode 2; entering it sets mode 1
                  // and calls `toggleMode`. The new `flipped` state is stored through
                  // `setAutoLogin` and saved at once.
                  case 1:
                        if(this.flipped) {
                              this.flipped = false;
                              this.setMode(2);
                        } else {
                              this.flipped = true;
                              this.setMode(1);
                              this.toggleMode();
                        }

                        Settings.getInstance().setAutoLogin(this.flipped);
                        Settings.getInstance().saveSettings();
                        // An `idx` of -100 marks a call from `handleOtherEvent`, that is, from a
                        // shortcut. The "Full Screen" message is shown only for other callers,
                        // only when entering full screen, and only while `Settings.isLoaded`
                        // holds.
                        if(this.flipped && idx != -100 && Settings.getInstance().isLoaded()) {

                              GameCanvas.getInstance().showMessage("* - Full Screen");
                              return;
                        }
                        break;
                  case 4:
                        MainController.flushFoStore();
                        return;
                  case 7:
                        this.controller.showBookmarks(1);
                        return;
                  case 8:
                        MainController.showTabs(1);
                        return;
                  // These codes are the submenu openers listed in `openMenu` and in the Copy entry
                  // of the Tools submenu. `createMenu` builds the submenu, which is then opened
                  // under `activeMenu`, so `activeMenu` has to be set when these commands arrive.
                  case 3:
                  case 5:
                  case 6:
                  case 17:
                  case 27:
                  case 49:
                  case 69:
                  case 109:
                  case 125:
                  case 161:
                        this.activeMenu.openSubmenu(this.createMenu(cmd), cmd);
                        return;
                  // Commands 28, 108 and 157 all open history. Only 157, bound to the right soft
                  // key on the first tab by `layoutContent`, passes 2; the other two pass 1.
                  case 28:
                  case 108:
                  case 157:
                        if(cmd == 157) {
                              //从右键进入
                              this.controller.showHistory(2);
                              return;
                        }

                        this.controller.showHistory(1);
                        return;
                  // Saves the current page as a bookmark when there is room. The title comes from
                  // the page's `ServerConfig` name. The URL is its `host` when
                  // `UrlHelper.getOrigin` gives matching origins for `value` and `host` (ignoring
                  // case); otherwise it is `value`. Without settings, both title and URL are empty
                  // strings.
                  case 29:
                        if(MainController.canAddBookmark()) {
                              UiScreen bookmarkPage = ((WebPageScreen)this.getSelected()).controller;
                              String title = "";
                              String url = "";
                              ServerConfig settings = bookmarkPage.getSettings();
                              if(settings != null) {
                                    title = settings.name;
                                    String origin = UrlHelper.getOrigin(settings.value);
                                    String hostOrigin = UrlHelper.getOrigin(settings.host);
                                    if(origin != null && origin.equalsIgnoreCase(hostOrigin)) {
                                          url = settings.host;
                                    } else {
                                          url = settings.value;
                                    }
                              }

                              MainController.addBookmark(title, StringUtil.normalize(url));
                              return;
                        }

                        // When the bookmark list is full, a notice with id `noticeIdG` is shown.
                        // `layoutContent` gives it a single OK (182) that only clears the dialog.
                        this.dialog.show("Bookmark list is full. Please delete some first. ", 1, MainController.noticeIdG, true);
                        return;
                  case 35:
                        this.controller.showSearchForm(1);
                        return;
                  // Reloads the first page through the controller and then selects tab 0.
                  case 36:
                        this.controller.refreshFirstPage();
                        this.scrollTo(0);
                        return;
                  case 37:
                        this.controller.showDialog("Do you want to save the current page before exiting?", 1, MainController.sessionIdO);
                        return;
                  // Commands 51 and 52 switch tabs only when there are at least two. Both cases
                  // break instead of returning, and nothing follows the switch.
                  case 51:
                        if(this.size2() > 1) {
                              this.selectPreviousTab();
                              this.setMode(this.mode);
                        }
                        break;
                  case 52:
                        if(this.size2() > 1) {
                              this.selectNextTab();
                              this.setMode(this.mode);
                        }
                        break;
                  // Command 53 (Close Current Window) removes the selected tab through `scrollUp`.
                  // `KeyHandler.showKeyHint` receives the caller's `idx`.
                  case 53:
                        this.scrollUp();
                        KeyHandler.showKeyHint(idx);
                        return;
                  // Command 54 keeps only the selected tab and resets the strip to its first
                  // position.
                  case 54:
                        this.resetScroll();
                        KeyHandler.showKeyHint(idx);
                        return;
                  case 57:
                        this.controller.showInstructions();
                        return;
                  case 58:
                        // Commands 58 and 59 open the strings numbered 1 and 2 from
                        // `ServerGateway` in a window, with the same two arguments 1 and 6.
                        String siteUrl = ServerGateway.getString(1);
                        this.controller.openUrlInWindow(1, 6, siteUrl);
                        return;
                  case 59:
                        String feedbackUrl = ServerGateway.getString(2);
                        this.controller.openUrlInWindow(1, 6, feedbackUrl);
                        return;
                  case 60:
                        TrafficScreen.updateStats();
                        return;
                  case 61:
                        // Shows a type 4 dialog with id `noticeId` while the update check runs.
                        // `layoutContent` gives it only Cancel (99), and command 99 with
                        // `noticeId` cancels the update and clears the dialog.
                        this.dialog.show("Checking for updates...", 4, MainController.noticeId, true);
                        this.controller.navigation.checkUpdate();
                        return;
                  case 62:
                        this.controller.showAbout();
                        return;
                  // A new window list replaces any earlier one each time. Marking it ready makes
                  // it the active overlay for painting, pointer events and soft keys.
                  case 68:
                        this.windowList = new WindowListScreen(this);
                        this.windowList.markReady(true);
                        this.onError();
                        return;
                  case 70:
                        MainController.clearFoStore();
                        return;
                  case 71:
                        this.controller.showThemeChooser();
                        return;
                  // Closes every tab except the selected one and puts the strip back at its first
                  // position.
                  case 78:
                        this.removeOthers();
                        this.scrollOffset = 0;
                        return;
                  case 79:
                        //分享给好友
                        this.controller.showSmsForm("", "Hi, I'm using Nimbus Browser, it is fast, cool and free to download! You should give it a try!");
                        return;
                  case 86:
                        this.controller.showLoadingScreen();
                        return;
                  // Command 98 is the left (OK-style) soft key for most dialogs. The dialog id is
                  // read before the dialog is cleared, and that id decides the follow-up.
                  // `sendConfirmId` and `smsFailedId` (whose left key reads Retry) both lead to
                  // `validateNumber`.
                  case 98:
                        int dialogType = this.dialog.getId();
                        // The dialog is cleared before the follow-up runs, so a follow-up that
                        // opens a new dialog is not cleared afterwards.
                        this.dialog.clear();
                        if(dialogType != MainController.sendConfirmId && dialogType != MainController.smsFailedId) {
                              if(dialogType == MainController.callConfirmId) {
                                    this.controller.callConfirmed();
                              } else if(dialogType == MainController.smsSentId) {
                                    // After an SMS is sent, a pending `smsTag` is loaded into the
                                    // current web page, if there is one, and is then emptied so it
                                    // is used only once.
                                    if(this.controller.smsTag != null && this.controller.smsTag.length() > 0) {
                                          if(this.getSelected() instanceof WebPageScreen) {
                                                ((WebPageScreen)this.getSelected()).controller.setUrl(this.controller.smsTag);
                                          }

                                          this.controller.smsTag = "";
                                    }
                              } else if(dialogType == MainController.infoId || dialogType == MainController.warningId) {
                                    this.controller.showUpdateNotice();
                              } else if(dialogType == MainController.sessionIdP) {
                                    page = (WebPageScreen)this.getSelected();
                                    UiScreen page3 = page.controller;
                                    String[] pageHistory = page3.getHistory();
                                    // Saves the account from the page history as a bookmark titled
                                    // with the cookie value, a dash and the first history entry.
                                    // For example, cookie "site" and entry "bob" give "site-bob".
                                    // Entries 0 and 1 are passed as the remaining arguments, and
                                    // the page is then made non-scrollable.
                                    MainController.addBookmarkWithTitle(new StringBuffer(String.valueOf(page3.getCookie())).append("-").append(pageHistory[0]).toString(), pageHistory[0], pageHistory[1]);
                                    page3.setScrollable(false);
                              } else if(dialogType == MainController.DLG_DELETE_DIAL) {
                                    page = (WebPageScreen)this.getSelected();
                                    UiScreen dialPage = page.controller;
                                    MenuItem currentPage = dialPage.getPage();
                                    // Removes the speed dial at the selected page item's index.
                                    // This follows the confirmation shown by command 166.
                                    SpeedDialScreen.clearDial(currentPage.index);
                              } else if(dialogType == MainController.noticeIdG) {
                              }
                        } else {
                              this.controller.validateNumber();
                        }
                        return;
                  // Command 99 is the right (Cancel-style) soft key for dialogs. Depending on the
                  // dialog id, it clears the stored GUID and URL, exits to the launcher, stops
                  // page scrolling, or cancels the update. Every branch except the `infoId` branch
                  // clears the dialog.
                  case 99:
                        if((dialogType = this.dialog.getId()) == MainController.warningId) {
                              this.controller.navigation.clearGuidRecordAndUrl();
                              this.dialog.clear();
                        } else if(dialogType == MainController.infoId) {
                              this.controller.exitToLauncher();
                        } else if(dialogType == MainController.sessionIdP) {
                              ((WebPageScreen)this.getSelected()).controller.setScrollable(false);
                              this.dialog.clear();
                        } else if(dialogType == MainController.noticeId) {
                              this.controller.navigation.cancelUpdate();
                              this.dialog.clear();
                        } else {
                              this.dialog.clear();
                        }
                        return;
                  // Selects the tab chosen in the window list and empties the list. Command 107,
                  // from the list's Back key, only empties it.
                  case 106:
                        this.selectItem(this.windowList.getSelectedIndex());
                        this.windowList.clearItems();
                        return;
                  case 107:
                        this.windowList.clearItems();
                        return;
                  case 111:
                        this.controller.startDownload((DownloadTask)null);
                        return;
                  case 117:
                        this.dialog.clear();
                        this.controller.startCurrentDownload();
                        return;
                  // Commands 117 and 118 answer the `fileExistsId` dialog. OK starts the current
                  // download; Cancel drops the current download and moves on to the next one.
                  case 118:
                        this.dialog.clear();
                        this.controller.currentDownload = null;
                        this.controller.nextDownload();
                        return;
                  case 130:
                        this.dialog.clear();
                        return;
                  // Deletes the current download task, but only when a task screen is selected.
                  // Otherwise the case breaks after clearing the dialog.
                  case 126:
                        this.dialog.clear();
                        Screen task;
                        if((task = this.getSelected()) instanceof TaskScreen) {
                              ((TaskScreen)task).removeCurrent();
                              return;
                        }
                        break;
                  case 127:
                        this.dialog.clear();
                        return;
                  case 128:
                        if((task = this.getSelected()) instanceof TaskScreen) {
                              ((TaskScreen)task).restartCurrent();
                        }

                        this.dialog.clear();
                        return;
                  case 129:
                        this.dialog.clear();
                        return;
                  // These codes do nothing here beyond whatever the parent's `handleCommand` did
                  // for them.
                  case 138:
                  case 156:
                  case 159:
                  case 189:
                        return;
                  case 139://保存图片
                        // Opens the tip bar for the selected page item, passing its `url` and
                        // `timestamp` to `showTip`.
                        page = (WebPageScreen)this.getSelected();
                        MenuItem menuItem = page.controller.getPage();
                        this.showTip(menuItem.url, menuItem.timestamp);
                        return;
                  // Command 140 (OK) hides the tip bar, saves the image, releases the overlay and
                  // calls `onError`. Command 141 does the same without saving.
                  case 140:
                        this.tipBar.setDirty(false);
                        this.tipBar.saveImage();
                        this.tipBar = null;
                        this.onError();
                        return;
                  case 141:
                        this.tipBar.setDirty(false);
                        this.tipBar = null;
                        this.onError();
                        return;
                  case 144:
                        this.controller.startBackgroundTask();
                        return;
                  case 145:
                        this.controller.exitToLauncher();
                        return;
                  case 148:
                        //周期刷新
                        this.controller.showRefreshInterval();
                        return;
                  // Command 149 stops the periodic refresh on the current page's controller.
                  // `buildPopupMenu` offers it as "Cancel Periodic Refresh" for pages whose
                  // controller reports `isSecure`.
                  case 149:
                        page = (WebPageScreen)this.getSelected();
                        UiScreen refreshPage = page.controller;
                        refreshPage.stop();
                        return;
                  case 151:
                        page = (WebPageScreen)this.getSelected();
                        UiScreen accountPage = page.controller;
                        String[] account = accountPage.getHistory();
                        MainController.addBookmarkWithTitle(new StringBuffer(String.valueOf(accountPage.getCookie())).append("-").append(account[0]).toString(), account[0], account[1]);
                        return;
                  // A non-negative `idx` selects an entry in `BookmarkScreen.accounts`, whose
                  // elements 1 and 2 are submitted as form values. A negative `idx` shows the full
                  // account list.
                  case 154:
                        if(idx >= 0) {
                              String[] accountEntry = (String[])BookmarkScreen.accounts.elementAt(idx);
                              this.controller.submitFormField(accountEntry[1], accountEntry[2]);
                        } else {
                              MainController.showList();
                        }
                        return;
                  case 158:
                        this.controller.showHelp();
                        return;
                  case 162:
                        MainController.showShortcutSettings();
                        return;
                  case 165:
                        //编辑加速拨号
                        page = (WebPageScreen)this.getSelected();
                        UiScreen page2 = page.controller;
                        MenuItem item = page2.getPage();
                        MainController.showSettings(item.index);
                        return;
                  case 166:
                        this.controller.showDialog("Do you want to delete this speed dial? ", 2, MainController.DLG_DELETE_DIAL);
                        return;
                  case 167:
                        page = (WebPageScreen)this.getSelected();
                        UiScreen page1 = page.controller;
                        page1.clearCache();
                        return;
                  // Adds the current page as a speed dial. Nothing happens when the page has no
                  // settings. A full list shows a failure dialog; on success, a snapshot is saved
                  // for the same normalised URL and a 2-second confirmation appears.
                  case 171:
                        page = (WebPageScreen)this.getSelected();
                        UiScreen controller1 = page.controller;
                        if(controller1.getSettings() == null) {
                              return;
                        }
                        String dialUrl = StringUtil.normalize(controller1.getSettings().value);
                        boolean added;
                        if(!(added = SpeedDialScreen.addDial(dialUrl, controller1.getCookie()))) {
                              this.controller.showDialog("Failed to add: speed dial list is full. ", 2, MainController.noticeIdG);
                              return;
                        }

                        SpeedDialScreen.saveSnapshotFor(dialUrl);

                        this.uiManager.showMessageAt("Added successfully.", 2000L, -1, -1, true);
                        return;
                  case 174:
                        page = (WebPageScreen)this.getSelected();
                        UiScreen sharePage = page.controller;
                        String userAgent = sharePage.getUserAgent();
                        String trimmed = StringUtil.trimValue(userAgent);
                        String normalized = StringUtil.normalize(trimmed);
                        // The share query ends with an `msg` parameter holding the URL-encoded
                        // cookie value, a space and the trimmed and normalised user-agent string.
                        String query = "&stype=1&sbid=qqb&msg=" + UrlHelper.urlEncode(new StringBuffer(String.valueOf(sharePage.getCookie())).append(" ").append(normalized).toString(), true);
                        this.controller.openLink(query);
                        KeyHandler.showKeyHint(idx);
                        return;
                  // Opens a finished download through the content handler `Registry`. The path is
                  // the task's save directory joined directly to its file name, so the directory
                  // string has to end with a separator. Any exception from the invocation is
                  // ignored.
                  case 181:
                        this.dialog.clear();
                        Screen selectedItem;
                        if((selectedItem = this.getSelected()) instanceof TaskScreen) {
                              DownloadTask current = (DownloadTask)TaskScreen.getTaskList().getSelectedTask();
                              String path = new StringBuffer().append(current.saveDirectory).append(current.fileName).toString();

                              try {
                                    Registry.getRegistry("com.qq.main.MainMidlet").invoke(new Invocation(path));
                              } catch (Exception e) {
                              }
                              return;
                        }
                        break;
                  case 182:
                        this.dialog.clear();
                        return;
                  // Flips image display between quality 0 and quality 3. The message is picked
                  // from the value before the flip, so at 0 it reports that images are now
                  // displayed. The new setting is then applied through `SettingsMenu`.
                  case 186:
                        Settings settings1 = Settings.getInstance();
                        String message = "Set to block images successfully.";
                        if(settings1.pageImageQuality == 0) {
                              message = "Set to display images successfully.";
                        }

                        settings1.pageImageQuality = settings1.pageImageQuality == 0?(byte)3:(byte)0;
                        GameCanvas.getInstance().showMessageAt(message, 2000L, -1, -1, false);
                        SettingsMenu.getInstance().applySettings();
                        break;
                  case 187:
                        this.controller.showWelcome();
                        return;
            }

      }

      /**
       * Picks the two soft-key items from the current state, from highest to lowest priority: a
       * visible dialog, then the main menu, submenu, window list and tip bar, and finally the
       * selected page's own state. Menu and Bookmarks (157) are the defaults, and Bookmarks
       * appears only on the first tab.
       */
      protected final void layoutContent() {
            this.leftItem = new MenuItem2("Menu", 87, this, 0);
            this.rightItem = null;
            if(this.selected == 0) {
                  this.rightItem = new MenuItem2("Bookmarks", 157, this, 0);
            }

            if(this.dialog.isVisible()) {
                  this.leftItem = new MenuItem2("OK", 98, this, 0);
                  int backCode;
                  // Dialog types 1 and 3 get only the OK (98) key; other types also get Cancel
                  // (99). The id checks below can then replace both keys.
                  if((backCode = this.dialog.getType()) != 1 && backCode != 3) {
                        this.rightItem = new MenuItem2("Cancel", 99, this, 0);
                  } else {
                        this.rightItem = null;
                  }

                  if(this.dialog.getId() == MainController.warningId) {
                        this.leftItem = new MenuItem2("Learn more", 98, this, 0);
                        this.rightItem = new MenuItem2("Cancel", 99, this, 0);
                  } else if(this.dialog.getId() == MainController.infoId) {
                        this.leftItem = new MenuItem2("Learn more", 98, this, 0);
                        this.rightItem = new MenuItem2("Exit", 99, this, 0);
                  } else if(this.dialog.getId() == MainController.smsFailedId) {
                        this.leftItem = new MenuItem2("Retry", 98, this, 0);
                        this.rightItem = new MenuItem2("Back", 99, this, 0);
                  } else if(this.dialog.getId() == MainController.fileExistsId) {
                        this.leftItem = new MenuItem2("OK", 117, this, 0);
                        this.rightItem = new MenuItem2("Cancel", 118, this, 0);
                  } else if(this.dialog.getId() == MainController.DLG_DELETE_TASK) {
                        this.leftItem = new MenuItem2("OK", 126, this, 0);
                        this.rightItem = new MenuItem2("Cancel", 127, this, 0);
                  } else if(this.dialog.getId() == MainController.DLG_OPEN_FILE) {
                        this.leftItem = new MenuItem2("OK", 181, this, 0);
                        this.rightItem = new MenuItem2("Cancel", 129, this, 0);
                  } else if(this.dialog.getId() == MainController.DLG_RESTART_TASK) {
                        this.leftItem = new MenuItem2("OK", 128, this, 0);
                        this.rightItem = new MenuItem2("Cancel", 129, this, 0);
                  } else if(this.dialog.getId() == MainController.DLG_TASK_DONE) {
                        this.leftItem = new MenuItem2("OK", 130, this, 0);
                        this.rightItem = null;
                  } else if(this.dialog.getId() == MainController.sessionIdO) {
                        this.leftItem = new MenuItem2(" Yes ", 144, this, 0);
                        this.rightItem = new MenuItem2(" No ", 145, this, 0);
                  } else if(this.dialog.getId() == MainController.noticeId) {
                        this.leftItem = null;
                        this.rightItem = new MenuItem2("Cancel", 99, this, 0);
                  } else if(this.dialog.getId() == MainController.noticeIdG) {
                        this.leftItem = new MenuItem2("OK", 182, this, 0);
                        this.rightItem = null;
                  }

            } else {
                  // Each overlay supplies its own pair of command codes. For example,
                  // Select/Cancel for the main menu are 89/88, and for a submenu they are 90/91.
                  if(this.activeMenu != null) {
                        this.leftItem = new MenuItem2("Select", 89, this, 0);
                        this.rightItem = new MenuItem2("Cancel", 88, this, 0);
                  } else if(this.submenu != null) {
                        this.leftItem = new MenuItem2("Select", 90, this, 0);
                        this.rightItem = new MenuItem2("Cancel", 91, this, 0);
                  } else if(this.windowList != null && this.windowList.isReady()) {
                        this.leftItem = new MenuItem2("Select", 106, this, 0);
                        this.rightItem = new MenuItem2("Back", 107, this, 0);
                  } else if(this.tipBar != null && this.tipBar.getDirty()) {
                        this.leftItem = new MenuItem2("OK", 140, this, 0);
                        this.rightItem = new MenuItem2("Cancel", 141, this, 0);
                  } else {
                        WebPageScreen page;
                        if(this.getSelected() instanceof WebPageScreen) {
                              // While a page loads, only a Cancel item (96) bound to the page is
                              // shown, and the left key is removed.
                              if((page = (WebPageScreen)this.getSelected()).progressBar.isActive()) {
                                    this.rightItem = new MenuItem2("Cancel", 96, page, 0);
                                    this.leftItem = null;
                              } else {
                                    int stateCode;
                                    // A page state handler overrides the keys. Id 5 gives
                                    // OK/Clear, ids 1 and 2 give Select/Cancel, and ids 7, 8 and 9
                                    // give their own pairs. For id 9, the OK item is bound to this
                                    // canvas rather than the page. Any other id keeps Menu and the
                                    // default right key.
                                    if(page.stateHandler != null) {
                                          if((stateCode = page.stateHandler.getId()) == 5) {
                                                this.leftItem = new MenuItem2("OK", 92, page, 0);
                                                this.rightItem = new MenuItem2("Clear", 93, page, 0);
                                          } else if(stateCode != 1 && stateCode != 2) {
                                                if(stateCode == 7) {
                                                      this.leftItem = new MenuItem2("OK", 172, page, 0);
                                                      this.rightItem = new MenuItem2("Cancel", 173, page, 0);
                                                } else if(stateCode == 8) {
                                                      this.leftItem = new MenuItem2("Start", 176, page, 0);
                                                      this.rightItem = new MenuItem2("Cancel", 177, page, 0);
                                                } else if(stateCode == 9) {
                                                      this.leftItem = new MenuItem2("OK", 178, this, 0);
                                                      this.rightItem = new MenuItem2("Cancel", 179, page, 0);
                                                }
                                          } else {
                                                this.leftItem = new MenuItem2("Select", 94, page, 0);
                                                this.rightItem = new MenuItem2("Cancel", 95, page, 0);
                                          }
                                    } else if(page.controller.isLoading()) {
                                          this.rightItem = new MenuItem2("Back", 97, page, 0);
                                    } else if(this.selected != 0) {
                                          this.rightItem = new MenuItem2("Close", 53, this, 0);
                                    }
                              }
                        } else if(this.getSelected() instanceof TaskScreen) {
                              this.rightItem = new MenuItem2("Close", 53, this, 0);
                        }

                  }
            }
      }

      /**
       * Repaints only the soft-key band, at most once per `refreshInterval`. For example, with an
       * interval of 100 ms during loading, a call 150 ms after the last repaint repaints again,
       * while a call 50 ms after does not. When the selected screen is not a web page, the
       * previous interval stays.
       */
      public final void onExit() {
            Screen current;
            if((current = this.getSelected()) instanceof WebPageScreen) {
                  if(((WebPageScreen)current).progressBar != null && ((WebPageScreen)this.getSelected()).progressBar.isActive()) {
                        this.refreshInterval = 100;
                  } else {
                        this.refreshInterval = 10000;
                  }
            }

            long now;
            if((now = System.currentTimeMillis()) - this.lastRefreshTime > (long)this.refreshInterval) {
                  this.uiManager.markDirty(0, this.uiManager.getHeight() - UiKit.softKeyHeight, this.uiManager.getWidth(), UiKit.softKeyHeight);
                  this.lastRefreshTime = now;
            }

      }

      /**
       * Builds the left soft-key menu. A web page without a state handler gets the standard eight
       * entries. The seven entries with flag 1 carry the command codes that `handleCommand` passes
       * to `createMenu` to open submenus, and Exit (37) has flag 0.
       */
      public final void openMenu() {
            //左标签页菜单
            this.activeMenu = new PopupMenu(0);
            Screen current;
            if((current = this.getSelected()) instanceof WebPageScreen) {
                  WebPageScreen page;
                  if((page = (WebPageScreen)this.getSelected()).stateHandler == null) {
                        this.activeMenu.addItem(new MenuItem2("Bookmarks", 6, this, 1));
                        this.activeMenu.addItem(new MenuItem2("Open", 3, this, 1));
                        this.activeMenu.addItem(new MenuItem2("Windows", 49, this, 1));
                        this.activeMenu.addItem(new MenuItem2("Tools", 109, this, 1));
                        this.activeMenu.addItem(new MenuItem2("Navigation", 17, this, 1));
                        this.activeMenu.addItem(new MenuItem2("Settings", 69, this, 1));
                        this.activeMenu.addItem(new MenuItem2("Help", 5, this, 1));
                        this.activeMenu.addItem(new MenuItem2("Exit", 37, this, 0));
                        return;
                  }

                  // A page with a state handler gets only Copy and Search, and only for handler id
                  // 9. With any other id, the menu stays empty.
                  if(page.stateHandler.getId() == 9) {
                        this.activeMenu.addItem(new MenuItem2("Copy", 183, page, 0));
                        this.activeMenu.addItem(new MenuItem2("Search", 184, page, 0));
                  }
            } else if(current instanceof TaskScreen) {
                  // Task screens return a status from `TaskScreen.currentStatus`. For -1 and -2,
                  // only an "Open/Close" entry is offered. For other statuses, Open has flag 0
                  // only at status 3 and flag 2 otherwise.
                  int status;
                  if((status = TaskScreen.currentStatus()) != -1 && status != -2) {
                        int openState;
                        if(status != 3) {
                              openState = 2;
                        } else {
                              openState = 0;
                        }

                        this.activeMenu.addItem(new MenuItem2("Open", 121, this.getSelected(), openState));
                        // Delete reuses Open's flag. Because -1 was already ruled out, the flag
                        // resets to 0 whenever the strip lacks focus, and keeps Open's value
                        // otherwise.
                        if(status != -1 && !this.dirty) {
                              openState = 0;
                        }

                        this.activeMenu.addItem(new MenuItem2("Delete", 122, this.getSelected(), openState));
                        if(status == 3) {
                              this.activeMenu.addItem(new MenuItem2("Rename", 160, this.getSelected(), 0));
                        }

                        int againState = 2;
                        // Download Again gets flag 0 at status 3, or at status 4 while the strip
                        // lacks focus; otherwise 2. Resume gets 0 only at status 2 without strip
                        // focus.
                        if(status == 3 || status == 4 && !this.dirty) {
                              againState = 0;
                        }

                        this.activeMenu.addItem(new MenuItem2("Download Again", 123, this.getSelected(), againState));
                        int resumeState = 2;
                        if(status == 2 && !this.dirty) {
                              resumeState = 0;
                        }

                        this.activeMenu.addItem(new MenuItem2("Resume", 131, this.getSelected(), resumeState));
                        this.activeMenu.addItem(new MenuItem2("Task Details", 124, this.getSelected(), 0));
                  } else {
                        this.activeMenu.addItem(new MenuItem2("Open/Close", 121, this.getSelected(), 0));
                  }
            }

      }

      /**
       * Builds the submenu for an opener command. Web pages have cases for 3, 5, 6, 17, 49, 69,
       * 109 and 161, and task screens only for 125. Any other pairing returns an empty menu.
       * Entries use flag 2 where the action does not apply and 0 otherwise.
       */
      private PopupMenu createMenu(int cmd) {
            PopupMenu pageMenu = new PopupMenu(1);
            Screen current;
            if((current = this.getSelected()) instanceof WebPageScreen) {
                  PopupMenu menu = pageMenu;
                  ItemPanel screen = this;
                  UiScreen pageController = ((WebPageScreen)this.getSelected()).controller;
                  MenuItem pageItem = pageController.getPage();
                  switch(cmd) {
                        case 3:
                              menu.addItem(new MenuItem2("Homepage", 36, screen, 0));
                              menu.addItem(new MenuItem2("Search", 35, screen, 0));
                              menu.addItem(new MenuItem2("Enter URL", 8, screen, 0));
                              menu.addItem(new MenuItem2("History", 7, screen, 0));
                              // Each time the Open submenu is built, the value 1 is written under
                              // key 524303 in the primary record store.
                              RmsUtil.getPrimaryStore().setInt(524303, 1);
                              menu.addItem(new MenuItem2("Auto-complete", 154, screen, 0));
                              break;
                        case 5:
                              //帮助
                              menu.addItem(new MenuItem2("Instruction", 57, screen, 0));
                              menu.addItem(new MenuItem2("Traffic Data", 60, screen, 0));
                              menu.addItem(new MenuItem2("Check Network", 86, screen, 0));
                              menu.addItem(new MenuItem2("Official Website", 58, screen, 0));
                              menu.addItem(new MenuItem2("Feedback", 59, screen, 0));
                              menu.addItem(new MenuItem2("Check for updates", 61, screen, 0));
                              menu.addItem(new MenuItem2("Share with Friends", 79, screen, 0));
                              menu.addItem(new MenuItem2("About", 62, screen, 0));
                              break;
                        case 6:
                              //书签
                              menu.addItem(new MenuItem2("Open Bookmark", 108, screen, 0));
                              // Save as Bookmark gets flag 2 on the first tab, checked through
                              // `selected`. Add as Speed Dial gets flag 2 when `getSelectedIndex`
                              // is 0.
                              byte bookmarkState = 0;
                              if(screen.selected == 0) {
                                    bookmarkState = 2;
                              }

                              menu.addItem(new MenuItem2("Save as Bookmark", 29, screen, bookmarkState));
                              byte dialState = 0;
                              if(screen.getSelectedIndex() == 0) {
                                    dialState = 2;
                              }

                              menu.addItem(new MenuItem2("Add as Speed Dial", 171, screen, dialState));
                              break;
                        case 17:
                              //导航
                              boolean loaded;
                              // `Settings.isLoaded` chooses between two sets of key hints in the
                              // labels, matching the two key layouts that `handleKeyEvent` applies
                              // to the same flag.
                              if(loaded = Settings.getInstance().isLoaded()) {
                                    menu.addItem(new MenuItem2("Refresh [Press 8]", 2, screen.getSelected(), 0));
                              } else {
                                    menu.addItem(new MenuItem2("Refresh [Press *]", 2, screen.getSelected(), 0));
                              }

                              byte nextState;
                              // Next has flag 0 only when the page controller reports `hasNext`.
                              if(pageController.hasNext()) {
                                    nextState = 0;
                              } else {
                                    nextState = 2;
                              }

                              if(loaded) {
                                    menu.addItem(new MenuItem2("Next [Press 2]", 10, screen.getSelected(), nextState));
                              } else {
                                    menu.addItem(new MenuItem2("Next [Press 9]", 10, screen.getSelected(), nextState));
                              }

                              if(loaded) {
                                    menu.addItem(new MenuItem2("Top [Press 3]", 22, screen.getSelected(), 0));
                              } else {
                                    menu.addItem(new MenuItem2("Top", 22, screen.getSelected(), 0));
                              }

                              if(loaded) {
                                    menu.addItem(new MenuItem2("End [Press 6]", 21, screen.getSelected(), 0));
                              } else {
                                    menu.addItem(new MenuItem2("Bottom", 21, screen.getSelected(), 0));
                              }

                              if(loaded) {
                                    menu.addItem(new MenuItem2("Page Up [Press 1]", 20, screen.getSelected(), 0));
                              } else {
                                    menu.addItem(new MenuItem2("Page Up [Press 4]", 20, screen.getSelected(), 0));
                              }

                              if(loaded) {
                                    menu.addItem(new MenuItem2("Page Down [Press 4]", 19, screen.getSelected(), 0));
                              } else {
                                    menu.addItem(new MenuItem2("Page Down [Press 6]", 19, screen.getSelected(), 0));
                              }
                              break;
                        case 49:
                              //标签页
                              boolean tabKeys = Settings.getInstance().isLoaded();
                              byte newWindowState = 2;
                              // Open in New Window has flag 0 only when the item has a non-empty
                              // `subtitle` and the strip is not in mode 3. Its command goes to the
                              // selected screen.
                              if(pageItem != null && screen.mode != 3 && pageItem.subtitle != null && pageItem.subtitle.length() > 0) {
                                    newWindowState = 0;
                              }

                              menu.addItem(new MenuItem2("Open in New Window", 50, screen.getSelected(), newWindowState));

                              byte leftState;
                              if(screen.size2() < 2) {
                                    leftState = 2;
                              } else {
                                    leftState = 0;
                              }

                              if(tabKeys) {
                                    menu.addItem(new MenuItem2("Left Switch [Press 7]", 51, screen, leftState));
                              } else {
                                    menu.addItem(new MenuItem2("Left Switch", 51, screen, leftState));
                              }

                              byte rightState;
                              if(screen.size2() < 2) {
                                    rightState = 2;
                              } else {
                                    rightState = 0;
                              }

                              if(tabKeys) {
                                    menu.addItem(new MenuItem2("Right Switch [Press 9]", 52, screen, rightState));
                              } else {
                                    menu.addItem(new MenuItem2("Right Switch [Press 3]", 52, screen, rightState));
                              }

                              // With custom shortcuts enabled, the label shows the configured key
                              // as a character, `(char)windowListKey`. A key value of 32 removes
                              // the hint entirely. With shortcuts disabled, the fixed default
                              // label is used.
                              String windowListLabel = "Window List [Press #]";
                              ShortcutSettings windowState;
                              if((windowState = ShortcutSettings.getInstance()).enabled) {
                                    if(windowState.windowListKey != 32) {
                                          windowListLabel = new StringBuffer("Window List[#").append(String.valueOf((char)windowState.windowListKey)).append("key]").toString();
                                    } else {
                                          windowListLabel = "Window List";
                                    }
                              }

                              menu.addItem(new MenuItem2(windowListLabel, 68, screen, 0));
                              byte closeState;
                              // Closing is unavailable on the first tab. Close All is unavailable
                              // with fewer than two tabs, the same rule used for the switch
                              // entries above.
                              if(screen.selected == 0) {
                                    closeState = 2;
                              } else {
                                    closeState = 0;
                              }

                              menu.addItem(new MenuItem2("Close Current Window", 53, screen, closeState));
                              byte closeAllState;
                              if(screen.size2() < 2) {
                                    closeAllState = 2;
                              } else {
                                    closeAllState = 0;
                              }

                              menu.addItem(new MenuItem2("Close All Windows", 54, screen, closeAllState));
                              break;
                        case 69:
                              //设置
                              boolean shortcutKeys;
                              // The full-screen entry always sends command 1. Its label depends on
                              // `flipped`, and on whether key hints apply.
                              if(shortcutKeys = Settings.getInstance().isLoaded()) {
                                    String fullScreenLabel;
                                    if(screen.flipped) {
                                          fullScreenLabel = "Restore [Press *]";
                                    } else {
                                          fullScreenLabel = "Full Screen [Press *]";
                                    }

                                    menu.addItem(new MenuItem2(fullScreenLabel, 1, screen, 0));
                              } else if(screen.flipped) {
                                    menu.addItem(new MenuItem2("Cancel Full Screen", 1, screen, 0));
                              } else {
                                    menu.addItem(new MenuItem2("Full Screen", 1, screen, 0));
                              }

                              if(shortcutKeys) {
                                    menu.addItem(new MenuItem2("Theme [Press 0]", 71, screen, 0));
                              } else {
                                    menu.addItem(new MenuItem2("Change Theme", 71, screen, 0));
                              }

                              menu.addItem(new MenuItem2("Settings", 4, screen, 0));
                              menu.addItem(new MenuItem2("Customize Shortcut", 162, screen, 0));
                              break;
                        case 109:
                              //工具
                              ServerConfig toolConfig = pageController.getSettings();
                              byte selectedType = 0;
                              if (pageItem != null) {
                                    selectedType = pageItem.type;
                              }
                              menu.addItem(new MenuItem2("Easy Copy", 180, screen.getSelected(), 0));
                              menu.addItem(new MenuItem2("Copy", 161, screen, 1));
                              // If the paste check throws, the exception is swallowed and no Paste
                              // item is added. One such case is a null page item, whose `type`
                              // `canPaste` reads. Paste has flag 0 only while `TextInserter` is
                              // active, the pending text suits the item, and the item type is 4 or
                              // 5.
                              try {
                                    byte pasteState = 2;
                                    if (TextInserter.isActive() && canPaste(pageItem, TextInserter.getPendingText()) && (selectedType == 4 || selectedType == 5)) {
                                          pasteState = 0;
                                    }

                                    menu.addItem(new MenuItem2("Paste", 33, screen.getSelected(), pasteState));
                              } catch (Exception e) {
                              }

                              if (screen.dirty) {
                                    if (ServerGateway.containsName(pageController.getUserAgent())) {
                                    }
                              } else if (selectedType == 1) {
                                    ServerGateway.containsName(pageItem.subtitle);
                              }

                              byte saveState = 0;
                              // Save Image has flag 0 only when `ImageSaveScreen.isSaveable`
                              // accepts the item. Reload Image is unavailable on the first tab and
                              // on pages without settings.
                              if (!ImageSaveScreen.isSaveable(pageItem)) {
                                    saveState = 2;
                              }

                              menu.addItem(new MenuItem2("Save Image", 139, screen.getSelected(), saveState));
                              byte reloadState = 0;
                              if (screen.selected == 0 || toolConfig == null) {
                                    reloadState = 2;
                              }

                              menu.addItem(new MenuItem2("Reload Image", 114, screen.getSelected(), reloadState));
                              menu.addItem(new MenuItem2("Clear History", 70, screen, 0));
                              menu.addItem(new MenuItem2("Downloads", 111, screen, 0));
                              break;
                        case 161:
                              ServerConfig pageConfig = pageController.getSettings();
                              String pageTitle = pageController.getTitle();
                              Renderer renderer = Browser.getRenderer();
                              byte itemType = 0;
                              if (pageItem != null) {
                                    itemType = pageItem.type;
                              }

                              // Text Selected and URL Selected require item types 1, 4 or 6, a
                              // visible renderer, and a non-empty label or non-null subtitle
                              // respectively. A null page item gives type 0, so both get flag 2
                              // without the null item being read.
                              byte textState = 0;
                              if (itemType != 1 && itemType != 4 && itemType != 6) {
                                    textState = 2;
                              } else if (pageItem.label == null || pageItem.label.equals("") || !renderer.isVisible()) {
                                    textState = 2;
                              }

                              menu.addItem(new MenuItem2("Text Selected", 72, screen.getSelected(), textState));
                              byte urlState = 0;
                              if (itemType != 1 && itemType != 4 && itemType != 6) {
                                    urlState = 2;
                              } else if (pageItem.subtitle == null || !renderer.isVisible()) {
                                    urlState = 2;
                              }

                              menu.addItem(new MenuItem2("URL Selected", 32, screen.getSelected(), urlState));
                              byte allTextState = 0;
                              // All Text depends only on the page title being present. All URLs
                              // needs both the settings and their `host`.
                              if (pageTitle == null) {
                                    allTextState = 2;
                              }

                              menu.addItem(new MenuItem2("All Text", 30, screen.getSelected(), allTextState));
                              byte allUrlState = 0;
                              if (pageConfig == null || pageConfig.host == null) {
                                    allUrlState = 2;
                              }

                              menu.addItem(new MenuItem2("All URLs", 31, screen.getSelected(), allUrlState));
                              break;
                  }
            } else if(current instanceof TaskScreen) {
                  switch(cmd) {
                        case 125:
                              pageMenu.addItem(new MenuItem2("Rename", 133, this.getSelected(), 0));
                              pageMenu.addItem(new MenuItem2("Copy URL", 134, this.getSelected(), 0));
                              pageMenu.addItem(new MenuItem2("Send URL", 135, this.getSelected(), 0));
                              pageMenu.addItem(new MenuItem2("Delete All", 136, this.getSelected(), 0));
                              break;
                  }
            }

            return pageMenu;
      }

      /**
       * Types 4 and 5 accept any text. Type 6 accepts text only if `StringUtil.isPhoneNumber`
       * approves it. All other types refuse. For example, a type 6 item with text "abc" is refused
       * whenever the phone check rejects that text.
       */
      private static boolean canPaste(MenuItem item, String text) {
            byte type = item.type;
            boolean bool = false;
            if(type != 4 && type != 5) {
                  if(type == 6) {
                        bool = StringUtil.isPhoneNumber(text);
                  }
            } else {
                  bool = true;
            }

            return bool;
      }

      /**
       * Handles only events of type 257; others return false so the parent can process them. Key
       * code 35 with custom shortcuts enabled opens the shortcut menu. Otherwise, strip-focus keys
       * come first, then the selected screen, then `KeyHandler`'s action table.
       */
      protected final boolean handleKeyEvent(KeyEvent key) {
            if(257 != key.getType()) {
                  return false;
            } else {
                  boolean flag = false;
                  boolean isLoaded = Settings.getInstance().isLoaded();
                  if(35 == key.code && ShortcutSettings.getInstance().enabled) {
                        // On a task screen, the shortcut key is consumed without opening anything.
                        if(this.getSelected() instanceof TaskScreen) {
                              return true;
                        }

                        this.submenu = new PopupMenu(2);
                        Vector windowState = ShortcutSettings.getInstance().getKeyMappings();

                        // Each mapping is an int pair. Element 0 picks the function and element 1
                        // becomes the item's shortcut. Codes 16, 17 and 20, and codes not listed,
                        // add no entry. The cast assumes the selected screen is a web page.
                        for(int i = 0; i < windowState.size(); ++i) {
                              MenuItem2 item = null;
                              byte newTag = 2;
                              int[] mapping = (int[])windowState.elementAt(i);
                              UiScreen pageController;
                              // A page without a controller stops the build and the key is still
                              // reported as handled.
                              if((pageController = ((WebPageScreen)this.getSelected()).controller) == null) {
                                    return true;
                              }

                              MenuItem menuItem = pageController.getPage();
                              switch(mapping[0]) {
                                    case 1:
                                          item = new MenuItem2("Window List", 68, this, 0);
                                          break;
                                    case 2:
                                          item = new MenuItem2("Search", 35, this, 0);
                                          break;
                                    case 3:
                                          item = new MenuItem2("Enter URL", 8, this, 0);
                                          break;
                                    case 4:
                                          item = new MenuItem2("Open Bookmark", 108, this, 0);
                                          break;
                                    case 5:
                                          item = new MenuItem2("Save as Bookmark", 29, this, this.selected == 0?2:0);
                                          break;
                                    case 6:
                                          // Open in New Window gets flag 0 only for a link-type
                                          // (1) item while the strip lacks focus. Save Image (case
                                          // 14) likewise needs type 2.
                                          if(this.getSelected() instanceof WebPageScreen && !this.isDirty() && menuItem != null && 1 == menuItem.type) {
                                                newTag = 0;
                                          }

                                          item = new MenuItem2("Open in New Window", 50, this.getSelected(), newTag);
                                          break;
                                    case 7:
                                          item = new MenuItem2("Close Current Window", 53, this, this.selected == 0?2:0);
                                          break;
                                    case 8:
                                          item = new MenuItem2("Easy Copy", 180, this.getSelected(), 0);
                                          break;
                                    case 9:
                                          String imageLabel = null;
                                          Settings settings;
                                          if((settings = Settings.getInstance()).pageImageQuality == 0) {
                                                imageLabel = "Show Images";
                                          } else {
                                                imageLabel = "Block Images";
                                          }

                                          item = new MenuItem2(imageLabel, 186, this, 0);
                                          break;
                                    case 10:
                                          byte reloadTag = 0;
                                          if(this.selected == 0 || !((WebPageScreen)this.getSelected()).hasContent()) {
                                                reloadTag = 2;
                                          }

                                          item = new MenuItem2("Reload Image", 114, this.getSelected(), reloadTag);
                                          break;
                                    case 11:
                                          item = new MenuItem2("Clear History", 70, this, 0);
                                          break;
                                    case 12:
                                          item = new MenuItem2("Downloads", 111, this, 0);
                                          break;
                                    case 13:
                                          item = new MenuItem2("Close All Windows", 54, this, this.size2() < 2?2:0);
                                          break;
                                    case 14:
                                          if(!this.dirty && menuItem != null && menuItem.type == 2) {
                                                newTag = 0;
                                          }

                                          item = new MenuItem2("Save Image", 139, this.getSelected(), newTag);
                                          break;
                                    case 15:
                                          item = new MenuItem2("History", 7, this, 0);
                                          break;
                                    case 18:
                                          item = new MenuItem2("资讯专区", 158, this, 0);
                                          break;
                                    case 19:
                                          item = new MenuItem2("小说专区", 187, this, 0);
                                          break;
                                    case 20:
                                          if(this.getSelected() instanceof WebPageScreen && (this.dirty?(ServerGateway.containsName(pageController.getUserAgent())):(menuItem != null && (menuItem.type == 1 && ServerGateway.containsName(menuItem.subtitle) || menuItem.type == 2)))) {
                                                ;
                                          }
                                          break;
                                    case 21:
                                          item = new MenuItem2("Nimbus Message Box", 138, this, 0);
                                          break;
                                    case 22:
                                          item = new MenuItem2("Auto-complete", 154, this, 0);
                              }

                              if(item != null) {
                                    item.setShortcut(mapping[1]);
                                    this.submenu.addItem(item);
                              }
                        }

                        // The menu is centred horizontally, clamped at 0, and placed 4 pixels
                        // below the top of the content area. With a 240-pixel viewport and a
                        // 100-pixel menu, x is 70. An empty menu is discarded so `submenu` goes
                        // back to null.
                        if(this.submenu.getItemCount() > 0) {
                              int menuX;
                              if((menuX = (this.uiManager.getViewport().width - this.submenu.bounds.width) / 2) < 0) {
                                    menuX = 0;
                              }

                              this.submenu.setPosition(menuX, this.bounds2.y + 4);
                              this.submenu.setOpen(true);
                              this.onError();
                        } else {
                              this.submenu = null;
                        }

                        return true;
                  } else {
                        // While the strip has focus, game actions 2 and 5 move between tabs.
                        // Action 6, or key code 56 when settings are not loaded, toggles the mode.
                        // When loaded, action 8 opens the context menu; when not loaded, key code
                        // 53 toggles the mode.
                        if(this.dirty) {
                              if(2 == key.gameAction) {
                                    flag = true;
                                    this.selectPreviousTab();
                              } else if(5 == key.gameAction) {
                                    flag = true;
                                    this.selectNextTab();
                              } else if(6 != key.gameAction && (isLoaded || 56 != key.code)) {
                                    if(isLoaded && 8 == key.gameAction) {
                                          this.buildPopupMenu(true);
                                          flag = true;
                                    } else if(!isLoaded && 53 == key.code) {
                                          this.toggleMode();
                                          flag = true;
                                    }
                              } else {
                                    this.toggleMode();
                                    flag = true;
                              }
                        }

                        // Keys not used by the strip go to the selected screen. Only when that
                        // screen refuses the key is the global action table consulted.
                        if(!flag) {
                              Screen selected;
                              if((selected = this.getSelected()).handleAction(key)) {
                                    flag = true;
                              }
                        }

                        if(!flag) {
                              KeyEvent action;
                              // Looks up an action by key code first and by game action second.
                              // The matched action records a key state in `KeyHandler`, where the
                              // loaded flag chooses whether actions 3 and 4 or actions 7 and 8
                              // produce states 3 and 4. The action is then carried out by
                              // `handleOtherEvent`.
                              if((action = KeyHandler.findAction(key.code)) == null) {
                                    action = KeyHandler.findAction(key.gameAction);
                              }

                              if(action != null) {
                                    switch(action.gameAction) {
                                          case 1:
                                                KeyHandler.updateKeyState((byte)1, true);
                                                break;
                                          case 2:
                                                KeyHandler.updateKeyState((byte)2, true);
                                                break;
                                          case 3:
                                                if(isLoaded) {
                                                      KeyHandler.updateKeyState((byte)3, true);
                                                }
                                                break;
                                          case 4:
                                                if(isLoaded) {
                                                      KeyHandler.updateKeyState((byte)4, true);
                                                }
                                                break;
                                          case 7:
                                                if(!isLoaded) {
                                                      KeyHandler.updateKeyState((byte)3, true);
                                                }
                                                break;
                                          case 8:
                                                if(!isLoaded) {
                                                      KeyHandler.updateKeyState((byte)4, true);
                                                }
                                                break;
                                          case 14:
                                                if(isLoaded) {
                                                      KeyHandler.updateKeyState((byte)7, true);
                                                }
                                                break;
                                          case 15:
                                                KeyHandler.updateKeyState((byte)6, true);
                                                break;
                                          case 16:
                                                KeyHandler.updateKeyState((byte)5, true);
                                    }

                                    // Once an action is found, the key is reported as handled even
                                    // if no key state was recorded for it.
                                    this.handleOtherEvent(action);
                                    return true;
                              }
                        }

                        return false;
                  }
            }
      }

      /**
       * The parent's menus get the pointer event first. After that, a ready window list is tried
       * before a dirty tip bar. Only one of them receives the event.
       */
      public final boolean handleMenuEvent(KeyEvent pointerEvent) {
            boolean handled;
            if(!(handled = super.handleMenuEvent(pointerEvent))) {
                  if(this.windowList != null && this.windowList.isReady()) {
                        handled = this.windowList.handleAction(pointerEvent);
                  } else if(this.tipBar != null && this.tipBar.getDirty()) {
                        handled = this.tipBar.handleAction(pointerEvent);
                  }
            }

            return handled;
      }

      /**
       * Turns action codes into commands. Page commands are sent to the selected screen and canvas
       * commands to `handleCommand`, all with `idx` -100 so the full-screen toggle shows no
       * message.
       */
      public final void handleOtherEvent(KeyEvent pointerEvent) {
            switch(pointerEvent.gameAction) {
                  case 1:
                        this.getSelected().handleCommand(20, -100);
                        return;
                  case 2:
                        this.getSelected().handleCommand(19, -100);
                        return;
                  case 3:
                        this.getSelected().handleCommand(22, -100);
                        return;
                  case 4:
                        this.getSelected().handleCommand(21, -100);
                        return;
                  case 5:
                        this.getSelected().handleCommand(25, -100);
                        return;
                  case 6:
                        this.getSelected().handleCommand(26, -100);
                        return;
                  case 7:
                        this.getSelected().handleCommand(23, -100);
                        return;
                  case 8:
                        this.getSelected().handleCommand(24, -100);
                        return;
                  case 9:
                        // Action 9 opens the context menu. On a web page, it does nothing while
                        // the page loads or a submenu is already open; task screens skip these
                        // checks.
                        if(!(this.getSelected() instanceof TaskScreen)) {
                              if(((WebPageScreen)this.getSelected()).progressBar.isActive()) {
                                    return;
                              }

                              if(this.submenu != null) {
                                    return;
                              }
                        }

                        this.buildPopupMenu(true);
                        return;
                  case 10:
                        // Moves to the next color theme, saves its number under key 65538 in the
                        // primary record store, and calls `onError`.
                        ColorTheme.setTheme(ColorTheme.getTheme() + 1);
                        RmsUtil.getPrimaryStore().setInt(65538, ColorTheme.getTheme());
                        this.onError();
                        return;
                  case 11:
                        this.handleCommand(68, -100);
                        return;
                  case 12:
                        this.handleCommand(1, -100);
                        return;
                  case 13:
                        this.getSelected().handleCommand(2, -100);
                        return;
                  case 14:
                        this.handleCommand(51, -100);
                        return;
                  case 15:
                        this.handleCommand(52, -100);
                        return;
                  case 16:
                        this.getSelected().handleCommand(10, -100);
                        return;
                  case 17:
                        this.getSelected().handleCommand(97, -100);
                        return;
                  case 18:
                        this.selectItem(0);
            }

      }

      protected final boolean handlePointerEvent(KeyEvent pointerEvent) {
            boolean eaten = false;
            int nItems;
            // 260 is press. A press on the tab strip locks the strip for dragging and gives it the
            // focus (mode 3, dirty).
            if(260 == pointerEvent.getType()) {
                  this.pendingIndex = pointerEvent.code;
                  if(this.scrollBounds.contains(pointerEvent.code, pointerEvent.gameAction)) {
                        this.locked = true;
                        eaten = true;
                        this.setMode(3);
                        this.dirty = true;
                        // Strip taps act only with two or more tabs. Taps in the left margin step
                        // `scrollOffset` back, taps in the right margin step it forward, and taps
                        // in between select a tab. With x 0, width 240, both margins 7 and three
                        // tabs, each tab is (240 - 14) / 3 = 75 wide, so a tap at x 100 picks (100
                        // - 7) / 75 = 1 past the offset.
                        if((nItems = Math.min(this.size2(), 3)) >= 2) {
                              if(pointerEvent.code < this.scrollBounds.x + this.arrowMargin) {
                                    if(this.scrollOffset > 0) {
                                          --this.scrollOffset;
                                          this.onError();
                                    }
                              } else if(pointerEvent.code > this.scrollBounds.x + this.scrollBounds.width - this.arrowOffset) {
                                    // Steps forward only while a further tab exists beyond the
                                    // three shown.
                                    if(this.scrollOffset + 3 < this.size2()) {
                                          ++this.scrollOffset;
                                          this.onError();
                                    }
                              } else {
                                    int tickWidth = (this.scrollBounds.width - this.arrowMargin - this.arrowOffset) / nItems;
                                    int index = (pointerEvent.code - this.scrollBounds.x - this.arrowMargin) / tickWidth;
                                    this.selectItem(this.scrollOffset + index);
                              }
                        }
                  }
            } else if(261 == pointerEvent.getType()) {
                  // While the strip is locked, each movement wider than one tab shifts the offset
                  // by whole tabs against the movement. For example, moving from x 200 to x 40
                  // with 75-pixel tabs adds 160 / 75 = 2. The upper clamp is applied before the
                  // lower one, so with two tabs the offset ends at 0.
                  if(this.locked) {
                        eaten = true;
                        if(this.size2() > 1) {
                              nItems = Math.min(this.size2(), 3);
                              int tickWidth = (this.scrollBounds.width - this.arrowMargin - this.arrowOffset) / nItems;
                              if(Math.abs(pointerEvent.code - this.pendingIndex) > tickWidth) {
                                    int offsetDelta = (this.pendingIndex - pointerEvent.code) / tickWidth;
                                    this.scrollOffset += offsetDelta;
                                    if(this.scrollOffset + 3 > this.size2()) {
                                          this.scrollOffset = this.size2() - 3;
                                    }

                                    if(this.scrollOffset < 0) {
                                          this.scrollOffset = 0;
                                    }

                                    this.pendingIndex = pointerEvent.code;
                                    this.onError();
                              }
                        }
                  } else if(this.pendingIndex > 0 && this.size2() > 1 && Math.abs(pointerEvent.code - this.pendingIndex) > this.uiManager.getViewport().width * 3 / 5) {
                        if(pointerEvent.code > this.pendingIndex) {
                              this.getSelected().handleCommand(10, -1);
                        } else {
                              this.getSelected().handleCommand(97, -1);
                        }

                        this.pendingIndex = pointerEvent.code;
                  }
            } else if(262 == pointerEvent.getType() && this.locked) {
                  // Ends a strip drag. `pendingIndex` set to -1 also stops the swipe check until
                  // the next press.
                  this.pendingIndex = -1;
                  eaten = true;
                  this.locked = false;
            }

            // Events the strip did not consume take the focus from the strip (mode 3, dirty) back
            // to the full-screen or normal mode, then go to the current page. The method always
            // reports the event as handled.
            if(!eaten) {
                  if(this.dirty) {
                        if(this.flipped) {
                              this.setMode(1);
                        } else {
                              this.setMode(2);
                        }
                        this.dirty = false;
                  }

                  // Reached only by events the strip did not consume.
                  Screen item;
                  (item = this.getSelected()).handleAction(pointerEvent);
            }

            return true;
      }

      /**
       * Moves to the next tab, wrapping from the last tab back to the first. The offset keeps the
       * new tab inside the three-tab window before `scrollTo` is called.
       */
      public final void selectNextTab() {
            int nItems = this.size2();
            int selected = this.getSelectedIndex();
            if(this.getSelectedIndex() < 0 || this.getSelectedIndex() > nItems - 1 || nItems == 0) {
                  return;
            } //不选择空区域

            int oldIdx = selected;
            if(selected < nItems - 1) { //不是最后一个
                  ++selected;
                  // For example, with offset 0 and selection moving from 2 to 3, the offset
                  // becomes 3 - 3 + 1 = 1, so tabs 1 to 3 show.
                  if(selected >= this.scrollOffset + 3) {
                        this.scrollOffset = selected - 3 + 1;
                  }
            } else {  //已是最后一个，回到第一个
                  selected = 0;
                  this.scrollOffset = 0;
            }

            boolean scrolled;
            if((scrolled = this.scrollTo(selected)) && oldIdx != selected) {
                  recordNavigation(oldIdx, selected);
            }

      }

      /**
       * Reports the direction of a tab change to `KeyHandler`: 6 when the index goes down, 7 when
       * it goes up. A wrap from the last tab to the first counts as going down.
       */
      private static void recordNavigation(int oldIdx, int newIdx) {
            if(oldIdx > newIdx) {
                  KeyHandler.handleKeyPress((byte)6, 1);
            } else {
                  KeyHandler.handleKeyPress((byte)7, 1);
            }

      }

      /**
       * Moves to the previous tab, wrapping from the first tab to the last. A wrap puts the offset
       * at size - 3, clamped at 0, so the last three tabs show.
       */
      public final void selectPreviousTab() {
            int nItems = this.size2();
            int selected;
            // Same empty or out-of-range guard as selectNextTab. It must come before nItems - 1 is used
            // as a target.
            if((selected = this.getSelectedIndex()) < 0 || this.getSelectedIndex() > nItems - 1 || nItems == 0) {
                  return;
            }

            int oldIdx = selected;
            if(selected > 0) {
                  --selected;
                  if(selected < this.scrollOffset) {
                        this.scrollOffset = selected;
                  }
            } else {
                  selected = nItems - 1;
                  this.scrollOffset = nItems - 3;
                  if(this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                  }
            }

            boolean scrolled;
            if((scrolled = this.scrollTo(selected)) && oldIdx != selected) {
                  recordNavigation(oldIdx, selected);
            }

      }

      /**
       * Rejects positions outside 0 to size - 1 with false. Positions in range are passed to
       * `scrollTo`.
       */
      public final boolean selectItem(int pos) {
            return pos >= 0 && pos < this.size2()?(this.scrollTo(pos)):false;
      }

      /**
       * Adjusts `scrollOffset` so the index lies within the three visible slots, then selects it.
       * With five tabs and offset 0, index 4 gives offset 2. If fewer than three tabs remain from
       * the offset while three or more exist, the offset steps back one: with five tabs, offset 3
       * and index 4, it becomes 2.
       */
      public final boolean scrollTo(int index) {
            if(this.scrollOffset > index) {
                  this.scrollOffset = index;
            }

            if(index >= this.scrollOffset + 3) {
                  this.scrollOffset = index - 3 + 1;
            }

            if(this.size2() - this.scrollOffset < 3 && this.size2() >= 3) {
                  if(this.scrollOffset > 0) {
                        --this.scrollOffset;
                  } else {
                        index = 2;
                  }
            }

            boolean scrolled;
            // The result of select decides whether callers record a navigation step. selectPreviousTab and
            // selectNextTab only record one when this returns true and the index actually changed.
            return scrolled = this.select(index, true);
      }

      /**
       * Changing to the current mode does nothing. Mode 1 places the content from y 8 to the
       * bottom of the screen. Modes 2 and 3 place it between the tab row and the soft keys, and
       * make this canvas the scene. Mode 3 also hides the renderer and pauses the `uiManager`,
       * while modes 1 and 2 show and resume them.
       */
      public final void setMode(int newMode) {
            if(newMode != this.mode) {
                  Renderer renderer = Browser.getRenderer();
                  switch(newMode) {
                        case 1:
                              bounds2.y = 8;
                              bounds2.height = this.uiManager.getHeight() - 8;
                              this.uiManager.resume();
                              renderer.setVisible(true);
                              break;
                        case 2:
                              bounds2.y = this.rowHeight;
                              bounds2.height = this.uiManager.getHeight() - this.rowHeight - UiKit.softKeyHeight;
                              if(!this.uiManager.getScene().equals(this)) {
                                    this.uiManager.setScene(this, false);
                              }

                              this.uiManager.resume();
                              renderer.setVisible(true);
                              break;
                        case 3:
                              bounds2.y = this.rowHeight;
                              bounds2.height = this.uiManager.getHeight() - this.rowHeight - UiKit.softKeyHeight;
                              renderer.setVisible(false);
                              if(!this.uiManager.getScene().equals(this)) {
                                    this.uiManager.setScene(this, false);
                              }

                              this.uiManager.pause();
                  }

                  // The mode field is updated only after layoutAll runs.
                  this.layoutAll();
                  this.mode = newMode;
                  this.onError();
            }

      }

      /**
       * Builds a context menu. With `openContext` set, a web page without strip focus gets entries
       * for the focused item, and a focused strip gets tab entries. Without `openContext`, a web
       * page gets the auto-complete account list. The position is computed relative to `bounds2`
       * and adjusted at the end.
       */
      public final void buildPopupMenu(boolean openContext) {
            this.submenu = new PopupMenu(2);
            int x = 0;
            int y = 0;
            int selectedIdx = this.selected;
            boolean isWebScreen = this.getSelected() instanceof WebPageScreen;
            if(openContext) {
                  if(isWebScreen && !this.isDirty()) {
                        UiScreen pageController = ((WebPageScreen)this.getSelected()).controller;
                        Renderer renderer = Browser.getRenderer();
                        MenuItem item = pageController.getPage();
                        // Item-specific entries need a controller, a page item with some part
                        // inside the content area, and a mode other than 3. Otherwise a short
                        // fallback menu is built.
                        if(selectedIdx >= 0 && pageController != null && item != null && this.isOnScreen(item) && this.mode != 3) {
                              int typeIdx = item.type;
                              byte openState = 0;
                              if(typeIdx == 1) {//链接
                                    if(item.subtitle == null || item.subtitle.length() == 0) {
                                          openState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("Open in New Window", 50, this.getSelected(), openState));
                                    byte closeState = 0;
                                    if(selectedIdx == 0) {
                                          closeState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("Close Current Window", 53, this, closeState));
                                    this.submenu.addItem(new MenuItem2("Easy Copy", 180, this.getSelected(), 0));
                                    byte textState = 0;
                                    if(item.label == null || !renderer.isVisible()) {
                                          textState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("Text Selected", 72, this.getSelected(), textState));
                                    byte urlState = 0;
                                    if(item.subtitle == null || !renderer.isVisible()) {
                                          urlState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("URL Selected", 32, this.getSelected(), urlState));
                                    if(ServerGateway.containsName(item.subtitle)) {
                                          ;
                                    }
                              } else if(typeIdx == 2) {//图片
                                    if(item.subtitle == null || item.subtitle.length() == 0) {
                                          openState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("Open in New Window", 50, this.getSelected(), openState));
                                    byte closeState = 0;
                                    if(selectedIdx == 0) {
                                          closeState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("Close Current Window", 53, this, closeState));
                                    byte copyUrlState = 0;
                                    if(item.url == null || item.url.length() == 0) {
                                          copyUrlState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("Copy Image URL", 73, this.getSelected(), copyUrlState));
                                    byte urlState = 0;
                                    if(item.subtitle == null || !renderer.isVisible()) {
                                          urlState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("URL Selected", 32, this.getSelected(), urlState));
                                    byte saveState = 0;
                                    this.submenu.addItem(new MenuItem2("Refresh Image", 116, this.getSelected(), 0));
                                    if(!ImageSaveScreen.isSaveable(item)) {
                                          saveState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("Save Image", 139, this.getSelected(), saveState));
                              } else if(typeIdx != 4 && typeIdx != 6 && typeIdx != 7 && typeIdx != 5) {
                                    if(typeIdx == 10) {//加速拨号
                                          this.submenu.addItem(new MenuItem2("Edit", 165, this, 0));
                                          byte deleteState = 0;
                                          if(item.subtitle == null || item.subtitle.equals("")) {
                                                deleteState = 2;
                                          }

                                          this.submenu.addItem(new MenuItem2("Delete", 166, this, deleteState));
                                          this.submenu.addItem(new MenuItem2("Move", 167, this, 0));
                                    }
                              } else {//文字
                                    // Account entries appear only on tabs after the first while
                                    // the controller reports `isBusy`. Save account needs both
                                    // history entries 0 and 1 to be non-empty.
                                    if(this.selected != 0 && pageController.isBusy()) {
                                          this.submenu.addItem(new MenuItem2("Select auto-complete account", 154, this, 0));
                                          String[] account = pageController.getHistory();
                                          byte saveAccountState = 0;
                                          if(account[0] == null || account[0].length() == 0 || account[1] == null || account[1].length() == 0) {
                                                saveAccountState = 2;
                                          }

                                          this.submenu.addItem(new MenuItem2("Save account", 151, this, saveAccountState));
                                    }

                                    byte copyState = 0;
                                    // Copy is unavailable for types 5 and 7. Paste is also ruled
                                    // out for type 7, and `canPaste` decides the rest.
                                    if(item.label == null || item.label.equals("") || !renderer.isVisible() || typeIdx == 7 || typeIdx == 5) {
                                          copyState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("Copy", 72, this.getSelected(), copyState));
                                    byte pasteState = 2;
                                    if(TextInserter.isActive() && canPaste(item, TextInserter.getPendingText()) && typeIdx != 7) {
                                          pasteState = 0;
                                    }

                                    this.submenu.addItem(new MenuItem2("Paste", 33, this.getSelected(), pasteState));
                                    byte closeState = 0;
                                    if(selectedIdx == 0) {
                                          closeState = 2;
                                    }

                                    this.submenu.addItem(new MenuItem2("Close Current Window", 53, this, closeState));
                              }

                              // The menu opens at the item's bottom-right corner. For type 8, a
                              // fixed 31 pixels below the item's top is used instead of its
                              // height.
                              x = item.x + item.width;
                              if(typeIdx == 8) {
                                    y = item.y + 31;
                              } else {
                                    y = item.y + item.height;
                              }
                        } else if(selectedIdx >= 0 && pageController != null && this.mode != 3) {//没有可点击的对象
                              byte closeState = 0;
                              if(selectedIdx == 0) {
                                    closeState = 2;
                              }

                              this.submenu.addItem(new MenuItem2("Close Current Window", 53, this, closeState));
                              this.submenu.addItem(new MenuItem2("Easy Copy", 180, this.getSelected(), 0));
                              if(item != null) {
                                    ServerGateway.containsName(item.subtitle);
                              }

                              // Without a usable item, the menu opens at the middle of the content
                              // width and one third of its height.
                              x = bounds2.width / 2;
                              y = bounds2.height / 3;
                        }
                  } else if(this.size2() > 0 && this.isDirty()) {//标签页长按
                        byte closeState = 0;
                        if(selectedIdx == 0) {
                              closeState = 2;
                        }

                        this.submenu.addItem(new MenuItem2("Close Current Window", 53, this, closeState));
                        byte closeOthersState = 0;
                        // Close Other Windows needs at least one tab besides the first and the
                        // current one. So it gets flag 2 for a later tab with fewer than three
                        // tabs, or for the first tab alone. For example, with two tabs, it gets
                        // flag 2 when tab 1 is selected and 0 when tab 0 is.
                        if(selectedIdx != 0 && this.size2() < 3 || selectedIdx == 0 && this.size2() < 2) {
                              closeOthersState = 2;
                        }

                        this.submenu.addItem(new MenuItem2("Close Other Windows", 78, this, closeOthersState));
                        byte closeAllState = 0;
                        if(this.size2() < 2) {
                              closeAllState = 2;
                        }

                        this.submenu.addItem(new MenuItem2("Close All Windows", 54, this, closeAllState));
                        // Periodic-refresh and speed-dial entries appear only for web pages after
                        // the first tab. The refresh entry cancels when the controller reports
                        // `isSecure`, the same test that puts the timer icon on the tab.
                        if(isWebScreen && this.getSelectedIndex() != 0) {
                              UiScreen pageController;
                              if((pageController = ((WebPageScreen)this.getSelected()).controller).isSecure()) {
                                    this.submenu.addItem(new MenuItem2("Cancel Periodic Refresh", 149, this, 0));
                              } else {
                                    this.submenu.addItem(new MenuItem2("Periodic Refresh", 148, this, 0));
                              }

                              String userAgent = pageController.getUserAgent();
                              ServerGateway.containsName(userAgent);
                              this.submenu.addItem(new MenuItem2("Add as Speed Dial", 171, this, 0));
                        }

                        int tabX = 0;
                        int count = this.size2();
                        int numItems = Math.min(count, 3);
                        if(numItems > 1) {
                              // Finds the x position of the selected tab using a step of half the
                              // strip width minus 16, divided by one less than the visible count.
                              // With width 240 and three tabs, the step is 224 / 2 / 2 = 56, so
                              // the third visible tab sits at 9 + 112 = 121. The step is also
                              // stored in the static `ItemPanel.tick`.
                              ItemPanel.tick = (this.scrollBounds.width - 16) / 2 / (numItems - 1);
                              int tabLeft = this.scrollBounds.x + 8 + 1;

                              for(int i = this.scrollOffset; (i < numItems + this.scrollOffset); ++i) {
                                    int tabIndex;
                                    if((tabIndex = i % count) == this.getSelectedIndex()) {
                                          tabX = tabLeft;
                                          break;
                                    }

                                    tabLeft += ItemPanel.tick;
                              }
                        }

                        x = tabX;
                        // An x of 0 means one visible tab, or no selected tab in view. In that
                        // case the menu is centred in the content width.
                        if(tabX == 0) {
                              x = this.bounds2.x + (this.bounds2.width - this.submenu.bounds.width) / 2;
                        }

                        // Zero here, with `bounds2.y` added later, places the menu at the top of
                        // the content area, just under the strip.
                        y = 0;
                  }
            } else if(isWebScreen) {
                  UiScreen pageController;
                  MenuItem menuItem = (pageController = ((WebPageScreen)this.getSelected()).controller).getPage();
                  if(pageController != null && menuItem != null && this.isOnScreen(menuItem)) {
                        this.submenu.addItem(new MenuItem2("Enter Manually", 152, this.getSelected(), 0));//手动输入，用在密码，用户名自动补全里
                        this.submenu.addItem(new MenuItem2("All auto-complete accounts", 154, this, 4));
                        // Lists at most the first three accounts by their element 1. Each entry
                        // gets flag 8 and its position in `slot`.
                        int shown = BookmarkScreen.accounts.size() > 3 ? 3 : BookmarkScreen.accounts.size();

                        for(int i = 0; i < shown; ++i) {
                              String accountName = ((String[])BookmarkScreen.accounts.elementAt(i))[1];
                              MenuItem2 menuEntry;
                              (menuEntry = new MenuItem2(accountName, 154, this, 8)).slot = (byte)i;
                              this.submenu.addItem(menuEntry);
                        }

                        x = menuItem.x + menuItem.width;
                        y = menuItem.y + menuItem.height;
                  }
            }

            // Positions become absolute by adding the `bounds2` origin. The menu is then pulled
            // back 5 pixels inside the right or bottom edge when it would overflow. In full
            // screen, it is lifted by the soft-key height. For example, x 220 with a 100-pixel
            // menu in a 240-wide area becomes 240 - 100 - 5 = 135.
            if(this.submenu.getItemCount() > 0) {
                  x += this.bounds2.x;
                  y += this.bounds2.y;
                  if(x + this.submenu.bounds.width > this.bounds2.width) {
                        x = this.bounds2.width - this.submenu.bounds.width - 5;
                  }

                  if(y + this.submenu.bounds.height > this.bounds2.height) {
                        y = this.bounds2.y + this.bounds2.height - this.submenu.bounds.height - 5;
                  }

                  if(this.mode == 1) {
                        y -= UiKit.softKeyHeight;
                  }

                  this.submenu.setPosition(x, y);
                  this.submenu.setOpen(true);
                  this.onError();
            } else {
                  this.submenu = null;
            }

      }

      /**
       * A null item counts as not on screen.
       */
      private boolean isOnScreen(MenuItem transform) {
            if(transform == null) {
                  return false;
            } else {
                  int y;
                  // Visible if any part of the item overlaps the vertical range from 0 to
                  // bounds2.height.
                  return (y = transform.y) < this.bounds2.height && y + transform.height > 0;
            }
      }

      public final boolean handleSoftKeyEvent(KeyEvent keyAction) {
            boolean handled = true;
            // In full screen with no right soft-key item, the right key shows the soft-key bar for
            // 3 s. Timer id 4 clears it in onTick.
            if(257 == keyAction.getType() && this.uiManager.isRightKey(keyAction.code) && this.mode == 1 && this.rightItem == null) {
                  this.hintPending = true;
                  this.onError();
                  Scheduler.getInstance().schedule(4, 3000L, this);
            } else {
                  handled = super.handleSoftKeyEvent(keyAction);
            }

            return handled;
      }

      /**
       * Reuses a single tip-bar instance, giving it the image path and size each time. Open menus
       * are closed, and marking the tip bar dirty makes `paintOverlays`, `handleMenuEvent` and
       * `layoutContent` treat it as active.
       */
      public final void showTip(String filePath, long fileSize) {
            if(this.tipBar == null) {
                  this.tipBar = new ImageSaveScreen(this);
            }

            this.tipBar.setImagePath(filePath);
            this.tipBar.fileSize = fileSize;
            if(this.activeMenu != null && this.activeMenu.isOpen()) {
                  this.activeMenu.setOpen(false);
            }

            if(this.submenu != null && this.submenu.isOpen()) {
                  this.submenu.setOpen(false);
            }

            this.tipBar.setDirty(true);
            this.onError();
      }

      /**
       * Timer 4 ends the full-screen soft-key hint. Other ids are ignored.
       */
      public final void onTick(int timerId) {
            switch(timerId) {
                  case 4:
                        this.hintPending = false;
                        this.onError();
            }

      }

      /**
       * Removes the selected tab, then moves the offset back one, clamped at 0. If the selection
       * now lies more than two places past the offset, the offset moves forward again. For
       * example, with selection 5 and offset 3, the offset goes to 2 and then back to 3.
       */
      public final void scrollUp() {
            this.removeSelected();
            --this.scrollOffset;
            if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
            }

            if(this.selected - this.scrollOffset > 2) {
                  ++this.scrollOffset;
            }

      }

      /**
       * Keeps only the selected tab. With one tab left, offset 0 is the only valid window start.
       */
      public final void resetScroll() {
            this.clearExceptSelected();
            this.scrollOffset = 0;
      }
}
