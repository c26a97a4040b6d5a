/*
 * Base for key-driven actions that carry a numeric id and a label. Subclasses supply the show,
 * select, hide and cancel callbacks and handleKey.
 */
package unnamed;

public abstract class KeyAction {

    private int id = -1;
    private String label;

    public KeyAction(int id) {
        // The label starts as null.
        this(id, null, 0);
    }

    public KeyAction(int id, String label, int opt) {
        this.id = id;
        this.label = label;
    }

    public final int getId() {
        return id;
    }

    public void setLabel(String nodeId) {
        this.label = nodeId;
    }

    public final String getLabel() {
        return this.label;
    }

    public abstract void onShow();

    public abstract void onSelect();

    public abstract void onHide();

    public abstract void onCancel();

    public abstract boolean handleKey(int i, int j);

}
