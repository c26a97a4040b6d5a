package unnamed;

/**
 * Rules (a style sheet) a Download applies to each node CodeWalker walks; released with the page.
 */
public interface Loader {
    /**
     * Called for each node the walker visits.
     */
    void handleNode(Node node);

    /**
     * The rules are no longer applied after this call.
     */
    void release();
}
