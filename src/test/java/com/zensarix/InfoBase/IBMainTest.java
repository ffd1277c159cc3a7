/*
 * Drives one running IBMain from many tests through the static frame, table and field that
 * findWindow picks up after every start. Every test body runs on the event thread through the
 * onEdt rule. The helpers stand in for a user: click presses buttons and menu items, type fills
 * the text field, ctrl and header send key and mouse events, and answer clicks message boxes. Each
 * test expects the program running on file and key when it begins, and a test that quits starts it
 * again before returning.
 */
package com.zensarix.InfoBase;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * The jobs of the main window, done as a user does them on one running program. Quit's
 * System.exit is turned into a SecurityException, so that the program can be started again.
 */
public class IBMainTest {
	/**
	 * Shared by every test; start and findWindow replace them, so they always point at the latest
	 * program window.
	 */
	static File dir;
	static String file, key = "Noisy.bmp";
	static IBMain main;
	static JFrame frame;
	static JTable table;
	static JTextField field;

	/**
	 * Runs each test inside invokeAndWait so that all Swing calls happen on the event thread. A
	 * throwable is kept in an array, because the Runnable cannot throw it, and rethrown on the
	 * test thread so that JUnit reports it.
	 */
	@Rule
	public TestRule onEdt = (base, description) -> new Statement() {
		public void evaluate() throws Throwable {
			Throwable[] thrown = new Throwable[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					base.evaluate();
				} catch (Throwable t) {
					thrown[0] = t;
				}
			});
			if (thrown[0] != null) {
				throw thrown[0];
			}
		}
	};

	@BeforeClass
	public static void startProgram() throws Exception {
		// The empty checkPermission lets every other action through, including the later
		// setSecurityManager(null); only exiting is turned into an exception.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		dir = Files.createTempDirectory("packrat").toFile();
		file = new File(dir, "Noisy.bmp").getPath();
		SwingUtilities.invokeAndWait(() -> start(file, key));
	}

	@AfterClass
	public static void quitProgram() throws Exception {
		try {
			SwingUtilities.invokeAndWait(() -> quit());
		} finally {
			// In finally, so the manager is removed even when the last quit fails.
			System.setSecurityManager(null);
		}
	}

	static void start(String file, String key) {
		try {
			// The constructor's checked exceptions are wrapped so that start can run inside a
			// Runnable.
			main = new IBMain(file, key);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		findWindow();
	}

	static void findWindow() {
		// The last visible frame with the title prefix wins. Old windows are skipped only because
		// quit hides them.
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && f.getTitle().startsWith("Pack Rat")) {
				frame = (JFrame)f;
			}
		}
		// The first JTable and the first JTextField in a depth-first search of the window.
		table = find(frame, JTable.class, null);
		field = find(frame, JTextField.class, null);
	}

	static void quit() {
		try {
			click("Quit");
			fail("Quit did not exit");
		} catch (SecurityException ex) {
			// Quit must end in System.exit(0). Because the exit is stopped, the window would stay
			// up, so it is hidden here.
			assertEquals("exit 0", ex.getMessage());
		}
		frame.setVisible(false);
	}

	static <T> T find(Container root, Class<T> type, String text) {
		// A JMenu holds its items in its popup, so getMenuComponents is needed to reach them.
		Component[] kids = root instanceof JMenu ? ((JMenu)root).getMenuComponents() : root.getComponents();
		for (Component c : kids) {
			// A null text matches the first component of the type; otherwise only an
			// AbstractButton whose text is equal matches. The search is depth-first and returns
			// the first hit.
			if (type.isInstance(c) && (text == null || c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))) {
				return type.cast(c);
			}
			T t = c instanceof Container ? find((Container)c, type, text) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Clicks a button of the window or an item of the menu that is showing. */
	static void click(String text) {
		AbstractButton b = item(text);
		assertNotNull("no " + text, b);
		b.doClick();
		if (b instanceof JMenuItem) {
			// doClick on a menu item leaves the menu path selected; clearing it closes the popup,
			// so later lookups do not find stale items.
			MenuSelectionManager.defaultManager().clearSelectedPath();
		}
	}

	/** The button or menu item that is showing with this text, or null. */
	static AbstractButton item(String text) {
		// Only showing windows are searched, so items of closed menus and hidden dialogs are never
		// matched.
		for (Window w : Window.getWindows()) {
			AbstractButton b = w.isShowing() ? find(w, AbstractButton.class, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	static boolean showing(String text) {
		boolean showing = item(text) != null;
		// Closes any menu that was open, so that checking for an item leaves no popup behind.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		return showing;
	}

	/** Handles the events that are waiting, such as the window system's answers to a new window. */
	static void settle() {
		// The test already runs on the event thread, so waiting there would stall events. The
		// secondary loop handles queued events, such as the window system's replies, until the
		// timer ends it after 500 ms.
		SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		Timer timer = new Timer(500, ev -> loop.exit());
		timer.setRepeats(false);
		timer.start();
		loop.enter();
	}

	/** Clicks these buttons of the message boxes that the next step shows, as each comes up. */
	static Timer answer(String... buttons) {
		// Message boxes are modal, so the click that opens one does not return until it closes.
		// This timer fires inside the box's own event loop every 100 ms and clicks the given
		// buttons in order once each appears. It stops after the last one, so a timer still
		// running afterwards means a box never showed.
		int[] next = new int[1];
		Timer timer = new Timer(100, null);
		timer.addActionListener(ev -> {
			AbstractButton b = item(buttons[next[0]]);
			if (b != null) {
				b.doClick();
				if (++next[0] == buttons.length) {
					timer.stop();
				}
			}
		});
		timer.start();
		return timer;
	}

	static void type(String text) {
		field.setText(text);
	}

	static void ctrl(int code) {
		// A Ctrl+key press dispatched straight to the table, which reaches the table's key
		// bindings.
		table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED));
	}

	static void header(String column, int button) {
		JTableHeader h = table.getTableHeader();
		Rectangle r = h.getHeaderRect(table.getColumnModel().getColumnIndex(column));
		// A single click 2 pixels inside the column's header cell; button 1 and button 3 reach the
		// header's different handlers.
		h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false, button));
	}

	static void rightClickCell(int row, int col) {
		Rectangle r = table.getCellRect(row, col, true);
		// Marked as a popup trigger with the right button down, so the table's cell menu opens.
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
	}

	static void newTable(String name, String... notes) {
		// "x" clears the field first, so that Table > Add takes only the typed name. Each "+"
		// appends a row, and its note goes into the first view column of the last row.
		click("x");
		type(name);
		click("Table");
		click("Add");
		for (String note : notes) {
			click("+");
			table.setValueAt(note, table.getRowCount() - 1, 0);
		}
	}

	/** Adds a column of strings from the menu of the header. */
	static void addColumn(String name) {
		type(name);
		// The new column takes its name from the text field and its type from the header menu's
		// String item.
		header("Notes", MouseEvent.BUTTON3);
		click("String");
	}

	static Vector column(String name) {
		Vector v = new Vector();
		for (int row = 0; row < table.getRowCount(); row++) {
			// getColumnIndex looks the column up by header name, so a hidden or missing column
			// throws instead of adding values.
			v.add(table.getValueAt(row, table.getColumnModel().getColumnIndex(name)));
		}
		return v;
	}

	static Vector columns() {
		Vector v = new Vector();
		for (int col = 0; col < table.getColumnCount(); col++) {
			v.add(table.getColumnName(col));
		}
		return v;
	}

	static Color rowColor(int row) {
		// Renders column 0 of the row to read the background the renderer gives it.
		return table.getCellRenderer(row, 0).getTableCellRendererComponent(table, "", false, false, row, 0).getBackground();
	}

	@Test
	public void startOpensEmptyStoreWhenFileIsMissing() {
		// Restarts on a file that does not exist; the program opens an empty store with the
		// Default table and view and a single Notes column, then goes back to the shared file.
		quit();
		start(new File(dir, "Empty.bmp").getPath(), key);
		assertEquals("Pack Rat v0.28 - Default - Default", frame.getTitle());
		assertEquals(0, table.getRowCount());
		assertEquals("[Notes]", columns().toString());
		quit();
		start(file, key);
	}

	@Test
	public void quitSavesAndStartRestoresWindowAndTable() {
		newTable("Kept", "kept note");
		// settle lets the window system report the new bounds before Quit saves them, so the
		// restart can be checked against them.
		settle();
		frame.setBounds(30, 40, 700, 500);
		settle();
		quit();
		start(file, key);
		settle();
		assertEquals("Pack Rat v0.28 - Kept - Default", frame.getTitle());
		assertEquals(new Rectangle(30, 40, 700, 500), frame.getBounds());
		assertEquals("[kept note]", column("Notes").toString());
		// closing the window quits too
		try {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			fail("closing did not exit");
		} catch (SecurityException ex) {
			frame.setVisible(false);
		}
		start(file, key);
	}

	@Test
	public void unreadableFileIsLeftAloneAndBrokenBmpUsed() throws Exception {
		// Broken.bmp is deleted from the working directory first, so its existence after the
		// wrong-key start proves that start wrote it.
		new File("Broken.bmp").delete();
		quit();
		byte[] saved = Files.readAllBytes(new File(file).toPath());
		start(file, "wrong key");
		assertEquals(0, table.getRowCount());
		quit();
		// Quitting after the failed read must leave the stored file byte for byte as it was.
		assertArrayEquals(saved, Files.readAllBytes(new File(file).toPath()));
		assertTrue(new File("Broken.bmp").exists());
		start(file, key);
	}

	@Test
	public void secondCopyRefusesToStart() {
		try {
			// The running program holds its port, so a second IBMain fails with a BindException.
			new IBMain(new File(dir, "Other.bmp").getPath(), key);
			fail("a second copy started");
		} catch (Exception ex) {
			assertTrue(ex instanceof BindException);
		}
	}

	@Test
	public void recordsAddDuplicateDelete() {
		newTable("Records", "a");
		table.changeSelection(0, 0, false, false);
		click("*");
		table.setValueAt("b", 1, 0);
		assertEquals("[a, b]", column("Notes").toString());
		// The two shortcuts leave one more b and one empty record; Ctrl+minus and "-" then remove
		// two rows, keeping [b, b].
		ctrl(KeyEvent.VK_0);
		ctrl(KeyEvent.VK_EQUALS);
		assertEquals("[a, b, b, null]", column("Notes").toString());
		ctrl(KeyEvent.VK_MINUS);
		table.changeSelection(0, 0, false, false);
		click("-");
		assertEquals("[b, b]", column("Notes").toString());
	}

	@Test
	public void cellCopyPasteCut() {
		newTable("Clipboard", "one", "two");
		table.changeSelection(0, 0, false, false);
		ctrl(KeyEvent.VK_C);
		table.changeSelection(1, 0, false, false);
		ctrl(KeyEvent.VK_V);
		assertEquals("[one, one]", column("Notes").toString());
		// Cutting clears row 1 and keeps its value, so pasting into row 0 gives one there and
		// leaves row 1 empty.
		ctrl(KeyEvent.VK_X);
		table.changeSelection(0, 0, false, false);
		ctrl(KeyEvent.VK_V);
		assertEquals("[one, null]", column("Notes").toString());
	}

	@Test
	public void searchIgnoresCaseAndXClears() {
		newTable("Search", "Apple", "banana", "Cherry");
		// postActionEvent acts like Enter in the field. "AN" matches only banana, so the match
		// ignores case.
		type("AN");
		field.postActionEvent();
		assertEquals("[banana]", column("Notes").toString());
		click("x");
		assertEquals("", field.getText());
		assertEquals(3, table.getRowCount());
	}

	@Test
	public void headerClicksSortReverseAndBreakTies() {
		newTable("Sort", "b", "C", "a");
		addColumn("B");
		table.setValueAt("2", 0, 1);
		table.setValueAt("1", 1, 1);
		table.setValueAt("2", 2, 1);
		// Notes sorts without regard to case: a(2), b(2), C(1). Sorting by B puts C(1) first and
		// keeps a before b from the earlier order on their tie. A second click reverses the whole
		// order to b, a, C.
		header("Notes", MouseEvent.BUTTON1);
		assertEquals("[a, b, C]", column("Notes").toString());
		header("B", MouseEvent.BUTTON1);
		assertEquals("[C, a, b]", column("Notes").toString());
		header("B", MouseEvent.BUTTON1);
		assertEquals("[b, a, C]", column("Notes").toString());
	}

	@Test
	public void columnsAddHideRenameDelete() {
		newTable("Columns", "x");
		addColumn("Phone");
		table.setValueAt("555", 0, 1);
		type("Mobile");
		header("Phone", MouseEvent.BUTTON3);
		click("Rename");
		assertEquals("[Notes, Mobile]", columns().toString());
		header("Mobile", MouseEvent.BUTTON3);
		// A hidden column is listed by its name in the header menu, and showing it again brings
		// back its data.
		click("Hide");
		assertEquals("[Notes]", columns().toString());
		header("Notes", MouseEvent.BUTTON3);
		assertNotNull(item("Mobile"));
		assertFalse(showing("Phone"));
		header("Notes", MouseEvent.BUTTON3);
		click("Mobile");
		assertEquals("[x, 555]", "[" + table.getValueAt(0, 0) + ", " + table.getValueAt(0, 1) + "]");
		header("Mobile", MouseEvent.BUTTON3);
		click("Delete");
		header("Notes", MouseEvent.BUTTON3);
		assertFalse(showing("Mobile"));
		assertEquals("[Notes]", columns().toString());
	}

	@Test
	public void tablesAddRenameDeleteAndSwitch() {
		newTable("First", "in first");
		newTable("Second");
		type("Third");
		// Table > Rename renames the current table, Second, which is why Second disappears from
		// the table menu.
		click("Table");
		click("Rename");
		assertEquals("Pack Rat v0.28 - Third - Default", frame.getTitle());
		click("Table");
		assertFalse(showing("Second"));
		click("Table");
		click("First");
		assertEquals("[in first]", column("Notes").toString());
		click("Table");
		// Delete removes the current table, First, chosen just before.
		click("Delete");
		click("Table");
		assertFalse(showing("First"));
	}

	@Test
	public void viewsKeepColumnsAndDeleteThenSave() {
		newTable("Views", "a");
		addColumn("B");
		type("Narrow");
		click("View");
		click("Add");
		header("B", MouseEvent.BUTTON3);
		// A view keeps its own hidden columns: Narrow hides B, while Default still shows it.
		click("Hide");
		click("View");
		click("Default");
		assertEquals("[Notes, B]", columns().toString());
		click("View");
		click("Narrow");
		assertEquals("[Notes]", columns().toString());
		assertEquals("Pack Rat v0.28 - Views - Narrow", frame.getTitle());
		click("View");
		click("Delete");
		// Deleting the current view goes back to Default.
		assertEquals("Pack Rat v0.28 - Views - Default", frame.getTitle());
		click("View");
		assertFalse(showing("Narrow"));
		// Save writes the file again even after it has been removed.
		new File(file).delete();
		click("Save");
		assertTrue(new File(file).exists());
	}

	@Test
	public void rowColoursFollowKeysBlendAndClear() {
		newTable("Colours", "red", "blue", "red");
		addColumn("B");
		table.setValueAt("k", 0, 1);
		Color plain = rowColor(1);
		rightClickCell(0, 0);
		// The Background menu of the cell menu holds a ColorPicker, and its components are the
		// swatches.
		ColorPicker picker = find((JMenu)item("Background"), ColorPicker.class, null);
		Component swatch = picker.getComponent(30), other = picker.getComponent(300);
		swatch.dispatchEvent(new MouseEvent(swatch, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		// A colour picked on a Notes cell keys on its value, so both "red" rows take it and "blue"
		// keeps the plain colour.
		assertEquals(swatch.getBackground(), rowColor(0));
		assertEquals(swatch.getBackground(), rowColor(2));
		assertEquals(plain, rowColor(1));
		rightClickCell(0, 1);
		other.dispatchEvent(new MouseEvent(other, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		// Rebuilt from their RGB values so that both are plain Colors when blended. With keys on
		// two columns, row 0 shows the half-and-half blend of the two colours.
		Color first = new Color(swatch.getBackground().getRGB()), second = new Color(other.getBackground().getRGB());
		assertEquals(ColorPicker.blend(first, second, 0.5f), rowColor(0));
		int[] changes = new int[1];
		table.getModel().addTableModelListener(ev -> changes[0]++);
		rightClickCell(0, 0);
		click("Clear All Keys");
		assertEquals(plain, rowColor(0));
		// The listener shows that clearing fires a table model change, which makes the table
		// redraw.
		assertTrue("the table is not redrawn", changes[0] > 0);
	}

	@Test
	public void saveKeepsBackupsAndTimeAndTakesNewKey() throws Exception {
		newTable("Saved", "secret");
		click("Save");
		for (int i = 0; i <= 5; i++) {
			new File(file + "." + i).delete();
		}
		// A fixed time on the saved file, so that later saves can be checked not to change it.
		new File(file).setLastModified(1000000000000L);
		for (int i = 0; i < 7; i++) {
			ctrl(KeyEvent.VK_S);
		}
		// Seven saves leave backups .0 through .5 and never a .6.
		for (int i = 0; i <= 5; i++) {
			assertTrue(new File(file + "." + i).exists());
		}
		assertFalse(new File(file + ".6").exists());
		assertEquals(1000000000000L, new File(file).lastModified());
		type("new key");
		AbstractButton save = item("Save");
		save.dispatchEvent(new MouseEvent(save, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
		// With a key typed that differs from the current one, pointing at Save marks the field
		// red.
		assertEquals(Color.red, field.getBackground());
		save.dispatchEvent(new MouseEvent(save, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false));
		click("Save");
		quit();
		// The program is started through main with the new key; reading the note back proves that
		// the file was written under it.
		IBMain.main(new String[] {file, "new key"});
		findWindow();
		assertEquals("[secret]", column("Notes").toString());
		// Saved again under the old key, so that later starts with key can still read the file.
		type(key);
		click("Save");
		quit();
		start(file, key);
	}

	@Test
	public void failedSaveIsToldKeepsTheFileAndQuitAsks() throws Exception {
		newTable("Unsaved", "note");
		click("Save");
		File tmp = new File(file + ".tmp");
		// A directory in the temporary file's place makes every save fail while it exists.
		tmp.mkdir();
		try {
			Timer answers = answer("OK");
			click("Save");
			assertFalse("no message", answers.isRunning());
			assertTrue(new File(file).exists());
			// After a failed save, Quit shows the failure, then asks; answering No keeps the
			// program running. Closing the window follows the same path.
			answers = answer("OK", "No");
			click("Quit");
			assertFalse(answers.isRunning());
			answers = answer("OK", "No");
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			assertFalse(answers.isRunning());
			assertTrue(frame.isShowing());
			// OK and then Yes let the program exit without saving, which quit expects.
			answer("OK", "Yes");
			quit();
		} finally {
			tmp.delete();
		}
		start(file, key);
		// The table shows again because the first Save, made before the directory existed, had
		// stored it.
		assertEquals("Pack Rat v0.28 - Unsaved - Default", frame.getTitle());
	}

	@Test
	public void everyFormatIsWrittenAndReadBack() throws Exception {
		newTable("Formats", "stored");
		IBCodecBinary codec = new IBCodecBinary();
		// Every compression from 0 to 3 with each file version 0 and 1 is written and read back,
		// and the record is then checked through a fresh encoding of the loaded data.
		for (int comp = 0; comp <= 3; comp++) {
			for (int fver = 0; fver <= 1; fver++) {
				main.writeDataToFile(comp, fver);
				main.readDataFromFile();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				main.encodeData(codec, out);
				DataSet read = (DataSet)codec.readObject(new ByteArrayInputStream(out.toByteArray()));
				Vector records = (Vector)read.getData("Tables").getData("Formats").get("records");
				assertEquals("stored", ((DataSet)records.get(0)).get("Notes"));
			}
		}
		quit();
		start(file, key);
	}

	@Test
	public void importCsvWithAndWithoutColumnNames() throws Exception {
		newTable("Import");
		File named = new File(dir, "named.csv"), plain = new File(dir, "plain.csv");
		Files.write(named.toPath(), "col#Name,col#Age\nBob,30\n".getBytes());
		Files.write(plain.toPath(), "Name,Age\nAmy,41\n".getBytes());
		// Headers with col# give a column named after the rest. A file without them gets CSV0,
		// CSV1 and so on, and only Amy's line becomes a record.
		main.importCSV(named);
		main.importCSV(plain);
		assertEquals("[Bob, null]", column("Name").toString());
		assertEquals("[null, Amy]", column("CSV0").toString());
		assertEquals("[null, 41]", column("CSV1").toString());
	}

	@Test
	public void exportWritesShownRecordsAndAddsCsv() throws Exception {
		newTable("Export", "kept \"one\"", "dropped");
		type("kept");
		field.postActionEvent();
		// Only the record that the filter shows is written. Quotes inside a value are doubled, and
		// .csv is added to the name.
		main.exportCSV(new File(dir, "out"));
		assertEquals("\"col#Notes\"\n\"kept \"\"one\"\"\"\n", new String(Files.readAllBytes(new File(dir, "out.csv").toPath())));
	}

	@Test
	public void colorPickerTestProgramExitsOnPick() {
		// The picker's test program exits with status 0 once a swatch is picked, after it stores
		// the picked colour.
		ColorPicker.main(new String[0]);
		Frame test = null;
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && f.getTitle().equals("colorpicker test")) {
				test = f;
			}
		}
		ColorPicker picker = find(test, ColorPicker.class, null);
		Component swatch = picker.getComponent(45);
		try {
			swatch.dispatchEvent(new MouseEvent(swatch, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			fail("no exit on pick");
		} catch (SecurityException ex) {
			assertEquals("exit 0", ex.getMessage());
		}
		assertEquals(swatch.getBackground(), picker.getPickedColor());
		test.dispose();
	}
}
