/*
 * Classifies the handset once, at class load, from the microedition.platform system property.
 * Codes are 4 for Sony Ericsson, 1 for Nokia, 3 for names containing j2me or mot, and 2 for
 * anything else or a missing property. It also holds fixed identifier byte arrays and an
 * application id as public statics.
 */
package unnamed;

public abstract class PlatformInfo {
  public static boolean initialized = false;
  private static int platformType;
  public static byte[] versionBytes = { 1, 0, 7 };
  public static byte[] tokenBytes = { 77, 84, 84, 49, 48, 95, 66, 69, 84, 65, 49, 95, 66, 85,
                  73, 76, 68, 48, 48, 51, 54 };
  public static String appId = "3778";
  // key material placeholder
  public static byte[] cipherBytes = new byte[32];
  
  static {
    String str = System.getProperty("microedition.platform");
    if (str != null) {
      String s = str.toLowerCase();
      // Order matters: the Sony Ericsson test runs first, so a name that also contains another
      // keyword still gets 4. Matching is case-insensitive because of the lower-casing above.
      if (s.indexOf( "sonyericsson" ) != -1) {
        platformType = 4;
      }
      else {
        if (s.indexOf( "nokia" ) != -1) {
          platformType = 1;
        }
        else {
          if ((s.indexOf( "j2me" ) != -1) || (s.indexOf( "mot" ) != -1) || (s.indexOf( "motorola" ) != -1)) {
            platformType = 3;
          }
          else
            {
            platformType = 2;
            }
        }
      }
    }
    else {
      platformType = 2;
    }
  }
  
  public static final int getPlatformType() {
    return platformType;
  }
  
  public static final String getPlatformName() {
    String str;
    // Returns the raw property on every call, so it can be null where getPlatformType reports 2.
    return str = System.getProperty("microedition.platform");
  }

  public static final void setInitialized(boolean initialized) {
      PlatformInfo.initialized = true;
  }
}
