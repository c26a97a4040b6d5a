package unnamed;

/**
 * Told by ResourceCache when memory runs low and when it evicts a page of a window.
 */
public interface LoadListener {
   void onLowMemory();

   /**
    * key and title identify the page that was evicted.
    */
   void onEvict(String key, String title);

   void onMemoryWarning();
}
