package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * 文件操作类
 */
public final class FileUtil {
    /**
     * Incremented before each new handle, so handles start at 1 and do not repeat within a run; -1
     * is kept for failure.
     */
    private static int handleCounter = 0;
    /**
     * The number 4 only sets the Vector's starting capacity; canOpen enforces the four-file limit.
     */
    private static Vector openFiles = new Vector(4);   // 支持最多四个文件的打开操作

    /*
      The directory for external File memory card
     */
    public static String memoryCardDir =System.getProperty("fileconn.dir.memorycard");

    /**
     * The API publishes its version under this system property; a null value means the API is
     * absent.
     */
    public static boolean isSupported(){
        if(System.getProperty("microedition.io.file.FileConnection.version")!=null){
            return true;
        }
        return false;
    }

    /**
     * Creates the entry when it is missing: a directory when name is null or empty, otherwise a
     * file. Returns the new handle, or -1 when canOpen refuses or any step throws.
     */
    public static int openConnection(String name, String dir,
                                     int mode){
        if(!canOpen(name,dir)){
            return -1;
        }

        FileConnection connection = null;
        String path = resolveUrl(name,dir);

        try{
            // An exception from open, exists, mkdir or create closes the connection, and the
            // method then returns -1.
            connection = (FileConnection)Connector.open(path, mode);
            if(!connection.exists()){    // 如果不存在，那么创建之
                if(name==null || name.equals("")){
                    connection.mkdir();
                }else{
                    connection.create();
                }
            }
        }catch(Exception ex){
            if(connection!=null){
                try{
                    connection.close();
                }catch(Exception e){
                }
                connection = null;
            }
        }

        // 登记新句柄并返回
        if(connection != null){
            // Only a connection that opened and exists, or was just created, is registered and
            // given a number.
            handleCounter++;
            FileHandle h = new FileHandle(handleCounter, path,connection);
            openFiles.addElement(h);
            return h.getHandle();
        }

        return -1;
    }

    // 判断是否还能够进行文件的打开操作
    private static boolean canOpen(String name, String dir){
        // Returns false when both name and dir are empty, four files are open, or the same
        // resolved path is already open.
        String path = resolveUrl(name,dir);
        // A null name or dir counts as empty, the same as in resolveUrl.
        if((name==null || name.length()==0) && (dir==null || dir.length()==0)){
            return false;
        }
        // path represent absolute file path
        path = resolveUrl(name,dir);

        // only 4 files can be opened at the same time
        if(openFiles.size()>=4){
            return false;
        }

        FileHandle handle = null;
        // Paths are compared as exact strings, so the same file spelled another way counts as a
        // different path.
        for(int i=0;i<openFiles.size();i++){
            handle = (FileHandle)openFiles.elementAt(i);
            if(handle.getPath().equals(path)){
                return false;
            }
        }

        return true;
    }

    // 打开现有的文件
    public static int openExisting(String name, String dir, int mode){
        // Works like openConnection but never creates anything; a missing file or directory gives
        // -1.
        if(!canOpen(name,dir)){
            return -1;
        }
        FileConnection connection =null;
        String url = resolveUrl(name,dir);

        try{
            connection = (FileConnection)Connector.open(url,mode);
            if(!connection.exists()){    // 文件不存在
                try{
                    connection.close();
                }catch(Exception e){
                }
                // Closing and nulling here sends a missing file to the -1 return below rather than
                // registering it.
                connection = null;
            }
        }catch(Exception ex){
            if(connection!=null){
                try{
                    connection.close();
                }catch(Exception e){
                }
                connection = null;
            }
        }

        if(connection!=null){
            handleCounter++;
            FileHandle h = new FileHandle(handleCounter,
                    url,connection);
            openFiles.addElement(h);
            return h.getHandle();
        }

        return -1;
    }

    /**
     * Linear search by handle; each call goes through FileHandle.openInput, which closes the
     * stream from any earlier call.
     */
    public static DataInputStream openInput(int handle){
        if(handle==-1){
            return null;
        }

        FileHandle item = null;
        for(int i=0;i<openFiles.size();i++){
            item = (FileHandle)openFiles.elementAt(i);
            if(item.getHandle()==handle){
                return item.openInput();
            }
        }

        return null;
    }

    /**
     * Returns -1 for handle -1, an unknown handle, or an IOException from the connection.
     */
    public static long fileSize(int handle){
        if(handle==-1){
            return -1L;
        }

        FileHandle item = null;
        for(int i=0;i<openFiles.size();i++){
            item = (FileHandle)openFiles.elementAt(i);
            if(item.getHandle()==handle){
                try{
                    // 获取文件的大小
                    return item.getConnection().fileSize();
                }catch(IOException ex){
                    return -1L;
                }
            }
        }
        return -1L;
    }

    /**
     * 每个打开的句柄要对应地进行相应的关闭操作
     */
    public static void closeHandle(int handle){
        // An unknown handle is ignored. Returning right after removeElementAt means the shifted
        // indexes are never read.
        FileHandle item = null;

        for(int i=0;i<openFiles.size();i++){
            item = (FileHandle)openFiles.elementAt(i);
            if(item.getHandle()==handle){
                item.close();
                openFiles.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Lists the entries of a directory, or the file system roots for ""
     */
    public static Enumeration listDir(String root, boolean flag){
        // root must not be null; an empty root lists the file system roots instead of a directory.
        if(root.equals("")){
            return FileSystemRegistry.listRoots();
        }
        Enumeration result = null;
        Connection connection = null;
        String url = resolveUrl("",root);

        try{
            connection = Connector.open(url, 1);   // Open Connection in read-only mode
            // The true argument asks for hidden entries as well. Any failure returns null, which
            // uniqueName treats as an empty directory.
            result = ((FileConnection)connection).list("*",true);
            connection.close();
            // Nulling after a successful close keeps finally from closing a second time.
            connection =null;
            return result;
        }catch(Exception ex){
            return null;
        }finally {
            if(connection!=null){
                try{
                    connection.close();
                }catch(IOException ex){}
            }
        }
    }


     // Resolve absolute file URL from directory and name
    public static String resolveUrl(String name, String dir){
        // Null parts count as empty, so resolveUrl(null, null) gives just the prefix.
        if(name==null){
            name="";
        }
        if(dir==null){
            dir="";
        }
        String path = dir+name;
        if(!path.startsWith("file:///")){
            path = "file:///"+path;
        }
        return path;
    }

    /**
     * Delete file and close file connection
     */
    public static boolean deleteFile(String name, String dir){
        Connection connection = null;
        boolean flag = true;

        String path = resolveUrl(name,dir);
        try{
            // Opened in the default read-write mode, which delete needs.
            connection = Connector.open(path);
            // A missing entry is not an error, so deleting something absent still returns true.
            if(((FileConnection)connection).exists()){
                ((FileConnection)connection).delete();
            }
            connection.close();
            connection =null;
        }catch(Exception e){
            flag = false;
        } finally {
            if(connection!=null){
                try{
                    connection.close();
                }catch(IOException ex){}
            }
        }
        return flag;
    }

    /**
     * Rename file and close file connection
     */
    public static boolean renameFile(String oldName,
                                     String dir,String newName){
        // Returns false when the entry is missing or opening fails. Otherwise rename is tried up
        // to six times (count 0 to 5), stopping at the first success.
        Connection fconn = null;
        String path = resolveUrl(oldName,dir);
        int count = 0;
        boolean flag = false;
        try{
            fconn = Connector.open(path);
            if(!((FileConnection)fconn).exists()){
                return false;
            }
            while(count<=5 && !flag){
                try{
                    ((FileConnection)fconn).rename(newName);
                    flag =true;
                }catch (Exception ex){}
                count++;
            }
            fconn.close();
            return flag;
        }catch(Exception ex){
            // Now return error flag
            flag = false;
        }finally {
            if(fconn!=null){
                try{
                    fconn.close();
                }catch(IOException ex){
                }
            }
        }

        return flag;
    }

    /**
     * Determine if file or folder with path(dir+name) exists
     */
    public static boolean exists(String name, String dir){
        Connection fconn = null;
        String path = resolveUrl(name,dir);

        try{
            // Opened read-only, since it only asks whether the entry exists.
            fconn = Connector.open(path,1);
            if(((FileConnection)fconn).exists()){
                fconn.close();
                return true;
            }else{
                fconn.close();
                return false;
            }
        }catch(Exception ex){
            return false;
        }finally{
            if(fconn!=null){
                try{
                    fconn.close();
                }catch(IOException ex){}
            }
        }

    }

    public static String getFileName(String fullPath){
        if(fullPath == null){
            return "";
        }
        int i = fullPath.lastIndexOf('/');
        return fullPath.substring(i+1, fullPath.length());
    }

    /*
      Get parent path from full file path
     */
    public static String getParentPath(String fullPath){
        if(fullPath==null){
            return "";
        }
        int i = fullPath.lastIndexOf('/');
        String result = fullPath.substring(0,i+1);
        return result.substring("file:///".length(), result.length());
    }

    /*
     * Split filename into two parts: the front and the lower-case extension
     */

    public static String[] splitName(String name){
        // A dot must come after the first character, so ".cfg" stays whole with an empty
        // extension, "a." gives "a" and "", and "Song.MP3" gives "Song" and "mp3". name must not
        // be null.
        String[] fn = new String[2];
        int i = name.lastIndexOf('.');
        if(i>0){
            fn[0] = name.substring(0,i);
            if(i+1<name.length()){
                fn[1] = name.substring(i+1);
            }else{
                fn[1] = "";
            }
        }else{
            fn[0] = name;
            fn[1] = "";
        }
        // 转换为小写
        fn[1] = fn[1].toLowerCase();
        return fn;
    }

    /*
      Check FileName for rename etc, special characters are included
      <>\/:*?|"
      after trim(delete spaces for both ends)
     */
    public static boolean isValidName(String name){
        // Blanks only decide the empty check; the characters tested are those of the untrimmed
        // name.
        if(name==null || name.trim().equals("")){
            return false;
        }
        String specialChars = "<>\\/:*?|\"";
        char[] cs = specialChars.toCharArray();
        char tmp = ' ';

        // 逐个字符查找看是否包含上面提到的特殊字符
        for(int i=0;i<name.length();i++){
            tmp = name.charAt(i);
            for(int j=0;j<cs.length;j++){
                if(tmp==cs[j]){
                    return false;
                }
            }
        }
        return true;
    }


    /*
      Get unique name for file in the folder specified by dir
     */
    public static String uniqueName(String dir, String name){
        // Adds "(k)" before the extension until no entry in dir matches, ignoring case. Example:
        // with "a.txt" and "A(1).txt" present, "a.txt" becomes "a(1).txt", the scan restarts, then
        // it becomes "a(2).txt".
        String[] sgss = splitName(name);
        String prefix = sgss[0];
        String postfix= sgss[1];
        int k = 1;
        Vector filenames = new Vector();
        Enumeration en = listDir(dir,true);
        // list all the files under the dir
        if(en!=null){
            while(en.hasMoreElements()){
                filenames.addElement((String)en.nextElement());
            }
        }

        // On platform type 1, .jar/.jad names use '_' instead of '.'
        String prefix2 = ".";
        if(PlatformInfo.getPlatformType()==1
                && ("jar".equals(postfix) || "jad".equals(postfix))){
            prefix2 = "_";
            name = prefix+prefix2+postfix;
        }

        String old = "";
        for(int i=0; i<filenames.size(); i++){
            old = (String)filenames.elementAt(i);
            if(name.equalsIgnoreCase(old)){
                name = prefix+"("+k+")"+prefix2+postfix;
                // 因为名字变了，所以必须重新开始检查是否存在相同的文件名
                i=-1;
                // k only grows, so each clash moves to the next number rather than retrying an
                // earlier one.
                k++;
            }
        }
        return name;
    }

    /*
      Prepare for saving File from web: get file and check
     */

    public static int prepareFile(String name, String dir,long filesize){
        // Return values: 5 no API support, 6 security refusal, 4 missing directory or failed
        // create test, 3 too little space, 2 the name already opens in the directory, 0 the create
        // and delete test passed.
        if(!isSupported()){
            return 5;        // No support of file connection API
        }
        String url = resolveUrl("",dir);
        FileConnection fconn = null;
        int state = 0;
        try{
            fconn=(FileConnection)Connector.open(url,1);     // Read-only mode
            if(!fconn.exists()){         // Directory does not exist
                state = 4;
            }else{
                // Demands the file size plus 524288 bytes; a 1,000,000-byte file needs at least
                // 1,524,288 bytes available.
                if(filesize+524288L>fconn.availableSize()){
                    state = 3;        // Space not enough
                }else{
                    try{
                        // On success the state is 2 and the test below is skipped. If this throws,
                        // state stays 0 and the trace is printed.
                        fconn.setFileConnection(name);
                        state = 2;     // Parameter check completely and can save immediately
                    }catch(Exception ex){
                        state = 0;
                        ex.printStackTrace();
                    }
                }
            }
        }catch(SecurityException ex){
            state = 6;        // Security error
        }catch(Exception ex){
            state = 4;
        }finally{
            if(fconn!=null){
                try{
                    fconn.close();
                }catch(IOException ex){
                }
            }
        }

        // Test if creation of file is OK or not
        if(state==0){
            // Second step, only for state 0: tries to create the file read-write to prove the name
            // can be written.
            url = resolveUrl(name,dir);
            try{
                fconn = (FileConnection)Connector.open(url);     // read+write mode
                if(!fconn.exists()){
                    fconn.create();    // Create file
                }
                // delete existed file
                fconn.delete();   // 马上把文件删除
                // OK, works fine
            }catch(SecurityException ex){
                state = 6;
            }catch(Exception ex){
                // Test failed, Non supported file type
                state = 4;
            }finally{
                if(fconn!=null){
                    try{
                        fconn.close();
                    }catch(IOException ex){
                    }
                }
            }
        }

        return state;
    }

    /*
      Determine if file or folder specified by(dir+name) is directory or not
     */
    public static boolean isDirectory(String name,String dir){
        // Any failure, including a missing entry, gives false; the connection is closed in finally
        // either way.
        Connection connection = null;

        try{
            connection = Connector.open(resolveUrl(name,dir));
            if(((FileConnection)connection).isDirectory()){
                return true;
            }

            return false;
        }catch(Exception ex){
            return false;
        }finally{
            try{
                if(connection!=null){
                    connection.close();
                }
            }catch(IOException ex){
            }
        }
    }
}
