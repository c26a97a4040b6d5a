/*
 * Abstract screen that connects a browser view with platform services. It opens a document sized
 * to its own bounds, hands URLs to the device through the MIDlet's platformRequest, and forwards
 * resolved links and dismissals to an optional key action.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

public abstract class PlatformScreen extends Screen implements BrowserListener, PageRequest
{
  public UiScreen browser;
  public KeyAction action;
  public MainController mainController = MainController.getInstance();

  public final void dismiss()
  {
    if (this.action != null)
      this.action.onSelect();
    this.onError();
  }

  public void deliverResult(String baseUrl, String link, int arg) {
    if (this.action != null)
      this.action.setLabel(FileUtil.resolveUrl(baseUrl, link));
  }

  public void initLoader() {
    this.browser = Browser.openDocument(this, this.bounds.width, this.bounds.height);
  }

  public final void onNotify(String url) {
    try {
      this.uiManager.getMidlet().platformRequest(url);
      // Only platform type 1 starts the background task after the request; a
      // ConnectionNotFoundException from platformRequest is swallowed, so then nothing else runs.
      if (PlatformInfo.getPlatformType() != 1)
        return;
      this.mainController.startBackgroundTask();
    } catch (ConnectionNotFoundException e) {
    }
  }
}
