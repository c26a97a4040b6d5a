/*
 * Static, mutable settings shared across the program. They include on/off switches for cache,
 * sound, logging, images, link prefetch, compression and sessions, and numeric limits for cache
 * size, retries, threads, buffers, paging, payload size and disk and memory quotas.
 */
package unnamed;

public final class Config {
  public static boolean cacheEnabled = true;
  public static boolean soundEnabled = true;
  public static boolean logEnabled = true;
  public static boolean imagesEnabled = true;
  public static boolean linkPrefetch = true;
  public static int cacheSizeLimit = 300000;
  public static int cacheSizeMax = 480000;
  public static int retryCount = 12;
  public static int threadCount = 2;
  public static boolean compressionEnabled = true;
  public static int bufferSize = 2048;
  public static int pageSize = 20;
  public static int minVersion = 1;
  public static int maxPayload = 30720;
  public static long diskQuota = 512000L;
  public static long diskQuotaLow = 307200L;
  public static long diskQuotaMin = 81920L;
  public static long memoryQuota = 20480L;
  public static boolean sessionEnabled = true;
  /**
   * Set once, when the class loads, from BookmarkScreen.bookmarkCount(). Until setScreenWidth is
   * called, readers see that count.
   */
  public static int screenWidth = BookmarkScreen.bookmarkCount();
  public static int maxItems = 5120;

    public static void setScreenWidth(int sw) {
        Config.screenWidth = sw;
    }
}
