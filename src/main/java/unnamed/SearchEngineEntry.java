package unnamed;

/**
 * Holds one engine-table slot: an id, parallel keyword and URL arrays, and a built-in flag.
 */
final class SearchEngineEntry
{

    int engineId;
    String keywords[];
    String urls[];
    boolean builtIn;

    SearchEngineEntry()
    {
        engineId = 0;
        keywords = null;
        urls = null;
        builtIn = false;
    }
}
