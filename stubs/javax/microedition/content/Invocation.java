/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.Invocation, which no registry serves.
 * Only the members this program calls.
 */
package javax.microedition.content;

public class Invocation {
    final String url;

    public Invocation(String url) {
        this.url = url;
    }
}
