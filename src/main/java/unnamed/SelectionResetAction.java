/*
 * Key action with id 9 that steers the selection through the document listener with the same arrow
 * mapping as the end-point action. Showing or selecting sets mode -1 and resets the screen state.
 */
package unnamed;

final class SelectionResetAction extends KeyAction {

    private BrowserPage screen;

    SelectionResetAction(BrowserPage screen, int id) {
        super(9);
        this.screen = screen;
    }

    @Override
    public boolean handleKey(int i, int j) {
        // Unknown codes do not move the listener but still repaint and return true.
        switch (j) {
            case 1: // up
                BrowserPage.getDocument(screen).listener.movePreviousLine();
                break;
            case 2: // left
                BrowserPage.getDocument(screen).listener.movePrevious();
                break;
            case 5: // right
                BrowserPage.getDocument(screen).listener.moveNext();
                break;
            case 6: // down
                BrowserPage.getDocument(screen).listener.moveNextLine();
                break;
        }

        BrowserPage.repaintFromStatic(screen);
        return true;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
        // Showing leaves selection mode (mode -1).
        BrowserPage.getDocument(screen).listener.mode = -1;
        // Unlike onSelect, showing resets the state without repainting.
        BrowserPage.resetState(this.screen, 101);
    }

    @Override
    public void onSelect() {
        BrowserPage.getDocument(screen).listener.mode = -1;
        BrowserPage.resetState(this.screen, 101);
        BrowserPage.repaintFromStatic(screen);
    }

    @Override
    public void onCancel() {

    }
}
