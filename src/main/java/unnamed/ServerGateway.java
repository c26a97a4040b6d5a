/*
 * Static front for CipherKeys. Most methods forward directly to a CipherKeys method or field:
 * stored engine names, URLs and keywords, word and host lists, service URLs, a stored version and
 * a fetch counter. Call initialize before reading loaded values, and release to save them.
 * buildUrl is the only method that builds a value, by adding a query string to the ndUrl base.
 */
package unnamed;

import java.util.Vector;

public final class ServerGateway {
    public static long startTime = 0L;

    /**
     * Loading comes first, then the engine list.
     */
    public static void initialize() {
        CipherKeys.load();
        CipherKeys.loadEngines();

    }

    public static void release() {
        CipherKeys.save();
    }

    public static byte[] loadBytes(Encryptor encryptor) {
        return CipherKeys.encryptPayload(encryptor);
    }

    public static void storeNames(int i, String urls[], String keywords[]) {
        CipherKeys.putEngine(i, urls, keywords);
    }

    public static void saveEntries(Vector vector) {
        CipherKeys.setPageWords(vector);
    }

    public static void loadEntries(Vector vector) {
        CipherKeys.setHostPatterns(vector);
    }

    public static void clearEntries(Vector vector) {
        CipherKeys.setChapterWords(vector);
    }

    public static String getString(int i) {
        return CipherKeys.getEngineName(i);
    }

    public static String[] getStringArray(int i) {
        return CipherKeys.getEngineUrls(i);
    }

    public static String[] getNameList(int i) {
        return CipherKeys.getEngineKeywords(i);
    }

    public static boolean hasFlag(int flag) {
        return CipherKeys.isEngineDefault(flag);
    }

    public static boolean checkEntry(int i, String s) {
        return CipherKeys.matchesEngineKeyword(i, s);
    }

    public static void resetItem(int i) {
        CipherKeys.removeEngineEntry(i);
    }

    public static String[] listNames() {
        return CipherKeys.getPageWords();
    }

    public static boolean containsName(String s) {
        return CipherKeys.isTrustedHost(s);
    }

    public static Vector listAll() {
        return CipherKeys.getChapterWords();
    }

    public static String getEntries() {
        return CipherKeys.mqUrl;
    }

    /**
     * Measured from startTime, which stays 0 until some caller sets it. Before that, the result is
     * the raw current time in milliseconds.
     */
    public static long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public static String getHostName() {
        return CipherKeys.myUrl;
    }

    public static String getAltHost() {
        return CipherKeys.infoUrl;
    }

    public static void setMode(int i) {
        CipherKeys.storedVersion = i;
    }

    public static int getMode() {
        return CipherKeys.storedVersion;
    }

    public static void setCounter( int i ) {
        CipherKeys.fetchCount = i;
    }

    public static int getCounter() {
        return CipherKeys.fetchCount;
    }

    /**
     * Codes: 0 gives the base URL, 1 adds ?action=fetch and 2 adds ?action=upload. Any other code
     * returns null.
     */
    public static String buildUrl(int i) {
        String s = null;
        switch (i) {
            case 0:
                s = CipherKeys.ndUrl;
                break;

            case 1:
                // String.valueOf turns a null base into "null" text instead of throwing.
                s = (new StringBuffer(String.valueOf( CipherKeys.ndUrl))).append("?action=fetch").toString();
                break;

            case 2:
                s = (new StringBuffer(String.valueOf( CipherKeys.ndUrl))).append("?action=upload").toString();
                break;
        }
        return s;
    }

    public static String getRootPath() {
        return CipherKeys.novelUrl;
    }

    public static String getFooter() {
        return CipherKeys.imageShareUrl;
    }

    public static String getTokenUrl() {
        return CipherKeys.shareUrl;
    }

    public static String getPrimaryHost() {
        return CipherKeys.bookmarkUrl;
    }

}
