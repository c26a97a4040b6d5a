/*
 * Static helpers for text layout, stream reading, clipped image drawing, and formatting of sizes
 * and times. wrapText and ellipsize measure with a Font to break or shorten text for a pixel
 * width, while drawAligned and saveClip/restoreClip manage the Graphics clip around drawing. The
 * time formatters use a fixed GMT+08:00 zone and work through the static buffer, which twoDigits
 * replaces on each call. saveClip hands out one shared Rect, and the static initializer fills
 * crcTable and creates buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtils {
   /**
    * Filled once in the static initializer, one entry per byte value.
    */
   private static int[] crcTable = new int[256];
   /**
    * The same Rect is returned by every saveClip call, so a saved clip is overwritten by the next
    * save.
    */
   private static Rect clipHolder = new Rect();
   private static StringBuffer buffer;

   private UiUtils() {
   }

   /**
    * Splits text into char[] lines no wider than maxWidth, breaking at each newline. When a
    * printable ASCII character overflows, it goes back to just after the last space or non-ASCII
    * character so the word moves to the next line. With every character 10 wide and maxWidth 30,
    * "a bcd" gives "a " and "bcd". Null or empty text gives an empty Vector.
    */
   public static Vector wrapText(String text, Font font, int maxWidth, boolean reserved) {
      Vector lines = new Vector(5);
      if(text != null && text.length() != 0) {
         int lineWidth = 0;
         int lineStart = 0;
         char[] chars;
         int length = (chars = text.toCharArray()).length;

         for(int i = 0; i < length; ++i) {
            if(chars[i] == '\n') {
               lineWidth = 0;
               int count;
               char[] line = new char[count = i - lineStart];
               System.arraycopy(chars, lineStart, line, 0, count);
               lines.addElement(line);
               // The newline itself is dropped, and a newline at the very end adds no empty line.
               lineStart = i + 1;
            } else {
               char ch = chars[i];
               int charWidth = font.charWidth(ch);
               // move a word that does not fit to the next line
               if(lineWidth + charWidth > maxWidth && ch > ' ' && ch < 127) {
                  for(int j = i - 1; j > lineStart; --j) {
                     if(chars[j] <= ' ' || chars[j] >= 127) {
                        i = j + 1;
                        break;
                     }
                  }
               }

               if((lineWidth += charWidth) > maxWidth) {
                  lineWidth = 0;
                  // A character wider than the whole line is kept alone on its own line.
                  if(i == lineStart) {
                     ++i;
                  }
                  int count;
                  char[] line = new char[count = i - lineStart];
                  System.arraycopy(chars, lineStart, line, 0, count);
                  lines.addElement(line);
                  // lineStart moves to the break, and i steps back so the loop handles that
                  // character again as the first of the next line.
                  lineStart = i;
                  --i;
               } else if(i == length - 1) {
                  int count;
                  char[] line = new char[count = i + 1 - lineStart];
                  System.arraycopy(chars, lineStart, line, 0, count);
                  lines.addElement(line);
                  return lines;
               }
            }
         }

         return lines;
      }

      return lines;
   }

   /**
    * Reads to end of stream, doubling the buffer from 128 bytes (128, 256, 512, ...) when it is full,
    * then trims to the bytes read.
    */
   public static byte[] readFully(InputStream stream) throws IOException {
      int read;
      int total = 0;
      byte[] data = null;

      do {
         if(data == null) {
            data = new byte[128];
         } else if(total == data.length) {
            byte[] grown = new byte[data.length << 1];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
         }

         // Only a read of 0 or -1 ends the loop.
         if((read = stream.read(data, total, data.length - total)) > 0) {
            total += read;
         }
      } while(read > 0);

      byte[] result = new byte[total];
      System.arraycopy(data, 0, result, 0, total);
      return result;
   }

   /**
    * Draws a width by height window of the image, shifted left by frameX and clipped to that
    * window. Anchor 3 centers it on (x, y), 17 centers it horizontally with y as its top, and any
    * other value puts its top-left at (x, y). The previous clip is restored afterwards.
    */
   public static void drawAligned(Image image, int x, int y, int frameX, int frameY, int width, int height, int anchor, Graphics g) {
      if(image == null) {
         return;
      } else {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int drawX;
         int drawY;
         switch(anchor) {
         case 3:
            drawX = x - frameX - width / 2;
            drawY = y - height / 2;
            g.clipRect(x - width / 2, y - height / 2, width, height);
            break;
         case 17:
            drawX = x - frameX - width / 2;
            drawY = y;
            g.clipRect(x - width / 2, y, width, height);
            break;
         default:
            drawX = x - frameX;
            drawY = y;
            g.clipRect(x, y, width, height);
         }

         g.drawImage(image, drawX, drawY, 20);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   public static Rect saveClip(Graphics g) {
      clipHolder.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      return clipHolder;
   }

   public static void restoreClip(Rect clip, Graphics g) {
      g.setClip(clip.x, clip.y, clip.width, clip.height);
   }

   /**
    * Picks a unit by range: whole bytes below 1024, one KB decimal below 100 KB (3381 gives 3.3KB
    * from 309 / 103), and whole KB below 1 MB. Below 10 MB it shows two zero-padded MB decimals
    * (2149582 gives 2.05MB), and one MB decimal above that; zero or negative sizes give 0KB.
    */
   public static String formatSize(long size) {
      StringBuffer out = new StringBuffer();
      long fraction;
      if(size <= 0L) {
         out.append("0KB");
      } else if(size < 1024L) {
         out.append(size).append("B");
      } else if(size < 102400L) {
         fraction = size % 1024L / 103L;
         out.append(size / 1024L).append('.');
         out.append(fraction).append("KB");
      } else if(size < 1048576L) {
         out.append(size / 1024L).append("KB");
      } else if(size < 10485760L) {
         fraction = size % 1048576L / 10486L;
         out.append(size / 1048576L).append('.');
         if(fraction < 10L) {
            out.append("0");
         }

         out.append(fraction).append("MB");
      } else {
         out.append(size / 1048576L).append('.').append(size % 1048576L / 104858L).append("MB");
      }

      return out.toString();
   }

   /**
    * Builds an HH:mm string in the GMT+08:00 zone inside the shared buffer.
    */
   public static String formatTime(long time) {
      String result = null;
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
      Date date = new Date(time);
      if(buffer == null) {
         buffer = new StringBuffer(13);
         calendar.setTime(date);
         int hour = calendar.get(11);
         int minute = calendar.get(12);
         if(hour < 10) {
            buffer.append("0").append(hour).append(":");
         } else {
            buffer.append(hour).append(":");
         }

         if(minute < 10) {
            buffer.append("0").append(minute);
         } else {
            buffer.append(minute);
         }

         result = buffer.toString();
      } else {
         date.setTime(time);
         calendar.setTime(date);
         int minute = calendar.get(12);
         if(minute != 0) {
            int hour = calendar.get(11);
            buffer.setLength(0);
            if(hour < 10) {
               buffer.append("0").append(hour).append(":");
            } else {
               buffer.append(hour).append(":");
            }

            if(minute < 10) {
               buffer.append("0").append(minute);
            } else {
               buffer.append(minute);
            }

            result = buffer.toString();
         }
      }

      return result;
   }

   /**
    * Produces MM-dd HH:mm in GMT+08:00; Calendar months start at 0, hence the +1.
    */
   public static String formatDateTime(long time) {
      Date date = new Date(time);
      Calendar calendar;
      (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"))).setTime(date);
      StringBuffer out;
      (out = new StringBuffer()).append(twoDigits(calendar.get(2) + 1, 2)).append("-").append(twoDigits(calendar.get(5), 2)).append(' ').append(twoDigits(calendar.get(11), 2)).append(':').append(twoDigits(calendar.get(12), 2));
      return out.toString();
   }

   /**
    * Left-pads value with '0' to two characters, so 7 becomes 07 and longer values stay unchanged.
    */
   private static String twoDigits(int value, int digits) {
      (buffer = new StringBuffer()).append(value);
      int padding = 2 - buffer.length();

      for(int i = 0; i < padding; ++i) {
         buffer.insert(0, 0);
      }

      return buffer.toString();
   }

   /**
    * Returns the text unchanged when it fits; otherwise it keeps leading characters while they
    * plus "..." stay narrower than maxWidth. With 10-pixel characters, a 15-pixel ellipsis and
    * maxWidth 40, "abcdef" becomes "ab...". Null text gives an empty string.
    */
   public static String ellipsize(String text, Font font, int maxWidth) {
      if(text == null) {
         return "";
      } else {
         StringBuffer out = new StringBuffer();
         char[] chars = text.toCharArray();
         if(font.stringWidth(text) > maxWidth) {
            int ellipsisWidth = font.stringWidth("...");
            int index = 0;

            for(int width = ellipsisWidth + font.charWidth(chars[0]); width < maxWidth; width += font.charWidth(chars[index])) {
               out.append(chars[index]);
               ++index;
            }

            out.append("...");
            return out.toString();
         } else {
            out.append(chars);
            return out.toString();
         }
      }
   }

   // CRC-32 lookup table
   static {
     // Each entry runs its index through eight shift-and-conditional-xor steps.
     for(int i = 0; i < 256; ++i) {
       int crc = i;

       for(int bit = 0; bit < 8; ++bit) {
         if((crc & 1) != 0) {
           crc = -306674912 ^ crc>>>1;
         } else {
           crc >>>= 1;
         }
       }

       crcTable[i] = crc;
     }

     buffer = new StringBuffer();
   }
}
