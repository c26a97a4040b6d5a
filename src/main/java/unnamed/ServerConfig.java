/*
 * Data holder for one server setting; both version bounds start at -1 until assigned.
 */
package unnamed;

public final class ServerConfig {
    public int id;
    public String name;
    public String value;
    public String host;
    public String path;
    public int minVersion;
    public int maxVersion;

    public ServerConfig() {
        this.minVersion = -1;
        this.maxVersion = -1;
    }
}
