package unnamed;

/**
 * Callback of FileBrowserScreen: a file or a directory was picked, or the pick was cancelled.
 */
public interface PageRequest
{
	/** mode 3 = file picked, 4 = directory picked. */
	void deliverResult(String name, String dir, int mode);

	/** The picker was cancelled. */
	void dismiss();
}
