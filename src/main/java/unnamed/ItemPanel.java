/*
 * Keeps an ordered list of child screens with one selected index, and draws tab frames and scroll
 * arrows in a strip one rowHeight tall. add and insert reject duplicates and make this panel the
 * child's parent. Changing the selection calls onEnter on the old child and syncBounds on the new
 * one, and can start a slide animation. Each removal method skips index 0, so the first item
 * always stays.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ItemPanel extends Screen implements CommandListener2 {
	private Vector items = new Vector(5);	
	public boolean dirty = false;
	public int mode = 3;
	public boolean flipped = false;
	public int selected = -1;
	public Rect bounds2;
	/**
	 * Row height is the small font height plus 6 px of padding.
	 */
	public static final int rowHeight;
	static {
		TextRenderer.smallFont.stringWidth("00:00");
		rowHeight = TextRenderer.smallFont.getHeight() + 6;
	}
	
	protected static int tick;
	protected Rect scrollBounds = new Rect();
	protected boolean locked = false;
	protected int pendingIndex = -1;

	protected int arrowMargin = 7;
	protected int arrowOffset = 7;
	protected final int fontHeight = TextRenderer.smallFont.getHeight();
	public int scrollOffset = 0;
	
	public ItemPanel() {
	}
	
	/**
	 * Returns the new item's index, or -1 if that screen is already present.
	 */
	public synchronized final int addItem(Screen screen) {
		if (items.contains(screen)) {
			return -1;
		}
		
		items.addElement(screen);
		screen.setParentScreen(this);
		return items.size() - 1;
	}
	
	/**
	 * Ignores a screen that is already present; an index past the end makes Vector throw.
	 */
	public synchronized final void insertItem(Screen items, int index) {
		if (this.items.contains(items)) {
			return;
		}
		
		this.items.insertElementAt(items, index);
		items.setParentScreen(this);
	}
	
	/**
	 * Does nothing when index 0 or no item is selected. After removal the selection is clamped to
	 * the new last index, and it moves back one more if it lands on a TaskScreen: with 4 items and
	 * item 3 selected, 3 items remain and item 2 is selected.
	 */
	public final void removeSelected() {
		int len = size2();
		if (selected >= len || selected <= 0) {
			return;
		}
		
		getSelected().onHide();
		items.removeElementAt(selected);
		
		len--;
		
		if (len > 0) {
			if (selected >= len) {
				selected = len - 1;
			}
			
			Screen screen;
			if ((screen = getSelected()) instanceof TaskScreen) {
				selected--;
			}
			getSelected().syncBounds();
		}
	}
	
	/**
	 * The index is checked and swapped under the lock, but callbacks run outside it. Reselecting
	 * the current index skips the callbacks and animation but still calls onError; the slide uses
	 * 1 when moving to a higher index and 2 when moving lower.
	 */
	public final boolean select(int index, boolean animate) {
		BaseScreen deselected = null, s = null;
		int old = selected;
		synchronized (this) {
			if (index < 0 || index > size2() - 1) {
				return false;
			}
			
			deselected = getSelected();
			selected = index;
			s = this.getSelected();
		}
			
		if (old != index && deselected != null) {
			deselected.onEnter();
		}
	
		if (old != index && s != null) {
			s.syncBounds();
			
			if (animate) {
				Browser.getSession().getBuffer().startSlide(
				      old < index ? 1 : 2,
				      80);
			}
			
			KeyHandler.resetPressState();
		}
		
		onError();
		
		return true;
	}
	
	public final int getSelectedIndex() {
		if (selected < 0 || selected > size2() - 1) {
			return -1;
		}
		return selected;
	}
	
	public synchronized final Screen getSelected() {
		if (selected < 0 || selected > size2() - 1) {
			return null;
		}
		return (Screen) items.elementAt(selected);
	}
	
	public synchronized final int size2() {
		return items.size();
	}

	public void selectPreviousTab() {
	}
	
	public void selectNextTab() {
	}
	
	public synchronized final Screen getItem(int index) {
		if (index < 0 || index > size2() - 1) {
			return null;
		}
		return (Screen) items.elementAt(index);
	}
	
	public final void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public final boolean isDirty() {
		return dirty;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Gives every child the same bounds2, so bounds2 must be set before this is called.
	 */
	public final void layoutAll() {
		int l = items.size();
		for (int i = 0; i < l; i++) {
			Screen item = getItem(i);
			item.setBounds(bounds2.x, bounds2.y, bounds2.width, bounds2.height);
		}
	}
	
	public final void removeOthers() {
		int len = size2();
		Screen selected = getSelected();
		// Walks backward and stops before index 0, so the first item survives even when it is not
		// selected; the selection is then found again by identity, and select rejects the -1 that
		// indexOf returns when nothing was selected.
		for (int i = len - 1; i > 0; i--) {
			Screen item;
			if ((item = getItem(i)) != selected) {
				item.onHide();
				items.removeElement(item);
			}
		}
		int index = items.indexOf(selected);
		select(index, true);
	}
	
	/**
	 * Removes every item after the first, then selects the first and re-applies the current mode.
	 */
	public final void clearExceptSelected() {
		for (int i = size2() - 1; i > 0; i--) {
			getItem(i).onHide();
			items.removeElementAt(i);
		}
		select(0, true);
		setMode(mode);
	}
	
	/**
	 * flipped true sets mode 1 and false sets mode 2; both also clear dirty.
	 */
	public final void toggleMode() {
		if (flipped) {
			setMode(1);
		} else {
			setMode(2);
		}
		dirty = false;
	}
	
	/**
	 * Draws a 7-px frame at horizontal position y. The arrow takes the disabled color when left is
	 * set and scrollOffset plus x reaches the item count, or when left is clear and scrollOffset
	 * is 0; the chevron is 4 px wide and spans the middle third of the row.
	 */
	protected final void drawScrollArrow(int x, boolean left, boolean selected, int y, Graphics g) {
		this.drawFrame(y, 7, g, false, selected, left, !left);
		int chevronWidth = 2;
		int half = rowHeight / 2;
		int third = rowHeight / 3;
		int color = ColorTheme.palette[63];
		if (left && size2() <= scrollOffset + x || !left && scrollOffset <= 0) {
			color = ColorTheme.palette[77];
		}
		g.setColor(color);
		if (left) {
			x = y + 7 - 2 - chevronWidth - 1;
			g.fillTriangle(x, third, x + chevronWidth + chevronWidth, half, x, third + third);
		} else {
			x = y + 2 - 1;
			g.fillTriangle(x, half, x + chevronWidth + chevronWidth, third, x + chevronWidth + chevronWidth, third + third);
		}
	}
	
	/**
	 * y is the left edge and height is the frame width. Frames wider than half the screen, or
	 * selected and focused, use the full rowHeight, and the rest use rowHeight - 2. With rowHeight
	 * 20 and i = 18, the gradient fills rows 2 to 16 and the bottom border sits at row 17. Only
	 * topHeavy together with solid draws a full outline; otherwise just the top and bottom lines
	 * are drawn.
	 */
	protected final void drawFrame(int y, int height, Graphics g, boolean selected, boolean tabFocusedCond, boolean topHeavy, boolean solid) {
		int i = rowHeight - 2;
		int borderColor = ColorTheme.palette[59];
		int fillColor = ColorTheme.palette[66];
		int gradientStart = ColorTheme.palette[57];
		int gradientEnd = ColorTheme.palette[58];
		if (selected && tabFocusedCond) {
			borderColor = ColorTheme.palette[60];
			fillColor = ColorTheme.palette[64];
			gradientStart = ColorTheme.palette[61];
			gradientEnd = ColorTheme.palette[62];
			if (height > uiManager.getWidth() / 2) {
				i = rowHeight;
			}
		} else if (height > uiManager.getWidth() / 2) {
			borderColor = ColorTheme.palette[78];
			fillColor = ColorTheme.palette[79];
			gradientStart = ColorTheme.palette[80];
			gradientEnd = ColorTheme.palette[81];
			i = rowHeight;
		} else if (selected) {
			borderColor = ColorTheme.palette[55];
			fillColor = ColorTheme.palette[65];
			gradientStart = ColorTheme.palette[53];
			gradientEnd = ColorTheme.palette[54];
		}
		g.setColor(fillColor);
		g.drawLine(y, 1, y + height, 1);
		WidgetRenderer.fillGradient(y, 2, height, i - 3, gradientStart, gradientEnd, 1, false, g);
		g.setColor(borderColor);
		if (!topHeavy || !solid) {
			g.drawLine(y, 0, y + height, 0);
			g.drawLine(y, i - 1, y + height, i - 1);
		} else {
			g.drawRect(y, 0, height - 1, i - 1);
			if (selected && height <= uiManager.getWidth() / 2) {
				g.setColor(gradientEnd);
				g.drawLine(y + 1, i - 1, y + height - 2, i - 1);
			}
		}
	}
}
