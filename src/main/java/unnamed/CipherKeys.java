/*
 * Keeps process-wide settings in static fields: a six-slot table of SearchEngineEntry objects,
 * page words, chapter words and host patterns for isTrustedHost. load reads the Login-Server
 * property, builds the default table and overrides slot 4. It then fills the word and host lists
 * from records in the primary store, each an int count followed by that many UTF strings. save and
 * loadEngines write and read the engine table record, which holds full data only for entries not
 * marked built in. The engine accessors use the table load creates, so load must run before them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CipherKeys {

    public static int storedVersion;
    public static int fetchCount;
    private static Vector engines;
    private static Vector pageWords;
    private static Vector hostPatterns;
    private static Vector chapterWords;
    /** The application property Login-Server (read by load()): where set, it stands in for the built-in servers. */
    public static String loginServer;
    public static String mqUrl = "http://home.vendor.example/b";
    public static String myUrl = "http://account.vendor.example/u";
    public static String infoUrl = "http://info.vendor.example/t";
    public static String ndUrl = "http://nav.vendor.example/u";
    public static String novelUrl = "http://novel.vendor.example/n";
    public static String bookmarkUrl = "http://bookmark.vendor.example/browser_wapapp/bookmark";
    public static String shareUrl = "http://share.vendor.example/g/s?aid=ishare";
    public static String imageShareUrl = "http://upload.vendor.example/fileupload/s?aid=image_share";

    public static void load() {
        // loginServer is set first because createDefaultEngines reads it for slot 5.
        loginServer = GameCanvas.getInstance().getMidlet().getAppProperty("Login-Server");
        engines = createDefaultEngines();

        // The application property Login-Server, where set, stands in for the built-in addresses.
        putEngine(4,new String[]{"", ""},loginServer != null ? new String[]{loginServer, loginServer} : new String[]{"http://203.0.113.124:80", "http://203.0.113.125:80"});

        ServerGateway.startTime=RmsUtil.getPrimaryStore().getLong(524304);

        // A missing or empty record, or a read that yields no words, falls back to the built-in
        // list.
        byte abyte0[] = RmsUtil.getPrimaryStore().getPayload(524296);
        if(abyte0 == null || abyte0.length <= 0) {
            setDefaultPageWords();
        } else {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            try
            {
                int i = datainputstream.readInt();
                pageWords = new Vector(i);
                for(int j = 0; j < i; j++)
                    pageWords.addElement(datainputstream.readUTF());

                datainputstream.close();
            }
            catch(IOException ioexception)
            {
                try
                {
                    datainputstream.close();
                }
                catch(IOException ioexception1)
                {
                    ioexception1.printStackTrace();
                }
                ioexception.printStackTrace();
            }
            // A read that fails partway keeps the words already read if there is at least one.
            if(pageWords == null || pageWords.size() == 0)
                setDefaultPageWords();
        }
        loadChapterWords();
        loadTrustedHosts();
       
    }

    public static void save() {
        byte abyte0[] = new byte[0];
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            writeEngines(new DataOutputStream(bytearrayoutputstream));
            abyte0 = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // If serializing fails the empty array is stored, which loadEngines then ignores.
        RmsUtil.getPrimaryStore().putBytes(524291, abyte0, true);
    
    }

    public static void loadEngines() {
        byte abyte0[] = RmsUtil.getPrimaryStore().getPayload(524291);
        // engines must already exist, since readEngines replaces slots in it; a read that fails
        // partway keeps the slots already replaced.
        if(abyte0 != null && abyte0.length > 0)
            try
            {
                readEngines(new DataInputStream(new ByteArrayInputStream(abyte0)));
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
    }

    private static void setDefaultPageWords() {
        pageWords = new Vector(4);
        pageWords.addElement("下一页");
        pageWords.addElement("下页");
        pageWords.addElement("下一章");
        pageWords.addElement("下章");
    }

    private static void loadChapterWords() {
        byte abyte0[] = RmsUtil.getPrimaryStore().getPayload(524300);
        // Without a stored record chapterWords keeps its current value, null until set, so
        // getChapterWords can return null.
        if(abyte0 == null || abyte0.length <= 0)
            return;
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
        try
        {
            int i = datainputstream.readInt();
            chapterWords = new Vector(i);
            for(int j = 0; j < i; j++)
            {
                String s = datainputstream.readUTF();
                chapterWords.addElement(s);
            }

            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            try
            {
                datainputstream.close();
            }
            catch(IOException ioexception1)
            {
                ioexception1.printStackTrace();
            }
            ioexception.printStackTrace();
        }
    }

    private static void loadTrustedHosts() {
        byte abyte0[] = RmsUtil.getPrimaryStore().getPayload(524298);
        if(abyte0 == null || abyte0.length < 4)
            return;
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
        try
        {
            int i;
            // Counts outside 1 to 1000 leave hostPatterns unchanged.
            if((i = datainputstream.readInt()) <= 0 || i > 1000) {
                return;
            }
            hostPatterns = new Vector(i);
            for(int j = 0; j < i; j++)
                hostPatterns.addElement(datainputstream.readUTF());

            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            try
            {
                datainputstream.close();
            }
            catch(IOException ioexception1)
            {
                ioexception1.printStackTrace();
            }
            ioexception.printStackTrace();
        }
    }

    public static String[] getPageWords()
    {
        if(pageWords == null ||  pageWords.size() == 0) {
            return null;
        } else {
            String as[] = new String[pageWords.size()];
            // Returns a copy, so changing the array does not touch the stored list.
            pageWords.copyInto(as);
            return as;
        }
    }

 
    public static boolean isTrustedHost(String host)
    {
        if(host == null) {
            return false;
        } else if(host != null && host.endsWith(".vendor.example")) {
            return true;
        } else if(hostPatterns == null ||  hostPatterns.size() == 0) {
            return false;
        } else {
            
            for(int i = 0;  i < hostPatterns.size(); i++)
            {
               
                String s ;
                if((s = (String)hostPatterns.elementAt(i)) != null) {
                    // a leading "*" wildcard is dropped; the rest must equal the host or be a trailing domain of it
                    if(s.startsWith("*"))
                        s = s.substring(1);
                    // Pattern "*.y" becomes ".y" and matches host "a.y" but not "ay"; pattern "y"
                    // matches "y" exactly or "a.y" through the added dot.
                    if(s.length() > 0 && (host.equals(s) || host.endsWith(s.startsWith(".") ? s : "." + s)))
                        return true;
                }
            }

            return false;
        }
    }

    public static Vector getChapterWords()
    {
        return chapterWords;
    }

    private static Vector createDefaultEngines()
    {
        Vector vector = new Vector();

        
        // Slot 0 holds three parallel keyword and URL pairs; every other slot has one URL and an
        // empty keyword. Entries marked built in are saved as their flag alone.
        vector.addElement(createEngine(0, new String[] {
            "google", "yahoo", "bing",
        }, new String[] {
            "http://www.google.co.in/m?gl=in&hl=en-in&q=", "http://in.m.yahoo.com/w/search?p=", "http://wap.bing.com/search/search.aspx?a=results&Q="
        }, true));

        vector.addElement(createEngine(1, new String[] {
            ""
        }, new String[] {
            "http://m.partner.example/browser"
        }, true));

        vector.addElement(createEngine(2, new String[] {
            ""
        }, new String[] {
            "http://m.partner.example/browser/feedback.php?productid=java&version=1.00"
        }, true));

        vector.addElement(createEngine(3, new String[] {
            ""
        }, new String[] {
            "http://help.vendor.example/help/xy.xhtml"
        }, true));

        vector.addElement(createEngine(4, new String[] {
            ""
        }, new String[] {
            "http://proxy0.partner.example:80"
        }, true));

        // The application property Login-Server, where set, also serves as the proxy.
        vector.addElement(createEngine(5, new String[] {
            ""
        }, new String[] {
            loginServer != null ? loginServer + "/wup" : "http://203.0.113.133:8080/wup"
        }, true));
 
        return vector;
    }

    public static void putEngine(int i, String as[], String as1[])
    {
        // Entries set here are not built in; setEngineAt ignores an index outside the table.
        setEngineAt(i, createEngine(i, as, as1, false));
    }

    private static void setEngineAt(int i, SearchEngineEntry searchengineentry)
    {
        if(i >= engines.size() || i < 0)
            return;
        engines.setElementAt(searchengineentry, i);
    }

    public static void setPageWords(Vector vector)
    {
        // The old vector is emptied before being replaced, so a caller still holding it sees it
        // empty; the two setters below do the same.
        if(pageWords != null)
            pageWords.removeAllElements();
        pageWords = vector;
    }

    public static void setHostPatterns(Vector vector)
    {
        if(hostPatterns != null)
            hostPatterns.removeAllElements();
        hostPatterns = vector;
    }

    public static void setChapterWords(Vector vector)
    {
        if(chapterWords != null)
            chapterWords.removeAllElements();
        chapterWords = vector;
    }

    public static String getEngineName(int i)
    {
        if(i < 0 || i >= engines.size())
            return "";
        else
        	return ((SearchEngineEntry)engines.elementAt(i)).urls[0];
          
    }

    public static String[] getEngineUrls(int i)
    {
        if(i < 0 || i >= engines.size())
            return null;
        else
            return ((SearchEngineEntry)engines.elementAt(i)).urls;
    }

    public static String[] getEngineKeywords(int i)
    {
        if(i < 0 || i >= engines.size())
            return null;
        else
            return ((SearchEngineEntry)engines.elementAt(i)).keywords;
    }

    public static boolean isEngineDefault(int i)
    {
        if(i < 0 || i >= engines.size())
            return false;
        else
            return ((SearchEngineEntry)engines.elementAt(i)).builtIn;
    }

    private static SearchEngineEntry createEngine(int i, String as[], String as1[], boolean flag)
    {
        SearchEngineEntry searchengineentry = new SearchEngineEntry();
        searchengineentry.engineId = i;
        searchengineentry.keywords = as;
        searchengineentry.urls = as1;
        searchengineentry.builtIn = flag;
        return searchengineentry;
    }

    private static void writeEngines(DataOutputStream dataoutputstream)
        throws IOException
    {
        for(int i = 0; i < engines.size(); i++)
        {
            SearchEngineEntry searchengineentry = (SearchEngineEntry)engines.elementAt(i);
            dataoutputstream.writeBoolean(searchengineentry.builtIn);
            if(searchengineentry.builtIn)
                continue;
            // Entries not marked built in add the id byte, the URL count and keyword/URL pairs;
            // keywords must be at least as long as urls.
            dataoutputstream.writeByte(searchengineentry.engineId);
            dataoutputstream.writeInt(searchengineentry.urls.length);
            for(int j = 0; j < searchengineentry.urls.length; j++)
            {
                dataoutputstream.writeUTF(searchengineentry.keywords[j]);
                dataoutputstream.writeUTF(searchengineentry.urls[j]);
            }

        }

    }

    public static boolean matchesEngineKeyword(int i, String s)
    {
        if(i < 0 || i >= engines.size())
            return false;
        // Compares s with the entry's URLs, and only when the table has more than one entry.
        if(engines.size() > 1)
        {
            SearchEngineEntry searchengineentry = (SearchEngineEntry)engines.elementAt(i);
            for(int j = 0; j < searchengineentry.urls.length; j++)
                if(s.equals(searchengineentry.urls[j]))
                    return true;

        }
        return false;
    }

    public static void removeEngineEntry(int i)
    {
        if(engines.size() <= i)
            return;
        SearchEngineEntry searchengineentry = (SearchEngineEntry)engines.elementAt(i);
        int j = searchengineentry.urls.length;
        // With several URLs the first keyword/URL pair is dropped, so [u0, u1, u2] becomes [u1,
        // u2]. With one, slots 0 to 5 get a fresh default entry, so slot 4 returns to its built-in
        // address rather than the one load set.
        if(1 < j)
        {
            String as[] = new String[j - 1];
            String as1[] = new String[j - 1];
            for(int k = 1; k < j; k++)
            {
                as[k - 1] = searchengineentry.urls[k];
                as1[k - 1] = searchengineentry.keywords[k];
            }

            searchengineentry.urls = as;
            searchengineentry.keywords = as1;
        } else
        if(i >= 0 && i <= 5)
        {
            // only one URL left: restore the built-in entry
            Vector vector = createDefaultEngines();
            setEngineAt(i, (SearchEngineEntry)vector.elementAt(i));
            vector.removeAllElements();
        }
    }

    private static void readEngines(DataInputStream datainputstream)
        throws IOException
    {
        // Reads one flag for each of the six default slots in the order writeEngines wrote them;
        // the stored id byte, not the loop index, picks the slot to replace.
        for(int i = 0;  i< 6; i++)
        {
            if(datainputstream.readBoolean())
                continue;
            byte byte0 = datainputstream.readByte();
            String as[] = new String[datainputstream.readInt()];
            String as1[] = new String[as.length];
            for(int j = 0;j< as.length; j++)
            {
                as[j] = datainputstream.readUTF();
                as1[j] = datainputstream.readUTF();
            }

            SearchEngineEntry searchengineentry = createEngine(byte0, as, as1, false);
            engines.setElementAt(searchengineentry, byte0);
        }

    }

    public static byte[] encryptPayload(Encryptor encryptor)
    {
        String s = "SECRET_PLACEHOLDER_1";
        String s1 = "SECRET_PLACEHOLDER_2";
        // Passes the default-charset bytes of the two fixed strings and the int 1, and returns
        // whatever transform produces.
        byte abyte0[] = encryptor.transform(s.getBytes(), s1.getBytes(), 1);
        return abyte0;
    }

    public static void loadStringList(Vector vector, int i)
    {
        // Appends to the given vector rather than replacing its contents; nothing is added without
        // a stored record.
        byte abyte0[] = RmsUtil.getPrimaryStore().getPayload(524313);
        if(abyte0 == null || abyte0.length <= 0)
            return;
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
        try
        {
            int j = datainputstream.readInt();
            for(int k = 0; k < j; k++)
                vector.addElement(datainputstream.readUTF());

            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            try
            {
                datainputstream.close();
            }
            catch(IOException ioexception1)
            {
                ioexception1.printStackTrace();
            }
            ioexception.printStackTrace();
        }
    }
}
