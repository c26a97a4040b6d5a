package unnamed;

/**
 * A speed-dial entry: its address, name, icon, kind, flags and slot on the homepage.
 */
public class SnapshotItem {
   public String url;
   public String name;
   public String imageUrl;
   public int kind;
   public int flags;
   public int slot;

   /**
    * Stores every argument as given, without any check.
    */
   public SnapshotItem(String url, String name, String imageUrl, int kind, int flags, int slot) {
      this.url = url;
      this.name = name;
      this.imageUrl = imageUrl;
      this.kind = kind;
      this.flags = flags;
      this.slot = slot;
   }
}
