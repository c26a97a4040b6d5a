/*
 * Keeps a vertically scrolling list of rows, tracking the selected index and the index of the
 * first row on screen, and leaves what happens when a row is activated to subclasses through
 * activate. Key and pointer events move those two indexes and call onError after each change.
 * paint then reads them together with visibleCount and listOffset, which setBounds must compute
 * before any event is handled or the list is painted. The default paint expects each item to be a
 * String array whose first or second element is the label, and DownloadList instances get their
 * pointer Y corrected for rows of differing heights.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScrollList extends BaseScreen {

    /**
     * Row height in pixels; setBounds and the pointer mapping divide by it, so it must not be
     * zero.
     */
    public int itemHeight = 24;

    public int padding = 4;

    /**
     * Vertical gap above the first row, set by setBounds to half the space left over after fitting
     * whole rows.
     */
    protected int listOffset = 0;

    protected Vector items;

    protected CommandListener2 scroller;

    /**
     * Number of whole rows that fit in the bounds height, set by setBounds.
     */
    protected int visibleCount;

    /**
     * Index into items of the top row on screen; the key and drag handlers keep it within 0 and
     * items.size() - visibleCount when the list is longer than the window.
     */
    protected int firstVisible;

    protected int selected;

    /**
     * -1 means no press is in progress; otherwise it is the Y used as the reference point for
     * measuring a drag.
     */
    private int lastPointerY = -1;

    /**
     * Set once a drag has scrolled by at least one row, so that the release does not also activate
     * a row.
     */
    private boolean dragging = false;

    public String emptyMessage;

    /**
     * The event's gameAction field carries the pointer Y; subtracting titleHeight, ALIGN_CENTER
     * and listOffset gives a Y relative to the first visible row. Example: Y 60, titleHeight 16,
     * ALIGN_CENTER 1, listOffset 2 gives posY 41, which with itemHeight 24 is row 1. Always
     * returns true.
     */
    public final boolean handlePointer(KeyEvent event) {
        // transform Y-position
        int posY = event.gameAction - UiKit.titleHeight
                - UiKit.ALIGN_CENTER
                - listOffset;
        // Download rows vary in height: this sums the rows before the first entry with status -2,
        // counting status -1 entries as rowPadding and all others as itemHeight2, then chooses
        // between two Y corrections.
        if (this instanceof DownloadList) {
            // compensate for the differing row heights of download entries
            int downloadCount = 0;
            for (int i = 0; i < items.size(); i++) {
                DownloadTask entry = (DownloadTask) items.elementAt(i);
                if (entry.status == -2) {
                    break;
                } else if (entry.status == -1) {
                    downloadCount += DownloadList.rowPadding;
                } else {
                    downloadCount += DownloadList.itemHeight2;
                }
            }
            // Compares the Y below the title, plus the pixels scrolled off the top (firstVisible
            // rows of itemHeight2), against that sum.
            if (event.gameAction - UiKit.titleHeight + firstVisible * DownloadList.itemHeight2 > downloadCount) {
                // in finished downloads
                posY = event.gameAction - UiKit.titleHeight
                        - UiKit.ALIGN_CENTER
                        - listOffset
                        + (DownloadList.itemHeight2 - DownloadList.rowPadding) * 2 + 4;
            } else {
                posY = event.gameAction - UiKit.titleHeight
                        - UiKit.ALIGN_CENTER
                        - listOffset
                        + (DownloadList.itemHeight2 - DownloadList.rowPadding) + 4 + 4;
            }
        }


        if (260 == event.getType()) {
            // pointer pressed
            if (event.gameAction > this.bounds.y + listOffset) {
                // index may equal visibleCount, so a press just below the last whole row still
                // selects an item when one exists there.
                int index = posY / this.itemHeight;
                if (index <= visibleCount && firstVisible + index < items.size()) {
                    selected = firstVisible + index;
                    lastPointerY = event.gameAction;

                    onError();
                }
            }
        } else if (261 == event.getType()) {
            // pointer dragged
            if (Math.abs(event.gameAction - lastPointerY) >= this.itemHeight) {
                dragging = true;
                if (items.size() > visibleCount) {
                    int direction = (lastPointerY - event.gameAction) / this.itemHeight;
                    firstVisible += direction;
                    if (firstVisible + visibleCount > items.size()) {
                        firstVisible = items.size() - visibleCount;
                    }
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }

                    // Resets the reference point to the current Y, so any movement left over
                    // beyond whole rows is dropped.
                    lastPointerY = event.gameAction;

                    onError();
                }
            }
        } else if (262 == event.getType()) {
            // pointer released
            if (!dragging) {
                // Activates only when the row under the release is the row that is selected, which
                // in practice means a tap that started and ended on the same row.
                if (posY / this.itemHeight == selected - firstVisible) {
                    activate();
                }
            }
            // Clears the gesture state so that the next press starts a new gesture.
            lastPointerY = -1;
            dragging = false;
        }
        
        return true;
    }

    /**
     * Handles only events of type 257. A gameAction of 8, or code 53 while settings are not
     * loaded, activates the row, and the same event can then still move the selection below. The
     * action is looked up by key code first, then by gameAction, and the gameAction of the mapped
     * event picks the move.
     */
    public final void handleKey(KeyEvent event) {
        if (event.getType() == 257) {
            if (event.gameAction == 8 || (!Settings.getInstance().isLoaded() && event.code == 53)) {
                // select
                this.activate();

            }

            KeyEvent action;
            if ((action = KeyHandler.findAction(event.code)) == null) {
                action = KeyHandler.findAction(event.gameAction);
            }

            if (action != null) {
                switch (action.gameAction) {
                    case 1:
                        // page up
                        selected -= visibleCount;
                        // Example: selected 3, visibleCount 5, firstVisible 2 gives selected 0,
                        // and because firstVisible now exceeds the selection it follows it to 0.
                        if (selected < 0) {
                            selected = 0;
                        }
                        if (firstVisible > selected) {
                            firstVisible = selected;
                        }
                        onError();
                        return;

                    case 2:
                        // page down
                        if (items.size() > 0) {
                            selected += visibleCount;
                            if (selected > items.size() - 1) {
                                selected = items.size() - 1;
                            }
                            if (items.size() <= visibleCount) {
                                firstVisible = 0;
                            } else {
                                firstVisible = Math.min(firstVisible + visibleCount, items.size() - visibleCount);
                            }
                        }
                        onError();
                        return;

                    case 5:
                    case 7:
                        // arrow up

                        if (selected > 0) {
                            selected--;
                            if (selected < firstVisible) {
                                firstVisible--;
                            }
                        }
                        // Falls through to the shared onError call after the switch, as the home
                        // case also does.
                        break;

                    case 3:
                        // home
                        firstVisible = 0;
                        selected = 0;
                        break;

                    case 4:
                        // end
                        int size = items.size();
                        if (size > 0) {
                            selected = size - 1;
                            if (size <= visibleCount) {
                                firstVisible = 0;
                            } else {
                                // Puts the last row at the bottom of the window; for example, size
                                // 20 and visibleCount 5 give firstVisible 15.
                                firstVisible = selected + 1 - visibleCount;
                            }
                        }
                        onError();
                        return;

                    case 6:
                    case 8:
                        // arrow down
                        if (selected < items.size() - 1) {
                            selected++;
                            // Scrolls by one row only when the selection moves past the last
                            // visible row.
                            if (selected > firstVisible + visibleCount - 1) {
                                firstVisible++;
                            }
                            if (firstVisible > selected) {
                                firstVisible = selected;
                            }
                        }
                        onError();
                        return;

                    default:
                        // Unmapped actions return without calling onError.
                        return;
                }
                onError();
            }
        }
    }

    public abstract void activate();

    public final int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        // Stores the index as given, with no range check and no change to firstVisible.
        this.selected = selected;
    }

    public final int getFirstVisible() {
        return firstVisible;
    }

    public void setBounds(Rect bounds) {
        this.bounds = new Rect(bounds);
        // Example: height 100 and itemHeight 24 give 4 rows, and listOffset (100 - 96) / 2 = 2.
        this.visibleCount = this.bounds.height / itemHeight;
        listOffset = (this.bounds.height - (itemHeight * this.visibleCount)) / 2;
    }

    /**
     * Saves the caller's clip, draws only the items from firstVisible up to visibleCount rows
     * further, and clips each label to its own row. It then draws either the empty-list message or
     * nothing more, adds the scroll bar and restores the saved clip.
     */
    public void paint(Graphics g) {
        int old_x = g.getClipX();
        int old_y = g.getClipY();
        int old_w = g.getClipWidth();
        int old_h = g.getClipHeight();
        g.setFont(TextRenderer.smallFont);
        int size = this.items.size();
        int baseline = TextRenderer.smallFont.getHeight();
        int dy, y, x, w;
        
        for (int i = 0; i < size; ++i) {

            if (i < firstVisible || i - firstVisible >= this.visibleCount) {
                continue;
            }
            int index = i - firstVisible;
            String[] item = (String[]) this.items.elementAt(i);

            String settingName = item[0];
            String scriptName = item[1];
            // The label falls back from item[0] to item[1]; a row that has neither is skipped, but
            // it still takes up its slot on screen.
            if (settingName == null || settingName.length() == 0) {
                settingName = scriptName;
                if (scriptName == null || settingName.length() == 0) {
                    continue;
                }
            }

            int imageWidth = 0, imageHeight = 0;
            Image image = StringUtil.loadImage("/miniIcon.png");
            if (image != null) {
                // The icon is treated as a square whose side is the image height; both stay 0 when
                // the image does not load.
                imageHeight = imageWidth = image.getHeight();
            }

            x = padding + 2;
            // Rows are placed from titleHeight and listOffset; bounds.y is not added.
            y = UiKit.titleHeight + listOffset + index * this.itemHeight;
            // Text width is the bounds width minus padding on both sides, 10 more pixels, the icon
            // width and a 4-pixel gap.
            w = this.bounds.width - 2 * padding - 10 - imageWidth - 4;

            int h = this.itemHeight;
            int baseline_y = y + (h - baseline) / 2 + 1;

            dy = (h - imageHeight) / 2;
            UiUtils.drawAligned(image, x, y + dy, 0, 0, imageWidth, imageHeight, Graphics.TOP | Graphics.LEFT, g);

            // The highlight starts after the icon, so the icon is never covered by it.
            int iconEnd = padding + 2 + imageWidth + 4;
            x += imageWidth + 4;
            x += 2;

            if (selected == i) {
                UiKit.fillHighlight(iconEnd, y, w + 4, h, g);
                g.setClip(iconEnd, y, w, h);
                g.setColor(ColorTheme.palette[2]);
            } else {
                g.setClip(x, y, w, h);
                g.setColor(ColorTheme.palette[1]);
            }

            if (settingName == null || settingName.length() == 0) {
                settingName = scriptName;
            }
            settingName = UiUtils.ellipsize(settingName, TextRenderer.smallFont, w);

            TextRenderer.drawString(settingName, x, baseline_y, 20, g);
            // Resets the clip to the list bounds, not to the saved clip, before the next row is
            // drawn.
            g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }

        if (size == 0) {
            g.setColor(ColorTheme.palette[1]);
            String message = this.emptyMessage;
            if (message == null || message.length() == 0) {
                message = "No content";
            }
            TextRenderer.drawString(message, bounds.x + padding, bounds.y + padding, 20, g);
        }

        // Passes the selected index as the scroll position, so the thumb follows the selection
        // rather than the top row.
        UiKit.drawScrollBar(selected, size, this.visibleCount, this.bounds.width - 3, UiKit.titleHeight, this.bounds.height, g);

        g.setClip(old_x, old_y, old_w, old_h);
    }

    public final boolean isLastSelected() {
        return selected == items.size() - 1;
    }

    public void removeSelected() {
        this.items.removeElementAt(selected);
        // Clamps the selection to the new last index, which becomes -1 when the list is emptied.
        if (selected > this.items.size() - 1) {
            selected = this.items.size() - 1;
        }
        // Example: 6 items, visibleCount 5, firstVisible 1, selected 5; after the removal there
        // are 5 items, selected becomes 4, and since 1 + 5 > 5, firstVisible steps back to 0.
        if (firstVisible + visibleCount > this.items.size() && firstVisible > 0) {
            firstVisible--;
        }
    }

}
