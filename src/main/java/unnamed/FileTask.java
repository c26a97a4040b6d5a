/*
 * Performs one file operation on its own thread for the browser. When the browser is not absolute
 * and its mode is 0, the path first goes through FileUtil.uniqueName; operation 1 then uses
 * openExisting and every other operation uses openConnection. Browser state is read when run()
 * starts, not when the task is built.
 */
package unnamed;

final class FileTask implements Runnable {
    private FileBrowserScreen browser;
    private final String path;
    private final String directory;
    private final int operation;

    FileTask(FileBrowserScreen browser, String path, String directory, int operation) {
        this.browser = browser;
        this.path = path;
        this.directory = directory;
        this.operation = operation;
    }

    public final void run() {
        String filePath = path;
        if (!FileBrowserScreen.isAbsolute(browser) && FileBrowserScreen.getMode(browser) == 0) {
            filePath = FileUtil.uniqueName(directory, path);
        }

        if (operation == 1) {
            FileUtil.openExisting(filePath, directory, operation);
        } else {
            FileUtil.openConnection(filePath, directory, operation);
        }
    }
}
