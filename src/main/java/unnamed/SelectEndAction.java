/*
 * Key action with id 8 for choosing the end point of a text selection through the document
 * listener. Arrow codes move the listener, and selecting sets its mode to -1 and repaints.
 */
package unnamed;

final class SelectEndAction extends KeyAction {

    private BrowserPage screen;

    SelectEndAction(BrowserPage screen, int id) {
        super(8);
        this.screen = screen;
    }

    @Override
    public boolean handleKey(int i, int j) {
        // Codes 1 and 6 move by line, while 2 and 5 move one step. Any code, including unknown
        // ones, still repaints and is consumed.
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
        // The listener is finished before the prompt appears for 2000 ms and the selection page is
        // shown.
        BrowserPage.getDocument(screen).listener.finish();
        GameCanvas.getInstance().showMessageAt("Specify end point", 2000L, -1, -1, true);
        screen.showSelectPage();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onSelect() {
        // Mode -1 ends the selection.
        BrowserPage.getDocument(screen).listener.mode = -1;
        BrowserPage.resetState(this.screen, 101);
        BrowserPage.repaintFromStatic(screen);
    }
}
