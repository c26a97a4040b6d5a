package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timers by id: schedule(id, delay, target) calls target.onTick(id) after delay ms.
 * Scheduling an id that is still pending replaces it.
 */
public final class Scheduler {
    private static Scheduler instance;
    // Fresh ids start above the fixed ids the program uses.
    private static int nextId = 100;
    private final Timer timer = new Timer();
    private final Hashtable tasks = new Hashtable();

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    public static synchronized int newId() {
        return nextId++;
    }

    public final void schedule(final int id, long delayMs, final Tickable target) {
        TimerTask task = new TimerTask() {
            public void run() {
                synchronized (tasks) {
                    // A task that was replaced or cancelled after it had already started finds
                    // another entry or none here, and does not fire.
                    if (tasks.get(new Integer(id)) != this) {
                        return;
                    }
                    tasks.remove(new Integer(id));
                }
                // Runs on the Timer's single thread outside the lock; a slow onTick holds back
                // every other timer.
                target.onTick(id);
            }
        };
        synchronized (tasks) {
            // The task is mapped before the timer gets it, so even a zero delay finds itself in
            // the table when it runs.
            TimerTask old = (TimerTask) tasks.put(new Integer(id), task);
            if (old != null) {
                old.cancel();
            }
        }
        // Timer.schedule throws on a negative delay, so negative delays run at once.
        timer.schedule(task, delayMs < 0L ? 0L : delayMs);
    }

    public final void cancel(int id) {
        synchronized (tasks) {
            TimerTask old = (TimerTask) tasks.remove(new Integer(id));
            if (old != null) {
                old.cancel();
            }
        }
    }
}
