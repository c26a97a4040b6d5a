/*
 * Pairs a numeric handle and its file URL with the FileConnection that FileUtil opened, and lends
 * out a DataInputStream read from that connection. openInput closes any stream it returned earlier
 * before opening a new one, so only the latest stream stays usable. close shuts the stream and
 * then the connection, ignoring I/O errors, and sets both to null, so a second close does nothing
 * and later openInput calls return null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * A handle owns its connection and at most one open input stream until close is called.
 */
final class FileHandle {
    private final int handle;
    private final String path;
    private FileConnection connection;
    private DataInputStream input;

    public FileHandle(int handle, String path, FileConnection connection) {
        this.handle = handle;
        this.path = path;
        this.connection = connection;
    }

    public final FileConnection getConnection(){
        return this.connection;
    }

    public final int getHandle(){
        return this.handle;
    }

    public final String getPath(){
        return this.path;
    }

    public final DataInputStream openInput(){
        if (this.connection == null) {
            return null;
        } else {
            try {
                // 每次调用，先关闭后再恢复各个状态值为 null
                if (this.input != null) {
                    this.input.close();
                    this.input = null;
                }
                if (this.connection != null) {
                    this.input = this.connection.openDataInputStream();
                } else {
                    this.input = null;
                }
            } catch (Exception ex) {
                // Any failure, including one while closing the earlier stream, leaves the handle
                // with no stream and returns null.
                this.input = null;
            }
            return this.input;
        }
    }

    /*
      Releases the resources of this handle
     */
    public final void close(){
        // The stream is closed before the connection it was opened from.
        if(this.input!=null){
            try{
                this.input.close();
            }catch (IOException ex){
            }
            this.input = null;
        }
        if(this.connection!=null){
            try{
                this.connection.close();
            }catch (IOException ex){
            }
            this.connection =null;
        }
    }
}
