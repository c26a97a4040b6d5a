/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.Registry, which no registry serves.
 * The emulated device has no content handlers, so invoke always fails, as it does on a device without one.
 */
package javax.microedition.content;

import java.io.IOException;

public class Registry {
    private static final Registry INSTANCE = new Registry();

    public static Registry getRegistry(String classname) {
        return INSTANCE;
    }

    public boolean invoke(Invocation inv) throws IOException {
        throw new IOException("no content handler for " + inv.url);
    }
}
