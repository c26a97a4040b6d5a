/*
 * Runs one worker thread that takes messages from a MessageQueue and hands each to every
 * registered target through the subclass's dispatch method. Targets sit in two parallel ArgLists,
 * types and targets, whose positions always match. register, removeListener, each dispatch round
 * and the clearing in stop all hold the same lock, so listener changes never interleave with a
 * round. Producers pass messages in through post or postNow. Nothing is delivered until start
 * runs, and stop clears the running flag, releases the queue and drops every listener.
 */
package unnamed;

public abstract class EventDispatcher implements Runnable {
    /**
     * Set by start and cleared by stop; run checks it before each take, and start uses it to
     * refuse a second worker thread.
     */
    private boolean running = false;
    private ArgList types = null;
    private ArgList targets = null;
    /**
     * Never read or written after construction.
     */
    private int pending = 0;
    private MessageQueue queue = null;
    private Thread worker = null;
    private final Object lock = new Object();
    /**
     * Passed unchanged to each queue take; setContext may replace it while the worker runs.
     */
    private Object context = null;

    public EventDispatcher(){
        types = new ArgList((byte) 4,5);
        targets = new ArgList((byte) 8,5);
        queue = new MessageQueue(0);
    }

    public abstract void dispatch(int type, Object target, Object data);

    public final void start(){
        try {
            if (running)
                return;
            running = true;
            worker = new Thread(this);
            worker.start();
        } catch (Exception ex) {}
    }

    public final boolean register(int type, Object target){
        if(target==null){
            return false;
        }
        synchronized (lock){
            // A target that is already registered keeps its slot and only gets the new type, so no
            // target appears twice.
            int pos = this.indexOf(target);

            if(pos>=0){
                types.setIntAt(pos,type);
                targets.setElementAt(pos,target);
            }else{
                types.addInt(type);
                targets.addElement(target);
            }
        }
        return true;
    }

    private int indexOf(Object target){
        Object o = null;
        int n = targets.size();
        for (int i = 0; i < n; i++) {
            o = targets.elementAt(i);
            // Compared with ==, so two distinct but equal objects count as two targets.
            if (o == target)
                return i;
        }
        return -1;
    }

    public boolean removeListener(Object target) {
        if (target == null)
            return false;
        boolean result = false;
        synchronized (lock) {
            int slot = indexOf(target);
            if (slot >= 0) {
                types.removeIntAt(slot);
                targets.removeElementAt(slot);
                result = true;
            }
        }

        return result;
    }

    /**
     * Always returns true; any delay or order given by time is up to MessageQueue.add.
     */
    public final boolean post(Object data, int time){
        this.queue.add(data, time);
        return true;
    }

    public final void postNow(Object data){
        this.queue.add(data);
    }

    public void run(){
        Object val =null;
        MessageQueue q =null;
        Object con = null;

        while (this.running) {
            q = this.queue;
            con = this.context;
            // A null result means there is nothing to deliver, and the loop goes back to checking
            // running.
            val = q.take(0,con,0L);

            if (val!=null) {
                synchronized (lock) {
                    // Holding the lock here keeps register and removeListener from shifting slots
                    // while a round walks them.
                    dispatchAll(val);
                }
            }
        }

    }

    private boolean dispatchAll(Object data) {
        int i = 0;
        boolean result = true;
        try {
            int n = targets.size();

            // An exception from dispatch ends the round, so the targets after the failing one miss
            // this message; run ignores the false result.
            for (i = 0; i < n; i++) {
                this.dispatch(types.intAt(i), targets.elementAt(i), data);
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    public final void setContext(Object c){
        this.context =c;
    }

    public final void stop(){
        this.running = false;
        // After this, the loop exits once its current take returns; the listener lists are emptied
        // under the lock so no later round finds targets.
        this.queue.release();

        synchronized (lock) {
            types.clear();
            targets.clear();
        }
    }
}
