/*
 * Hosts learned from direct-WAP replies; HttpBridge matches them by suffix.
 */
package unnamed;

import java.util.Vector;

public final class WapUrlList {
    Vector urls = new Vector();
}
