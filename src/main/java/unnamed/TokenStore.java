package unnamed;

public class TokenStore {
    RecordCache store;

    private Callback listener;

    public TokenStore(Callback param) {
        // Entries are kept in an RmsRecordCache under the name CC1.
        store = new RmsRecordCache("CC1");
        listener = null;
        listener = param;
    }

    /**
     * Returns null when the name is unknown or its token was already taken. A token not marked
     * running is cleared on read, so it is handed out once.
     */
    public final String take(String name) {
        String token = null;

        Entry entry;
        if ((entry = (Entry)store.get(name)) != null) {
            // Entry existe.
            token = entry.token;
            if (!entry.running) {
                // Token no está running.
                entry.token = null;
            }
        }

        return token;
    }

    /**
     * Pone un nuevo (nombre, atributo, token) en el store. El token queda
     * en estado no running.
     * @param mqName nombre de la entrada.
     * @param tokenAttributeName nombre del atributo de donde se lee el token
     * @param token valor del token
     */

    public final Entry put(String mqName, String tokenAttributeName, String token) {
        if (listener != null) {
            // The listener gets the store size as read before this entry is added.
            listener.selectItem(store.getSize());
        }

        Entry entry = new Entry();
        entry.attributeName = tokenAttributeName;
        entry.token = token;
        entry.running = false;

        store.put(mqName, tokenAttributeName, entry);

        return entry;
    }

    public final boolean matches(String mqName, String tokenAttributeValue) {
        return store.addToGroup(mqName, tokenAttributeValue);
    }

    public final boolean remove(String mqName) {
        return store.contains(mqName);
    }

    private TokenStore() {
    }

}
