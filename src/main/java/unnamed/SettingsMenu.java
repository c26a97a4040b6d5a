/*
 * Runs the settings and clear-history screens as one eagerly built singleton that is the
 * CommandListener for every form and alert it shows. showSettings builds the settings form once,
 * copies the current Settings values into its popup choices on each call and shows it. Save copies
 * the choices back into Settings, while Restore Defaults asks for confirmation before resetting
 * them. Both paths end in applySettings, which has the application apply the values and then saves
 * them. showClearHistory offers seven checkboxes, asks for confirmation on Clear, clears each
 * chosen store and reports with a short alert.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Settings Menu
 */
public final class SettingsMenu implements CommandListener {
    /**
     * Taken once, when the singleton is created during class initialization.
     */
    private MainController app = MainController.getInstance();
    private Form clearHistoryForm;
    private ChoiceGroup clearOptions;
    /**
     * Command types 1, 2 and 4 are the MIDP SCREEN, BACK and OK constants. ChoiceGroup type 4
     * below is a popup, and type 2 a multiple-choice list.
     */
    private Command clearCommand = new Command("Clear", 1, 1);
    private Command backCommand = new Command("Back", 2, 1);
    /**
     * Confirms the clear-history alert. confirmRestoreCommand is a separate object with the same
     * label, so commandAction tests each field to tell the two confirmations apart.
     */
    private Command okCommand = new Command("OK", 1, 1);
    private Command cancelCommand = new Command("Cancel", 2, 1);
    private Form settingsForm = null;
    private ChoiceGroup fontSizeGroup = null;
    private ChoiceGroup pageImageGroup = null;
    private ChoiceGroup linkPrefetchGroup = null;
    private ChoiceGroup shortcutGroup = null;
    private ChoiceGroup showUnderlineGroup = null;
    private ChoiceGroup cookiesGroup = null;
    private ChoiceGroup lineSpaceGroup = null;
    private ChoiceGroup clockGroup = null;
    private ChoiceGroup networkSpeedupGroup = null;
    private ChoiceGroup animationGroup = null;
    private ChoiceGroup autoCompleteGroup;
    private Command saveCommand = new Command("Save Settings", 4, 0);
    private Command restoreCommand = new Command("Restore Defaults", 4, 1);
    private Command backSettingsCommand = new Command("Back", 2, 0);
    private Command confirmRestoreCommand = new Command("OK", 1, 1);
    private Command cancelRestoreCommand = new Command("Cancel", 2, 1);

    /**
     * Created at class load, so getInstance never returns null.
     */
    private static SettingsMenu instance = new SettingsMenu();

    private SettingsMenu() {
    }

    public static SettingsMenu getInstance() {
        return instance;
    }

    /**
     * Load settings into components
     */
    private void loadSettings() {
        // The form and its groups are built on first use and reused; later calls only refresh the
        // selections.
        if (this.settingsForm == null) {
            this.settingsForm = new Form("Settings");

            this.fontSizeGroup = new ChoiceGroup("Font Size", 4, new String[]{"Small", "Medium", "Large"}, null);
            this.pageImageGroup = new ChoiceGroup("Page Image", 4,
                    new String[]{"No image", "Thumbnail", "Low Quality", "Standard", "High Quality"}, null);
            this.linkPrefetchGroup = new ChoiceGroup("Link Prefetching", 4, new String[]{"Open", "Close"}, null);
            this.shortcutGroup = new ChoiceGroup("Shortcut", 4, new String[]{"Classic", "Scroll Page"}, null);
            this.showUnderlineGroup = new ChoiceGroup("Show Underline", 4, new String[]{"Show", "Hide"}, null);
            this.cookiesGroup = new ChoiceGroup("Cookies", 4, new String[]{"Enable", "Disable"}, null);
            this.lineSpaceGroup = new ChoiceGroup("Line Space", 4, new String[]{"2", "3", "4", "5"}, null);
            this.clockGroup = new ChoiceGroup("Clock", 4, new String[]{"Show", "Hide"}, null);
            this.networkSpeedupGroup = new ChoiceGroup("Network Speed-up", 4, new String[]{"Open", "Close"}, null);
            this.animationGroup = new ChoiceGroup("Animation ", 4, new String[]{"Enable", "Disable"}, null);
            this.autoCompleteGroup = new ChoiceGroup("Auto-complete", 4, new String[]{"Open", "Close"}, null);

            // Append order sets the on-screen order, which differs from the order the groups are
            // created in.
            this.settingsForm.append(this.fontSizeGroup);
            this.settingsForm.append(this.lineSpaceGroup);
            this.settingsForm.append(this.showUnderlineGroup);
            this.settingsForm.append(this.pageImageGroup);
            this.settingsForm.append(this.clockGroup);
            this.settingsForm.append(this.shortcutGroup);
            this.settingsForm.append(this.cookiesGroup);
            this.settingsForm.append(this.autoCompleteGroup);
            this.settingsForm.append(this.linkPrefetchGroup);
            this.settingsForm.append(this.networkSpeedupGroup);
            this.settingsForm.append(this.animationGroup);

            this.settingsForm.addCommand(this.saveCommand);
            this.settingsForm.addCommand(this.restoreCommand);
            this.settingsForm.addCommand(this.backSettingsCommand);

            this.settingsForm.setCommandListener(this);
        }

        Settings settings = Settings.getInstance();

        // Font size values follow javax.microedition.lcdui.Font: small 8, medium 0, large 16
        if (settings.fontSize == 8) {
            this.fontSizeGroup.setSelectedIndex(0, true);
        } else if (settings.fontSize == 0) {
            this.fontSizeGroup.setSelectedIndex(1, true);
        } else if (settings.fontSize == 16) {
            this.fontSizeGroup.setSelectedIndex(2, true);
        }

        // Assumes pageImageQuality is 0 to 4, one per label; a value outside that range would fail
        // in setSelectedIndex.
        this.pageImageGroup.setSelectedIndex(settings.pageImageQuality, true);
        // In each two-option group, index 0 is the first label (Open, Show, Enable, Classic) and
        // stands for true, and index 1 stands for false.
        this.linkPrefetchGroup.setSelectedIndex(settings.linkPrefetch ? 0 : 1, true);
        // Shortcut reflects settings.isLoaded() and Clock reflects UiKit.getEnabled(); Save writes
        // them back through setLoaded and setEnabled.
        this.shortcutGroup.setSelectedIndex(settings.isLoaded() ? 0 : 1, true);
        this.clockGroup.setSelectedIndex(UiKit.getEnabled() ? 0 : 1, true);
        this.cookiesGroup.setSelectedIndex(settings.cookiesEnabled ? 0 : 1, true);
        this.showUnderlineGroup.setSelectedIndex(settings.showUnderline ? 0 : 1, true);
        this.networkSpeedupGroup.setSelectedIndex(settings.networkSpeedup ? 0 : 1, true);
        this.autoCompleteGroup.setSelectedIndex(settings.autoComplete ? 0 : 1, true);
        this.animationGroup.setSelectedIndex(settings.animation ? 0 : 1, true);

        // Line spacing is stored as 2 to 5 and shown as index 0 to 3, for example lineSpacing 4
        // selects "4" at index 2; out-of-range values keep the old selection.
        if (settings.lineSpacing < 6 && settings.lineSpacing > 1)
            this.lineSpaceGroup.setSelectedIndex(settings.lineSpacing - 2, true);
    }

    /**
     * Show settings screen
     */
    public final void showSettings() {
        loadSettings();
        this.app.screenManager.showScreen(this.settingsForm, true);
    }

    /**
     * Show clear history screen
     */
    public final void showClearHistory() {
        // Built once on first use and reused, like the settings form.
        if (this.clearHistoryForm == null) {
            this.clearHistoryForm = new Form("Clear History");
            this.clearOptions = new ChoiceGroup("", 2);
            this.clearOptions.append("History", null);
            this.clearOptions.append("Page Cache", null);
            this.clearOptions.append("Most Visited", null);
            this.clearOptions.append("Input History", null);
            this.clearOptions.append("Cookies", null);
            this.clearOptions.append("Bookmarks", null);
            this.clearOptions.append("Auto-complete", null);
            this.clearHistoryForm.append(this.clearOptions);
            this.clearHistoryForm.addCommand(this.clearCommand);
            this.clearHistoryForm.addCommand(this.backCommand);
            this.clearHistoryForm.setCommandListener(this);
        }
        if (this.clearOptions != null) {
            // Resets the checkboxes on every showing: the first four (History, Page Cache, Most
            // Visited, Input History) on, the last three off. The array's seven entries match the
            // seven options appended above.
            this.clearOptions.setSelectedFlags(new boolean[]{true, true, true, true, false, false, false});
        }
        this.app.screenManager.showScreen(this.clearHistoryForm, false);
    }

    /**
     * Handle commands
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Clear only asks for confirmation. The clearing happens under okCommand, which the alert
        // delivers back to this method.
        if (command.equals(this.clearCommand)) {
            Alert alertDialog = new Alert("");
            alertDialog.setString("Do you want to clear cache data? ");
            alertDialog.addCommand(this.okCommand);
            alertDialog.addCommand(this.cancelCommand);
            alertDialog.setCommandListener(this);
            this.app.screenManager.showAlert(alertDialog);
        } else if (command.equals(this.okCommand)) {
            // Each flag index is the option's position in showClearHistory: 0 History, 1 Page
            // Cache, 2 Most Visited, 3 Input History, 4 Cookies, 5 Bookmarks, 6 Auto-complete.
            boolean[] selectedFlags = new boolean[this.clearOptions.size()];
            this.clearOptions.getSelectedFlags(selectedFlags);
            boolean cleared = false;

            if (selectedFlags[0]) {
                HistoryScreen.clearHistory();
                cleared = true;
            }
            if (selectedFlags[1]) {
                Browser.clearPageCache();
            }
            if (selectedFlags[2]) {
                DownloadHistory.clearEntries();
                cleared = true;
            }
            if (selectedFlags[3]) {
                UrlInputScreen.openStart();
            }
            if (selectedFlags[4]) {
                Browser.clearCookies();
            }
            if (selectedFlags[5]) {
                BookmarkScreen.clearBookmarksAll();
            }
            if (selectedFlags[6]) {
                BookmarkScreen.clearAccounts();
            }

            // refreshFirstPage runs only when History or Most Visited was cleared (flags 0 or 2).
            if (cleared) {
                this.app.refreshFirstPage();
            }

            // Leaves the clear-history form before the 2-second notice is shown.
            this.app.screenManager.restoreScreen();

            Alert alertDialog = new Alert("");
            alertDialog.setString("Cache data cleared. ");
            alertDialog.setTimeout(2000);
            this.app.screenManager.showAlert(alertDialog);
        } else if (command.equals(this.backCommand)) {
            this.app.screenManager.restoreScreen();
        } else if (command.equals(this.saveCommand)) {
            Settings settings = Settings.getInstance();
            // The font index maps back to the stored sizes noted in loadSettings: 0 to 8, 1 to 0,
            // 2 to 16; any other index leaves fontSize as it was.
            int fontIndex = this.fontSizeGroup.getSelectedIndex();

            if (fontIndex == 0) {
                settings.fontSize = 8;
            } else if (fontIndex == 1) {
                settings.fontSize = 0;
            } else if (fontIndex == 2) {
                settings.fontSize = 16;
            }

            settings.pageImageQuality = (byte) this.pageImageGroup.getSelectedIndex();
            settings.linkPrefetch = this.linkPrefetchGroup.getSelectedIndex() == 0;
            // The Shortcut choice is stored before KeyHandler.loadBindings runs, so the bindings
            // are reloaded after it changes.
            Settings.getInstance().setLoaded(this.shortcutGroup.getSelectedIndex() == 0);
            KeyHandler.loadBindings();
            UiKit.setEnabled(this.clockGroup.getSelectedIndex() == 0);
            settings.cookiesEnabled = this.cookiesGroup.getSelectedIndex() == 0;
            settings.showUnderline = this.showUnderlineGroup.getSelectedIndex() == 0;
            // Index plus 2, so index 3 stores spacing 5, the reverse of loadSettings.
            settings.lineSpacing = (short) (this.lineSpaceGroup.getSelectedIndex() + 2);
            settings.networkSpeedup = this.networkSpeedupGroup.getSelectedIndex() == 0;
            settings.animation = this.animationGroup.getSelectedIndex() == 0;
            settings.autoComplete = this.autoCompleteGroup.getSelectedIndex() == 0;

            // Values are applied and saved before the form is closed.
            applySettings();
            this.app.screenManager.restoreScreen();
        } else if (command.equals(this.confirmRestoreCommand)) {
            // Reset, the key binding reload and apply-and-save run in the same order as under
            // Save.
            Settings.getInstance().resetDefaults();
            KeyHandler.loadBindings();
            applySettings();
            this.app.screenManager.restoreScreen();
            // Refills the settings form's choices with the defaults, so the next view of that form
            // matches Settings.
            loadSettings();
        } else if (command.equals(this.cancelRestoreCommand)) {
            this.app.screenManager.restoreScreen();
        } else if (command.equals(this.restoreCommand)) {
            // A new confirmation form is built each time, and its answer comes back here through
            // confirmRestoreCommand or cancelRestoreCommand.
            Form confirmForm = new Form("");
            confirmForm.append("Are you sure you want to restore all default settings? ");
            confirmForm.addCommand(this.confirmRestoreCommand);
            confirmForm.addCommand(this.cancelRestoreCommand);
            confirmForm.setCommandListener(this);
            this.app.screenManager.showScreen(confirmForm, true);
        } else if (command.equals(this.backSettingsCommand)) {
            this.app.screenManager.restoreScreen();
        } else if (command.equals(this.cancelCommand)) {
            // Cancel on the clear-history alert shows the clear-history form again with its
            // checkboxes as the user left them.
            this.app.screenManager.showScreen(this.clearHistoryForm, false);
        }
    }

    /**
     * Apply settings
     */
    public final void applySettings() {
        // The application applies the settings first; Settings then stores them.
        this.app.applySettings();
        Settings.getInstance().saveSettings();
    }
}
