package unnamed;

/**
 * Receives the timers of Scheduler by their id.
 */
public interface Tickable {
    /**
     * Called on the Scheduler's Timer thread after the id has left the pending table, so the same
     * id may be scheduled again from here.
     */
    void onTick(int id);
}
