package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs queued tasks on a half-second timer.
 *
 */

public final class TaskScheduler extends TimerTask {
    private Object lock = new Object();
    private Vector pending = new Vector();
    private Timer timer = null;

    /**
     * The timer thread starts at once; scheduling a task this TimerTask already runs throws
     * IllegalStateException, which is only printed.
     */
    public TaskScheduler() {
        timer = new Timer();

        // Run this timed task at .5 second intervals
        // After an initial wait of .5 seconds.
        try {
            timer.schedule(this, 500L, 500L);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wakes a run() that is waiting on an empty queue.
     */
    public final void schedule(UrlHelper task) {
        synchronized (lock) {
            pending.addElement(task);
            lock.notifyAll();
        }
    }

    /**
     * An empty queue blocks the timer thread in wait() until a task is added or cancelAll is
     * called, so timer ticks stall meanwhile.
     */
    public final void run() {
        synchronized (lock) {
            if (pending.size() <= 0) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                }
            }

            try {
                for (int i = 0; i < pending.size(); ++i) {
                    UrlHelper task = (UrlHelper) pending.elementAt(i);
                    // Each tick takes 500 ms off the countdown; for example a size of 1500 runs
                    // the task every third tick.
                    task.capacity -= 500;
                    if (task.capacity <= 0) {
                        // Reset the amount of time
                        // waited before the next run.
                        task.capacity = task.size;

                        // Tasks with this sentinel count repeat without limit.
                        if (task.maxLength != -2147483647) {
                            // The count drops once per run; when it reaches zero the task runs one
                            // last time after being removed.
                            --task.maxLength;
                            if (task.maxLength <= 0) {
                                // Remove the task from the queue before running it.
                                pending.removeElementAt(i--);
                            }
                        }

                        switch (task.flag) {
                            case 1:
                                task.source.sweep(task);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes every pending task whose host equals the given key.
     */
    public final void removeByKey(String key) {
        if (key == null)
            return;

        synchronized (lock) {
            for (int i = 0; i < pending.size(); ++i) {
                UrlHelper task = (UrlHelper)
                        pending.elementAt(i);
                if (key.equals(task.host))
                    pending.removeElementAt(i--);
            }
        }
    }

    /**
     * Removes every pending task whose url equals the given name.
     */
    public final void removeByName(String name) {
        if (name == null)
            return;

        synchronized (lock) {
            for (int i = 0; i < pending.size(); ++i) {
                UrlHelper task = (UrlHelper)
                        pending.elementAt(i);
                if (name.equals(task.url))
                    pending.removeElementAt(i--);
            }
        }
    }

    public final void cancelAll() {
        synchronized (lock) {
            pending.removeAllElements();
            lock.notifyAll();
            // Cancelling under the lock also stops future ticks, and notifyAll releases a run()
            // blocked in wait().
            timer.cancel();
        }
    }
}
