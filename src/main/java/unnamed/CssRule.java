/*
 * Holds a selector, its declarations and a priority; CssStyle.applyDeclarations applies the
 * declarations at that priority.
 */
package unnamed;

public final class CssRule {
    public Selector selector;
    public Declarations declarations;
    public short priority;

    public CssRule() {
    }
    
    public CssRule(Selector selector, Declarations declarations, short priority) {
        this.selector = selector;
        this.declarations = declarations;
        this.priority = priority;
    }
}
