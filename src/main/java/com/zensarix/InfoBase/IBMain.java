/*
 * Runs a single-window Swing record keeper that stores several named tables of free-form records
 * in one file and shows one table at a time through a saved view (column order, widths, search
 * text, sort order and row color keys). Records are DataSet maps: the current table's records live
 * in currentRecords, the filtered and sorted subset shown in the JTable lives in searchResults,
 * and MyTableModel reads both through currentColumnMap. Switching tables goes setCurrentTable,
 * storeTableInfo (save the old view), setCurrentView, then setSearch, and structure changes end in
 * storeViewInfo so the view DataSet mirrors the screen. Saving serializes the whole DataSet
 * through a codec, compresses it, masks it with the key bytes and writes it after a 54-byte
 * bitmap-style header, rotating up to six backups; loading reverses those steps.
 */
package com.zensarix.InfoBase;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class IBMain {
	private static final String ProgName = "Pack Rat";
	private static final String Version = "0.28";
	/**
	 * The COMP_ values go into the 2-byte type field of the file header and select how the
	 * serialized data is compressed; readDataFromFile switches on the same numbers, so existing
	 * files depend on them staying unchanged.
	 */
	private static final int COMP_GZ = 0;
	private static final int COMP_NONE = 1;
	private static final int COMP_DEFLATE = 2;
	
	private static final int COMP_CUSTOM = 3;
	
	/**
	 * FVER_ values go into the header's version field: V1 masks the payload with the key bytes
	 * only, V2 also adds a random noise block that is stored after the payload.
	 */
	private static final int FVER_V1 = 0;
	private static final int FVER_V2 = 1;
	
	private static final int DEFAULT_COMP = COMP_CUSTOM;
	private static final int DEFAULT_FVER = FVER_V2;
	
	/**
	 * One codec instance serves every read and write; each compression mode wraps its input or
	 * output.
	 */
	private static final IBCodec binCodec = new IBCodecBinary();
	
	private String datafile;
	/**
	 * Text whose bytes are added to the payload on save and subtracted on load; it must match the
	 * text used for the last save, or decoding fails.
	 */
	private String datakey;
	private DataSet dataset;
	private JFrame frame;
	private JTable table;
	private AbstractTableModel tableModel;
	private JTextField textField;
	/**
	 * Held open for the life of the program; binding a ServerSocket to a port that is already
	 * bound throws, so a second instance cannot start while this one runs. It is closed in
	 * exitApp.
	 */
	private ServerSocket applock;
	/**
	 * Shared pickers reused by every cell popup; their listeners are replaced on each right-click
	 * so a pick acts on the cell that was clicked.
	 */
	private ColorPicker colorsFG, colorsBG;
	/**
	 * Name of the column whose header was clicked last; the column Hide, Rename and Delete actions
	 * work on it.
	 */
	private String colSelect;
	/**
	 * Maps table name to that table's DataSet, which holds "records", "view" and "defaultView"; it
	 * is the "Tables" entry of dataset, so it is saved with it.
	 */
	private DataSet tables;
	private String defaultTable;
	/**
	 * Internal copy buffer for the Ctrl+C, Ctrl+X and Ctrl+V keys; it holds the cell's value
	 * object itself, not text on the system clipboard.
	 */
	private Object clipboard;
	// search
	private String search;
	/**
	 * The rows the JTable shows, in display order: the records of currentRecords that match
	 * search, sorted with Collections.sort.
	 */
	private Vector searchResults;
	/**
	 * Sort column names, highest priority first, and the reverse flag; both are static and
	 * readable through getSearchSort and getSortReverse without an IBMain reference.
	 */
	private static Vector searchSort;
	private static boolean sortReverse;
	// per table
	private Vector currentKeys; // key (column) names used by the records of the current table
	private Vector currentRecords; // vector of dataset records in current table
	private Hashtable currentViews; // views in current table, by name
	// per view
	private Vector currentColumnMap; // column order/names
	/**
	 * Width strings kept index-aligned with currentColumnMap; column Delete removes the entry at
	 * the same index to keep them aligned.
	 */
	private Vector currentColumnWidths; // Vector of column widths (String repr)
	private String currentViewName;
	private String currentTableName;
	/**
	 * Maps a column key to a DataSet that maps cell text to an "r g b" color string, for example
	 * "Status" to {"done" to "0 255 0"}.
	 */
	private DataSet currentRowBGKeys; // column keys to value/color mappings
	
	/**
	 * The first argument names the data file and the second the key, with the same default for
	 * both when missing. A failing look-and-feel call only prints a stack trace and startup
	 * continues.
	 */
	public static void main (String args[]) throws Exception {
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		new IBMain(args.length > 0 ? args[0] : "Noisy.bmp", args.length > 1 ? args[1] : "Noisy.bmp");
	}

	public static void debug(String str) {
		System.out.println(">> "+str);
	}

	public static Vector getSearchSort() {
		return IBMain.searchSort;
	}

	public static boolean getSortReverse() {
		return IBMain.sortReverse;
	}
	
	public IBMain (String datafile, String datapass) throws IOException {
		// Bound first, so a second instance fails before it reads or writes the data file.
		applock = new ServerSocket(9876);
		this.datafile = datafile;
		this.datakey = datapass;
		colorsFG = new ColorPicker();
		colorsBG = new ColorPicker();
		try {
			readDataFromFile();
		} catch (Exception ex) {
			ex.printStackTrace();
			// After a failed read, later saves go to "Broken.bmp" instead of the unreadable file,
			// so the original and its backups are not overwritten with an empty dataset.
			this.datafile = "Broken.bmp";
			dataset = new DataSet();
		}
		// setup references
		defaultTable = (String)dataset.get("DefaultTable");
		if (defaultTable == null) {
			defaultTable = "Default";
			dataset.set("DefaultTable", defaultTable);
		}
		tables = dataset.getData("Tables");
		if (tables == null) {
			tables = new DataSet();
			dataset.set("Tables", tables);
		}
		// These start empty so setSearch and the table model have something to read before the
		// first setCurrentTable call.
		searchResults = new Vector();
		currentColumnMap = new Vector();
		currentRecords = new Vector();
		// build UI
		final JButton quitButton = new JButton("Quit");
		quitButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				debug("Kill button was pressed");
				exitApp();
			}
		});
		textField = new JTextField(30);
		textField.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				setSearch(textField.getText());
			}
		});
		JButton clearButton = new JButton("x");
		clearButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				textField.setText("");
				setSearch("");
			}
		});
		final JMenuItem viewAdd = new JMenuItem("Add");
		viewAdd.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				// Saves the current layout as a new view named by the text field; an empty field
				// does nothing, and the popup disables the item then anyway.
				String str = textField.getText().trim();
				if (str.length() > 0) {
					addView(str);
				}
			}
		});
		final JMenuItem viewDelete = new JMenuItem("Delete");
		viewDelete.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				// Deleting a view falls back to "Default"; when no view has that name,
				// setCurrentView applies its built-in defaults.
				if (currentViewName != null && currentViewName.length() > 0) {
					removeView(currentViewName);
					setCurrentView("Default", false);
				}
			}
		});
		final JButton viewButton = new JButton("View");
		viewButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				// The menu is rebuilt on every click so it lists the current table's views as they
				// are now; Add is enabled only when the text field holds text.
				JPopupMenu cpop = new JPopupMenu();
				boolean en = textField.getText().trim().length() > 0;
				cpop.add(viewAdd); // add key
				cpop.add(viewDelete); // delete key
				viewAdd.setEnabled(en);
				cpop.addSeparator();
				for (Enumeration e = currentViews.keys(); e.hasMoreElements(); ) {
					cpop.add(new PopViewSet((String)e.nextElement()));
				}
				cpop.show(viewButton, 0, (int)viewButton.getSize().getHeight());
			}
		});
		final JMenuItem tableAdd = new JMenuItem("Add");
		tableAdd.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				String str = textField.getText().trim();
				if (str.length() > 0) {
					// With create true, setCurrentTable makes the table when absent, or just
					// switches to it when the name already exists.
					setCurrentTable(str, true); // create it
					textField.setText("");
				}
			}
		});
		final JMenuItem tableRename = new JMenuItem("Rename");
		tableRename.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				String str = textField.getText().trim();
				if (currentTableName != null && str.length() > 0) {
					// Switches to the new name only when the rename succeeded; on failure the
					// current table stays selected.
					if (tables.rename(currentTableName, str)) {
						setCurrentTable(str, false);
					} else {
						debug("failed to rename "+currentTableName+" to "+str);
					}
				}
			}
		});
		final JMenuItem tableDelete = new JMenuItem("Delete");
		tableDelete.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				if (currentTableName != null && currentTableName.length() > 0) {
					removeTable(currentTableName);
				}
			}
		});
		final JButton tableButton = new JButton("Table");
		tableButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				JPopupMenu cpop = new JPopupMenu();
				boolean en = textField.getText().trim().length() > 0;
				cpop.add(tableAdd); // add key
				cpop.add(tableRename); // rename key
				cpop.add(tableDelete); // delete
				tableAdd.setEnabled(en);
				tableRename.setEnabled(en);
				cpop.addSeparator();
				// Names are sorted for the menu because tables.keys() gives no fixed order.
				Vector names = new Vector();
				for (Enumeration e = tables.keys(); e.hasMoreElements(); ) {
					names.add(e.nextElement());
				}
				Collections.sort(names);
				for (Enumeration e = names.elements(); e.hasMoreElements(); ) {
					cpop.add(new PopTableSet((String)e.nextElement()));
				}
				cpop.show(tableButton, 0, (int)tableButton.getSize().getHeight());
			}
		});
		JButton addRecordButton = new JButton("+");
		addRecordButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				recordAdd();
			}
		});
		JButton deleteRecordButton = new JButton("-");
		deleteRecordButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				recordDelete();
			}
		});
		JButton duplicateRecordButton = new JButton("*");
		duplicateRecordButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				recordDuplicate();
			}
		});
		JMenuItem colTypeStr = new JMenuItem("String");
		colTypeStr.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				String str = textField.getText().trim();
				// A new column needs non-blank text that is not already a column; it starts at
				// width "100", appended so it lines up with the new last entry of
				// currentColumnMap.
				if (str.length() > 0 && !currentColumnMap.contains(str)) {
					currentColumnMap.add(str);
					currentColumnWidths.add("100");
					updateColumnDisplay();
				}
			}
		});
		final JMenu colAdd = new JMenu("Add");
		colAdd.add(colTypeStr);
		final JMenuItem colHide = new JMenuItem("Hide");
		colHide.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				// Hiding drops the column from the view and the sort order but leaves the values
				// in the records, so the key stays in currentKeys and the header menu can add it
				// back.
				searchSort.remove(colSelect);
				currentColumnMap.remove(colSelect);
				updateColumnDisplay();
			}
		});
		final JMenuItem colRename = new JMenuItem("Rename");
		colRename.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				// Renaming rewrites the key in every record of the table, not only visible ones,
				// then in the sort list (where it moves to lowest priority), in currentKeys, and
				// in the column map at the same position.
				String rename = textField.getText().trim();
				if (rename.length() > 0) {
					for (Enumeration e = currentRecords.elements(); e.hasMoreElements(); ) {
						((DataSet)e.nextElement()).rename(colSelect, rename);
					}
					if (searchSort.remove(colSelect)) {
						searchSort.add(rename);
					}
					if (currentKeys.remove(colSelect) && !currentKeys.contains(rename)) {
						currentKeys.add(rename);
					}
					int index = currentColumnMap.indexOf(colSelect);
					if (index >= 0) {
						currentColumnMap.set(index, rename);
						updateColumnDisplay();
					}
				}
			}
		});
		final JMenuItem colDelete = new JMenuItem("Delete");
		colDelete.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				// Deleting removes the key's value from every record in the table, and the width
				// at the column's old index so currentColumnWidths stays aligned with
				// currentColumnMap.
				for (Enumeration e = currentRecords.elements(); e.hasMoreElements(); ) {
					((DataSet)e.nextElement()).delete(colSelect);
				}
				searchSort.remove(colSelect);
				int index = currentColumnMap.indexOf(colSelect);
				currentColumnMap.remove(colSelect);
				if (index >= 0 && index < currentColumnWidths.size()) {
					currentColumnWidths.remove(index);
				}
				currentKeys.remove(colSelect);
				// The structure refresh rebuilds the JTable columns, which resets their widths, so
				// the stored widths are applied afterwards and then written to the view.
				tableModel.fireTableStructureChanged();
				setColumnWidths(currentColumnWidths);
				storeViewInfo();
			}
		});
		JButton importButton = new JButton("Import");
		importButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				importData();
			}
		});
		JButton exportButton = new JButton("Export");
		exportButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				exportData();
			}
		});
		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ev)
			{
				String str = textField.getText().trim();
				// Text longer than three characters becomes the new key before saving, so that
				// save and all later saves and loads use it.
				if (str.length() > 3) {
					datakey = str;
				}
				saveData();
			}
		});
		saveButton.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent ev)
			{
				// Turns the field red on hover when its text is long enough to be taken as the new
				// key, as a warning before Save is clicked.
				if (textField.getText().trim().length() > 3) {
					textField.setBackground(Color.red);
				}
			}
			public void mouseExited(MouseEvent ev)
			{
				textField.setBackground(Color.white);
			}
		});
		// One separator instance is reused by every header popup.
		final JPopupMenu.Separator popSep = new JPopupMenu.Separator();

		tableModel = new MyTableModel();
		table = new MyTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ev) {
				// Both are -1 when nothing is selected.
				int row = table.getSelectedRow(), col = table.getSelectedColumn();
				if (ev.isControlDown()) {
					switch (ev.getKeyCode()) {
					case KeyEvent.VK_PLUS: case KeyEvent.VK_EQUALS:
						recordAdd();
						break;
					case KeyEvent.VK_MINUS: case KeyEvent.VK_UNDERSCORE:
						recordDelete();
						break;
					case KeyEvent.VK_0:
						recordDuplicate();
						break;
					case KeyEvent.VK_C:
						clipboard = table.getValueAt(row, col);
						break;
					case KeyEvent.VK_V:
						// Paste goes through the model's setValueAt, which also registers the
						// column key and recomputes the row color.
						table.setValueAt(clipboard, row, col);
						tableModel.fireTableCellUpdated(row, col);
						break;
					case KeyEvent.VK_X:
						clipboard = table.getValueAt(row, col);
						// Cut keeps the old value in the clipboard and empties the cell through
						// the model.
						table.setValueAt(null, row, col);
						tableModel.fireTableCellUpdated(row, col);
						break;
					case KeyEvent.VK_Q:
						exitApp();
						break;
					case KeyEvent.VK_S:
						saveData();
						break;
					case KeyEvent.VK_P:
						// Clears the selection before printing; Shift inverts the flag passed to
						// IBPrint.printComponent.
						table.clearSelection();
						IBPrint.printComponent(table, !ev.isShiftDown());
					default:
					}
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				// A right-click opens a menu of row color rules built from this cell's column name
				// and value.
				if (SwingUtilities.isRightMouseButton(event)) {
					final Point point = event.getPoint();
					final int row = table.rowAtPoint(point), col = table.columnAtPoint(point);
					final String cname =  table.getColumnName(col);
					final Rectangle cellRect = table.getCellRect(row, col, true);
					final JMenu cFg = new JMenu("Foreground");
					final JMenu cBg = new JMenu("Background");
					final JPopupMenu cellPop = new JPopupMenu("Row Special");
					cellPop.add(new JMenuItem("Set Row Color Key") { // disabled item used as a heading
						protected void init(String text, Icon icon) {
							super.init(text, icon);
							setEnabled(false);
							setArmed(false);
						}
					});
					cellPop.add(cBg);
					cellPop.add(new JMenuItem("Clear Key") {
						public void fireActionPerformed(ActionEvent ev) {
							super.fireActionPerformed(ev);
							setRowColorKey(cname, tableModel.getValueAt(row, col), null);
						}
					});
					cellPop.add(new JMenuItem("Clear All Keys") {
						public void fireActionPerformed(ActionEvent ev) {
							super.fireActionPerformed(ev);
							clearRowColorKeys();
						}
					});
					cFg.add(colorsFG);
					cBg.add(colorsBG);
					// The picker passes the chosen Color as the event source; both pickers end in
					// setRowColorKey for the clicked cell.
					colorsFG.setActionListener(new AbstractAction() {
						public void actionPerformed(ActionEvent ev) {
							cellPop.setVisible(false);
							Color c = (Color)ev.getSource();
							setRowColorKey(cname, tableModel.getValueAt(row, col), c);
						}
					});
					colorsBG.setActionListener(new AbstractAction() {
						public void actionPerformed(ActionEvent ev) {
							cellPop.setVisible(false);
							Color c = (Color)ev.getSource();
							setRowColorKey(cname, tableModel.getValueAt(row, col), c);
						}
					});
					cellPop.show(table, cellRect.x + cellRect.width/2, cellRect.y + cellRect.height/2);
				}
			}
		});
		JTableHeader header = table.getTableHeader();
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent ev) {
				// Only single clicks act on the header; double clicks are ignored.
				if (ev.getClickCount() != 1) {
					return;
				}
				int vColIndex = table.columnAtPoint(ev.getPoint());
				colSelect = table.getColumnName(vColIndex);
				if (ev.getButton() == MouseEvent.BUTTON3) {
					boolean en = textField.getText().trim().length() > 0;
					JPopupMenu cpop = new JPopupMenu();
					cpop.add(colAdd); // add column
					cpop.add(colHide); // hide column
					cpop.add(colRename); // rename column
					cpop.add(colDelete); // delete column
					colAdd.setEnabled(en);
					colRename.setEnabled(en);
					// Hide and Delete are disabled when one column remains, so a view never drops
					// to zero columns through this menu.
					colHide.setEnabled(currentColumnMap.size() > 1);
					colDelete.setEnabled(currentColumnMap.size() > 1);
					// When the table has keys this view doesn't show, each one is offered as an
					// item that adds it back as a column.
					if (currentKeys.size() > currentColumnMap.size()) {
						cpop.add(popSep);
						for (int i = 0; i < currentKeys.size(); i++) {
							String key = (String)currentKeys.get(i);
							if (!currentColumnMap.contains(key)) {
								cpop.add(new PopAddColumn(key));
							}
						}
					}
					cpop.show(ev.getComponent(), ev.getX(), ev.getY());
				} else {
					// Clicking the column already first in searchSort flips the direction; any
					// other column moves to the front ascending. Example: with [A, B], clicking B
					// gives [B, A] ascending, and clicking B again keeps [B, A] but reversed.
					if (searchSort.size() > 0 && searchSort.get(0).equals(colSelect)) {
						sortReverse = !sortReverse;
					} else {
						searchSort.remove(colSelect);
						searchSort.insertElementAt(colSelect, 0);
						sortReverse = false;
					}
					// Re-sorts only the visible rows; the order itself comes from the records'
					// compareTo under Collections.sort.
					Collections.sort(searchResults);
					tableModel.fireTableDataChanged();
				}
			}
		});

		// aapanel
		 AAPanel panel = new AAPanel();
		 panel.define('t', textField, "fill=b;wx=1;pad=2,2,2,2");
		 panel.define('x', clearButton, "fill=b;wx=0;pad=2,0,2,2");
		 panel.define('V', viewButton, "fill=b;wx=0;pad=2,0,2,2");
		 panel.define('T', tableButton, "fill=b;wx=0;pad=2,0,2,2");
		 panel.define('3', new JScrollPane(table), "fill=b;wx=1;wy=1;pad=0,2,0,2");
		 panel.define('+', addRecordButton, "fill=b;wx=1;wy=0;pad=2,2,2,2");
		 panel.define('-', deleteRecordButton, "fill=b;wx=1;wy=0;pad=2,2,2,2");
		 panel.define('*', duplicateRecordButton, "fill=b;wx=1;wy=0;pad=2,2,2,2");
		 panel.define('I', importButton, "fill=b;wx=0;pad=2,2,2,2");
		 panel.define('E', exportButton, "fill=b;wx=0;pad=2,2,2,2");
		 panel.define('S', saveButton, "fill=b;wx=0;pad=2,2,2,2");
		 panel.define('Q', quitButton, "fill=b;wx=0;pad=2,2,2,2");
		 panel.define('1', new AAPanel(true), "fill=b;wx=1;wy=0");
		 panel.define('2', new AAPanel(true), "fill=b;wx=1;wy=0");
		 panel.setLayout(new String[] {
			"2222222222222",
			"2 ttt x V T 2",
			"2222222222222",
			"3333333333333",
			"1111111111111",
			"1 +*- IES Q 1",
			"1111111111111"
		 });
		
		// Fills searchResults from the still-empty record list so the table starts consistent; the
		// real table is loaded at the end of the constructor.
		setSearch("");
		
		frame = new JFrame(ProgName+" v"+Version+" - "+currentTableName);
		frame.setContentPane(panel);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // closing quits through exitApp
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing (WindowEvent ev) {
				exitApp();
			}
			// Both window events go through exitApp, which saves first and exits only once the
			// save succeeds or the user confirms quitting without it.
			public void windowClosed(WindowEvent ev) {
				exitApp();
			}
		});
		frame.pack();
		// The saved size is used only when both values are positive; otherwise pack() decides it,
		// as on first run.
		int w = dataset.getInt("frame.width"), h = dataset.getInt("frame.height");
		if (w > 0 && h > 0) {
			frame.setSize(w, h);
		}
		int x = dataset.getInt("frame.xpos"), y = dataset.getInt("frame.ypos");
		// The saved position is used only when both coordinates are positive, so a window saved at
		// x = 0 or y = 0 keeps the default placement.
		if (x > 0 && y > 0) {
			frame.setLocation(x, y);
		}
		frame.setVisible(true);

		// Comes last because setCurrentTable goes on to setCurrentView, which uses frame, table
		// and tableModel; it also creates the default table when the file had none.
		setCurrentTable(defaultTable, true); // create it
	}

	/**
	 * Every cell uses one MyTableCellRenderer, whatever its value type, so row colors cover the
	 * whole row.
	 */
	class MyTable extends JTable {
		private TableCellRenderer renderer = new MyTableCellRenderer(); // shared by all cells
		
		MyTable(TableModel tm) {
			super(tm);
		}
		
		public TableCellRenderer getCellRenderer(int row, int column) {
			return renderer;
		}
	}
	
	/** Paints unselected cells with the background color of their row */
	class MyTableCellRenderer extends DefaultTableCellRenderer {
		private Color defaultColor; // taken lazily from the first rendered cell
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// DefaultTableCellRenderer hands back the same component for every cell and keeps a
			// background set on it, so each unselected cell gets an explicit color: its row's
			// color, or the color captured from the first cell rendered.
			if (!isSelected && !hasFocus) {
				if (defaultColor == null) {
					defaultColor = c.getBackground();
				}
				Color bg = getRowColor(row);
				c.setBackground(bg != null ? bg : defaultColor);
			}
			return c;
		}
	}
	
	/**
	 * Rows come from searchResults and columns from currentColumnMap, so changing either must be
	 * followed by the matching fireTable call.
	 */
	class MyTableModel extends AbstractTableModel {
		public int getRowCount() {
			return searchResults.size();
		}
		public int getColumnCount() {
			return currentColumnMap.size();
		}
		public String getColumnName(int column) {
			// Column indexes past the map's end get "-" as name and value instead of failing.
			return column < currentColumnMap.size() ? (String)currentColumnMap.get(column) : "-";
		}
		public Object getValueAt(int row, int column) {
			if (column >= currentColumnMap.size()) {
				return "-";
			}
			String key = (String)currentColumnMap.get(column);
			DataSet record = (DataSet)searchResults.get(row);
			return record.get(key);
		}
		/**
		 * A value typed into a column no record used before makes its key known to the table, and
		 * the row color is recomputed because the new value may match a color rule.
		 */
		public void setValueAt(Object value, int row, int column) {
			String key = (String)currentColumnMap.get(column);
			if (!currentKeys.contains(key)) {
				currentKeys.add(key);
			}
			DataSet record = (DataSet)searchResults.get(row);
			record.set(key, value);
			updateRowColor(record);
		}
		/**
		 * Only empty or String cells are editable; other stored objects are shown but can't be
		 * overwritten with typed text.
		 */
		public boolean isCellEditable(int row, int column) {
			Object r = getValueAt(row, column);
			return r == null || r instanceof String;
		}
	}

	/**
	 * Menu item that shows a hidden key and, when chosen, appends it as the last column of the
	 * view.
	 */
	class PopAddColumn extends AbstractAction {
		PopAddColumn(String key) {
			putValue(Action.NAME, key);
		}
		public void actionPerformed(ActionEvent ev) {
			if (currentColumnMap == null) {
				debug("currentColumnMap is null!");
				currentColumnMap = new Vector();
			}
			if (getValue(Action.NAME) == null) {
				debug("adding column with no name!");
			}
			// No width is appended here; setColumnWidths applies widths by index for as many
			// entries as exist, so the new column keeps the JTable's default width.
			currentColumnMap.add(getValue(Action.NAME));
			updateColumnDisplay();
		}
	}

	class PopViewSet extends AbstractAction {
		PopViewSet(String key) {
			putValue(Action.NAME, key);
		}
		/**
		 * true makes setCurrentView store the view being left before switching.
		 */
		public void actionPerformed(ActionEvent ev) {
			setCurrentView((String)getValue(Action.NAME), true);
		}
	}

	class PopTableSet extends AbstractAction {
		PopTableSet(String key) {
			putValue(Action.NAME, key);
		}
		public void actionPerformed(ActionEvent ev) {
			setCurrentTable((String)getValue(Action.NAME), false); // already exists by defn
		}
	}

	/**
	 * Stamps program name, version, current table and window geometry into the top-level dataset
	 * before serializing it, so the next start reopens the same table with the same window; the
	 * codec writes the whole tree, all tables included.
	 */
	public void encodeData(IBCodec codec, OutputStream os) throws IOException {
		dataset.set("ProgName", ProgName);
		dataset.set("Version", Version);
		dataset.set("DefaultTable", currentTableName);
		dataset.set("frame.width", frame.getWidth());
		dataset.set("frame.height", frame.getHeight());
		dataset.set("frame.xpos", frame.getLocation().x);
		dataset.set("frame.ypos", frame.getLocation().y);
		codec.writeObject(os, dataset);
		os.flush();
	}
	
	/**
	 * Replaces this.dataset with what the codec reads and rejects data whose ProgName entry is
	 * missing or different; since encodeData always writes that entry, a wrong key or a foreign
	 * file ends in an IOException here or earlier in the codec or decompressor.
	 */
	public DataSet decodeData(IBCodec codec, InputStream is) throws IOException {
		dataset = (DataSet)codec.readObject(is);
		String fp = (String)dataset.get("ProgName");
		if (fp == null || !fp.equals(ProgName)) {
			throw new IOException("Invalid file format ("+fp+" != "+ProgName+")");
		}
		return dataset;
	}
	
	/**
	 * Writes the low len bytes of i, least significant first. Example: i = 0x1234 with len 2
	 * writes 0x34, then 0x12.
	 */
	private void writeInt(OutputStream os, int i, int len) throws IOException {
		for (int j = 0; j < len; j++) {
			os.write((i >> (j*8)) & 0xff);
        }
	}

	/**
	 * Reverse of writeInt: byte j is shifted left by 8 * j, so bytes 0x34, 0x12 give 0x1234. At
	 * end of stream read() returns -1, which the mask turns into 0xff.
	 */
	private int readInt(InputStream is, int len) throws IOException {
        int ret = 0;
		for (int j = 0; j < len; j++) {
	        ret |= (is.read() & 0xff) << j*8;
		}
		return ret;
	}

	/**
	 * Saves the view state, serializes and compresses into memory, writes header and masked
	 * payload to a temp file, then rotates backups and moves the temp file into place, so the data
	 * file is replaced only after the new one is fully written.
	 */
	public void writeDataToFile(int comp, int fver) throws IOException {
		storeTableInfo();
		File f = new File(datafile);
		// The old modification time is remembered so it can be put back on the new file at the
		// end.
		long ts = f.exists() ? f.lastModified() : 0;
		// serialize it
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		switch (comp) {
		case COMP_GZ:
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			encodeData(binCodec, gos);
			gos.finish();
			break;
		case COMP_NONE:
			encodeData(binCodec, baos);
			break;
		case COMP_DEFLATE:
			DeflaterOutputStream dos = new DeflaterOutputStream(baos);
			encodeData(binCodec, dos);
			dos.finish();
			break;
		// Custom mode deflates the finished byte array in one pass; the output buffer has the
		// input's size and the loop keeps draining it until the deflater reports finished. end()
		// releases the deflater's native memory.
		case COMP_CUSTOM:
			encodeData(binCodec, baos);
			byte [] buf = baos.toByteArray();
			Deflater d = new Deflater();
			d.setInput(buf);
			d.finish();
			byte [] ret = new byte[buf.length];
			baos.reset();
			while (!d.finished()) {
				baos.write(ret, 0, d.deflate(ret));
			}
			d.end();
			break;
		}
		byte[] obuf = baos.toByteArray();
		// write it behind a bitmap-like header
		File tempFile = new File(datafile+".tmp");
		FileOutputStream fos = new FileOutputStream(tempFile);
		// The header totals 54 bytes: 2 + 4 + 2 + 2 + 4 + 4 + 4 + 4 + 2 + 2 + 6 × 4.
		// readDataFromFile depends on this, reading the first 10 bytes and skipping the other 44.
		fos.write("BM".getBytes());  // 2 header bytes
		// The size field includes the header but not the V2 noise block, so the reader gets the
		// payload length as this value minus 54.
		writeInt(fos, obuf.length + 54, 4); // size
		writeInt(fos, comp, 2); // type
		writeInt(fos, fver, 2); // version
		writeInt(fos, 52, 4); // resv
		writeInt(fos, 0x28, 4); // size 2
		// Both fields hold the square root of a quarter of the payload length, rounded down: a
		// 4000-byte payload gives sqrt(1000), stored as 31. The reader skips them.
		writeInt(fos, (int)Math.sqrt(obuf.length / 4), 4); // info
		writeInt(fos, (int)Math.sqrt(obuf.length / 4), 4);
		writeInt(fos, 1, 2);
		writeInt(fos, 24, 2);
		writeInt(fos, 0, 4);
		writeInt(fos, 0, 4);
		writeInt(fos, 0, 4);
		writeInt(fos, 0, 4);
		writeInt(fos, 0, 4);
		writeInt(fos, 0, 4);
		// encrypt it
		byte[] keyb = datakey.getBytes();
		// Each payload byte gets the key byte at the same position modulo the key length added,
		// wrapping modulo 256 as Java byte arithmetic does; 0x10 with key byte 0x41 becomes 0x51.
		switch (fver) {
		case FVER_V1:
			for (int i = 0; i < obuf.length; i++) {
				obuf[i] += keyb[i % keyb.length];
			}
			fos.write(obuf);
			break;
		case FVER_V2:
			// V2 also adds a fresh random 1234-byte block, cycled over the payload, and writes it
			// after the payload so the reader can subtract it again; each save therefore gives
			// different bytes for the same data.
			byte[] noise = new byte[1234];
			new Random().nextBytes(noise);
			for (int i = 0; i < obuf.length; i++) {
				obuf[i] += (keyb[i % keyb.length] + noise[i % noise.length]);
			}
			fos.write(obuf);
			fos.write(noise);
			break;
		}
		fos.flush();
		fos.close();
		// rotate backups
		for (int i = 5; i > 0; i--) {
			File dst = new File(datafile+"."+i);
			File src = new File(datafile+"."+(i-1));
			dst.delete();
			src.renameTo(dst);
		}
		if (f.exists()) {
			f.renameTo(new File(datafile+".0"));
		}
		if (!tempFile.renameTo(f)) {
			debug("unable to rename tmp file to working file");
		}
		// preserve the timestamp
		if (ts > 0 && !f.setLastModified(ts)) {
			debug("unable to preserve timestamp");
		}
	}
	
	/**
	 * A missing file gives an empty dataset that the constructor fills with defaults; otherwise
	 * this undoes writeDataToFile step by step: header, unmasking, decompression, decoding.
	 */
	public void readDataFromFile() throws IOException {
		File f = new File(datafile);
		if (!f.exists()) {
			dataset = new DataSet();
			return;
		}
		FileInputStream fin = new FileInputStream(datafile);
		DataInputStream in = new DataInputStream(fin);
		in.skip(2); // BM
		// Payload length from the header's size field; V1 files take it from the file length
		// instead, since nothing follows their payload.
		int size = readInt(in, 4) - 54; // x36
		int comp = readInt(in, 2);
		int fver = readInt(in, 2);
		if (fver == FVER_V1) {
			size = (int)(f.length() - 54);
		}
		// Skips the rest of the 54-byte header, of which 10 bytes have been read.
		in.skip(44);
		byte[] buf = new byte[size];
		byte[] keyb = datakey.getBytes();
		in.readFully(buf);
		switch (fver) {
		case FVER_V1:
			for (int i = 0; i < buf.length; i++) {
				buf[i] -= keyb[i % keyb.length];
			}
			break;
		case FVER_V2:
			byte[] noise = new byte[1234];
			// The noise block is read from right after the payload, which is why the payload
			// length has to come from the header.
			in.readFully(noise);
			for (int i = 0; i < buf.length; i++) {
				// Subtracting the same key and noise sums restores the compressed bytes; a
				// different key gives bytes that fail in decompression or decoding.
				buf[i] -= (keyb[i % keyb.length] + noise[i % noise.length]);
			}
			break;
		}
		InputStream is;
		int len;
		// Each branch hands the unmasked bytes to decodeData, which sets dataset itself, so its
		// return value isn't needed here.
		switch (comp) {
		case COMP_GZ:
			is = new GZIPInputStream(new ByteArrayInputStream(buf));
			decodeData(binCodec, is);
			is.close();
			debug("read gz data");
			break;
		case COMP_NONE:
			is = new ByteArrayInputStream(buf);
			decodeData(binCodec, is);
			debug("read non-gz data");
			break;
		case COMP_DEFLATE:
			is = new InflaterInputStream(new ByteArrayInputStream(buf));
			decodeData(binCodec, is);
			is.close();
			debug("read deflated data");
			break;
		// Inflates through a buffer the size of the compressed data, looping until inflate returns
		// 0; any failure becomes an IOException for the constructor's handler.
		case COMP_CUSTOM:
			try {
				Inflater d = new Inflater();
				d.setInput(buf);
				byte[] ibuf = new byte[buf.length];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((len = d.inflate(ibuf)) != 0) {
					baos.write(ibuf, 0, len);
				}
				d.end();
				baos.close();
				is = new ByteArrayInputStream(baos.toByteArray());
				decodeData(binCodec, is);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.toString());
			}
			break;
		}
		fin.close();
	}

	/**
	 * With create set, a missing name gets a new empty table registered in tables; otherwise a
	 * missing name gives null.
	 */
	public DataSet getTable(String name, boolean create) {
		DataSet ret = (DataSet)tables.get(name);
		if (ret == null && create) {
			ret = new DataSet();
			tables.set(name, ret);
		}
		return ret;
	}

	/**
	 * After a table is deleted, switches to whichever table tables.keys() yields first, or
	 * recreates "Default" when none remain.
	 */
	public void removeTable(String name) {
		if (tables.delete(name) != null) {
			Enumeration e = tables.keys();
			if (e.hasMoreElements()) {
				setCurrentTable((String)e.nextElement(), false);
			} else {
				setCurrentTable("Default", true);
			}	
		}
	}

	/**
	 * Opens the first table tables.keys() yields, or creates "Default" when there are none.
	 */
	public void useDefaultTable() {
		Enumeration e = tables.keys();
		if (e.hasMoreElements()) {
			setCurrentTable((String)e.nextElement(), false);
		} else {
			setCurrentTable("Default", true);
		}	
	}

	/**
	 * Returns without any change when the table doesn't exist and create is false; otherwise
	 * stores the old table's view state, then loads views, default view name and records of the
	 * new one.
	 */
	public void setCurrentTable(String tableName, boolean create) {
		DataSet next = getTable(tableName, create);
		if (next == null) {
			return;
		}
		// Must run before the current* fields are replaced, because storeTableInfo writes them
		// into the table being left.
		storeTableInfo();
		currentKeys = new Vector();
		searchResults = new Vector();
		// A table without a "view" entry gets one built around a new Hashtable that becomes
		// currentViews.
		DataSet views = next.getData("view");
		if (views == null) {
			currentViews = new Hashtable();
			next.set("view", new DataSet(currentViews));
		} else {
			currentViews = views.getHash();
		}
		currentViewName = (String)next.get("defaultView");
		if (currentViewName == null) {
			currentViewName = "Default";
		}
		currentRecords = (Vector)next.get("records");
		if (currentRecords == null) {
			currentRecords = new Vector();
			next.set("records", currentRecords);
		}
		// collect the keys used by all records
		for (Enumeration e = currentRecords.elements(); e.hasMoreElements();) {
			DataSet ds = (DataSet)e.nextElement();
			for (Enumeration f = ds.keys(); f.hasMoreElements();) {
				String key = (String)f.nextElement();
				if (!currentKeys.contains(key)) {
					currentKeys.add(key);
				}	
			}
		}
		currentTableName = tableName;
		// The screen part runs only once tableModel exists; setCurrentView then applies the
		// table's default view.
		if (tableModel != null) {
			frame.setTitle(ProgName+" v"+Version+" - "+currentTableName+" - "+currentViewName);
			tableModel.fireTableStructureChanged();
			setCurrentView(currentViewName, false);
		}
	}
	
	/**
	 * Writes the current view name as the table's default view and the live layout into that view;
	 * does nothing before the first table is loaded or when the current table no longer exists.
	 */
	private void storeTableInfo() {
		if (currentColumnMap == null || currentTableName == null) {
			return;
		}
		DataSet next = getTable(currentTableName, false);
		if (next != null) {
			next.set("defaultView", currentViewName != null ? currentViewName : "Default");
			storeViewInfo();
		}
	}
	
	/**
	 * Builds a view from the live layout: copies of the column map and sort list, actual column
	 * widths as strings, search text, sort direction and a clone of the color rules. storeViewInfo
	 * then saves the view being left, since currentViewName still names it, and setCurrentView
	 * switches to the new one.
	 */
	public void addView(String name) {
		DataSet data = new DataSet();
		data.set("colMap", currentColumnMap.clone());
		Vector v = new Vector(currentColumnMap);
		for (int i = 0; i < v.size(); i++) {
			v.set(i, Integer.toString(table.getColumn(v.get(i)).getWidth()));
		}
		data.set("colWidths", v);
		data.set("search", search);
		data.set("searchSort", searchSort.clone());
		data.set("searchSortReverse", sortReverse ? "1" : "0");
		data.set("rowBGColorKeys", currentRowBGKeys.getClone());
		currentViews.put(name, data);
		storeViewInfo();
		setCurrentView(name, false);
	}

	public void removeView(String name) {
		if (name != null) {
			currentViews.remove(name);
		}
	}

	/**
	 * Applies width strings to the JTable columns by index, stopping at whichever runs out first;
	 * an unparsable entry is logged and skipped. The vector also becomes currentColumnWidths.
	 */
	private void setColumnWidths(Vector widths) {
		currentColumnWidths = widths;
		if (currentColumnWidths != null && table != null) {
			int i = 0;
			for (Enumeration e = widths.elements(); e.hasMoreElements() && i < table.getColumnCount(); ) {
				try {
					int w = Integer.parseInt(e.nextElement().toString());
					table.getColumnModel().getColumn(i++).setPreferredWidth(w);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * With store true the view being left is saved first. A known name loads its columns, widths,
	 * search, sort and color rules; an unknown name resets to a "Default" layout but leaves
	 * search, sort and color rules as they were.
	 */
	public void setCurrentView(String name, boolean store) {
		if (name == null) {
			return;
		}
		DataSet data = (DataSet)currentViews.get(name);
		if (data != null) {
			if (store) {
				storeViewInfo(); // store the old view
			}
			currentViewName = name;
			currentColumnMap = (Vector)data.get("colMap");
			if (currentColumnMap == null) {
				currentColumnMap = new Vector(); // hack for now
			}
			tableModel.fireTableStructureChanged();
			setColumnWidths((Vector)data.get("colWidths"));
			search = (String)data.get("search");
			String str = (String)data.get("searchSortReverse");
			sortReverse = str != null && str.equals("1");
			searchSort = (Vector)data.get("searchSort");
			currentRowBGKeys = data.getData("rowBGColorKeys");
		} else {
			// defaults
			currentViewName = "Default";
			currentColumnMap = new Vector();
			setColumnWidths(new Vector());
		}
		if (searchSort == null) {
			searchSort = new Vector();
		}
		if (currentRowBGKeys == null) {
			currentRowBGKeys = new DataSet();
		}
		// An empty column map shows every known key, or a single "Notes" column for a table with
		// no keys yet.
		if (currentColumnMap.size() == 0) {
			// hack for first use
			if (currentKeys.size() > 0) {
				currentColumnMap = (Vector)currentKeys.clone();
			} else {
				currentColumnMap.add("Notes");
			}
			tableModel.fireTableStructureChanged();
		}
		// Row colors are recomputed because the color rules may have changed with the view.
		updateRowColors();
		setSearch(search != null ? search : ""); // calls fireTableDataChanged
		frame.setTitle(ProgName+" v"+Version+" - "+currentTableName+" - "+currentViewName);
		if (data != null) {
			// A saved selection is -1 when nothing was selected; Math.max turns that into the
			// first row or column.
			int row = data.getInt("selectedRow"), col = data.getInt("selectedCol");
			selectCell(Math.max(0, row), Math.max(0, col));
		}
	}

	/**
	 * Copies the live layout into the current view's DataSet, creating it if absent. Each name and
	 * width is written at the column's displayed index, so a column drag is kept: map [A, B] with
	 * B dragged first gives colMap [B, A] with widths in the same order.
	 */
	private void storeViewInfo() {
		Vector widths = new Vector(currentColumnMap);
		Vector names = new Vector(currentColumnMap);
		TableColumnModel tcm = table.getColumnModel();
		for (int i = 0; i < currentColumnMap.size(); i++) {
			String name = (String)currentColumnMap.get(i);
			int col = tcm.getColumnIndex(name);
			widths.set(col, Integer.toString(tcm.getColumn(col).getWidth()));
			names.set(col, name);
		}
		DataSet data = (DataSet)currentViews.get(currentViewName);
		if (data == null) {
			debug("no current view data found for view '"+currentViewName+"' in table '"+currentTableName+"'");
			data = new DataSet();
			currentViews.put(currentViewName, data);
		}
		data.set("colMap", names);
		data.set("colWidths", widths);
		data.set("search", search != null ? search : "");
		data.set("searchSortReverse", sortReverse ? "1" : "0");
		data.set("searchSort", searchSort);
		data.set("rowBGColorKeys", currentRowBGKeys);
		data.set("selectedRow", table.getSelectedRow());
		data.set("selectedCol", table.getSelectedColumn());
	}

	/**
	 * Adds, or with a null color removes, the rule that rows whose key column equals value get
	 * color; value is compared as text, null as the empty string. The color is stored as "r g b",
	 * e.g. "255 128 0". Every record's color is then recomputed and the table repainted.
	 */
	public void setRowColorKey(String key, Object value, Color color) {
		String svalue = value != null ? value.toString() : "";
		DataSet data = currentRowBGKeys.getData(key);
		if (data == null) {
			data = new DataSet();
			currentRowBGKeys.set(key, data);
		}
		if (color != null) {
			data.set(svalue, color.getRed()+" "+color.getGreen()+" "+color.getBlue());
		} else {
			data.delete(svalue);
		}
		updateRowColors();
		tableModel.fireTableDataChanged();
	}
	
	public void clearRowColorKeys() {
		currentRowBGKeys = new DataSet();
		updateRowColors();
		tableModel.fireTableDataChanged();
	}

	/**
	 * Covers all records of the table, not only visible ones, so rows that reappear after a search
	 * already carry the right color.
	 */
	private void updateRowColors() {
		for (Enumeration e = currentRecords.elements(); e.hasMoreElements();) {
			updateRowColor((DataSet)e.nextElement());
		}
	}
	
	/**
	 * Clears the row's cached "bgcolor" option, then collects the color of every rule whose column
	 * holds a matching String value; other value types never match. One match gives that color;
	 * several are folded into the first with ColorPicker.blend at weight 1 / count, so three
	 * matches pass 1/3 on both blend steps.
	 */
	private void updateRowColor(DataSet row) {
		row.clearOption("bgcolor");
		// collect the colors of all matching keys so they can be blended
		Vector blend = new Vector();
		for (Enumeration e = currentRowBGKeys.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			Object value = row.get(key);
			if (value instanceof String) {
				DataSet matchers = currentRowBGKeys.getData(key);
				String match = (String)matchers.get((String)value);
				if (match != null) {
					StringTokenizer st = new StringTokenizer(match);
					Color c = new Color(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
					blend.add(c);
				}
			}
		}
		int size = blend.size();
		if (size > 0) {
			Color c = (Color)blend.get(0);
			if (size > 1) { // blend the rest into the 1st
				float weight = 1f / size;
				for (int i = 1; i < size; i++) {
					c = ColorPicker.blend(c, (Color)blend.get(i), weight);
				}
			}
			row.setOption("bgcolor", c);
		}
	}

	/**
	 * Looks up the cached color by display row; an out-of-range row or null entry is logged and
	 * gives null, so the renderer uses its default.
	 */
	private Color getRowColor(int row) {
		if (row >= searchResults.size()) {
			debug("getRowColor: illegal "+row+" >= "+searchResults.size());
			return null;
		}
		DataSet next = (DataSet)searchResults.get(row);
		if (next == null) {
			debug("getRowColor: dataset null for row = "+row);
			return null;
		} else {
			return (Color)next.getOption("bgcolor");
		}
	}

	/**
	 * Cancels any edit in progress so its text doesn't land in the wrong cell, selects the cell
	 * and puts keyboard focus in its editor component so typing goes straight into it.
	 */
	private void selectCell(int row, int col) {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null) {
			editor.cancelCellEditing();
		}
		table.requestFocus();
		table.setCellSelectionEnabled(false);
		table.setRowSelectionAllowed(true);
		table.changeSelection(row, col, false, false);
		table.setEditingRow(row);
		TableCellEditor cellEditor = table.getCellEditor(row, col);
		cellEditor.getTableCellEditorComponent(table, "", true, row, col).requestFocus();
	}
	
	/**
	 * Shared refresh after the column map changes: rebuild the columns, reapply stored widths
	 * because the rebuild resets them, and save the layout to the view.
	 */
	private void updateColumnDisplay() {
		tableModel.fireTableStructureChanged();
		setColumnWidths(currentColumnWidths);
		storeViewInfo();
	}

	public void recordAdd() {
		recordAdd(new DataSet(), true);
	}

	/**
	 * Adds the record to the table and to the visible rows without re-running the search; any of
	 * its keys missing from the view becomes a column. With fireTableData false the screen update
	 * is left to the caller, as importCSV does for every row but the last.
	 */
	public void recordAdd(DataSet record, boolean fireTableData) {
		currentRecords.add(record);
		searchResults.add(record);
		boolean colChange = false;
		for (Enumeration e = record.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			if (!currentColumnMap.contains(key)) {
				currentColumnMap.add(key);
				colChange = true;
			}
			if (!currentKeys.contains(key)) {
				currentKeys.add(key);
			}
		}
		if (fireTableData) {
			if (colChange) {
				updateColumnDisplay();
			} else {
				tableModel.fireTableDataChanged();
			}
			// The new record sits at the end of searchResults, so selecting the last row puts the
			// cursor in it.
			selectCell(table.getRowCount() - 1, 0);
		}
	}

	public void recordDuplicate() {
		int row = table.getSelectedRow();
		if (row >= 0 && row < table.getRowCount()) {
			// The copy goes at the end of both lists, not next to the original.
			DataSet record = ((DataSet)searchResults.get(row)).getCopy();
			currentRecords.add(record);
			searchResults.add(record);
			tableModel.fireTableDataChanged();
			selectCell(table.getRowCount() - 1, 0);
		}
	}

	public void recordDelete() {
		int row = table.getSelectedRow();
		if (row >= 0 && row < table.getRowCount()) {
			DataSet record = (DataSet)searchResults.get(row);
			currentRecords.remove(record);
			searchResults.remove(record);
			tableModel.fireTableDataChanged();
			// Keeps the cursor at the same index, or on the new last row when the deleted row was
			// the last.
			selectCell(Math.min(row, table.getRowCount() - 1), 0);
		}
	}

	private void importData() {
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				String name = f.toString().toLowerCase();
				return f.isDirectory() || name.endsWith(".csv") || name.endsWith(".xml");
			}
			public String getDescription() {
				return "CSV files";
			}
		});
		if (chooser.showDialog(frame, "Import") == JFileChooser.APPROVE_OPTION) {
			debug("import : "+chooser.getSelectedFile());
			importCSV(chooser.getSelectedFile());
		}
	}

	/**
	 * Reads the whole CSV file at once. A first row starting with "col#", as exportCSV writes,
	 * supplies key names with the prefix stripped: "col#Name","col#Phone" gives keys Name and
	 * Phone. Values without a header name get "CSV" plus their index as key, e.g. CSV0, CSV1.
	 * Errors are only printed.
	 */
	public void importCSV(File f) {
		try {
			String[] headers = null;
			boolean first = true;
			CSVReader reader = new CSVReader(new FileReader(f));
			List all = reader.readAll();
			reader.close();
			for (Iterator i = all.iterator(); i.hasNext();) {
				String[] str = (String[])i.next();
				if (first) {
					first = false;
					if (str.length > 0 && str[0].startsWith("col#")) {
						headers = new String[str.length];
						for (int j = 0; j < str.length; j++) {
							headers[j] = str[j].startsWith("col#") ? str[j].substring(4) : str[j];
						}	
					}
				} else {
					DataSet record = new DataSet();
					for (int j = 0; j < str.length; j++) {
						String key = headers != null && j < headers.length ? headers[j] : "CSV"+j;
						record.set(key, str[j]);
					}
					// Only the last row triggers a screen update, so a large import refreshes
					// once.
					recordAdd(record, !i.hasNext());
				}
			}
			updateColumnDisplay();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void exportData() {
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				String name = f.toString().toLowerCase();
				return f.isDirectory() || name.endsWith(".csv") || name.endsWith(".xml");
			}
			public String getDescription() {
				return "CSV files";
			}
		});
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		if (chooser.showDialog(frame, "Export") == JFileChooser.APPROVE_OPTION) {
			debug("export : "+chooser.getSelectedFile());
			exportCSV(chooser.getSelectedFile());
		}
	}
	
	/**
	 * Writes only visible rows, in their sorted order, and only the view's columns, in view order,
	 * under a "col#" header that importCSV recognizes; a missing value becomes an empty field. A
	 * file name without ".csv" gets it appended.
	 */
	public void exportCSV(File f) {
		try {
			if (!f.toString().toLowerCase().endsWith(".csv")) {
				f = new File(f.toString()+".csv");
			}
			FileWriter fw = new FileWriter(f);
			CSVWriter out = new CSVWriter(fw);
			String[] cols = new String[currentColumnMap.size()];
			currentColumnMap.copyInto(cols);
			String[] str = new String[cols.length];
			for (int i = 0; i < cols.length; i++) {
				str[i] = "col#"+cols[i];
			}
			out.writeNext(str);
			for (Enumeration e = searchResults.elements(); e.hasMoreElements(); ) {
				DataSet record = (DataSet)e.nextElement();
				for (int i = 0; i < cols.length; i++) {
					str[i] = record.getString(cols[i]);
					if (str[i] == null) {
						str[i] = "";
					}
				}
				out.writeNext(str);
			}
			fw.flush();
			fw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Uses the default compression and file version; on failure shows an error dialog and returns
	 * false, which exitApp uses to ask before quitting.
	 */
	public boolean saveData() {
		try {
			storeTableInfo();
			writeDataToFile(DEFAULT_COMP, DEFAULT_FVER);
			debug("wrote data to file");
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Unable to save "+datafile+": "+ex, ProgName, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public void exitApp() {
		if (!saveData() && JOptionPane.showConfirmDialog(frame, "Quit without saving?", ProgName, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			// Releasing the lock port lets another instance start.
			applock.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Filters currentRecords into searchResults by case-insensitive substring match against the
	 * text form of every value in a record, so "ann" matches "Joanne"; empty text shows all
	 * records. The text field is set too, so a search restored from a view appears there.
	 */
	public void setSearch(String str) {
		search = str.toLowerCase();
		boolean all = str.length() == 0;
		searchResults.clear();
		for (int i = 0; i < currentRecords.size(); i++) {
			DataSet record = (DataSet)currentRecords.get(i);
			if (all) {
				searchResults.add(record);
				continue;
			}
			for (Enumeration e = record.data(); e.hasMoreElements();) {
				String value = e.nextElement().toString().toLowerCase();
				if (value.indexOf(search) >= 0) {
					searchResults.add(record);
					break;
				}
			}
		}
		textField.setText(str);
		Collections.sort(searchResults); // especially after search text changes
		tableModel.fireTableDataChanged();
	}
}
