package unnamed;

import java.util.Vector;

/**
 * Blocking queue with priority levels. take removes the item with the highest level at or above
 * the caller's minimum; among equal levels it prefers an item that compares equal to the context,
 * else the oldest. A waiting take returns null when the queue is cleared or released.
 */
public final class MessageQueue {
    private Vector items;
    /**
     * Parallel to items: index i holds the level of item i, and every add or remove changes both.
     */
    private Vector levels;
    /**
     * Increased by release; a take that sees it change returns null.
     */
    private int generation = 0;

    public MessageQueue() {
        this(10);
    }

    public MessageQueue(int capacityHint) {
        this.items = new Vector(capacityHint);
        this.levels = new Vector(capacityHint);
    }

    public final synchronized void add(Object item, int level) {
        this.items.addElement(item);
        this.levels.addElement(new Integer(level));
        // Waiting takes scan the queue again.
        notifyAll();
    }

    /** Adds at the highest level, so the item is taken before all others. */
    public final synchronized void add(Object item) {
        add(item, Integer.MAX_VALUE);
    }

    /** Waits until an item qualifies; a timeout of 0 waits without limit. */
    public final synchronized Object take(int minLevel, Object context, long timeoutMs) {
        // Only a release after this call starts ends the wait.
        int gen = this.generation;
        // end is used only when timeoutMs > 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (gen == this.generation) {
            int best = -1;
            int bestLevel = 0;
            boolean bestMatch = false;
            for (int i = 0; i < this.items.size(); i++) {
                int level = ((Integer) this.levels.elementAt(i)).intValue();
                if (level < minLevel) {
                    continue;
                }
                Object item = this.items.elementAt(i);
                boolean match = context != null && item instanceof ValueComparator
                        && ((ValueComparator) item).compare(item, context) == 0;
                // A higher level always wins. At an equal level only a match replaces a non-match,
                // so otherwise the earliest item stays chosen; best < 0 accepts the first item
                // even at a negative level.
                if (best < 0 || level > bestLevel || (level == bestLevel && match && !bestMatch)) {
                    best = i;
                    bestLevel = level;
                    bestMatch = match;
                }
            }
            if (best >= 0) {
                Object item = this.items.elementAt(best);
                this.items.removeElementAt(best);
                this.levels.removeElementAt(best);
                return item;
            }
            long wait = 0L;
            // With no timeout, wait stays 0, which waits without limit.
            if (timeoutMs > 0 && (wait = end - System.currentTimeMillis()) <= 0) {
                return null;
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                // An interrupt ends the take with null.
                return null;
            }
        }
        return null;
    }

    /** Drops every item that compares equal to key. */
    public final synchronized void remove(Object key) {
        // Walks backwards so removals do not shift items not yet checked.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            Object item = this.items.elementAt(i);
            if (item instanceof ValueComparator && ((ValueComparator) item).compare(item, key) == 0) {
                this.items.removeElementAt(i);
                this.levels.removeElementAt(i);
            }
        }
    }

    public final synchronized void clear() {
        this.items.removeAllElements();
        this.levels.removeAllElements();
        // Waiting takes return null even if items are added later.
        release();
    }

    /** Wakes every waiting take, which then returns null. */
    public final synchronized void release() {
        this.generation++;
        notifyAll();
    }
}
