/*
 * Holds one download: its name, source, target directory, byte counts and status, and writes the
 * received bytes to a file through the JSR-75 FileConnection API. The status values used here are
 * 0 wait, 1 downloading, 2 pause, 3 complete and 4 failed; DownloadList builds header rows with -1
 * and -2. openFile opens the output stream, writeData appends to it and counts bytes,
 * appendFromFile reopens it after a pause, and closeStreams releases both handles. An I/O failure
 * in these sets status 4. serialize and deserialize store the persistent fields as length-prefixed
 * strings and 4-byte integers in a fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadTask {
    public String fileName = "";
    /**
     * Raised by DownloadList.activate on each pause; appendFromFile does nothing while it is 0.
     */
    public int pauseCount = 0;
    public String url = "";
    public int downloadedBytes = 0;
    public int totalBytes = 0;
    public int status = 0;
    /**
     * Number of tasks in a group; set only on header rows built by DownloadList.rebuildList.
     */
    public int count = 0;
    public String extraData = "";
    public String httpMethod = "GET";
    public String saveDirectory = "file:///e:/";
    /**
     * serialize leaves out this field, extraData and httpMethod, so a fresh task read back through
     * deserialize keeps these defaults.
     */
    public boolean supportsResume = true;
    /**
     * Both handles are null while no file is open, and closeStreams restores that state.
     */
    private FileConnection fileConnection = null;
    private DataOutputStream outputStream = null;

    /**
     * Chooses an icon by status (none for headers) and a row height: itemHeight2, or rowPadding
     * for the two header statuses. All drawing is left to UiKit.drawDownloadItem, which gets this
     * task for its other fields.
     */
    public final void draw(Graphics graphics, int y, int width, boolean selected, boolean alternate) {
        Image icon = null;
        String iconPath = "";

        switch (this.status) {
            case 0:
                iconPath = "/wait.png";
                break;
            case 1:
                iconPath = "/downloading.png";
                break;
            case 2:
                iconPath = "/pause.png";
                break;
            case 3:
                iconPath = "/completed.png";
                break;
            case 4:
                iconPath = "/failed.png";
                break;
            default:
                break;
        }

        if (!iconPath.equals("")) {
            icon = StringUtil.loadImage(iconPath);
        }

        int height = DownloadList.itemHeight2;
        if (this.status == -2 || this.status == -1) {
            height = DownloadList.rowPadding;
        }

        UiKit.drawDownloadItem(graphics, this.fileName, this.downloadedBytes, this.totalBytes,
                selected, y, width, height, icon, this);
    }

    public final void openFile() {
        // Ensures one separator between directory and name, so "dir" becomes "dir/".
        if (!this.saveDirectory.endsWith("/")) {
            this.saveDirectory = this.saveDirectory + "/";
        }

        try {
            this.fileConnection = (FileConnection) Connector.open(this.saveDirectory + this.fileName);
            // Creates the file when missing so that the output stream can be opened on it.
            if (!this.fileConnection.exists()) {
                this.fileConnection.create();
            }
            this.outputStream = this.fileConnection.openDataOutputStream();
        } catch (Exception e) {
            this.status = 4;
            closeStreams();
            e.printStackTrace();
        }
    }

    public final void writeData(byte[] data) {
        try {
            if (this.outputStream != null) {
                this.outputStream.write(data, 0, data.length);
                // Counted only after the write returns, so a failed write leaves downloadedBytes
                // unchanged.
                this.downloadedBytes += data.length;
            } else {
                // Thrown to reach the same catch, so writing before openFile marks the task
                // failed.
                throw new IOException("dos == null,can't write");
            }
        } catch (Exception e) {
            this.status = 4;
            e.printStackTrace();
        }
    }

    /**
     * Runs only for a task paused at least once whose streams are closed. It reopens the file and,
     * if bytes were already received, writes what it reads from the file through the new output
     * stream, 2 KB at a time, before any further writeData. Read errors are printed and leave the
     * status as it is.
     */
    public final void appendFromFile() {
        if (this.pauseCount > 0) {
            if (this.fileConnection == null || this.outputStream == null) {
                closeStreams();
                openFile();
                if (this.downloadedBytes > 0 && this.fileConnection != null) {
                    DataInputStream inputStream = null;
                    try {
                        inputStream = this.fileConnection.openDataInputStream();
                        int bytesRead = 0;
                        byte[] buffer = new byte[2048];

                        // read returns -1 at end of file, which ends the loop.
                        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                            this.outputStream.write(buffer, 0, bytesRead);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True once received bytes reach the total; with the default totalBytes of 0 it is true from
     * the start.
     */
    public final boolean isDone() {
        return this.downloadedBytes >= this.totalBytes;
    }

    /**
     * Closes the output stream before its connection. The finally block nulls both even if a close
     * fails (which sets status 4), so appendFromFile sees the task as closed.
     */
    public final void closeStreams() {
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            if (this.fileConnection != null) {
                this.fileConnection.close();
            }
        } catch (IOException e) {
            this.status = 4;
            e.printStackTrace();
        } finally {
            this.outputStream = null;
            this.fileConnection = null;
        }
    }

    /**
     * Writes fileName, url, downloadedBytes, totalBytes, status, pauseCount and saveDirectory in
     * that order, each string as a 4-byte length followed by its UTF-8 bytes.
     */
    public final byte[] serialize() {
        ArgList writer = new ArgList((byte) 1);

        writeString(this.fileName, writer);
        writeString(this.url, writer);

        writeInt(this.downloadedBytes, writer);
        writeInt(this.totalBytes, writer);

        // A waiting or running task is stored as paused (2), so after a reload it does not count
        // as running.
        if (this.status == 1 || this.status == 0) {
            writeInt(2, writer);
        } else {
            writeInt(this.status, writer);
        }

        writeInt(this.pauseCount, writer);
        writeString(this.saveDirectory, writer);

        return writer.toByteArray();
    }

    /**
     * Reads the fields back in serialize's order from offset and returns the offset just past
     * them, so consecutive records can be read from one array. With a fileName of 5 bytes, a url
     * of 10 and a saveDirectory of 11 from offset 0, it reads 4+5+4+10+16+4+11 = 54 bytes and
     * returns 54.
     */
    public final int deserialize(byte[] data, int offset) {
        int dataLength = CodecUtils.readInt(data, offset);
        offset += 4;
        this.fileName = readString(offset, dataLength, data);

        offset += dataLength;
        dataLength = CodecUtils.readInt(data, offset);
        offset += 4;
        this.url = readString(offset, dataLength, data);

        offset += dataLength;
        this.downloadedBytes = CodecUtils.readInt(data, offset);
        offset += 4;
        this.totalBytes = CodecUtils.readInt(data, offset);
        offset += 4;
        this.status = CodecUtils.readInt(data, offset);
        offset += 4;
        this.pauseCount = CodecUtils.readInt(data, offset);
        offset += 4;
        dataLength = CodecUtils.readInt(data, offset);
        offset += 4;
        this.saveDirectory = readString(offset, dataLength, data);

        offset += dataLength;
        return offset;
    }

    private static void writeInt(int value, ArgList writer) {
        writer.write(CodecUtils.intToBytes(value), 0, 4);
    }

    private static void writeString(String value, ArgList writer) {
        byte[] utf8Data = CodecUtils.encodeUtf8(value);
        writer.write(CodecUtils.intToBytes(utf8Data.length), 0, 4);
        writer.write(utf8Data, 0, utf8Data.length);
    }

    private static String readString(int offset, int length, byte[] data) {
        byte[] stringData = new byte[length];
        System.arraycopy(data, offset, stringData, 0, length);
        return CodecUtils.decodeModifiedUtf(stringData, 0, length);
    }

    public final String toString() {
        return "downloadBytes = " + this.downloadedBytes + " totalBytes = "
                + this.totalBytes + " status = " + this.status;
    }

    /**
     * Status 4, and any value outside 0 to 3, reads as Loss.
     */
    public final String getStatusText() {
        if (this.status == 3) {
            return "Complete";
        } else if (this.status == 2) {
            return "Pause";
        } else if (this.status == 0) {
            return "Wait";
        } else if (this.status == 1) {
            return "Downloading";
        } else {
            return "Loss";
        }
    }
}
