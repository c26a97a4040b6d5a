/*
 * Holds one property name and its value, both null until set.
 */
package unnamed;

public final class Declaration {
    public String property = null;
    public String value = null;
    
    public Declaration() {
    }
}
