package unnamed;

import java.util.Vector;

public final class RecentFileStore
{
    // Singleton instance of the recent file store
    private static RecentFileStore instance = new RecentFileStore();

    // Recent download entries
    public Vector entries = new Vector();

    // Base path for local files
    private String basePath;

    // Private constructor loads stored entries
    private RecentFileStore()
    {
        // Used until a stored path is found; it stays only if record 524312 holds nothing.
        basePath = "file:///e:/";

        // Record 524302 holds the entry list written by save(); a null payload leaves the list
        // empty.
        byte[] stored = RmsUtil.getPrimaryStore().getPayload(524302);
        if (stored != null)
            loadEntries(stored);

        // Loaded after the entries, so a saved path replaces the default.
        byte[] savedPath = RmsUtil.getPrimaryStore().getPayload(524312);
        if (savedPath != null)
            basePath = CodecUtils.decodeModifiedUtf(savedPath, 0, savedPath.length);
    }

    // Load entries from serialized data
    private void loadEntries(byte[] data)
    {
        // Layout: a 4-byte count, then for each entry a 4-byte length and that many bytes. Two
        // entries of 10 and 12 bytes take 4+4+10+4+12 = 34 bytes.
        int offset = 0;
        int count = CodecUtils.readInt(data, offset);
        offset += 4;

        for (int i = 0; i < count; i++)
        {
            DownloadTask entry = new DownloadTask();
            int length = CodecUtils.readInt(data, offset);
            offset += 4;
            entry.deserialize(data, offset);
            // Skips by the stored length rather than by what deserialize read, so each entry
            // starts where the writer put it.
            offset += length;
            entries.addElement(entry);
        }
    }

    // Get the singleton instance
    public static RecentFileStore getInstance()
    {
        return instance;
    }

    // Persist entries and base path
    public final void save()
    {
        try
        {
            byte[] buffer = null;
            ArgList writer = new ArgList((byte) 1);
            // The count is the number of entries written below, which skips entries with status
            // -1 or -2, so it matches the number of records that follow.
            int written = 0;
            for (int i = 0; i < entries.size(); i++)
            {
                DownloadTask counted = (DownloadTask) entries.elementAt(i);
                if (counted.status != -1 && counted.status != -2)
                    written++;
            }
            writer.write(CodecUtils.intToBytes(written), 0, 4);

            for (int i = 0; i < entries.size(); i++)
            {
                DownloadTask entry = (DownloadTask) entries.elementAt(i);
                // Only entries whose status is neither -1 nor -2 are written.
                if (entry.status != -1 && entry.status != -2)
                {
                    byte[] serialized = entry.serialize();
                    writer.write(CodecUtils.intToBytes(serialized.length), 0, 4);
                    writer.write(serialized, 0, serialized.length);
                }
            }

            buffer = writer.toByteArray();
            RmsUtil.getPrimaryStore().putBytes(524302, buffer, true);

            buffer = CodecUtils.encodeUtf8(basePath);
            RmsUtil.getPrimaryStore().putBytes(524312, buffer, true);

            // Called only after both records are written; a failure earlier in the block skips it.
            RmsUtil.getPrimaryStore().reopen();
        }
        catch (Exception e)
        {
            // Intentionally ignore persistence failures
        }
    }

    // Check if a URL exists in the recent entries
    public final boolean containsEntry(String url)
    {
        // Compares the url field exactly, so case or trailing characters matter; a null url
        // argument throws.
        DownloadTask entry = null;
        for (int i = 0; i < entries.size(); i++)
        {
            entry = (DownloadTask) entries.elementAt(i);
            if (url.equals(entry.url))
                return true;
        }
        return false;
    }

    // Number of stored entries
    public final int size()
    {
        return entries.size();
    }

    // Get the configured base path
    public static String getBasePath()
    {
        return instance.basePath;
    }

    // Update the configured base path
    public static void setBasePath(String path)
    {
        instance.basePath = path;
    }
}
