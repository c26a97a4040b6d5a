/*
 * Key action for a choice control that keeps the id it is given. settings.multiple picks between
 * the multi-select and single-select helpers on BrowserPage.
 */
package unnamed;

final class SelectAction extends KeyAction {

    private BrowserPage screen;
    private final TextItem settings;
    private final PageView response;

    SelectAction(BrowserPage screen, int id, TextItem settings, PageView response) {
        super(id);
        this.screen = screen;
        this.settings = settings;
        this.response = response;
    }

    @Override
    public void onSelect() {
        if (settings.multiple) {
            BrowserPage.resetSelection(this.screen);
        } else {
            BrowserPage.resetScrollSelection(this.screen);
        }
    }

    @Override
    public void onCancel() {
        // Cancelling resets the selection exactly as selecting does.
        onSelect();
    }

    @Override
    public void onShow() {
        if (settings.multiple) {
            BrowserPage.selectFirstChoice(this.screen);
        } else {
            // Single-select uses selectPrevChoice on both show and hide.
            BrowserPage.selectPrevChoice(this.screen);
        }
    }

    @Override
    public void onHide() {
        if (settings.multiple) {
            BrowserPage.selectNextChoice(this.screen);
        } else {
            BrowserPage.selectPrevChoice(this.screen);
        }
    }

    @Override
    public boolean handleKey(int i, int j) {
        // On a special node the key moves the choice. Otherwise the screen state is reset to 101,
        // the screen is made scrollable again and the key is consumed.
        if (response.isOnSpecialNode()) {
            return BrowserPage.moveChoice(screen, i, j);
        } else {
            BrowserPage.resetState(this.screen, 101);
            screen.setScrollable(true);
            return true;
        }
    }
}
