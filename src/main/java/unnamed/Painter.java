package unnamed;

/**
 * Drawing callbacks against a PageView: the frame, a Node entry and a TextItem badge.
 */
public interface Painter {
  void drawFrame(PageView paramPageView, int paramInt1, int paramInt2);
  
  void drawEntry(PageView paramPageView, Node paramNode, int paramInt1, int paramInt2);
  
  void drawBadge(PageView paramPageView, TextItem paramTextItem, int paramInt1, int paramInt2);
}
