/*
 * Runs a MIDlet that keeps titled text entries in the RMS store "safe", with title and content
 * encrypted under a key derived from a root password whose digest is the single record of the
 * store "md5". startApp shows a password form, and commandAction, the one listener for all
 * screens, compares each pressed Command by identity with the fields set when its screen was
 * built. Once the password checks out, masterPassword is set and refreshList reads, decrypts,
 * filters and sorts the records into entryList, with the parallel recordIds array mapping a list
 * index back to a record id. Edits and deletes remove a record and add it again rather than update
 * it in place, so an entry's record id changes after each change.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppManager;
import unnamed.BlockCipherEngine;
import unnamed.BufferedCipher;
import unnamed.Base64Codec;
import unnamed.BusyIndicator;
import unnamed.CbcBlockCipher;
import unnamed.CipherException;
import unnamed.KeyParameter;
import unnamed.Digest;
import unnamed.ExportThread;
import unnamed.Features;
import unnamed.HashDigest;
import unnamed.ImportThread;
import unnamed.PaddedBlockCipher;
import unnamed.RecordEntry;
import unnamed.SettingsScreen;
import unnamed.SyncThread;

/**
 * Main class of Safe that handles GUI stuff, and cares about the Button Handler.
 */
public class Safe extends MIDlet implements CommandListener, ItemStateListener  {
	/**
	 * Created in the constructor with this MIDlet and told of user activity on each command and
	 * each item change.
	 */
	public AppManager appManager;
	public Display display = Display.getDisplay(this);
	
	// General LIST Gui
	private Command exitCommand;
	/**
	 * Commands of the main list are created again by each refreshList call, so only the instances
	 * on the latest list match in commandAction.
	 */
	private Command newEntryCommand;
	private Command deleteCommand;
	private Command importExportCommand;
	private Command synchronizeCommand;
	private Command settingsCommand;
	// Singleton MD5 Gui
	private TextField rootPasswordField;
	private Command changePasswordCommand;
	private TextField newPasswordField;
	private TextField verifyPasswordField;
	/**
	 * Shared by the unlock form and the first-run form; commandAction tells the two apart by
	 * whether rootPasswordHash is still null.
	 */
	private Command okCommand;
	private Command cancelChangePasswordCommand;
	private Command saveChangePasswordCommand;
	private TextField currentPasswordField;
	// New EntryGui
	private TextField titleField;
	private TextField contentField;
	private Command cancelEntryCommand;
	private Command saveNewEntryCommand;
	// Display Entry Gui
	private List entryList;
	private Command backEntryCommand;
	private Command modifyCommand;
	// Delete Entry Gui
	private Command confirmDeleteCommand;
	// Import/Export Gui
	private ChoiceGroup actionChoice;
	private Command runImportExportCommand;
	private Command backImportExportCommand;
	private ChoiceGroup importLocations;
	private TextField importPathField;
	private TextField exportPathField;
	private Command runExportCommand;
	private Command runImportCommand;
	private Command cancelExportCommand;
	private Command cancelImportCommand;
	private ChoiceGroup exportLocations;

	/**
	 * Entry last opened through List.SELECT_COMMAND; modifyCommand writes the form's fields back
	 * into it and stores it again.
	 */
	private RecordEntry selectedEntry;
	/**
	 * Plain root password, set only after a successful check; refreshList, loadEntry and saveEntry
	 * derive the cipher key from it, so they depend on it being set first.
	 */
	private String masterPassword;
	/**
	 * Base64 text of the digest of the root password; null until showPasswordForm reads it from
	 * the md5 store or the first-run form creates it.
	 */
	public String rootPasswordHash;
	/**
	 * Record ids in the same order as the items of entryList, so
	 * recordIds[entryList.getSelectedIndex()] gives the record behind the selection.
	 */
	private int[] recordIds;

	public Safe() {
		super();
		appManager = new AppManager(this);
		appManager.registerActivity();
	}

	/**
	 * Runs the text's bytes through a padded CBC chain over BlockCipherEngine in encrypt mode with
	 * the given key bytes and returns the whole output buffer. getOutputSize sizes the buffer for
	 * the padded length, processBytes writes the full blocks it can, and doFinal writes the rest
	 * with padding from offset wrote. If doFinal throws, the error is printed and the buffer is
	 * returned as it stands.
	 */
	private static byte[] encrypt(byte[] key, String textToEncrypt) {
		byte[] text = textToEncrypt.getBytes();
		BufferedCipher cipher = new PaddedBlockCipher(new CbcBlockCipher(new BlockCipherEngine()));
		cipher.init(true, new KeyParameter(key));
		byte[] out = new byte[cipher.getOutputSize(text.length)];
		int wrote = cipher.processBytes(text, 0, text.length, out, 0);
		try {
			cipher.doFinal(out, wrote);
		}
		catch (CipherException ce) {
			System.out.println("Exception: "+ce.toString());
			ce.printStackTrace();
		}
		return out;
	}

	/**
	 * Mirror of encrypt with the same cipher chain in decrypt mode. The buffer is sized by
	 * getOutputSize, but only wrote bytes become the String, where wrote adds the count doFinal
	 * reports after padding is removed, so the unused tail of the buffer is not part of the
	 * result.
	 */
	private static String decrypt(byte[] key, byte[] text) {
		BufferedCipher cipher = new PaddedBlockCipher(new CbcBlockCipher(new BlockCipherEngine()));
		cipher.init(false, new KeyParameter(key));
		byte[] out = new byte[cipher.getOutputSize(text.length)];
		int wrote = cipher.processBytes(text, 0, text.length, out, 0);
		try {
			wrote += cipher.doFinal(out, wrote);
		}
		catch (CipherException ce) {
			System.out.println("Exception: "+ce.toString());
			ce.printStackTrace();
		}
		return new String(out, 0, wrote);
	}

	public void startApp() {
		showPasswordForm();
	}

	/**
	 * Picks the first screen from the record count of the md5 store: one record means a root
	 * password exists, so its hash is read and the unlock form shown; zero means first run, so a
	 * form with new and verify fields is shown. For any other count neither branch runs and the
	 * current screen stays. Opening with create true makes the store on first run.
	 */
	private void showPasswordForm() {
		try {
			// Read the md5 hash of the root password from the md5 record store.
			RecordStore databaseMd5 = RecordStore.openRecordStore("md5", true);
			// Record 1 is read because the first record added to a new store gets id 1; the
			// password change flow later overwrites that same id.
			if (databaseMd5.getNumRecords() == 1) {
				ByteArrayInputStream is = new ByteArrayInputStream(databaseMd5.getRecord(1));
				DataInputStream dis = new DataInputStream(is);
				rootPasswordHash = dis.readUTF();
				final Form passwordForm = new Form("Safe - Password");
				rootPasswordField = new TextField("Enter root password:", null, 1024, TextField.PASSWORD);
				passwordForm.append(rootPasswordField);

				okCommand = new Command("Ok", Command.OK, 1);
				changePasswordCommand = new Command("Change root password", Command.SCREEN, 2);
				passwordForm.addCommand(okCommand);
				passwordForm.addCommand(changePasswordCommand);
				passwordForm.setCommandListener(this);
				passwordForm.setItemStateListener(this);

				display.setCurrent(passwordForm);
			}
			if (databaseMd5.getNumRecords() == 0) {
				final Form createPasswordForm = new Form("Safe - Welcome");
				StringItem welcomeString = new StringItem("Welcome:", "Please enter your new root password - please don't forget it!");
				newPasswordField = new TextField("New root password:", null, 1024, TextField.PASSWORD);
				verifyPasswordField = new TextField("Verify root password:", null, 1024, TextField.PASSWORD);
				createPasswordForm.append(welcomeString);
				createPasswordForm.append(newPasswordField);
				createPasswordForm.append(verifyPasswordField);
				okCommand = new Command("Ok", Command.OK, 1);
				createPasswordForm.addCommand(okCommand);
				createPasswordForm.setCommandListener(this);
				createPasswordForm.setItemStateListener(this);

				display.setCurrent(createPasswordForm);
			}
			databaseMd5.closeRecordStore();
		}
		catch(Exception e) {
			// Any failure here, including a first record that does not hold a readable UTF string,
			// ends in an error alert with no screen given to return to.
			System.out.println("Error in MD5: " + e.toString());
			Alert errorAlert = new Alert("Safe - Error", "MD5 error",
					null, AlertType.ERROR);
			errorAlert.setTimeout(Alert.FOREVER);
			display.setCurrent(errorAlert);
		}
	}

	/**
	 * Rebuilds entryList from scratch: each record of the safe store is decrypted with the key
	 * from masterPassword, records with deleted set are dropped, and the rest are sorted by title
	 * with their ids kept alongside. Commands follow, Delete only when the list has items, with
	 * priorities counting up. Example: with items, sync enabled and import/export off, Delete gets
	 * 1, Synchronize 2 and Settings 3.
	 */
	public final void refreshList() {
		// Create the main list
		entryList = new List("Safe", List.IMPLICIT);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		newEntryCommand = new Command("New", Command.SCREEN, 1);
		entryList.addCommand(exitCommand);
		entryList.addCommand(newEntryCommand);

		// Now populate the list with data stored in database
		try {
			// Open databases, create if necessary
			RecordStore database = RecordStore.openRecordStore("safe", true);
			// A null filter and comparator with keepUpdated false yield each record once, in an
			// order the store chooses; the order shown comes from the sort below.
			RecordEnumeration re = database.enumerateRecords(null, null, false);
			String[] names = new String[0];
			int[] ids = new int[0];
			// Arrays are sized to the full record count, deleted entries included; count tracks
			// how many slots hold live entries.
			if (re.numRecords() > 0) {
				ids = new int[re.numRecords()];
				names = new String[re.numRecords()];
			}
			int count = 0;
			while (re.hasNextElement()) {
				int actId = re.nextRecordId();
				ByteArrayInputStream is = new ByteArrayInputStream(database.getRecord(actId));
				DataInputStream dis = new DataInputStream(is);
				// The layout read here must match saveEntry: Base64 text of the encrypted title,
				// the same for content, three longs for creation, modified and synchronized time,
				// then the deleted flag.
				RecordEntry entry = new RecordEntry(
						decrypt(Base64Codec.encode(masterPassword.getBytes()), Base64Codec.decode(dis.readUTF())),
						decrypt(Base64Codec.encode(masterPassword.getBytes()), Base64Codec.decode(dis.readUTF())),
						dis.readLong(),
						dis.readLong(),
						dis.readLong(),
						dis.readBoolean(),
						actId);
				// Entries marked deleted stay in the store as records but get no list item and no
				// slot in recordIds.
				if (!entry.deleted) {
					ids[count] = actId;
					names[count] = entry.title;
					count++;
				}
				}
			database.closeRecordStore();
			// Trimming to count leaves recordIds and titles with exactly one slot per list item.
			recordIds = new int[count];
			System.arraycopy(ids, 0, recordIds, 0, count);
			String[] titles = new String[count];
			System.arraycopy(names, 0, titles, 0, count);
			// sortByTitle swaps both arrays together, so each title keeps its record id after
			// sorting.
			if (titles.length > 0) sortByTitle(titles, recordIds);
			for (int j = 0; j < titles.length; j++) {
				entryList.append(titles[j], null);
			}
		}
		catch (Exception e) {
			// A failure in the read loop comes before any item is appended, so the alert falls
			// back to an empty list.
			System.out.println("Error in refreshSafeList: "+e.toString());
			e.printStackTrace();
			Alert errorAlert = new Alert("Safe - Error", "Database error",
					null, AlertType.ERROR);
			errorAlert.setTimeout(Alert.FOREVER);
			display.setCurrent(errorAlert, entryList);
		}
		
		int commandCounter = 1;
		// Checked after the read, so Delete is offered only when there is an item to select.
		if (entryList.size() > 0) {
			deleteCommand = new Command("Delete", Command.SCREEN, 1);
			commandCounter++;
			entryList.addCommand(deleteCommand);
		}
		Features features = Features.getInstance();
		// Import/Export and Synchronize are added only when the matching flags on the Features
		// instance are set, and each added command raises the next priority by one.
		if (features.importExportEnabled) {
			importExportCommand = new Command("Import/Export", Command.SCREEN, commandCounter);
			commandCounter++;
			entryList.addCommand(importExportCommand);
		}
		if (features.syncEnabled) {
			synchronizeCommand = new Command("Synchronize", Command.SCREEN, commandCounter);
			commandCounter++;
			entryList.addCommand(synchronizeCommand);
		}
		settingsCommand = new Command("Settings", Command.SCREEN, commandCounter);
		entryList.addCommand(settingsCommand);
		entryList.setCommandListener(this);
	}

	/**
	 * Rebuilds the list and shows it in one step, for callers that do not need the two parts
	 * apart.
	 */
	public final void showList() {
		refreshList();
		display.setCurrent(entryList);
	}
	
	// Bubble sort; each pass ends at the position of the last swap of the previous pass
	private static void sortByTitle(String[] names, int[] ids) {
		// Compares with String.compareTo, which orders by UTF-16 code units, so upper-case titles
		// sort before lower-case ones; ids[a] moves with names[a] at each swap.
		if (names.length > 1) {
			boolean swapped = true;
			int maxPos = names.length;
			while (swapped) {
				swapped = false;
				int lastSwap = 0;
				for (int a = 1; a < maxPos; a++) {
					if (names[a-1].compareTo(names[a]) > 0) {
						swapped = true;
						lastSwap = a;
						String temp = names[a-1];
						names[a-1] = names[a];
						names[a] = temp;
						int temp2 = ids[a-1];
						ids[a-1] = ids[a];
						ids[a] = temp2;
					}
				}
				// Items from lastSwap on are already in final place, so the next pass stops there;
				// a pass with no swap sets maxPos to 0 and leaves swapped false, ending the loop.
				// Example: [b, a, c] swaps only at a=1, so the next pass has maxPos 1, compares
				// nothing and stops.
				maxPos = lastSwap;
			}
		}
	}

	/**
	 * Nothing is held open between operations, since each method opens and closes its record
	 * store.
	 */
	public void pauseApp() {
	}

	/**
	 * Called with true by the exit command; notifyDestroyed tells the platform the MIDlet has
	 * ended.
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Field sizes of 128 and 1024 match the limits that saveNewEntryCommand and modifyCommand
	 * check before storing.
	 */
	private void showNewEntryForm() {
		// First create the Form object and set up the title field
		final Form newEntryForm = new Form("Safe - New Entry");
		titleField = new TextField("Title:", null, 128, 0);
		contentField = new TextField("Content:", null, 1024, 0);
		newEntryForm.append(titleField);
		newEntryForm.append(contentField);
		saveNewEntryCommand = new Command("Ok", Command.OK, 1);
		cancelEntryCommand = new Command("Cancel", Command.CANCEL, 1);
		newEntryForm.addCommand(saveNewEntryCommand);
		newEntryForm.addCommand(cancelEntryCommand);
		newEntryForm.setCommandListener(this);
		newEntryForm.setItemStateListener(this);
		display.setCurrent(newEntryForm);
	}

	/**
	 * Appends one record with title and content encrypted and Base64 encoded, so writeUTF can hold
	 * them as text, in the layout refreshList and loadEntry read. addRecord creates a new id each
	 * time, so callers that update an entry delete its old record first. On failure an alert is
	 * shown and the caller is not told.
	 */
	private void saveEntry(RecordEntry re) {
		try {
			// Open the database, or if it does not exist, create it
			RecordStore database = RecordStore.openRecordStore("safe", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			// The key bytes are the Base64 encoding of the password's bytes, the same derivation
			// used for each decrypt call in this class.
			byte[] encryptedTitle = encrypt(Base64Codec.encode(masterPassword.getBytes()), re.title);
			os.writeUTF(new String(Base64Codec.encode(encryptedTitle)));
			byte[] encryptedContent = encrypt(Base64Codec.encode(masterPassword.getBytes()), re.content);
			os.writeUTF(new String(Base64Codec.encode(encryptedContent)));
			os.writeLong(re.creationTime);
			os.writeLong(re.modifiedTime);
			os.writeLong(re.synchronizedTime);
			os.writeBoolean(re.deleted);
			byte[] b = baos.toByteArray();
			database.addRecord(b, 0, b.length);
			database.closeRecordStore();
		} 
		catch (RecordStoreException rse) {
			Alert errorAlert = new Alert("Safe - Error",
					"Problem with opening the recordstore."+
					rse.getMessage() + "...",
					null, AlertType.ERROR);
			errorAlert.setTimeout(Alert.FOREVER);
			display.setCurrent(errorAlert);
		} catch (IOException e) {
            Alert errorAlert = new Alert("Safe - Error",
                    "Problem with writing data into the recordstore."+
                    e.getMessage() + "...",
                    null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(errorAlert);
        }
	}

    /**
     * Public counterpart of saveEntry that writes title and content as given, with no encryption
     * or Base64 step, in the same field order; deleteMatchingEntry reads records in this plain
     * form.
     */
    public final void saveRecord(RecordEntry re) {
        try {
            // Open the database, or if it does not exist, create it
            RecordStore database = RecordStore.openRecordStore("safe", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeUTF(re.title);
            os.writeUTF(re.content);
            os.writeLong(re.creationTime);
            os.writeLong(re.modifiedTime);
            os.writeLong(re.synchronizedTime);
            os.writeBoolean(re.deleted);
            byte[] b = baos.toByteArray();
            database.addRecord(b, 0, b.length);
            database.closeRecordStore();
        } 
        catch (RecordStoreException rse) {
            Alert errorAlert = new Alert("Safe - Error",
                    "Problem with opening the recordstore."+
                    rse.getMessage() + "...",
                    null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(errorAlert);
        } catch (IOException e) {
            Alert errorAlert = new Alert("Safe - Error",
                    "Problem with writing data into the recordstore."+
                    e.getMessage() + "...",
                    null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(errorAlert);
        }
    }

	/**
	 * Removes the record by id alone; marking an entry deleted is done by the callers, which add
	 * it back with the flag set.
	 */
	public final void deleteRecord(int id) {
		try {
			RecordStore database = RecordStore.openRecordStore("safe", true);
			database.deleteRecord(id);
			database.closeRecordStore();
		} catch (RecordStoreException e) {
			Alert errorAlert = new Alert("Safe - Error",
					"Problem with opening the recordstore."+
					e.getMessage() + "...",
					null, AlertType.ERROR);
			errorAlert.setTimeout(Alert.FOREVER);
			display.setCurrent(errorAlert);
		}
	}

    /**
     * Scans the store and deletes the first record whose creation time equals re.creationTime,
     * returning true; creation time is the only field compared. Title and content are read with
     * readUTF only to reach the longs behind them. Returns false when nothing matches or after an
     * error alert.
     */
    public final boolean deleteMatchingEntry(RecordEntry re) {
        try {
            // Open the database, or if it does not exist, create it
            RecordStore database = RecordStore.openRecordStore("safe", true);
            RecordEnumeration rs = database.enumerateRecords(null, null, false);
            while (rs.hasNextElement()) {
                int id = rs.nextRecordId();
                ByteArrayInputStream is = new ByteArrayInputStream(database.getRecord(id));
                DataInputStream dis = new DataInputStream(is);
                RecordEntry stored = new RecordEntry(
                        dis.readUTF(),
                        dis.readUTF(),
                        dis.readLong(),
                        dis.readLong(),
                        dis.readLong(),
                        dis.readBoolean());
                if (re.creationTime == stored.creationTime) {
                    database.deleteRecord(id);
                    // The store is closed before the early return, because the close after the
                    // loop is skipped on this path.
                    database.closeRecordStore();
                    return true;
                }
            }
            database.closeRecordStore();
        } 
        catch (RecordStoreException rse) {
            Alert errorAlert = new Alert("Safe - Error",
                    "Problem with opening the recordstore."+
                    rse.getMessage() + "...",
                    null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(errorAlert);
            return false;
        } catch (IOException e) {
            Alert errorAlert = new Alert("Safe - Error",
                    "Problem with reading from the recordstore."+
                    e.getMessage() + "...",
                    null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(errorAlert);
            return false;
        }
        return false;
    }
	
	/**
	 * Reads and decrypts the one record with the given id into a RecordEntry that carries that id.
	 * On failure it shows an alert and returns null, and each caller in commandAction returns at
	 * once on null.
	 */
	private RecordEntry loadEntry(int id) {
		try {
			// Open the database, or if it does not exist, create it
			RecordStore database = RecordStore.openRecordStore("safe", true);
			ByteArrayInputStream is = new ByteArrayInputStream(database.getRecord(id));
			DataInputStream dis = new DataInputStream(is);
			RecordEntry re = new RecordEntry(
					decrypt(Base64Codec.encode(masterPassword.getBytes()), Base64Codec.decode(dis.readUTF())),
					decrypt(Base64Codec.encode(masterPassword.getBytes()), Base64Codec.decode(dis.readUTF())),
					dis.readLong(),
					dis.readLong(),
					dis.readLong(),
					dis.readBoolean(),
					id);
			database.closeRecordStore();
			return re;
		} 
		catch (RecordStoreException rse) {
			Alert errorAlert = new Alert("Safe - Error",
					"Problem with opening the recordstore."+
					rse.getMessage() + "...",
					null, AlertType.ERROR);
			errorAlert.setTimeout(Alert.FOREVER);
			display.setCurrent(errorAlert);
		} catch (IOException e) {
            Alert errorAlert = new Alert("Safe - Error",
                    "Problem with reading data from the recordstore."+
                    e.getMessage() + "...",
                    null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(errorAlert);
        }
		return null;
	}

	/**
	 * Dispatches by comparing com with each command field using ==, in a chain of ifs with no else
	 * between them, so a press is tested against each in turn unless a branch returns. Fields for
	 * screens not yet built are null and so match no command.
	 */
	public void commandAction(Command com, Displayable disp) {
		// Each command counts as user activity before it is handled.
		appManager.registerActivity();
				// Check Command - if the pressed command is the "exit" command, then
				// exit the app.
				if (com == exitCommand) {
					destroyApp(true);
				}
				
				// Singleton to save root and md5 password, or check root password against md5 hash
				if (com == okCommand) {
					// Save md5 password into md5 record store.
					if (rootPasswordHash == null) {
						// First run, since no hash was loaded: the new and verify fields must be
						// equal before anything is stored.
						if (newPasswordField.getString().equals(verifyPasswordField.getString())) {
							try {
								byte[] in = newPasswordField.getString().getBytes();
								// The password bytes are digested and kept as Base64 text; the
								// plain password stays only in masterPassword for key derivation.
								Digest digest = new HashDigest();
								digest.update(in, 0, in.length);
								byte[] out = new byte[digest.getDigestSize()];
								digest.doFinal(out, 0);
								rootPasswordHash = new String(Base64Codec.encode(out));
								masterPassword = newPasswordField.getString();
								RecordStore databaseMd5 = RecordStore.openRecordStore("md5", true);
								ByteArrayOutputStream baos=new ByteArrayOutputStream();
								DataOutputStream os = new DataOutputStream(baos);
								os.writeUTF(rootPasswordHash);
					            byte[] b = baos.toByteArray();
					            // On the empty md5 store this record gets id 1, which
					            // showPasswordForm reads and the change flow overwrites.
					            databaseMd5.addRecord(b, 0, b.length);
								databaseMd5.closeRecordStore();
								refreshList();
								display.setCurrent(entryList);
							}
							catch (RecordStoreException rse) {
								Alert errorAlert = new Alert("Safe - Error",
										"Problem with opening the recordstore."+
										rse.getMessage() + "...",
										null, AlertType.ERROR);
								errorAlert.setTimeout(Alert.FOREVER);
								// The list is built even after a store error, so the alert has a
								// screen to return to.
								refreshList();
								display.setCurrent(errorAlert, entryList);
							}
							catch (IOException e) {
								Alert errorAlert = new Alert("Safe - Error",
										"Problem with writing the md5 hash."+
										e.getMessage() + "...",
										null, AlertType.ERROR);
								errorAlert.setTimeout(Alert.FOREVER);
								refreshList();
								display.setCurrent(errorAlert, entryList);
							}
						}
						else {
							Alert errorAlert = new Alert("Safe - Error",
									"\"New password\" and \"verify new password\" do not match." ,
									null, AlertType.ERROR);
							errorAlert.setTimeout(Alert.FOREVER);
							display.setCurrent(errorAlert);
						}
					}
					else {
						// Unlock: the entered password is hashed the same way and its Base64 text
						// compared with the stored hash; only a match sets masterPassword and
						// opens the list.
						byte[] in = rootPasswordField.getString().getBytes();
						Digest digest = new HashDigest();
						digest.update(in, 0, in.length);
						byte[] out = new byte[digest.getDigestSize()];
						digest.doFinal(out, 0);
						if (rootPasswordHash.equals(new String(Base64Codec.encode(out)))) {
							masterPassword = rootPasswordField.getString();
							refreshList();
							display.setCurrent(entryList);
						}
						else {
							Alert errorAlert = new Alert("Safe - Error",
									"Root password incorrect. Please retry." ,
									null, AlertType.ERROR);
							errorAlert.setTimeout(Alert.FOREVER);
							display.setCurrent(errorAlert);
						}
				}
			}
				
			// Offered on the unlock form before any password is entered, so the current password
			// is asked for again and checked when Ok is pressed.
			if (com == changePasswordCommand) {
				final Form changeRootPasswordForm = new Form("Safe - Change Root Password");
				StringItem warningString = new StringItem("Warning:", "Please enter your current and new root password - please don't forget it!\n"+
						"Please standby while reencrypting ...");
				currentPasswordField = new TextField("Current root password:", null, 1024, TextField.PASSWORD);
				newPasswordField = new TextField("New root password:", null, 1024, TextField.PASSWORD);
				verifyPasswordField = new TextField("Verify new root password:", null, 1024, TextField.PASSWORD);
				changeRootPasswordForm.append(warningString);
				changeRootPasswordForm.append(currentPasswordField);
				changeRootPasswordForm.append(newPasswordField);
				changeRootPasswordForm.append(verifyPasswordField);
				saveChangePasswordCommand = new Command("Ok", Command.OK, 1);
				cancelChangePasswordCommand = new Command("Cancel", Command.CANCEL, 1);
				changeRootPasswordForm.addCommand(saveChangePasswordCommand);
				changeRootPasswordForm.addCommand(cancelChangePasswordCommand);
				changeRootPasswordForm.setCommandListener(this);
				changeRootPasswordForm.setItemStateListener(this);

				display.setCurrent(changeRootPasswordForm);
			}
				if (com == saveChangePasswordCommand) {
				// The current password is checked against rootPasswordHash before any record is
				// touched.
				byte[] current = currentPasswordField.getString().getBytes();
				Digest currentDigest = new HashDigest();
				currentDigest.update(current, 0, current.length);
				byte[] currentHash = new byte[currentDigest.getDigestSize()];
				currentDigest.doFinal(currentHash, 0);
				if (rootPasswordHash.equals(new String(Base64Codec.encode(currentHash)))) {
					if (newPasswordField.getString().equals(verifyPasswordField.getString())) {
						// masterPassword is set to the current password so the decrypt calls in
						// the pass below use the old key.
						masterPassword = currentPasswordField.getString();
						try {
							RecordStore database = RecordStore.openRecordStore("safe", true);
							RecordEnumeration rs = database.enumerateRecords(null, null, false);
							// Entries are written only once all of them are encrypted again: an error leaves all under the old key
							int[] ids = new int[rs.numRecords()];
							byte[][] records = new byte[ids.length][];
							int count = 0;
							while (rs.hasNextElement()) {
								int id = rs.nextRecordId();
								ByteArrayInputStream is = new ByteArrayInputStream(database.getRecord(id));
								DataInputStream dis = new DataInputStream(is);
								String title = dis.readUTF();
								String content = dis.readUTF();
								long creationTime = dis.readLong();
								long modifiedTime = dis.readLong();
								long synchronizedTime = dis.readLong();
								boolean deleted = dis.readBoolean();
								// Each field is decrypted with the key from the old password and
								// encrypted with the key from the new one; the three times and the
								// deleted flag are copied unchanged.
								String titleDecrypted = decrypt(Base64Codec.encode(masterPassword.getBytes()), Base64Codec.decode(title));
								String contentDecrypted = decrypt(Base64Codec.encode(masterPassword.getBytes()), Base64Codec.decode(content));
								ByteArrayOutputStream baos=new ByteArrayOutputStream();
								DataOutputStream os = new DataOutputStream(baos);
								byte[] encryptedTitle = encrypt(Base64Codec.encode(newPasswordField.getString().getBytes()), titleDecrypted);
								os.writeUTF(new String(Base64Codec.encode(encryptedTitle)));
								byte[] encryptedContent = encrypt(Base64Codec.encode(newPasswordField.getString().getBytes()), contentDecrypted);
								os.writeUTF(new String(Base64Codec.encode(encryptedContent)));
								os.writeLong(creationTime);
								os.writeLong(modifiedTime);
								os.writeLong(synchronizedTime);
								os.writeBoolean(deleted);
					            byte[] b = baos.toByteArray();
								ids[count] = id;
								records[count++] = b;
							}
							// setRecord overwrites each record in place, so record ids stay the
							// same.
							for (int i = 0; i < count; i++) {
								database.setRecord(ids[i], records[i], 0, records[i].length);
							}
							database.closeRecordStore();
						}
						catch (RecordStoreException rse) {
							Alert errorAlert = new Alert("Safe - Error",
									"Problem with opening the recordstore."+
									rse.getMessage() + "...",
									null, AlertType.ERROR);
							errorAlert.setTimeout(Alert.FOREVER);
							display.setCurrent(errorAlert);
							// Returning here skips the hash update, so rootPasswordHash and
							// masterPassword still belong to the current password.
							return;
						} catch (IOException e) {
							Alert errorAlert = new Alert("Safe - Error",
									"Problem with writing data into the recordstore."+
									e.getMessage() + "...",
									null, AlertType.ERROR);
							errorAlert.setTimeout(Alert.FOREVER);
							display.setCurrent(errorAlert);
							return;
				       }
						// Only after the records are written does the new password become the key
						// and its digest replace the stored hash.
						masterPassword = newPasswordField.getString();
						
						byte[] in = newPasswordField.getString().getBytes();
						Digest digest = new HashDigest();
						digest.update(in, 0, in.length);
						byte[] out = new byte[digest.getDigestSize()];
						digest.doFinal(out, 0);
						rootPasswordHash = new String(Base64Codec.encode(out));
						try {
							RecordStore databaseMd5 = RecordStore.openRecordStore("md5", true);
							ByteArrayOutputStream baos=new ByteArrayOutputStream();
							DataOutputStream os = new DataOutputStream(baos);
							os.writeUTF(rootPasswordHash);
				            byte[] b = baos.toByteArray();
							// Record 1 is overwritten in place, so the md5 store keeps exactly one
							// record, the count showPasswordForm needs to show the unlock form.
							databaseMd5.setRecord(1, b, 0, b.length);
							databaseMd5.closeRecordStore();
							display.setCurrent(entryList);
						} catch (RecordStoreException e) {
							Alert errorAlert = new Alert("Safe - Error",
									"Problem with opening the recordstore."+
									e.getMessage() + "...",
									null, AlertType.ERROR);
							errorAlert.setTimeout(Alert.FOREVER);
							display.setCurrent(errorAlert);
						} catch (IOException e) {
							Alert errorAlert = new Alert("Safe - Error",
									"Problem with writing the updated md5 hash."+
									e.getMessage() + "...",
									null, AlertType.ERROR);
							errorAlert.setTimeout(Alert.FOREVER);
							display.setCurrent(errorAlert);
						}
						// refreshList rebuilds entryList, decrypting with the new key, before it
						// is shown.
						refreshList();
						display.setCurrent(entryList);
					}
					else {
						Alert errorAlert = new Alert("Safe - Error",
								"\"New root password\" and \"verify new root password\" not equal. Please retry." ,
								null, AlertType.ERROR);
						errorAlert.setTimeout(Alert.FOREVER);
						display.setCurrent(errorAlert);
				}
				}
					else {
					Alert errorAlert = new Alert("Safe - Error",
							"Current root password incorrect. Please retry." ,
							null, AlertType.ERROR);
					errorAlert.setTimeout(Alert.FOREVER);
					display.setCurrent(errorAlert);
			}
			}
				
			// Cancel goes back through showPasswordForm, which reads the stored hash again and
			// rebuilds the unlock form.
			if (com == cancelChangePasswordCommand) {
				showPasswordForm();	
			}

			// If the new command was pressed, show the form for a new entry
			if (com == newEntryCommand) {
				this.showNewEntryForm();
			}

			if (com == deleteCommand) {
				// Get the ID of the currently selected list item.  This is needed to delete the
				// list item
				final RecordEntry re = loadEntry(recordIds[entryList.getSelectedIndex()]);
				if (re == null) return;
				final Form deleteForm = new Form("Safe - Delete Entry");
				StringItem warningString = new StringItem("Warning:", "Do you really want to delete the entry with title \""
						+ re.title + "\"?");
				deleteForm.append(warningString);
				// cancelEntryCommand now refers to this form's Cancel; its handler returns to
				// entryList either way.
				cancelEntryCommand = new Command("Cancel", Command.CANCEL, 1);
				confirmDeleteCommand = new Command("Ok", Command.OK, 1);
				deleteForm.addCommand(cancelEntryCommand);
				deleteForm.addCommand(confirmDeleteCommand);
				deleteForm.setCommandListener(this);		
				deleteForm.setItemStateListener(this);
				display.setCurrent(deleteForm);
			}

			if (com == confirmDeleteCommand) {
				// The entry is loaded again by the selected index, then its record is deleted and
				// the entry added back with deleted set, leaving a record that refreshList hides
				// under a new id.
				RecordEntry re = loadEntry(recordIds[entryList.getSelectedIndex()]);
				if (re == null) return;
				re.deleted = true;
				this.deleteRecord(re.recordId);
				saveEntry(re);
				refreshList();
				display.setCurrent(entryList);
			}
			
			// If the saveNewEntry command was pressed, then save the data in the new entry fields
			// and create a new entry 
			if (com == saveNewEntryCommand) {
				// checkTitle replaces line breaks with spaces before the lengths are checked.
				RecordEntry re = new RecordEntry(checkTitle(titleField.getString()), contentField.getString());
				if ((re.title.length() <= 128) && (re.content.length() <= 1024)) {
					saveEntry(re);
					refreshList();
					display.setCurrent(entryList);
				}
				else {
					// When both limits are exceeded, both alerts are set in turn and the content
					// alert is set last.
					if (re.title.length() > 128) {
						Alert errorAlert = new Alert("Safe - Error",
								"Title length is too long. Maximum 128 characters." ,
								null, AlertType.ERROR);
						errorAlert.setTimeout(Alert.FOREVER);			
						display.setCurrent(errorAlert);
					}
					if (re.content.length() > 1024) {
						Alert errorAlert = new Alert("Safe - Error",
								"Content length is too long. Maximum" +
								"1024 characters." ,
								null, AlertType.ERROR);
						errorAlert.setTimeout(Alert.FOREVER);			
						display.setCurrent(errorAlert);
					}
				}
			}

			if (com == cancelEntryCommand) {
				display.setCurrent(entryList);	
			}

			// Selecting an item of the implicit list keeps the loaded entry in selectedEntry and
			// shows its title and content in editable fields.
			if (com == List.SELECT_COMMAND) {
				RecordEntry re = loadEntry(recordIds[entryList.getSelectedIndex()]);
				if (re == null) return;
				selectedEntry = re;
				final Form displayForm = new Form("Safe - " + re.title);
				titleField = new TextField("Title:", re.title, 128, 0);
				contentField = new TextField("Content:", re.content, 1024, 0);
				displayForm.append(titleField);
				displayForm.append(contentField);
				backEntryCommand = new Command("Back", Command.BACK, 1);
				modifyCommand = new Command("Modify", Command.SCREEN, 1);
				displayForm.addCommand(backEntryCommand);
				displayForm.addCommand(modifyCommand);
				displayForm.setCommandListener(this);
				displayForm.setItemStateListener(this);
				display.setCurrent(displayForm);
			}
				
			if (com == backEntryCommand) {
				display.setCurrent(entryList);
			}

			if (com == modifyCommand) {
				selectedEntry.title = checkTitle(titleField.getString());
				selectedEntry.content = contentField.getString();
				if ((selectedEntry.title.length() <= 128) && (selectedEntry.content.length() <= 1024)) {
					// On success the modified time is set, the old record deleted and the entry
					// added again, which gives it a new record id.
					selectedEntry.modifiedTime = System.currentTimeMillis();
					this.deleteRecord(selectedEntry.recordId);
					saveEntry(selectedEntry);
					refreshList();
					display.setCurrent(entryList);
				}
				else {
					if (selectedEntry.title.length() > 128) {
						Alert errorAlert = new Alert("Safe - Error",
								"Title length is too long. Maximum 128 characters." ,
								null, AlertType.ERROR);
						errorAlert.setTimeout(Alert.FOREVER);
						display.setCurrent(errorAlert);
					}
					if (selectedEntry.content.length() > 1024) {
						Alert errorAlert = new Alert("Safe - Error",
								"Content length is too long. Maximum 1024 characters." ,
								null, AlertType.ERROR);
						errorAlert.setTimeout(Alert.FOREVER);
						display.setCurrent(errorAlert);
					}
				}
			}

			if (com == importExportCommand) {
				final Form importExportForm = new Form("Safe - Import/Export");
				StringItem questionString = new StringItem(null, "What do you want to do?");
				importExportForm.append(questionString);
				actionChoice = new ChoiceGroup(null, Choice.POPUP);
				actionChoice.append("Import entries", null);
				actionChoice.append("Export all entries", null);
				importExportForm.append(actionChoice);
				runImportExportCommand = new Command("Ok", Command.OK, 1);
				backImportExportCommand = new Command("Back", Command.BACK, 1);
				importExportForm.addCommand(runImportExportCommand);
				importExportForm.addCommand(backImportExportCommand);
				importExportForm.setCommandListener(this);
				importExportForm.setItemStateListener(this);
				display.setCurrent(importExportForm);
			}
				
			if (com == backImportExportCommand) {
				display.setCurrent(entryList);	
			}

			if (com == this.runImportExportCommand) {
				// The action is identified by its label text, so this string must match the one
				// appended to actionChoice.
				final String action = actionChoice.getString(actionChoice.getSelectedIndex());
				Form importForm;
				if (action.equals("Import entries")) {
					importForm = new Form("Safe - Import");
					StringItem infoString = new StringItem(null, "Please select the location, path and filename that should be imported.");
					importForm.append(infoString);
					StringItem importLocationString = new StringItem("Location:", null);
					importForm.append(importLocationString);
					importLocations = new ChoiceGroup(null, Choice.POPUP);
					// Locations are the file system roots at the moment the form is built; the
					// chosen root is later joined with the typed path.
					for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
						String location = (String) e.nextElement();
						importLocations.append(location, null);
					}
					importForm.append(importLocations);
					importPathField = new TextField("Path and filename:", "safe.xml", 255, 0);
					importForm.append(this.importPathField);
					runImportCommand = new Command("OK", Command.OK, 1);
					importForm.addCommand(runImportCommand);
					this.cancelImportCommand = new Command("Cancel", Command.CANCEL, 1);
					importForm.addCommand(cancelImportCommand);
					importForm.setCommandListener(this);
					importForm.setItemStateListener(this);
					display.setCurrent(importForm);
				}
				else {
					importForm = new Form("Safe - Export");
					StringItem infoString = new StringItem(null, "Please select the location, path and filename where all entries should be stored in plain text.");
					importForm.append(infoString);
					StringItem exportLocationString = new StringItem("Location:", null);
					importForm.append(exportLocationString);
					exportLocations = new ChoiceGroup(null, Choice.POPUP);
					for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
						String location = (String) e.nextElement();
						exportLocations.append(location, null);
					}
					importForm.append(exportLocations);
					exportPathField = new TextField("Path and filename:", "safe.xml", 255, 0);
					importForm.append(exportPathField);
					runExportCommand = new Command("OK", Command.OK, 1);
					importForm.addCommand(runExportCommand);
					cancelExportCommand = new Command("Cancel", Command.CANCEL, 1);
					importForm.addCommand(this.cancelExportCommand);
					importForm.setCommandListener(this);
					importForm.setItemStateListener(this);
					display.setCurrent(importForm);
				}

			}
				
			if (com == this.cancelImportCommand) {
				display.setCurrent(entryList);	
			}
				
			if (com == this.runImportCommand) {
				new BusyIndicator(display).start();
				// Root and path are joined with no separator added, so the default "safe.xml"
				// names a file in the root itself; the busy indicator starts first and
				// ImportThread gets this MIDlet and the path.
				final String path = importLocations.getString(importLocations.getSelectedIndex()) + importPathField.getString();
				new ImportThread(this, path).start();
			}
			
			if (com == this.cancelExportCommand) {
				display.setCurrent(entryList);	
			}

			if (com == this.runExportCommand) {
				new BusyIndicator(display).start();
				// Built the same way as the import path and handed to ExportThread with this
				// MIDlet after the busy indicator starts.
				final String path = exportLocations.getString(exportLocations.getSelectedIndex()) + exportPathField.getString();
				new ExportThread(this, path).start();
			}

			if (com == synchronizeCommand) {
				new BusyIndicator(display).start();
				// Synchronization is handed to SyncThread with this MIDlet after the busy
				// indicator starts.
				new SyncThread(this).start();
			}
			
			if (com == settingsCommand) {
				display.setCurrent(new SettingsScreen(this));
			}
	}

	/**
	 * Shows the alert and returns to entryList when it is dismissed; it is public, so classes
	 * given this MIDlet can call it.
	 */
	public final void showAlert(Alert alert) {
		display.setCurrent(alert, entryList);
	}

	/**
	 * Each edit in a form counts as activity, since each form in this class registers this MIDlet
	 * as its item listener.
	 */
	public void itemStateChanged(Item item) {
		appManager.registerActivity();
	}
	
	/**
	 * Returns the title with each '\n' replaced by a space and shows a warning alert when one was
	 * found; otherwise it returns the same string. Example: "a\nb" becomes "a b" with the warning
	 * set on the display.
	 */
	public final String checkTitle(String title) {
		boolean lineBreak = false;
		for (int i = 0; i < title.length(); i++) {
			if (title.charAt(i) == '\n') {
				lineBreak = true;
			}
		}
		if (lineBreak) {
			String out = title.replace('\n', ' ');
			Alert errorAlert = new Alert("Safe - Warning",
					"Title contains new lines. New lines are replaced by spaces." ,
					null, AlertType.WARNING);
			errorAlert.setTimeout(Alert.FOREVER);
			display.setCurrent(errorAlert);
			return out;
		}
		else {
			return title;
		}
	}
}
