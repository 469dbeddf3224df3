/*
 * Test helper that runs Safe in the headless MicroEmulator and acts on its screens. start launches
 * the MIDlet and remembers the instance. The waiting helpers poll the current Displayable every 20
 * ms until a title or alert text matches or a deadline passes. press, type and open, and the flows
 * create, login and add built on them, fill forms and fire commands through the emulator's
 * display. Record stores persist between starts in files under user.home until wipe removes them.
 */
package de.elsato.safe;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.Base64Codec;

/** Drives Safe on MicroEmulator's device as a user would: reads the screen, types, presses commands. */
public final class Device {
    private static Safe safe;

    private Device() {
    }

    /** Deletes the record stores and the files that the emulator keeps under user.home. */
    public static void wipe() {
        // Removing the emulator's folder means the next start finds none of the record stores kept
        // there.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a non-empty
     * directory. listFiles gives null for a plain or missing file, which ends the recursion.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Starts Safe in the headless emulator, with the record stores in files under user.home. */
    public static Safe start() {
        // The options select file-backed record stores and the named file system implementation;
        // the last argument is the MIDlet class to run.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem", "de.elsato.safe.Safe"});
        // Polls for up to 10 seconds. The check against the saved instance makes a restart wait
        // for a new Safe rather than return the old one, and a non-null screen shows the MIDlet
        // has displayed something.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause()) {
            if (MIDletBridge.getCurrentMIDlet() instanceof Safe && MIDletBridge.getCurrentMIDlet() != safe
                    && screen() != null) {
                safe = (Safe) MIDletBridge.getCurrentMIDlet();
                return safe;
            }
        }
        throw new AssertionError("Safe did not start");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable screen() {
        return display().getCurrent();
    }

    /**
     * An interrupt becomes an AssertionError, so a test can't carry on past a broken wait.
     */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the screen has the title, or the alert the text; returns that screen. */
    public static Displayable waitFor(String text) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause()) {
            Displayable d = screen();
            // Alerts match by prefix because error texts append exception messages; other screens
            // need the exact title, so "Safe" does not match "Safe - Settings".
            if (d instanceof Alert ? textOf(d).startsWith(text) : text.equals(textOf(d))) {
                return d;
            }
        }
        // fail throws AssertionError, so the null return is never reached.
        fail("expected \"" + text + "\", shown \"" + textOf(screen()) + "\"");
        return null;
    }

    private static String textOf(Displayable d) {
        return d instanceof Alert ? ((Alert) d).getString() : d.getTitle();
    }

    /** Presses the command with the label, waiting until the screen shows it. */
    public static void press(String label) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pause()) {
            Displayable d = screen();
            // For an alert, "Done" fires Alert.DISMISS_COMMAND directly instead of looking up a
            // command with that label.
            if (d instanceof Alert && label.equals("Done")) {
                display().commandAction(Alert.DISMISS_COMMAND, d);
                return;
            }
            // The lookup is repeated on each poll, so the helper waits for a screen change to
            // bring the command.
            Command c = command(label);
            if (c != null) {
                display().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + textOf(screen()));
    }

    public static Command command(String label) {
        // The first command on the current UI with that label wins; null means none is shown yet.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    public static TextField field(String label) {
        // Casts the current screen to Form, so calling this on a List or an Alert throws
        // ClassCastException.
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no field " + label + " on " + form.getTitle());
    }

    /** The first choice group of the form on the screen. */
    public static ChoiceGroup choice() {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                return (ChoiceGroup) form.get(i);
            }
        }
        throw new AssertionError("no choice on " + form.getTitle());
    }

    public static void type(String label, String text) {
        // MIDP does not call the ItemStateListener for changes made by the application, so typing
        // here registers no activity with the idle lock.
        field(label).setString(text);
    }

    public static String[] entries() {
        // Waits for the main list first; the cast assumes the screen titled "Safe" is a List.
        List list = (List) waitFor("Safe");
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.getString(i);
        }
        return names;
    }

    /** Selects the entry with the title in the list. */
    public static void open(String title) {
        String[] names = entries();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(title)) {
                List list = (List) screen();
                // Selecting the item and then firing SELECT_COMMAND does what a user's choice
                // would.
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + title);
    }

    /** The Base64 of a text encrypted as Safe stores it under the root password. */
    public static String encrypted(String password, String text) throws Exception {
        // getDeclaredMethod needs the exact parameter types (byte[], String), so a changed
        // signature fails with NoSuchMethodException; the key argument is the Base64 of the
        // password's default-charset bytes.
        Method encrypt = Safe.class.getDeclaredMethod("encrypt", byte[].class, String.class);
        encrypt.setAccessible(true);
        return new String(Base64Codec.encode((byte[]) encrypt.invoke(null, Base64Codec.encode(password.getBytes()), text)));
    }

    /** First start: the new root password, twice; ends on the empty list. */
    public static void create(String password) {
        // The same password goes into both fields; waiting for "Safe" confirms the list came up.
        waitFor("Safe - Welcome");
        type("New root password:", password);
        type("Verify root password:", password);
        press("Ok");
        waitFor("Safe");
    }

    /**
     * Returns right after pressing Ok; callers wait for the next screen themselves.
     */
    public static void login(String password) {
        waitFor("Safe - Password");
        type("Enter root password:", password);
        press("Ok");
    }

    /**
     * Like login, this does not wait for the new entry to appear in the list.
     */
    public static void add(String title, String content) {
        waitFor("Safe");
        press("New");
        waitFor("Safe - New Entry");
        type("Title:", title);
        type("Content:", content);
        press("Ok");
    }
}
