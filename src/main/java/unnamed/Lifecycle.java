package unnamed;

/**
 * Owner of a scheduled task: TaskScheduler hands a due task (flag 1) back to its source.
 */
public interface Lifecycle {
    /**
     * Gets the task the scheduler found due.
     */
    void sweep(UrlHelper task);
}
