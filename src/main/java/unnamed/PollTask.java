package unnamed;

// ----------------------------------------------------------------------------
//  PollTask
//  Checks the dispatcher for pending work, then dispatches it or pauses.
// ----------------------------------------------------------------------------
final class PollTask implements Runnable {

    private       Dispatcher queue;
    private final Boolean     flag;

    PollTask(Dispatcher d, Boolean b) {
        queue = d;
        flag  = b;
    }

    public final void run() {
        synchronized (Dispatcher.lock) {
            // Only queue key 1 is checked; with retries at 0 the loop runs once.
            int queueKey = 0;
            boolean dispatched = false;
            int[] iArr = new int[1];
            iArr[0] = 1;
            flag.booleanValue();
            int retries = 0;
            for (int i = 0; i <= retries; i++) {
                queueKey = iArr[0];
                dispatched = Dispatcher.hasPending(queue, queueKey);
                Dispatcher.setReady(dispatched);
                if (dispatched) {
                    break;
                }
            }
            Dispatcher.setReady(dispatched);
            if (dispatched) {
                Dispatcher.dispatch(queue, queueKey);
            } else {
                Dispatcher.pause(1);
            }
            // Clears the working flag and wakes every thread waiting on the shared lock, including
            // after a pause.
            Dispatcher.setWorking(false);
            Dispatcher.lock.notifyAll();
        }
    }
}
