/*
 * Key action with id 5. Select and cancel both delete a character on the screen, show and hide
 * both cancel input, and keys go to BrowserPage.handleKeyInput.
 */
package unnamed;

final class MenuAction extends KeyAction {

    private BrowserPage screen;

    MenuAction(BrowserPage screen, int id, String title, int opt) {
        super(5, title, opt);
        this.screen = screen;
    }

    @Override
    public void onSelect() {
        BrowserPage.deleteChar(this.screen);
    }

    @Override
    public void onCancel() {
        BrowserPage.deleteChar(this.screen);
    }

    @Override
    public void onShow() {
        BrowserPage.cancelInput(screen);
    }

    @Override
    public void onHide() {
        BrowserPage.cancelInput(screen);
    }

    @Override
    public boolean handleKey(int i, int j) {
        return BrowserPage.handleKeyInput(screen, i, j);
    }
}
