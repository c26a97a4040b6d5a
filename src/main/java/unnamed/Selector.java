package unnamed;

/**
 * Holds a selector name and specificity, with next able to reference another Selector.
 */
public final class Selector {
    public String name;
    public int specificity;
    public Selector next;

    public Selector() {
        super();
    }
    
    public Selector(String name, int specificity, int type) {
        this.name = name;
        this.specificity = specificity;
    }
}
