/*
 * Key action with id 6 that applies its label to a focused input field and refreshes the screen.
 * It never consumes keys.
 */
package unnamed;

final class UrlInputAction extends KeyAction {

    private BrowserPage screen;

    UrlInputAction(BrowserPage screen, int id) {
        super(6);
        this.screen = screen;
    }

    @Override
    public void onSelect() {
        BrowserPage.resetState(this.screen, 101);
        BrowserPage.repaintFromStatic(screen);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void setLabel(String label) {
        super.setLabel(label);
        // Setting a label calls onShow at once, so the new value reaches the focused field right
        // away.
        onShow();
    }

    @Override
    public void onShow() {
        String label = getLabel();

        InputField textField;
        // A field is updated only when a document exists and its focused node is an InputField
        // whose inputType is 10. The label is copied into value, its parent path into accept and
        // its file name into fileName.
        if (BrowserPage.getDocument(screen) != null
                && BrowserPage.getDocument(screen).focusedNode instanceof InputField
                && (textField = (InputField) BrowserPage.getDocument(screen).focusedNode).inputType == 10) {
            textField.value = label;
            textField.accept = FileUtil.getParentPath(label);
            textField.fileName = FileUtil.getFileName(label);
        }

        // The screen state is reset and marked changed whether or not a field was updated.
        BrowserPage.resetState(this.screen, 101);
        BrowserPage.markChangedStatic(screen);
    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean handleKey(int i, int j) {
        return false;
    }
}
