/*
 * Background loop that drives the slide transition of a ScrollBuffer. It shrinks the buffer's
 * remaining distance and repaints the canvas every 20 ms until the distance reaches zero.
 */
package unnamed;

final class ScrollAnimator implements Runnable {
  private ScrollBuffer owner;
  
  ScrollAnimator( ScrollBuffer buffer ) {
     this.owner = buffer;
  }
  
  public final void run() {
    while ( ScrollBuffer.getRemaining( owner ) > 0 ) {
        int n  = ScrollBuffer.getRemaining( owner );
        // Keeps three quarters of the remaining distance, and snaps to 0 at 10 or less. Starting
        // from 100: 75, 56, 42, 31, 23, 17, 12, 9, 0, which is nine steps or about 180 ms.
        ScrollBuffer.setRemaining( owner, ( n > 10 ? ( n * 3 / 4 ) : 0 ) );
        try {
          Thread.sleep( 20L );
        }
        catch ( InterruptedException localInterruptedException ) {
          localInterruptedException.printStackTrace();
        }
        GameCanvas.getInstance().repaintAll();
    }
  }
}
