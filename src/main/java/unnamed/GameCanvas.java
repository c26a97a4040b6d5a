/*
 * Runs a single full-screen canvas with its own UI thread. Key and pointer callbacks queue events
 * and wake the loop in run, which takes one event per pass, handles held-key repeat, hands the
 * event to the current scene, repaints the accumulated dirty rectangle and then waits on wakeLock
 * for a time that depends on input state. start must wait for the first paint, because that paint
 * fixes the viewport size. A back stack of scenes and plain displayables drives restoreScreen and
 * popTo. A message overlay is drawn on top in paint and is slid in and hidden by Scheduler ticks
 * arriving through onTick.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Tickable, Runnable {
	/**
	 * Holds at most five pending events; enqueueEvent drops the oldest when full, and pollEvent
	 * hands them out in arrival order, both under queueLock.
	 */
	private Vector eventQueue = new Vector(5);
	private final Object queueLock = new Object();
	/**
	 * Set by the first paint once the real viewport size is known; start waits on paintLock until
	 * then.
	 */
	private boolean ready;
	private int fps = 60;
	private int tick;
	/**
	 * Keeps start from launching a second loop thread; the loop itself ends on stopped, not on
	 * this flag.
	 */
	private volatile boolean running;	
	private MIDlet midlet;
	private BaseScreen scene;
	private Rect viewport;
	private static int[] KEY_CODES_LEFT;
	private static int[] KEY_CODES_RIGHT;
	private static int[] KEY_CODES_FIRE;
	private static int[] KEY_CODES_SOFT_KEYS;
	/**
	 * Each holds the first table code that matched its category; from then on only that exact code
	 * counts for the category.
	 */
	private static int KEY_CODES_LEFT_CACHED;
	private static int KEY_CODES_RIGHT_CACHED;
	private static int KEY_CODES_FIRE_CACHED;
	private static int KEY_CODES_SOFT_CACHED;
	private final Object paintLock;
	/**
	 * Set on press and cleared on release; while it is set, an idle loop waits until notified
	 * instead of timing a follow-up repaint.
	 */
	public static boolean pointerDown;
	private final Object wakeLock;	
	private boolean longPressed;
	/**
	 * Idle loop passes left before a held key starts repeating; each pass waits 50 ms while
	 * counting, so 6 is about 300 ms.
	 */
	private int longPressCount;
	/**
	 * Code of the held key, 50000 for a held pointer, or 0 when nothing is held.
	 */
	private int longPressedKey;	
	private boolean pause;
	private int x;
	private int y;
	private boolean dragging;
	/**
	 * Time of the last dispatched event; the idle wait uses it to repaint once 500 ms after input.
	 */
	private long lastRepaint;	
	private boolean messageShowing;
	private String messageText;
	private int messageX;
	private int messageY;
	private Font messageFont;
	private boolean messagePendingHide;
	private boolean messageCached;
	private Image messageImage;
	/**
	 * Vertical slide of the bottom message bar: starts at one line height and drops by 5 px every
	 * 100 ms down to 0.
	 */
	private int messageOffset;
	private int messageLineHeight;
	private String toastText;
	private int toastX;
	private int toastY;
	private long toastDuration;
	private boolean stopped;
	/**
	 * Together these form the region still to repaint; all zero means nothing is pending.
	 */
	private int dirty_x;
	private int dirty_y;
	private int dirty_w;
	private int dirty_h;
	/**
	 * Back stack of shown scenes and displayables, guarded by stackLock.
	 */
	private Stack s;
	private Object stackLock;
	private static GameCanvas instance;
	static {
		KEY_CODES_LEFT = new int[]
		                         {
				-6, -20, 21, -21, -1, -16, -202, 105,
				57345
		};
		KEY_CODES_RIGHT = new int[]
		                          {
				-7, 22, -22, -4, -18, -203, 106,
				57346
		};
		KEY_CODES_FIRE = new int[]
		                         {
				-11
		};
		KEY_CODES_SOFT_KEYS = new int[]
		                              {
				-8
		};
		// -99999999 marks a key code that has not been detected yet
		KEY_CODES_LEFT_CACHED = -99999999;
		KEY_CODES_RIGHT_CACHED = -99999999;
		KEY_CODES_FIRE_CACHED = -99999999;
		KEY_CODES_SOFT_CACHED = -99999999;
		pointerDown = false;
	}
	public static GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}
	private GameCanvas() {
		messageFont = TextRenderer.smallFont;
		messageCached = false;
		messageImage = null;
		messageOffset = 0;
		// Message bar height is the font height plus 8 px, which leaves 4 px of padding above and
		// below the text.
		messageLineHeight = messageFont.getHeight() + 8;
	
		
		s = new Stack();
		stackLock = new Object();
		paintLock = new Object();
		wakeLock = new Object();
		longPressed = false;
		longPressCount = 6;
		pause = false;
		x = y = -1;
		dragging = false;
		// Full-screen mode is set before the size is read so the viewport covers the display; the
		// first paint may enlarge it from the clip.
		super.setFullScreenMode(true);	
		viewport = new Rect(0, 0, super.getWidth(), super.getHeight());	
	}
	
	public final GameCanvas setMidlet(MIDlet midlet) {
		this.midlet = midlet;
		return instance;
	}
	
	public final void repaintAll() {
		if (viewport != null) {
			this.markDirty(viewport.x, viewport.y, viewport.width, viewport.height);
		}
	}
	
	/**
	 * Blocks until paint has run once, then starts the loop thread unless one is running. An
	 * interrupt ends the wait early and the thread starts anyway.
	 */
	public final void start() {
		synchronized (paintLock) {
			try {
				while (!ready) {
					paintLock.wait();
				}
			} catch (InterruptedException ignore) {
			}
		}
		if (running) {
			return;
		}
		stopped = false;
		Thread t = new Thread(this, "UI-Thread");
		running = true;
		t.start();
	}
	
	/**
	 * Sets stopped so run exits after its current pass, and wakes the loop in case it is waiting.
	 */
	public final void stop() {
		if (!running) {
			return;
		}
		stopped = true;
		running = false;
		this.notifyLoop();
	}
	
	public final MIDlet getMidlet() {
		return midlet;
	}
	
	public final int getFps() {
		return fps;
	}
	
	public final int getTick() {
		return tick;
	}
	
	/**
	 * When the canvas is hidden the scene is told through onEnter, and any held-key repeat is
	 * cancelled so it cannot fire later.
	 */
	protected final void hideNotify() {
		if (scene != null) {
			scene.onEnter();
			reset();
		}
	}
	
	/**
	 * Makes an idle loop poll every 300 ms instead of waiting indefinitely; resume does not wake
	 * the loop, so the change takes effect on the next wake.
	 */
	public final void pause() {
		pause = true;
		this.notifyLoop();
	}
	
	public final void resume() {
		pause = false;
	}
	
	private void startRepeat(int key, int countdown) {
		longPressed = true;
		longPressedKey = key;
		longPressCount = countdown;
	}
	
	public final void reset() {
		longPressed = false;
		longPressedKey = 0;
		longPressCount = 6;
	}
	
	/**
	 * Hides a message that waits for input, then queues a press event with the code and its game
	 * action; run decides whether to start a repeat.
	 */
	protected final void keyPressed(int keyCode) {
		dismissMessage();

		KeyEvent event = new KeyEvent(257);
		event.code = keyCode;
		event.gameAction = this.getGameAction(keyCode);
		pointerDown = true;
		enqueueEvent(event);
	}
	
	protected final void keyReleased(int keyCode) {
		KeyEvent event = new KeyEvent(258);
		event.code = keyCode;
		pointerDown = false;
		
		enqueueEvent(event);
	}
	
	/**
	 * Records the dispatch time so the idle wait can schedule a follow-up repaint up to 500 ms
	 * later.
	 */
	private void dispatchEvent(KeyEvent event) {
		if (scene != null) {
			lastRepaint = System.currentTimeMillis();
			scene.handleAction(event);
		}
	}
	
	/**
	 * With five events already queued, a sixth evicts the oldest, so a burst of input keeps the
	 * five newest.
	 */
	private void enqueueEvent(KeyEvent event) {
		synchronized (queueLock) {
			if (eventQueue.size() < 5) {
				eventQueue.addElement(event);
			} else {
				eventQueue.removeElementAt(0);
				eventQueue.addElement(event);
			}
		}
		
		this.notifyLoop();
	}
	
	private KeyEvent pollEvent() {
		KeyEvent event = null;
		synchronized (queueLock) {
			int l = eventQueue.size();
			if (l > 0) {
				event = (KeyEvent) eventQueue.elementAt(0);
				eventQueue.removeElementAt(0);
			}
		}
		return event;
	}
	
	/**
	 * The press point is kept in x and y for drag detection; pointer events reuse code and
	 * gameAction to carry the coordinates.
	 */
	protected final void pointerPressed(int x, int y) {
		dismissMessage();

		KeyEvent event = new KeyEvent(260);
		this.x = event.code = x;
		this.y = event.gameAction = y;
		dragging = false;
		pointerDown = true;
		this.enqueueEvent(event);
	}
	
	protected final void pointerDragged(int x, int y) {
		// Moves of under 5 px on both axes are dropped until the first real drag: after a press at
		// (100,100), a move to (103,104) is ignored, but (106,100) starts dragging and every later
		// move is sent.
		if (!dragging && Math.abs(x - this.x) < 5 && Math.abs(y - this.y) < 5) {
			return;
		}
		dragging = true;

		KeyEvent event = new KeyEvent(261);
		event.code = x;
		event.gameAction = y;
		enqueueEvent(event);
	}
	
	protected final void pointerReleased(int x, int y) {
		KeyEvent event = new KeyEvent(262);
		event.code = x;
		event.gameAction = y;
		pointerDown = false;
		enqueueEvent(event);
	}
		
	protected final void paint(Graphics g) {
		// The first paint fixes the viewport from the larger of the canvas size and the clip,
		// releases start, and gives the scene the viewport; later paints draw the scene and then
		// the message on top.
		if (!ready) {
			synchronized (paintLock) {
				viewport.width = Math.max(super.getWidth(), g.getClipWidth());
				viewport.height = Math.max(super.getHeight(), g.getClipHeight());
				ready = true;
				paintLock.notifyAll();
				if (scene != null) {
					scene.bounds = viewport;
				}
			}
		}
		
		g.setFont(TextRenderer.defaultFont);
		g.setClip(0, 0, viewport.width, viewport.height);
		
		if (scene != null) {
			scene.paint(g);
		}
		
		if (messageShowing && messageText != null && messageText.length() > 0) {	
			int viewportWidth = viewport.width;
			int viewportHeight = viewport.height;
			g.setClip(0, 0, viewportWidth, viewportHeight);
			int x = this.messageX - messageFont.stringWidth(this.messageText);
			int y = this.messageY;
			g.setFont(messageFont);
			// A negative messageX gives a full-width bar just above the soft keys, or at the
			// bottom edge when autoLogin is set; otherwise a padded box starts one text width to
			// the left of messageX.
			if (messageX < 0) {
				int softKeyHeight = UiKit.softKeyHeight;
				if (Settings.getInstance().autoLogin) {
					softKeyHeight = 0;
				}
				int y2 = viewport.y + viewportHeight - softKeyHeight - messageFont.getHeight() - 8;
				int x2 = viewport.x;
				// The tinted bar image is built once per message, and building it starts the slide
				// animation; hideMessage clears messageCached.
				if (!messageCached) {
					messageCached = true;
					messageImage = Image.createImage(viewport.width, messageFont.getHeight() + 8);
					// 0xE5 in the top byte gives the tint an alpha of 229 out of 255.
					messageImage = Painter2.applyTint(messageImage, 0xE5 << 24 | ColorTheme.palette[106]);
					scheduleFade();
				}
				g.setClip(0, 0, viewportWidth, viewportHeight - softKeyHeight);
				// messageOffset pushes the bar down, and the clip cuts off the part below the
				// soft-key area, so the bar appears to rise into view.
				g.drawImage(this.messageImage, x2, y2 + messageOffset, Graphics.TOP | Graphics.LEFT);
				UiKit.drawLabelLine(x2, y2 + messageOffset, this.messageText, g, messageFont);
			} else {	
				g.setColor(ColorTheme.palette[106]);
				Painter2.fillAlpha(g, x, y, messageFont.stringWidth(this.messageText) + 8, messageFont.getHeight() + 8, 0xE5 << 24 | ColorTheme.palette[106]);
				g.setColor(ColorTheme.palette[105]);
				TextRenderer.drawString(messageText, x + 4, y + 4, Graphics.TOP | Graphics.LEFT, g);	
			}
		}
	}
	
	/**
	 * Each step lowers the offset by 5 and snaps it to 0 once it is 4 or less, then schedules tick
	 * 3 after 100 ms; onTick repaints and calls back here, so offset 23 goes 18, 13, 8, 3, 0 and
	 * then stops.
	 */
	private void scheduleFade() {
		if (messageShowing && messageOffset > 0) {
			messageOffset = messageOffset > 4 ? messageOffset - 5 : 0;
			Scheduler.getInstance().schedule(3, 100L, this);
		}
	}
	
	public final void show(Displayable disp) {
		showScreen(disp, true);
	}
	
	/**
	 * Shows a plain displayable, pushes it on the back stack if asked, then sleeps 100 ms on the
	 * calling thread; a null displayable only cancels the key repeat.
	 */
	public final void showScreen(Displayable disp, boolean cache) {
		this.reset();
		if (disp != null) {
			Display d = Display.getDisplay(midlet);
			d.setCurrent(disp);
			if (cache) {
				synchronized (stackLock) {
					s.push(disp);
				}
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ignore) {
			}
		}
	}
	
	/**
	 * Picks what returns after the alert: the top of the back stack; the current displayable when
	 * the stack is empty; or this canvas when the top is a scene, since scenes are drawn on it.
	 */
	public final void showAlert(Alert alert) {
		Display d = Display.getDisplay(midlet);
		Object cachedDisp = null;
		try {
			cachedDisp = s.peek();
		} catch (EmptyStackException ex) {
		}
		if (cachedDisp == null) {
			cachedDisp = d.getCurrent();
		} else if (cachedDisp instanceof BaseScreen) {
			cachedDisp = this;
		}
		d.setCurrent(alert, (Displayable) cachedDisp);
	}
	
	/**
	 * If the stack top is already showing (the scene while this canvas is current, or the current
	 * displayable), it is popped and the entry beneath is shown, though the last entry is never
	 * popped; otherwise the top itself is shown again.
	 */
	public final void restoreScreen() {
		synchronized (stackLock) {
			if (!s.empty()) {
				Object get = s.peek();
				Display d = Display.getDisplay(midlet);
				Displayable disp;
				if ((disp = d.getCurrent()) != null) {
					if (disp.equals(this)) {
						if (get.equals(scene)) {
							if (s.size() > 1) {
								s.pop();
								popTo(s.peek());
							}
						} else {
							popTo(get);
						}
					} else if (get.equals(disp)) {
						if (s.size() > 1) {
							s.pop();
							popTo(s.peek());
						}
					} else {
						popTo(get);
					}
				}
			}
		}
	}
	
	/**
	 * Pops down to and including the target, then shows it again, which pushes it back on top; a
	 * target not on the stack leaves everything unchanged.
	 */
	private void popTo(Object cached) {
		synchronized (stackLock) {
			if (s.search(cached) != -1) {
				Object pop;
				while (!(pop = s.pop()).equals(cached)) {
				}
				if (pop instanceof BaseScreen) {
					setScene((BaseScreen) pop, true);
				} else {
					showScreen((Displayable) pop, true);
				}
			}
		}
	}
	
	public final Rect getViewport() {
		return viewport;
	}
	
	public final int getWidth() {
		return viewport.width;
	}
	
	public final int getHeight() {
		return viewport.height;
	}
	
	/**
	 * Brings this canvas to the front if needed, swaps in the scene, calls onEnter on the old
	 * scene, syncs the new bounds and pushes the new scene if post is set. A null scene still
	 * cancels repeat, marks everything dirty and shows the canvas.
	 */
	public final void setScene(BaseScreen scene, boolean post) {
		this.reset();
		this.repaintAll();
		Display d = Display.getDisplay(midlet);
		Displayable cur;
		if ((cur = d.getCurrent()) == null || !cur.equals(this)) {
			d = Display.getDisplay(midlet);
			d.setCurrent(this);
			super.setFullScreenMode(true);
		}
		if (scene == null) {
			return;
		}
		BaseScreen prev = this.scene;
		this.scene = scene;
		if (prev != null) {
			prev.onEnter();
		}
		this.scene.syncBounds();
		if (post) {
			synchronized (stackLock) {
				s.push(this.scene);
			}
		}
	}
	
	public final BaseScreen getScene() {
		return scene;
	}
	
	/**
	 * Numeric, star and pound keys give -1, so digits are never read as directions; codes that
	 * make the platform throw also give -1.
	 */
	public final int getGameAction(int keyCode) {
		int action = -1;
		if (!isNumericKey(keyCode)) {
			try {
				action = super.getGameAction(keyCode);
			} catch (IllegalArgumentException ignore) {
			}
		}
		return action;
	}
	
	public static boolean isNumericKey(int keyCode) {
		// min and max cover the KEY_NUM0 to KEY_NUM9 range whichever constant is smaller.
		if ((keyCode >= Math.min(Canvas.KEY_NUM0, Canvas.KEY_NUM9) && keyCode <= (Math.max(Canvas.KEY_NUM0, Canvas.KEY_NUM9))) 
				|| keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
			return true;
		}
		return false;
	}
	
	private boolean isNavKey(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (!isNumericKey(keyCode) && gameAction != Canvas.UP && gameAction != Canvas.DOWN
				&& gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && gameAction != Canvas.FIRE) {
			return false;
		}
		return true;
	}
	
	/**
	 * Until a left key is known, numeric keys and keys with a direction or fire action are
	 * rejected, and the rest are looked up in KEY_CODES_LEFT. The first match is cached, and after
	 * that only that code counts.
	 */
	public final boolean isLeftKey(int keyCode) {
		if (KEY_CODES_LEFT_CACHED != -99999999) {
			if (keyCode == KEY_CODES_LEFT_CACHED) {
				return true;
			}
			return false;
		}
		if (isNavKey(keyCode)) {
			return false;
		}
		
		int index;
		if ((index = CodecUtils.indexOf(keyCode, KEY_CODES_LEFT)) != -1) {
			KEY_CODES_LEFT_CACHED = KEY_CODES_LEFT[index];
			return true;
		}
		return false;
	}
	
	/**
	 * Same caching scheme as isLeftKey, using KEY_CODES_RIGHT.
	 */
	public final boolean isRightKey(int keyCode) {
		if (KEY_CODES_RIGHT_CACHED != -99999999) {
			if (keyCode == KEY_CODES_RIGHT_CACHED) {
				return true;
			}
			return false;
		}
		
		if (isNavKey(keyCode)) {
			return false;
		}
		
		int index;
		if ((index = CodecUtils.indexOf(keyCode, KEY_CODES_RIGHT)) != -1) {
			KEY_CODES_RIGHT_CACHED = KEY_CODES_RIGHT[index];
			return true;
		}
		return false;
	}
	
	/**
	 * Same caching scheme as isLeftKey, using KEY_CODES_FIRE.
	 */
	public final boolean isFireKey(int keyCode) {
		if (KEY_CODES_FIRE_CACHED != -99999999) {
			if (keyCode == KEY_CODES_FIRE_CACHED) {
				return true;
			}
			return false;
		}
		
		if (isNavKey(keyCode)) {
			return false;
		}
		
		int index;
		if ((index = CodecUtils.indexOf(keyCode, KEY_CODES_FIRE)) != -1) {
			KEY_CODES_FIRE_CACHED = KEY_CODES_FIRE[index];
			return true;
		}
		return false;
	}
	
	/**
	 * Same caching scheme as isLeftKey, using KEY_CODES_SOFT_KEYS.
	 */
	public final boolean isSoftKey(int keyCode) {
		if (KEY_CODES_SOFT_CACHED != -99999999) {
			if (keyCode == KEY_CODES_SOFT_CACHED) {
				return true;
			}
			return false;
		}
		
		if (isNavKey(keyCode)) {
			return false;
		}
		
		int index;
		if ((index = CodecUtils.indexOf(keyCode, KEY_CODES_SOFT_KEYS)) != -1) {
			KEY_CODES_SOFT_CACHED = KEY_CODES_SOFT_KEYS[index];
			return true;
		}
		return false;
	}
	
	public final void notifyLoop() {
		synchronized (wakeLock) {
			wakeLock.notifyAll();
		}
	}
	
	public final void run() {
		// Exceptions are caught inside each pass, so one failing pass does not end the loop.
		while (!stopped) {
			try {
				// The comparison reads the old tick and the assignment stores the incremented
				// value or 0, so the counter wraps before reaching Integer.MAX_VALUE.
				tick = (tick++ > 2147483640) ? 0 : tick;
				KeyEvent event;
				if ((event = pollEvent()) != null) {
					if (257 == event.getType()) {
						// Direction presses, and the cached right key while a UrlInputScreen is
						// shown, arm a repeat after 6 idle passes.
						if (Canvas.LEFT == event.gameAction
								|| Canvas.RIGHT == event.gameAction
								|| Canvas.UP == event.gameAction
								|| Canvas.DOWN == event.gameAction
								|| (KEY_CODES_RIGHT_CACHED == event.code
								&& this.scene != null && (this.scene instanceof UrlInputScreen))) {
							this.startRepeat(event.code, 6);//300ms
						}
					} else if (260 == event.getType()) {
						// A pointer press arms a long press under the marker code 50000 after 10
						// idle passes.
						this.startRepeat(50000, 10);//500ms
					} else {
						// Any other event, such as a release or a drag, cancels a pending repeat.
						if (longPressedKey != 0) {
							this.reset();
						}
					}
					this.dispatchEvent(event);
				} else {
					// With no input, a held key counts down by one per pass. At zero, a pointer
					// hold fires one type-263 event and disarms, while a key hold resends a press
					// on every pass because the count stays at 0.
					if (this.longPressed) {
						if (this.longPressedKey != 0) {
							if (longPressCount > 0) {
								longPressCount--;
							} else {
								if (50000 == this.longPressedKey) {
									event = new KeyEvent(263);
									event.code = this.longPressedKey;
									event.gameAction = 9;
									this.reset();
								} else {
									event = new KeyEvent(257);
									event.code = this.longPressedKey;
									event.gameAction = this.getGameAction(this.longPressedKey);
								}
								this.dispatchEvent(event);
							}
						}
					}
				}
				
				// The scene's onExit runs once every pass, after input is handled and before
				// repainting.
				BaseScreen scene;
				if ((scene = this.scene) != null) {
					scene.onExit();
				}
				
				// With no scene set, the loop falls back to the back stack instead of painting.
				if (this.scene == null) {
					this.restoreScreen();
				} else {
					if ((scene = this.scene) != null) {		
						// The dirty rectangle is copied and cleared before repainting, so marks
						// made while painting carry over to the next pass; serviceRepaints then
						// paints right away.
						int t_dirty_x = this.dirty_x;
						int t_dirty_y = this.dirty_y;
						int t_dirty_w = this.dirty_w;
						int t_dirty_h = this.dirty_h;
						this.dirty_w = this.dirty_h = this.dirty_y = this.dirty_x = 0;
						this.repaint(t_dirty_x, t_dirty_y, t_dirty_w, t_dirty_h);
					} else {
						this.repaint();
					}
					this.serviceRepaints();	
				}
				
				// Waits only when no input is queued and nothing is dirty. During a repeat it
				// waits 50 ms while counting down, and afterwards 50 ms minus the time since the
				// last dispatch, with a floor of 5 ms. When a press is held or 500 ms have passed
				// since the last dispatch, it waits until woken, or 300 ms when paused. Otherwise
				// it waits out the rest of the 500 ms and marks everything dirty: 120 ms after
				// input, that is a 380 ms wait.
				if (eventQueue == null || eventQueue.size() == 0) {
					if (!stopped) {
						synchronized (wakeLock) {	
							try {
								if (dirty_x == 0 && dirty_y == 0
										&& dirty_w == 0 && dirty_h == 0) {
									long sleep = System.currentTimeMillis() - lastRepaint;
									if (this.longPressed) {
										long sleepTime = 0L;
										if (longPressCount <= 0) {
											sleep = sleep > 50L ? 5L : 50L - sleep;
											sleepTime = sleep < 5L ? 5L : sleep;
										} else {
											sleepTime = 50L;
										}
										wakeLock.wait(sleepTime);
									} else if (pointerDown || sleep >= 500L) {
										if (pause) {
											wakeLock.wait(300L);
										} else {
											wakeLock.wait();
										}
									} else {
										wakeLock.wait(500L - sleep);
										this.repaintAll();
									}
								}
							} catch (InterruptedException sleep) {
							}
						}
					}	
				}	
			} catch (Throwable e) {
			}
		}
	}
	
	/**
	 * An empty current rectangle is replaced outright; otherwise the two are joined, with the new
	 * far edges clipped to the viewport. On a 100x100 view, (0,0,10,10) plus (5,5,20,20) gives
	 * (0,0,25,25).
	 */
	public final void markDirty(int dirty_x, int dirty_y, int dirty_w, int dirty_h) {
		if (this.dirty_w == 0 || this.dirty_h == 0) {
			this.dirty_x = dirty_x;
			this.dirty_y = dirty_y;
			this.dirty_w = dirty_w;
			this.dirty_h = dirty_h;
		} else {
			int x2 = dirty_x + dirty_w;
			int y2 = dirty_y + dirty_h;
			if (x2 > this.getWidth()) {
				x2 = this.getWidth();
			}
			if (y2 > this.getHeight()) {
				y2 = this.getHeight();
			}
			int x21 = this.dirty_x + this.dirty_w;
			int y21 = this.dirty_y + this.dirty_h;
			this.dirty_x = Math.min(dirty_x, this.dirty_x);
			this.dirty_y = Math.min(dirty_y, this.dirty_y);
			this.dirty_w = Math.max(x2, x21) - this.dirty_x;
			this.dirty_h = Math.max(y2, y21) - this.dirty_y;
		}
		this.notifyLoop();
	}
	
	public final void showMessage(String message) {
		showMessageTimed(message, 2000L);
	}
	
	public final void showMessageTimed(String message, long timeout) {
		showMessageAt(message, timeout, -1, -1, true);
	}
	
	/**
	 * Replaces any current message and starts the slide at one line height. A positive timeout
	 * schedules tick 2 to hide it, a negative one hides it on the next press, and zero keeps it
	 * until another message replaces it; fade only decides whether a full repaint is requested
	 * now.
	 */
	public final void showMessageAt(String message, long timeout, int destX, int destY, boolean fade) {
		if (message == null || message.length() == 0) {
			return;
		}
		this.hideMessage(false, true);
		messageX = destX;
		messageY = destY;
		messageShowing = true;
		messageOffset = messageLineHeight;
		messageText = message;
		if (fade) {
			this.repaintAll();
		}
		if (timeout > 0L) {
			messagePendingHide = false;
			Scheduler.getInstance().schedule(2, timeout, this);
		} else if (timeout < 0L) {
			messagePendingHide = true;
		} else {
			messagePendingHide = false;
		}
	}
	
	public final boolean isMessageShown() {
		return messageShowing;
	}
	
	/**
	 * clear cancels a pending hide tick; onTick passes false because that tick has already fired.
	 */
	private void hideMessage(boolean repaint, boolean clear) {
		if (clear) {
			Scheduler.getInstance().cancel(2);
		}
		messageShowing = false;
		messageImage = null;
		messageCached = false;
		messageOffset = 0;
		messageText = null;
		if (repaint) {
			repaintAll();
		}
	}
	
	private void dismissMessage() {
		if (messagePendingHide) {
			messagePendingHide = false;
			hideMessage(true, true);

		}
	}
	
	/**
	 * Handles Scheduler callbacks by id: 2 hides the message, 3 advances the slide, 1 shows the
	 * stored toast text, and 6 shows the speed-dial edit hint.
	 */
	public final void onTick(int id) {
		switch (id) {
		case 2:
			hideMessage(true, false);
			break;
		case 3:
			repaintAll();
			scheduleFade();
			break;
		case 1:
			showMessageAt(toastText, toastDuration, toastY, toastX, true);
			break;
		case 6:
			SpeedDialScreen.showEditHint();
			break;
		}
	}
	
	/**
	 * Stores the text with a bottom-bar position and a 3 s duration, then replaces any pending
	 * tick 6 with one due in 2 s.
	 */
	public final void showToast(String message, long duration, int x, int y,
			long delay, int caller) {
		this.toastText = message;
		this.toastX = -1;
		this.toastY = -1;
		this.toastDuration = 3000L;
		Scheduler.getInstance().cancel(6);
		Scheduler.getInstance().schedule(6, 2000L, this);
	}
}
