/*
 * Shows a full-screen startup or status screen whose behavior depends on mode. Mode 1 checks the
 * network with OK or Cancel soft keys, mode 2 waits for network setup and for the browser to
 * start, and mode 3 shows an exit message. Any other value shows a loading screen, optionally with
 * an image read from the primary store. paintContent redraws the message and reschedules itself
 * through the Scheduler every 500 ms while waiting, then sends command 103 to hand the display to
 * the browser's status bar once its condition is met.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen implements Tickable {

    private String message = "";
    private int textX = 0;
    private int textY = 0;
    private int dotCount = 0;
    private long startTime = 0L;
    /**
     * Limit for the network check, counted by isTimedOut from its first call.
     */
    private long timeoutMs = 22000L;
    private MainController browser;
    private Clock network;
    private boolean networkChecked = false;
    private int mode = 0;
    /**
     * Used as the fill color; a stored image replaces it with the image's top-left pixel.
     */
    private int backgroundColor = 0x2C66;
    private Image logo;
    private Image logoText;
    private Image customImage = null;
    private int imageDelay;
    private long shownAt;

    public SplashScreen(int mode) {
        this.mode = mode;
        browser = MainController.getInstance();
        network = browser.renderer;

        if (isNetworkMode()) {
            Clock.resetProbed(false);
            network.startWorker(true);
        }

        if (1 == mode) {
            message = "Checking network";
        } else if (2 == mode) {
            message = "Initialize network settings";
        } else if (3 == mode) {
            message = "Page saved. Exiting program...";
        } else {
            message = "Loading";

            // Times are in seconds since the epoch. The stored image is used only while start <=
            // now < end, and once end is set and has passed, the image record and the five records
            // after it are deleted.
            int currentTime = (int) (System.currentTimeMillis() / 1000L);
            int startTime = RmsUtil.getPrimaryStore().getInt(524306);
            int endTime = RmsUtil.getPrimaryStore().getInt(524307);
            byte[] imageData = null;

            if (currentTime < endTime && currentTime >= startTime) {
                imageData = RmsUtil.getPrimaryStore().getPayload(524305);
            } else if (endTime > 0 && currentTime >= endTime) {
                RmsUtil.getPrimaryStore().remove(524305);
                RmsUtil.getPrimaryStore().remove(524306);
                RmsUtil.getPrimaryStore().remove(524307);
                RmsUtil.getPrimaryStore().remove(524308);
                RmsUtil.getPrimaryStore().remove(524309);
                RmsUtil.getPrimaryStore().remove(524310);
            }

            if (imageData != null) {
                try {
                    customImage = Image.createImage(imageData, 0, imageData.length);
                    int[] pixel = new int[2];
                    customImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                    // The stored delay is in seconds and is turned into milliseconds; a decode or
                    // read failure drops the image, so the bundled logos are loaded instead.
                    imageDelay = RmsUtil.getPrimaryStore().getInt(524308);
                    imageDelay *= 1000;
                    backgroundColor = pixel[0];
                } catch (Exception e) {
                    customImage = null;
                }
            }
        }

        textX = TextRenderer.smallFont.stringWidth(message);
        // Centers the message: with a width of 240, a text width of 100 and x at 0, it starts at
        // 70.
        textX = (bounds.x + bounds.width - textX) / 2;
        // Places the message two soft key heights above the bottom.
        textY = bounds.y + bounds.height - 2 * UiKit.softKeyHeight;

        if (customImage == null) {
            logo = StringUtil.loadImage("/ovisplash.png");
            logoText = StringUtil.loadImage("/splash_text.png");
        }
    }

    /**
     * The first call only records the start time and returns false; later calls return true once
     * more than timeoutMs has passed since then.
     */
    private boolean isTimedOut() {
        long now = System.currentTimeMillis();
        if (startTime < 1L) {
            startTime = now;
            return false;
        }
        return startTime + timeoutMs < now;
    }

    private void scheduleRepaint() {
        // Each call takes a new task id, so every paint that waits adds its own 500 ms task.
        Scheduler.getInstance().schedule(Scheduler.newId(), 500L, this);
    }

    public void paintContent(Graphics g) {
        // shownAt is set on the first paint, so the image delay counts from when the screen is
        // first drawn.
        if (shownAt == 0L) {
            shownAt = System.currentTimeMillis();
        }

        g.setColor(backgroundColor);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        if (customImage != null) {
            g.drawImage(customImage, bounds.width / 2, bounds.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            // Keeps rescheduling until the delay has passed and browser.busy is true, then hands
            // off; no message is drawn over the image.
            if (System.currentTimeMillis() - shownAt >= imageDelay) {
                if (browser != null && browser.busy) {
                    handleCommand(103, -1);
                } else {
                    scheduleRepaint();
                }
            } else {
                scheduleRepaint();
            }
            return;
        }

        if (logo != null) {
            g.drawImage(logo, bounds.width / 2, bounds.height * 21 / 50, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (logoText != null) {
            g.drawImage(logoText, bounds.width / 2, bounds.height * 7 / 10, Graphics.HCENTER | Graphics.VCENTER);
        }

        String msg = message;
        SplashScreen screen = this;

        if (screen.isNetworkMode() && Clock.isProbed()) {
            msg = "Network available";
            screen.networkChecked = true;
        } else if (screen.isNetworkMode() && (!Clock.isThreadStarted() || screen.isTimedOut())) {
            msg = "Network unavailable";
            screen.networkChecked = true;
        } else {
            // Cycles through no dots, then one, two and three: a dotCount of 5 gives 5 % 4 = 1 and
            // one dot.
            switch (screen.dotCount++ % 4) {
                case 1:
                    msg = new StringBuffer(String.valueOf(screen.message)).append(".").toString();
                    break;
                case 2:
                    msg = new StringBuffer(String.valueOf(screen.message)).append("..").toString();
                    break;
                case 3:
                    msg = new StringBuffer(String.valueOf(screen.message)).append("...").toString();
                    break;
            }

            // Only this waiting branch reschedules, so once the network result is shown the
            // painting stops repeating unless mode 2 below needs it.
            screen.scheduleRepaint();
        }

        String text = msg;
        g.setFont(TextRenderer.smallFont);
        g.setColor(0x00FFFFFF);

        if (text != null && text.length() > 0) {
            g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
        }

        // Mode 2 keeps polling until browser.started, then sleeps 500 ms inside this paint call
        // before switching screens, and calls showNewDownload if no probe succeeded.
        if (2 == mode && networkChecked) {
            if (!browser.started) {
                scheduleRepaint();
                return;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
            handleCommand(103, -1);
            if (!Clock.isProbed()) {
                browser.showNewDownload();
            }
        }

        // Mode 1 calls showNewDownload when no probe succeeded and the worker thread is not
        // running.
        if (1 == mode && !Clock.isProbed() && !Clock.isThreadStarted()) {
            browser.showNewDownload();
        }

        // Loading mode without a stored image leaves as soon as browser.busy is true.
        if (mode == 0 && browser != null && browser.busy) {
            handleCommand(103, -1);
        }
    }

    private boolean isNetworkMode() {
        if (mode == 1 || mode == 2) {
            return true;
        }
        return false;
    }

    /**
     * OK (103) and Cancel (104) both notify browser.newTask if it is set, then switch to the
     * browser's status bar.
     */
    public void handleCommand(int commandId, int arg) {
        switch (commandId) {
            case 103:
            case 104:
                if (browser.newTask != null) {
                    browser.newTask.onHide();
                }
                uiManager.setScene(browser.statusBar, true);
                ((Canvas) uiManager).repaint();
                break;
        }
    }

    /**
     * Only mode 1 has soft keys: Cancel while the probe is still running within the timeout, and
     * OK once it succeeded, failed or timed out.
     */
    protected void layoutContent() {
        if (1 != mode) {
            leftItem = null;
            rightItem = null;
            return;
        }

        if (!Clock.isProbed() && Clock.isThreadStarted() && !isTimedOut()) {
            leftItem = null;
            rightItem = new MenuItem2("Cancel", 104, this, 0);
        } else {
            leftItem = new MenuItem2("OK", 103, this, 0);
            rightItem = null;
        }
    }

    protected void paintSoftKeys(Graphics g) {
        int keyY = bounds.y + bounds.height - UiKit.softKeyHeight;
        // Centers text vertically in the soft key bar: a 20-pixel bar and a 14-pixel font give an
        // offset of 3.
        int textOffset = (UiKit.softKeyHeight - TextRenderer.smallFont.getHeight()) / 2;

        String left = leftItem == null ? null : leftItem.getLabel();
        String right = rightItem == null ? null : rightItem.getLabel();

        if (left != null && left.length() > 0) {
            TextRenderer.drawString(left, 2, keyY + textOffset, Graphics.TOP | Graphics.LEFT, g);
        }
        if (right != null && right.length() > 0) {
            TextRenderer.drawString(right, bounds.width - 2, keyY + textOffset, Graphics.TOP | Graphics.RIGHT, g);
        }
    }

    protected void openMenu() {
    }

    /**
     * Each task fired from scheduleRepaint calls onError.
     */
    public void onTick(int taskId) {
        onError();
    }
}
