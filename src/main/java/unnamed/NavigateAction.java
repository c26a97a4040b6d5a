/*
 * Key action with id 7 that moves speed-dial snapshots. Showing resets the dials and selecting
 * commits them, and both then reset the screen state to 101.
 */
package unnamed;

final class NavigateAction extends KeyAction {

    private BrowserPage screen;

    NavigateAction(BrowserPage screen, int id) {
        super(7);
        this.screen = screen;
    }

    @Override
    public boolean handleKey(int i, int j) {
        // Direction codes 1, 2, 5 and 6 swap the current page's snapshot in that direction and
        // consume the key. Any other code returns false.
        switch (j) {
            case 2: // left
            case 5: // right
            case 1: // up
            case 6: // down
                MenuItem page = screen.getPage();
                screen.swapSnapshot(page.index, j);
                return true;
        }
        return false;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
        SpeedDialScreen.resetDials();
        BrowserPage.resetState(screen, 101);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSelect() {
        SpeedDialScreen.commitDials();
        BrowserPage.resetState(screen, 101);
    }
}
