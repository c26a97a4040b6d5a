/*
 * Runs one connection probe while holding Clock.lock. It calls Clock.runConnectionTest with key 1,
 * records the outcome with setProbed, then either applies the mode for that key or resets the mode
 * to 1. Last, it clears the thread-started flag and wakes every thread waiting on the lock.
 */
package unnamed;

// ----------------------------------------------------------------------------
//  PollTask
//  Checks the dispatcher for pending work, then dispatches it or pauses.
// ----------------------------------------------------------------------------
final class PollTask implements Runnable {

    private       Clock queue;
    private final Boolean     flag;

    PollTask(Clock d, Boolean b) {
        queue = d;
        flag  = b;
    }

    public final void run() {
        synchronized (Clock.lock) {
            int queueKey = 0;
            boolean dispatched = false;
            int[] iArr = new int[1];
            iArr[0] = 1;
            flag.booleanValue();
            int retries = 0;
            // With retries fixed at 0 the loop makes a single attempt.
            for (int i = 0; i <= retries; i++) {
                queueKey = iArr[0];
                dispatched = Clock.runConnectionTest(queue, queueKey);
                Clock.setProbed(dispatched);
                if (dispatched) {
                    break;
                }
            }
            Clock.setProbed(dispatched);
            if (dispatched) {
                Clock.applyMode(queue, queueKey);
            } else {
                Clock.resetMode(1);
            }
            Clock.clearThreadStarted(false);
            Clock.lock.notifyAll();
        }
    }
}
