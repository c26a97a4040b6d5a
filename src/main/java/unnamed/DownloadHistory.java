/*
 * Keeps a persistent, most-used-first list of download records, each a FileInfo with a name, a
 * value (returned by getUrls) and an integer score in the size field. The shared static Vector is
 * filled lazily by loadEntries from BookmarkStore record type 3, and every static accessor calls
 * that first. Each stored record is one byte array holding two UTF strings and an int. addEntry
 * changes the scores, re-sorts by descending score and rewrites the whole store through
 * saveEntries. The screen constructor hands the same Vector to a HistoryListView.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DownloadHistory
extends Screen {
    /**
     * Shared by every instance and static method; null until the first loadEntries call, and kept
     * in descending size order by addEntry.
     */
    private static Vector entries;
    /**
     * False until the first addEntry call in this run; after that, stored scores are not reduced
     * again.
     */
    private static boolean sizesScaled;

    public DownloadHistory(int n) {
        DownloadHistory.loadEntries();
        new HistoryListView(entries, this);
        this.activeMenu = new PopupMenu(0);
        this.layout();
    }

    /**
     * Loads only while entries is null, so later calls keep in-memory changes. It returns true on
     * every path, including a parse failure, in which case entries keeps whatever records were
     * read before the failing one.
     */
    private static boolean loadEntries() {
        if (entries == null) {
            entries = new Vector<FileInfo>();
            Vector vector = BookmarkStore.getInstance().loadVectors((byte)3);
            if (vector.size() > 0) {
                try {
                    for (int i = 0; i < vector.size(); ++i) {
                        ByteArrayInputStream byteArrayInputStream;
                        byte[] byArray = (byte[])vector.elementAt(i);
                        ByteArrayInputStream byteArrayInputStream2 = byteArrayInputStream = new ByteArrayInputStream(byArray);
                        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream2);
                        // Field order must match saveEntries: name, value, then size.
                        String string = dataInputStream.readUTF();
                        String string2 = dataInputStream.readUTF();
                        int n = dataInputStream.readInt();
                        FileInfo fileInfo = new FileInfo(string, string2, n);
                        entries.addElement(fileInfo);
                        dataInputStream.close();
                        byteArrayInputStream.close();
                    }
                    return true;
                }
                catch (Exception exception) {
                    return true;
                }
            }
        }
        return true;
    }

    public void handleCommand(int n, int n2) {
    }

    public void paintContent(Graphics graphics) {
    }

    protected void layoutContent() {
    }

    protected void openMenu() {
    }

    public static Vector getEntries() {
        DownloadHistory.loadEntries();
        return entries;
    }

    /**
     * Replaces every type-3 record with one byte array per FileInfo in the list's current order.
     * If an exception occurs while building the arrays, storeVectors is not reached and the stored
     * records stay as they were.
     */
    private static void saveEntries(Vector vector) {
        int n = vector.size();
        try {
            Vector vector2 = new Vector();
            for (int i = 0; i < n; ++i) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                FileInfo fileInfo = (FileInfo)vector.elementAt(i);
                dataOutputStream.writeUTF(fileInfo.name);
                dataOutputStream.writeUTF(fileInfo.value);
                dataOutputStream.writeInt(fileInfo.size);
                byteArrayOutputStream.flush();
                dataOutputStream.close();
                byteArrayOutputStream.close();
                // toByteArray is still valid after close, because ByteArrayOutputStream keeps its
                // buffer.
                vector2.addElement(byteArrayOutputStream.toByteArray());
            }
            BookmarkStore.getInstance().storeVectors((byte)3, vector2);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static String[] getUrls() {
        DownloadHistory.loadEntries();
        String[] stringArray = new String[entries.size()];
        for (int i = 0; i < stringArray.length; ++i) {
            FileInfo fileInfo = (FileInfo)entries.elementAt(i);
            stringArray[i] = fileInfo.value;
        }
        return stringArray;
    }

    public static String[] getNames() {
        DownloadHistory.loadEntries();
        String[] stringArray = new String[entries.size()];
        for (int i = 0; i < stringArray.length; ++i) {
            FileInfo fileInfo = (FileInfo)entries.elementAt(i);
            stringArray[i] = fileInfo.name;
        }
        return stringArray;
    }

    /**
     * The first argument becomes the name and the key for matching; the second becomes the value.
     * A name equal to "Error" is ignored and nothing is saved. The string must be non-null, since
     * equals is called on it.
     */
    public static void addEntry(String string, String string2) {
        FileInfo fileInfo;
        DownloadHistory.loadEntries();
        if (string.equals("Error")) {
            return;
        }
        // Decays old scores once per run, before the new hit is counted. For example, a stored 250
        // becomes 250 * 80 / 100 = 200.
        if (!sizesScaled) {
            for (int i = 0; i < entries.size(); ++i) {
                fileInfo = (FileInfo)entries.elementAt(i);
                fileInfo.size = fileInfo.size * 80 / 100;
            }
            sizesScaled = true;
        }
        int size = entries.size();
        int n = -1;
        for (int i = 0; i < size; ++i) {
            if (string.equals(((FileInfo)entries.elementAt(i)).name)) {
                n = i;
                break;
            }
        }
        // A new name starts at 100. A repeat adds 100 to its decayed score, so an old 200 becomes
        // 300, and the old slot is removed so it can be reinserted. When a new name arrives and
        // the list already holds 20 or more, only the last entry (the lowest score) is dropped.
        int n2 = 100;
        if (n != -1) {
            n2 = 100 + ((FileInfo)entries.elementAt(n)).size;
            entries.removeElementAt(n);
        } else if (entries.size() >= 20) {
            entries.removeElementAt(entries.size() - 1);
        }
        fileInfo = new FileInfo(string, string2, n2);
        // binary search for the insert position; entries are ordered by descending size
        int n3 = 0;
        int n4 = 0;
        int n5 = entries.size() - 1;
        while (n4 <= n5) {
            n3 = n4 + n5 >> 1;
            FileInfo fileInfo2 = (FileInfo)entries.elementAt(n3);
            // Larger scores stay to the left. For example, with sizes [300,150,100] and n2=200,
            // mid 1 (150<200) sets hi=0, then mid 0 (300>200) sets lo=1, so the entry goes at
            // index 1. On an equal size it stops at that index, which puts the new entry before
            // the existing one.
            if (fileInfo2.size > n2) {
                n4 = n3 + 1;
                continue;
            }
            if (fileInfo2.size < n2) {
                n5 = n3 - 1;
                continue;
            }
            n4 = n3;
            break;
        }
        entries.insertElementAt(fileInfo, n4);
        DownloadHistory.saveEntries(entries);
    }

    /**
     * Loads first so that the empty list is the one that gets saved, which overwrites all stored
     * records.
     */
    public static void clearEntries() {
        DownloadHistory.loadEntries();
        entries.removeAllElements();
        DownloadHistory.saveEntries(entries);
    }

    static {
        sizesScaled = false;
    }
}
