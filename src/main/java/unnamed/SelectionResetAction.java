package unnamed;

final class SelectionResetAction extends KeyAction {

    private BrowserPage screen;

    SelectionResetAction(BrowserPage screen, int id) {
        // Id 9 is fixed; the id argument is ignored.
        super(9);
        this.screen = screen;
    }

    @Override
    public boolean handleKey(int i, int j) {
        switch (j) {
            case 1: // up
                BrowserPage.getDocument(screen).listener.moveUp();
                break;
            case 2: // left
                BrowserPage.getDocument(screen).listener.moveLeft();
                break;
            case 5: // right
                BrowserPage.getDocument(screen).listener.moveRight();
                break;
            case 6: // down
                BrowserPage.getDocument(screen).listener.moveDown();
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
        // Showing clears any anchor, so each selection starts fresh.
        BrowserPage.getDocument(screen).listener.anchor = -1;
        BrowserPage.resetState(this.screen, 101);
    }

    @Override
    public void onSelect() {
        BrowserPage.getDocument(screen).listener.anchor = -1;
        BrowserPage.resetState(this.screen, 101);
        BrowserPage.repaintFromStatic(screen);
    }

    @Override
    public void onCancel() {

    }
}
