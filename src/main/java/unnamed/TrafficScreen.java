/*
 * Measures data traffic as differences between the Clock upload and download byte counters and
 * baselines kept in the primary RMS store. restoreTraffic runs at start: when the stored flag is
 * not set it resets everything, otherwise it sets the session baseline and derives the previous
 * session's traffic from the stored counter sum. updateStats formats current and total traffic and
 * heap sizes into shared static strings and then shows a new screen, which only paints those
 * strings. The Clear soft key asks for confirmation before resetTraffic zeroes every figure.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 数据流量显示画面。
 * 显示本次、上次和累计流量、统计开始时间以及内存使用情况。
 */
public final class TrafficScreen extends Screen {
	/** 清除流量数据确认对话框的 ID */
	private static final int CMD_CLEAR_TRAFFIC = IdGenerator.nextId();
	/** 普通文字字体高度 */
	private static final int FONT_HEIGHT;
	/** 单行文字的行高 */
	private static int rowHeight;
	/** 流量清零时记录的 Clock.getUploadedBytes() 值 */
	private static long startTimestamp;
	/** 流量清零时记录的 Clock.getDownloadedBytes() 值 */
	private static long startByteCount;
	/** 本次统计开始时记录的 Clock.getUploadedBytes() 值 */
	private static long lastTimestamp;
	/** 本次统计开始时记录的 Clock.getDownloadedBytes() 值 */
	private static long lastByteCount;
	/**
	 * Display strings shared by all instances; they are filled by the static methods, not by
	 * painting.
	 */
	private static String previousTrafficText;
	private static String currentTrafficText;
	private static String totalTrafficText;
	private static String startTimeText;
	private static String freeMemoryText;
	private static String totalMemoryText;

	/**
	 * Divides the space between the title bar and the soft keys into nine rows; e.g. a 320-pixel
	 * height with 30-pixel bars gives 260 / 9 = 28. This replaces the static default for every
	 * later paint.
	 */
	private TrafficScreen() {
		this.rowHeight = (this.bounds.height - UiKit.softKeyHeight - UiKit.titleHeight) / 9;
	}

	public static void restoreTraffic() {
		// Key 262149 is the flag set by resetTraffic; keys 262150 and 262151 hold the cleared
		// upload and download baselines, and key 262152 holds the start time.
		boolean flag = RmsUtil.getPrimaryStore().getFlag(262149);
		// 上次启动时保存的计数总和
		long numer = RmsUtil.getPrimaryStore().getLong(262153);
		startTimestamp = RmsUtil.getPrimaryStore().getLong(262150);
		startByteCount = RmsUtil.getPrimaryStore().getLong(262151);
		TrafficScreen.startTimeText = UiUtils.formatDateTime(RmsUtil.getPrimaryStore().getLong(262152));
		// Without the flag nothing is valid yet, so everything is reset; that also replaces the
		// start time just read.
		if (!flag) {
			resetTraffic();
			return;
		}
		// The session baselines are the counters as they stand now, so current traffic counts from
		// this call.
		lastTimestamp = Clock.getUploadedBytes();
		lastByteCount = Clock.getDownloadedBytes();
		long total = lastTimestamp + lastByteCount;
		// Previous traffic is the counter sum now minus the sum stored last time; e.g. 3000 up
		// plus 4000 down against a stored 5000 gives 2000 bytes.
		TrafficScreen.previousTrafficText = UiUtils.formatSize(total - numer);
		RmsUtil.getPrimaryStore().setLong(262153, total);
	}

	/**
	 * Sets all four baselines to the live counters, so current and total traffic both read zero,
	 * and stores them with the flag and the start time.
	 */
	private static void resetTraffic() {
		TrafficScreen.startTimestamp = Clock.getUploadedBytes();
		TrafficScreen.startByteCount = Clock.getDownloadedBytes();
		TrafficScreen.lastTimestamp = Clock.getUploadedBytes();
		TrafficScreen.lastByteCount = Clock.getDownloadedBytes();
		TrafficScreen.currentTrafficText = UiUtils.formatSize(0L);
		TrafficScreen.totalTrafficText = UiUtils.formatSize(0L);
		TrafficScreen.previousTrafficText = UiUtils.formatSize(0L);
		long dur = ServerGateway.elapsedMillis();
		TrafficScreen.startTimeText = UiUtils.formatDateTime(dur);
		RmsUtil.getPrimaryStore().setFlag(262149, true);
		RmsUtil.getPrimaryStore().setLong(262150, TrafficScreen.lastTimestamp);
		RmsUtil.getPrimaryStore().setLong(262151, TrafficScreen.lastByteCount);
		RmsUtil.getPrimaryStore().setLong(262152, dur);
		// The stored sum is the baseline for the next restoreTraffic's previous-traffic figure.
		RmsUtil.getPrimaryStore().setLong(262153, TrafficScreen.startTimestamp + TrafficScreen.startByteCount);
	}

	/**
	 * Current traffic adds upload and download growth since the session baseline; e.g. uploads of
	 * 1200 against 200 and downloads of 5000 against 1000 give 5000 bytes.
	 */
	public static void updateStats() {
		BaseScreen screen = new TrafficScreen();
		long diffdTime = Clock.getUploadedBytes() - TrafficScreen.lastTimestamp;
		TrafficScreen.currentTrafficText = UiUtils.formatSize(Clock.getDownloadedBytes()
				- TrafficScreen.lastByteCount + diffdTime);
		// Total traffic is measured the same way from the baselines of the last clear.
		diffdTime = Clock.getUploadedBytes() - TrafficScreen.startTimestamp;
		TrafficScreen.totalTrafficText = UiUtils.formatSize(Clock.getDownloadedBytes()
				- TrafficScreen.startByteCount + diffdTime);
		Runtime runtime = Runtime.getRuntime();
		// Collects garbage first so the free-memory figure excludes unreachable objects; sizes are
		// then truncated to whole kilobytes.
		runtime.gc();
		long bizz = runtime.totalMemory() / 1024L;
		TrafficScreen.totalMemoryText = new StringBuffer(String.valueOf(bizz)).append(
				"KB").toString();
		bizz = runtime.freeMemory() / 1024L;
		TrafficScreen.freeMemoryText = new StringBuffer(String.valueOf(bizz)).append(
				"KB").toString();
		// Each call shows a new screen instance built above, whose constructor has recomputed the
		// row height.
		screen.uiManager.setScene(screen, true);
	}

	protected final void openMenu() {
	}

	public final void handleCommand(int key, int arg) {
		switch (key) {
		case 0:
			this.uiManager.restoreScreen();
			return;
		case 98:
			// OK acts only while the clear-confirmation dialog is the one shown.
			if (this.dialog.getId() == TrafficScreen.CMD_CLEAR_TRAFFIC) {
				resetTraffic();
				this.dialog.clear();
				return;
			}
			break;
		case 99:
			this.dialog.clear();
			return;
		// Clear only asks; the reset happens on OK (98).
		case 100:
			this.dialog
					.show(
							"Traffic data can not be restored if you clear it. Do you want to continue? ",
							2, TrafficScreen.CMD_CLEAR_TRAFFIC, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Paints each line centred in its row by adding half the row's slack to y; e.g. a 28-pixel row
	 * with a 16-pixel font draws 6 pixels down.
	 */
	public final void paintContent(Graphics graphics) {
		graphics.setColor(ColorTheme.palette[0]);
		graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		UiKit.drawTitleBar("Traffic Data", this.bounds.x, this.bounds.y, this.bounds.width,
				UiKit.ALIGN_CENTER, graphics);
		graphics.setFont(TextRenderer.smallFont);
		int var4 = this.bounds.y + UiKit.titleHeight;
		graphics.setColor(ColorTheme.palette[1]);
		TextRenderer
				.drawString(new StringBuffer("Current Traffic: ").append(
						TrafficScreen.currentTrafficText).toString(), this.bounds.x + 5, var4
						+ (this.rowHeight - FONT_HEIGHT) / 2, 20,
						graphics);
		var4 += this.rowHeight;
		TextRenderer.drawString(new StringBuffer("Previous Traffic: ").append(
				TrafficScreen.previousTrafficText).toString(), this.bounds.x + 5, var4
				+ (this.rowHeight - FONT_HEIGHT) / 2, 20,
				graphics);
		var4 += this.rowHeight;
		TextRenderer.drawString(new StringBuffer("Total Traffic: ").append(
				TrafficScreen.totalTrafficText).toString(), this.bounds.x + 5, var4
				+ (this.rowHeight - FONT_HEIGHT) / 2, 20,
				graphics);
		var4 += this.rowHeight;
		TextRenderer.drawString(new StringBuffer("Start time: ").append(
				TrafficScreen.startTimeText).toString(), this.bounds.x + 5, var4
				+ (this.rowHeight - FONT_HEIGHT) / 2, 20,
				graphics);
		var4 += this.rowHeight;
		// Advancing twice leaves one blank row between the traffic figures and the memory figures.
		var4 += this.rowHeight;
		TextRenderer.drawString(new StringBuffer("Total Space: ").append(
				TrafficScreen.totalMemoryText).toString(), this.bounds.x + 5, var4
				+ (this.rowHeight - FONT_HEIGHT) / 2, 20,
				graphics);
		var4 += this.rowHeight;
		TextRenderer.drawString(new StringBuffer("Available Space: ").append(
				TrafficScreen.freeMemoryText).toString(), this.bounds.x + 5, var4
				+ (this.rowHeight - FONT_HEIGHT) / 2, 20,
				graphics);
		// The note is pinned to the last row above the soft keys, whatever the rows above use.
		int var5 = this.bounds.y + this.bounds.height - UiKit.softKeyHeight - this.rowHeight;
		TextRenderer.drawString("Note: For reference only. ", this.bounds.x + 4, var5
				+ (this.rowHeight - FONT_HEIGHT) / 2, 20,
				graphics);
	}

	/**
	 * With a dialog up, OK is always shown and Cancel only for dialog types other than 1 and 3;
	 * otherwise the keys are Clear and Back.
	 */
	protected final void layoutContent() {
		if (this.dialog.isVisible()) {
			int key = this.dialog.getType();
			if (key != 1 && key != 3) {
				super.rightItem = new MenuItem2("Cancel", 99, this, 0);
			} else {
				super.rightItem = null;
			}
			super.leftItem = new MenuItem2("OK", 98, this, 0);
		} else {
			super.leftItem = new MenuItem2("Clear", 100, this, 0);
			super.rightItem = new MenuItem2("Back", 0, this, 0);
		}
	}

	static {
		// Row height starts at the font height plus 4 and is replaced by the first constructor
		// call.
		FONT_HEIGHT = TextRenderer.smallFont.getHeight();
		TrafficScreen.rowHeight = TrafficScreen.FONT_HEIGHT + 4;
		TrafficScreen.startTimestamp = 0L;
		TrafficScreen.startByteCount = 0L;
		TrafficScreen.lastTimestamp = 0L;
		TrafficScreen.lastByteCount = 0L;
		TrafficScreen.previousTrafficText = "";
		TrafficScreen.currentTrafficText = "";
		TrafficScreen.totalTrafficText = "";
		TrafficScreen.startTimeText = "";
		TrafficScreen.freeMemoryText = "";
		TrafficScreen.totalMemoryText = "";
	}
}
