/*
 * Keeps an off-screen image used as a vertical ring of tileHeight rows, with scrollPos marking the
 * row shown at the top of the screen. scroll(d) does not move pixels: it splits the newly exposed
 * strip into one or two segments. Callers loop while hasPendingOffsets(), and each pass is
 * beginFrame, draw at segment-local coordinates, then endFrame. paint unrolls the ring onto the
 * screen in two pieces. Slide transitions work alongside this: startSlide arms one, the next
 * beginFrame copies the old content into a snapshot and starts a ScrollAnimator, and paint offsets
 * both images by remaining until it reaches 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBuffer {
  /**
   * True when no slide is pending or running. It is cleared by startSlide and set by paint once
   * remaining is 0.
   */
  public boolean finished = true;
  private boolean transitioning = false;
  private int direction = 0;
  private int slideLength = 0;
  private int remaining = 0;
  private Image snapshot;
  private Image buffer;
  private Graphics graphics;
  private int backgroundColor = -1;
  private int offsetX;
  private int offsetY;
  private int width;
  private int height;
  private int scrollPos;
  private int scrollSpeed;
  /**
   * Signed segment lengths for the current scroll. Positive values are the bottom strip and
   * negative values the top strip. Null means nothing is left to draw.
   */
  private int[] offsets;
  private int offsetIndex;
  private int startY;
  private int drawY;
  private int tileHeight;
  private boolean enabled;
  
  /**
   * Must be called before beginFrame, because it creates graphics. The image is reallocated only
   * when the size changes. Each call resets to a single full-height redraw.
   */
  public final void setBounds( int paramInt1, int paramInt2, int paramInt3, int paramInt4 ) {
    this.offsetX = this.offsetY = 0;
    if ( paramInt3 != this.width || paramInt4 != this.height ) {
      this.width = paramInt3;
      this.height = paramInt4;
      this.tileHeight = paramInt4;
      this.buffer = Image.createImage( paramInt3, paramInt4 );
      this.graphics = buffer.getGraphics();
    }
    reset();
  }
  
  public final boolean isBusy() {
    if ( !transitioning && remaining <= 0 ) {
      return false;
    }
    return true;
  }
  
  /**
   * Ignored unless setEnabled(true) was called. Direction must be 1 to 4 and the length positive.
   * The snapshot itself is taken in the next beginFrame.
   */
  public final void startSlide( int paramInt1, int paramInt2 ) {
    if ( enabled ) {
      if ( paramInt1 <= 0 || paramInt1 > 4 || paramInt2 <= 0 ) {
        return;
      }
      this.slideLength = paramInt2;
      this.remaining = paramInt2;
      this.direction = paramInt1;
      this.transitioning = true;
      this.finished = false;
    }
  }
  
  /**
   * Only affects a vertical slide (direction 3) that has not been captured yet. It adjusts the
   * length by the delta. Example: length 40 with delta -50 gives -10, which cancels the transition
   * and marks it finished.
   */
  public final void advanceSlide( int paramInt ) {
    if ( transitioning && 3 == direction && paramInt != 0 ) {
      remaining = ( slideLength += paramInt );
      if ( slideLength <= 0 ) {
        slideLength = 0;
        remaining = 0;
        direction = 0;
        transitioning = false;
        finished = true;
      }
      return;
    }
  }
  
  public final void reset() {
    this.scrollPos = ( this.scrollSpeed = 0 );
    this.offsetIndex = 0;
    this.startY = this.offsetY;
    // One segment of the full tile height means the next beginFrame/endFrame pass redraws the
    // whole ring.
    this.offsets = new int[]{ this.tileHeight };
  }
  
  public final Graphics beginFrame() {
    int i = 0;
    if ( offsets != null ) {
      i = offsets[offsetIndex];
    }
    int j = Math.abs( i );
    if ( scrollSpeed > 0 ) {
      drawY = scrollPos;
    } else {
      // For upward scrolls and full redraws, the segment ends at scrollPos. Example with
      // tileHeight 100, scrollPos 30 and segment -30: (30-30+100)%100 gives row 0.
      drawY = ( scrollPos - j + tileHeight ) % tileHeight;
    }
    // After this, the caller draws with 0 at the top of the segment. endFrame undoes the
    // translation, so the two calls must pair up.
    graphics.translate( offsetX, drawY );
    graphics.setClip( 0, 0, width, j );
    if ( transitioning ) {
      transitioning = false;
      // Snapshot size: directions 1 and 2 are slideLength wide and full height, directions 3 and 4
      // are full width and slideLength tall.
      int k = direction < 3 ? slideLength : width;
      int m = direction > 2 ? slideLength : height;
      snapshot = Image.createImage( k, m );
      Graphics localGraphics = snapshot.getGraphics();
      int n = 0;
      int i1 = 0;
      // Direction 1 copies the rightmost columns and direction 4 the bottom rows. Directions 2 and
      // 3 copy from the origin.
      if ( 1 == direction ) {
        n = width - slideLength;
      }
      else if ( 4 == direction ) {
        i1 = height - slideLength;
      }
      WidgetRenderer.drawImageClipped( buffer, 0, 0, n, i1, k, m, 20, localGraphics );
      // Started once per armed transition, because transitioning is cleared above before the
      // thread starts.
      new Thread( new ScrollAnimator( this ) ).start();
    }
    // -1 means no fill. Any other colour clears the segment before the caller draws.
    if ( backgroundColor != -1 ) {
      graphics.setColor( backgroundColor );
      graphics.fillRect( 0, 0, width, j );
    }
    return graphics;
  }
  
  public final void scroll( int paramInt ) {
    if ( paramInt == 0 ) {
      return;
    }
    this.offsetIndex = 0;
    this.scrollSpeed = paramInt;
    int i = Math.abs( paramInt );
    // A scroll of a full tile or more leaves nothing reusable, so it falls back to a full redraw.
    if ( i >= tileHeight ) {
      reset();
      return;
    }
    if ( paramInt > 0 ) {
      startY = offsetY + tileHeight - paramInt;
      if ( tileHeight - scrollPos < i ) {
        // The strip wraps past the bottom of the ring, so it is split. With tileHeight 100,
        // scrollPos 70 and d=50: segments 30 and 20, drawn at rows 70 to 100, then 0 to 20.
        offsets = new int[]{ tileHeight - scrollPos, i - ( tileHeight - scrollPos ) };
        return;
      }
      offsets = new int[]{ i };
      return;
    }
    startY = offsetY;
    if ( i > tileHeight ) {
      scrollPos = tileHeight;
    }
    else if ( scrollPos - i < 0 ) {
      // Upward wrap. With scrollPos 30 and d=-50: segments -30 (rows 0 to 30), then -20 (rows 80
      // to 100), leaving scrollPos 80.
      offsets = new int[]{ -scrollPos, -( i - scrollPos ) };
      return;
    }
    offsets = new int[]{ -i };
  }
  
  /**
   * Tells whether a rectangle, in segment-local coordinates, touches the strip exposed by the last
   * scroll: the top -speed rows, the bottom speed rows, or the whole tile after a reset. Otherwise
   * it returns false.
   */
  public final boolean intersects( int paramInt1, int paramInt2, int paramInt3, int paramInt4 ) {
    boolean bool = false;
    if ( scrollSpeed < 0 ) {
      bool = rectsIntersect( paramInt1, paramInt2, paramInt3, paramInt4, 0, 0, width, -scrollSpeed );
    }
    else if ( scrollSpeed > 0 ) {
      bool = rectsIntersect( paramInt1, paramInt2, paramInt3, paramInt4, 0, 0 + tileHeight - scrollSpeed, width, scrollSpeed );
    }
    else if ( ( offsets != null ) && (offsets[0] == tileHeight) ) {
      bool = rectsIntersect( paramInt1, paramInt2, paramInt3, paramInt4, 0, 0, width, tileHeight );
    }
    return bool;
  }
  
  /**
   * Maps a y coordinate to its offset within the current segment, and returns 0 when no segments
   * are pending. Example with d=50 from scrollPos 70 (startY 50, segments 30 and 20): on the first
   * pass y=60 gives 10, and on the second pass y=85 gives 85-50-30=5.
   */
  public final int computeDelta( int paramInt ) {
    int i = 0;
    int n = paramInt + offsetY;
    int j = startY;
    if ( offsets != null ) {
      if ( offsets.length > 1 ) {
        if ( scrollSpeed > 0 ) {
          if ( offsetIndex == 1 ) {
            j = offsetY;
            n = n - ( startY - j ) - offsets[0];
          }
        }
        else if ( scrollSpeed < 0 ) {
          if ( offsetIndex == 0 ) {
            // For an upward split, the first pass draws the lower part of the strip. Example with
            // segments -30 and -20: y=25 gives 25-20=5.
            n += offsets[1];
          }
        }
      }
      i = n - j;
    }
    return i;
  }
  
  public final void endFrame() {
    graphics.translate( -offsetX, -drawY );
    graphics.setClip( 0, 0, width, height );
    if ( offsets != null ) {
      // Moves scrollPos by the signed segment length, wrapped into 0 to tileHeight-1. Adding
      // tileHeight keeps the value non-negative before the modulo.
      scrollPos = ( ( scrollPos + offsets[offsetIndex] + tileHeight ) % tileHeight );
      if ( offsetIndex == offsets.length - 1 ) {
        // Last segment done. Clearing offsets ends the caller's hasPendingOffsets loop.
        offsets = null;
        return;
      }
      offsetIndex += 1;
    }
  }
  
  public final boolean hasPendingOffsets() {
    boolean bool;
    return bool = offsets != null ? true : false;
  }
  
  public final void setBackgroundColor( int paramInt ) {
    backgroundColor = paramInt;
  }
  
  public final void paint( Graphics paramGraphics ) {
    int i = paramGraphics.getColor();
    int j = paramGraphics.getClipX();
    int k = paramGraphics.getClipY();
    int m = paramGraphics.getClipWidth();
    int n = paramGraphics.getClipHeight();
    // Rows from scrollPos to the bottom of the ring go at the top of the screen, i2 rows tall. The
    // wrapped rows from 0 to scrollPos follow below.
    int i2 = tileHeight - scrollPos;
    paramGraphics.setClip( offsetX, offsetY, width, i2 );
    if ( remaining > 0 ) {
      int i1 = offsetX;
      int i3 = offsetY - scrollPos;
      int i4 = offsetX;
      int i5 = offsetY - scrollPos;
      if ( 1 == direction ) {
        i1 += remaining - slideLength;
        i4 += remaining;
      }
      else if ( 2 == direction ) {
        i1 += width - remaining;
        i4 -= remaining;
      }
      else if ( 3 == direction ) {
        // Vertical slide: the snapshot starts at remaining-slideLength and the new buffer is
        // pushed down by remaining. As the animator drives remaining to 0, the buffer moves into
        // place.
        i3 += remaining - slideLength;
        i5 += remaining;
      }
      else if ( 4 == direction ) {
        i3 += height - remaining;
        i5 -= remaining;
      }
      if ( snapshot != null ) {
        paramGraphics.drawImage( snapshot, i1, i3, 20 );
      }
      paramGraphics.drawImage( buffer, i4, i5, 20 );
    }
    else {
      // Once remaining is 0, the transition is over: the snapshot is dropped and a plain draw
      // follows.
      finished = true;
      direction = 0;
      snapshot = null;
      paramGraphics.drawImage( buffer, offsetX, offsetY - scrollPos, 20 );
    }
    if ( scrollPos != 0 ) {
      paramGraphics.setClip( offsetX, offsetY + i2, width, scrollPos );
      paramGraphics.drawImage( buffer, offsetX, offsetY + i2, 20 );
    }
    paramGraphics.setClip( j, k, m, n );
    paramGraphics.setColor( i );
  }
  
  /**
   * Vertical overlap is tested fully. The second rectangle's x is taken as 0, and the fifth
   * argument is not read.
   */
  private static boolean rectsIntersect( int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8 ) {
    if ( paramInt2 + paramInt4 > paramInt6 ) {
      if ( paramInt6 + paramInt8 > paramInt2 ) {
        if ( paramInt7 + 0 > paramInt1 ) {
          if ( paramInt1 + paramInt3 > 0 ) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Copies the top-left 53×53 pixels of the buffer and passes them through Painter2.scaleImage at
   * the same 53×53 size. The arguments are not read.
   */
  public final Image snapshotRegion( int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6 ) {
    Image localImage1 = Image.createImage( 53, 53 );
    Graphics localGraphics = localImage1.getGraphics();
    WidgetRenderer.drawImageClipped( buffer, 0, 0, 0, 0, 53, 53, 20, localGraphics );
    Image localImage2 = Painter2.scaleImage( localImage1, 53, 53 );
    return localImage2;
  }
  
  /**
   * Reads 53×53 big-endian 32-bit pixel values and builds an image from them without alpha
   * processing. On any exception the trace is printed, and the result is null if no image was
   * built.
   */
  public static Image decodeImage( byte[] paramArrayOfByte, int paramInt1, int paramInt2 ) {
    Image localImage = null;
    try {
      int[] imgrgb = new int[53 * 53];
      int i = 0;
      DataInputStream input = new DataInputStream( new ByteArrayInputStream( paramArrayOfByte ) );
      for (; i < imgrgb.length; i++) {
        byte[] nbuffer = new byte[4];
        input.read( nbuffer );
        imgrgb[i] = ( nbuffer[0] << 24 | ( 0xFF & nbuffer[1] ) << 16 | ( 0xFF & nbuffer[2] ) << 8 | 0xFF & nbuffer[3] );
      }
      localImage = Image.createRGBImage( imgrgb, 53, 53, false );
      input.close();
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
    }

    return localImage;
  }
    
  public final void setEnabled( boolean enabled ) {
        this.enabled = enabled;
  }

    /**
     * Static accessors so that ScrollAnimator can read and write the private remaining counter.
     */
    static int getRemaining( ScrollBuffer object ) {
        return object.remaining;
    }

    static void setRemaining( ScrollBuffer object, int n ) {
        object.remaining = n;
    }
}
