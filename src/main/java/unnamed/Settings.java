package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Singleton of user settings kept as one record under key 65537 in the primary store.
 */
public final class Settings {
  public boolean autoLogin;
  private boolean loaded;
  public byte mode;
  public int fontSize;
  public boolean showImages;
  public short layout;
  public boolean enabled;
  public boolean hidden;
  public boolean confirmExit;
  public boolean autoSave;
  public boolean notify;
  public boolean vibrate;
  private static Settings instance;

  public static Settings getInstance() {
    if (instance == null) {
      instance = new Settings();
    }
    return instance;
  }

  private Settings() {
    autoLogin = false;
    loaded = true;
    mode = 3;
    fontSize = 8;
    showImages = true;
    layout = 4;
    enabled = true;
    hidden = false;
    confirmExit = false;
    autoSave = true;
    notify = true;
    vibrate = true;

    // A missing record, or a first value of false, makes resetDefaults rewrite the record.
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
          result = stream.readBoolean();
          fontSize = stream.readInt();
          // The old flag picks the mode for records that end before the mode byte: 3 if set, 0 if
          // not.
          boolean old = stream.readBoolean();
          autoLogin = stream.readBoolean();
          showImages = stream.readBoolean();
          UiKit.setEnabled(stream.readBoolean());
          loaded = stream.readBoolean();
          enabled = stream.readBoolean();
          short layout = stream.readShort();
          // The fields after layout are read only when layout is between 2 and 5; otherwise they
          // keep their defaults and the stream is not advanced past them.
          if (layout > 1 && layout < 6) {
            this.layout = layout;
            PlatformInfo.initialized = stream.readBoolean();
            confirmExit = stream.readBoolean();
            autoSave = stream.readBoolean();
            notify = stream.readBoolean();
            vibrate = stream.readBoolean();
            hidden = stream.readBoolean();
          }
          if (stream.available() > 0) {
            mode = stream.readByte();
          } else if (old) {
            mode = 3;
          } else {
            mode = 0;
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
    fontSize = TextRenderer.smallFont.getSize();
    mode = 3;
    showImages = true;
    hidden = false;
    enabled = true;
    layout = 4;
    UiKit.setEnabled(true);
    loaded = true;
    autoLogin = false;
    confirmExit = false;
    autoSave = true;
    notify = true;
    vibrate = true;
    saveSettings();
  }

  /**
   * Field order must match loadSettings exactly; both leading booleans are written as true, so
   * later loads succeed and take the mode from the mode byte.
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
        stream.writeBoolean(showImages);
        stream.writeBoolean(UiKit.getEnabled());
        stream.writeBoolean(loaded);
        stream.writeBoolean(enabled);
        stream.writeShort(layout);
        stream.writeBoolean(PlatformInfo.initialized);
        stream.writeBoolean(confirmExit);
        stream.writeBoolean(autoSave);
        stream.writeBoolean(notify);
        stream.writeBoolean(vibrate);
        stream.writeBoolean(hidden);
        stream.writeByte(mode);
        output.flush();
        IndexedRecordStore primary = RmsUtil.getPrimaryStore();
        int index = 65537;
        byte[] data = output.toByteArray();
        // true is passed to putBytes with the whole record, which replaces the stored settings.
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
