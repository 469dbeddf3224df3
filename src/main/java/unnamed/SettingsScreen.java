/*
 * Form for editing the sync server host. It is filled from the AppConfig singleton, and on Ok the
 * typed host is written back and saved to the record store. Every command and every edit counts as
 * user activity for the idle lock in AppManager.
 */
package unnamed;

import de.elsato.safe.Safe;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/** The settings form: the host of the sync server. */
public final class SettingsScreen extends Form implements CommandListener, ItemStateListener {
    private final Safe safe;
    private final TextField hostField;
    private final Command okCommand = new Command("Ok", Command.OK, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);

    public SettingsScreen(Safe safe) {
        super("Safe - Settings");
        this.safe = safe;
        // Starts with the stored host, which is empty when none was saved; input is capped at 255
        // characters.
        hostField = new TextField("Sync server host:", AppConfig.getInstance().host, 255, TextField.ANY);
        append(hostField);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public void commandAction(Command com, Displayable disp) {
        safe.appManager.registerActivity();
        // showList runs for both commands before any saving; Back returns without touching the
        // settings.
        safe.showList();
        if (com == okCommand) {
            AppConfig ac = AppConfig.getInstance();
            // The host is changed in memory before save, so it stays changed for this run even if
            // writing to the record store fails.
            ac.host = hostField.getString();
            try {
                ac.save();
            } catch (Exception e) {
                Alert errorAlert = new Alert("Safe - Error",
                        "Problem with writing the settings." + e.getMessage() + "...",
                        null, AlertType.ERROR);
                errorAlert.setTimeout(Alert.FOREVER);
                safe.showAlert(errorAlert);
            }
        }
    }

    /**
     * Typing in the field resets the idle timer, so a long edit does not lock the safe.
     */
    public void itemStateChanged(Item item) {
        safe.appManager.registerActivity();
    }
}
