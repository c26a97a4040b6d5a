/*
 * Keeps one shared set of browser preferences and stores them as a single binary record under key
 * 65537 in the primary record store. The first getInstance call builds the object, which sets
 * defaults and then tries loadSettings. If that reports failure, resetDefaults restores the
 * defaults and saves them at once. Reading and writing use the same field order, and the record
 * also carries the UiKit enabled flag and PlatformInfo.initialized.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Settings {
  public boolean autoLogin;
  private boolean loaded;
  public byte pageImageQuality;
  public int fontSize;
  public boolean linkPrefetch;
  public short lineSpacing;
  public boolean cookiesEnabled;
  public boolean showUnderline;
  public boolean networkSpeedup;
  public boolean autoSave;
  public boolean animation;
  public boolean autoComplete;
  private static Settings instance;

  /**
   * The instance is made on the first call and reused after that, so the stored record is read
   * once per run.
   */
  public static Settings getInstance() {
    if (instance == null) {
      instance = new Settings();
    }
    return instance;
  }

  private Settings() {
    autoLogin = false;
    loaded = true;
    pageImageQuality = 3;
    fontSize = 8;
    linkPrefetch = true;
    lineSpacing = 4;
    cookiesEnabled = true;
    showUnderline = false;
    networkSpeedup = false;
    autoSave = true;
    animation = true;
    autoComplete = true;

    // The defaults above stay for every field the record does not reach; a false result replaces
    // them through resetDefaults, which also writes a new record.
    boolean result = loadSettings();
    if (result == false) {
      resetDefaults();
    }
  }

  private boolean loadSettings() {
    IndexedRecordStore primary = RmsUtil.getPrimaryStore();
    int index = 65537;
    byte[] data = primary.getPayload(index);
    boolean result = false;
    if (data != null && data.length > 0) {
      ByteArrayInputStream input = new ByteArrayInputStream(data);
      DataInputStream stream = new DataInputStream(input);

      try {
        try {
          // The first stored boolean becomes the return value. saveSettings always writes true
          // here, so only a record whose first byte is false, or one that is missing or empty,
          // counts as not loaded.
          result = stream.readBoolean();
          fontSize = stream.readInt();
          // The old flag picks the page image quality for records that end before its byte: 3 if
          // set, 0 if not.
          boolean old = stream.readBoolean();
          autoLogin = stream.readBoolean();
          linkPrefetch = stream.readBoolean();
          UiKit.setEnabled(stream.readBoolean());
          loaded = stream.readBoolean();
          cookiesEnabled = stream.readBoolean();
          short lineSpacing = stream.readShort();
          // The fields after the line spacing are read only when it is between 2 and 5; otherwise they
          // keep their defaults and the stream is not advanced past them.
          if (lineSpacing > 1 && lineSpacing < 6) {
            this.lineSpacing = lineSpacing;
            PlatformInfo.initialized = stream.readBoolean();
            networkSpeedup = stream.readBoolean();
            autoSave = stream.readBoolean();
            animation = stream.readBoolean();
            autoComplete = stream.readBoolean();
            showUnderline = stream.readBoolean();
          }
          // A record from saveSettings has 1 flag, a 4-byte int, 6 flags, a 2-byte short and 6
          // flags, which is 19 bytes read by now, so exactly one byte is left for the quality.
          if (stream.available() > 0) {
            pageImageQuality = stream.readByte();
          } else if (old) {
            pageImageQuality = 3;
          } else {
            pageImageQuality = 0;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      } finally {

        try {
          stream.close();
        } catch (Exception ex) {
        }

        try {
          input.close();
        } catch (Exception ex) {
        }

      }
    }
    return result;
  }

  public final void resetDefaults() {
    // Unlike the constructor's default of 8, the font size comes from the small font here.
    fontSize = TextRenderer.smallFont.getSize();
    pageImageQuality = 3;
    linkPrefetch = true;
    showUnderline = false;
    cookiesEnabled = true;
    lineSpacing = 4;
    UiKit.setEnabled(true);
    loaded = true;
    autoLogin = false;
    networkSpeedup = false;
    autoSave = true;
    animation = true;
    autoComplete = true;
    saveSettings();
  }

  /**
   * Field order must match loadSettings exactly; both leading booleans are written as true, so
   * later loads succeed and take the page image quality from its byte.
   */
  public final void saveSettings() {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(output);

    try {
      try {
        stream.writeBoolean(true);
        stream.writeInt(fontSize);
        stream.writeBoolean(true);
        stream.writeBoolean(autoLogin);
        stream.writeBoolean(linkPrefetch);
        stream.writeBoolean(UiKit.getEnabled());
        stream.writeBoolean(loaded);
        stream.writeBoolean(cookiesEnabled);
        stream.writeShort(lineSpacing);
        stream.writeBoolean(PlatformInfo.initialized);
        stream.writeBoolean(networkSpeedup);
        stream.writeBoolean(autoSave);
        stream.writeBoolean(animation);
        stream.writeBoolean(autoComplete);
        stream.writeBoolean(showUnderline);
        stream.writeByte(pageImageQuality);
        output.flush();
        IndexedRecordStore primary = RmsUtil.getPrimaryStore();
        int index = 65537;
        byte[] data = output.toByteArray();
        primary.putBytes(index, data, true);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } finally {
      try {
        stream.close();
      } catch (Exception ex) {
      }
      try {
        output.close();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * The flag is stored in the record, and both the constructor and resetDefaults set it to true.
   */
  public final boolean isLoaded() {
    return loaded;
  }

  public final void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public final void setAutoLogin(boolean autoLogin) {
    this.autoLogin = autoLogin;
  }
}
