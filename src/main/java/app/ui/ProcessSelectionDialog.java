/*
 * Shows each location of each given parser as a table row with a tick box, in a dialog the caller
 * makes modal. Start sets the started flag and Cancel clears it, and both then hide the dialog.
 * After that the caller checks isStarted and asks getPathsFor with each parser's browser name for
 * the paths the user ticked. The rows are copied from the parsers' location lists once, when the
 * table model is first built during construction, so later changes to those lists do not show
 * here.
 */
package app.ui;

import app.record.CacheEntry;
import app.browser.BrowserParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * <p>Titre : ProcessSelectionDialog.java</p>
 * <p>Description : Lists processes and locations in a modal dialog requiring user
 * to select which ones should be processes. </p>
 */
public class ProcessSelectionDialog extends JDialog {
	private List<BrowserParser<CacheEntry>> processes;
	private SelectionTableModel tableModel;
	private JTable resultTable;
	private JPanel buttonPanel;
	private JButton startButton;
	private JButton cancelButton;
	/**
	 * Starts false and only the Start button sets it true, so closing the window by its frame
	 * leaves it false on a fresh dialog.
	 */
	private boolean started;

	public ProcessSelectionDialog(Component parent, List<BrowserParser<CacheEntry>> processes) {
		this.processes = processes;
		buildLayout();
		// pack runs first, so the dialog is centred using its packed size.
		pack();
		setLocationRelativeTo(parent);
	}

	private void buildLayout() {
		//Get content pane
		JPanel contentPanel = (JPanel) getContentPane();

		//Set layout
		contentPanel.setLayout(new BorderLayout());

		//Add table
		contentPanel.add(new JScrollPane(getResultTable()), BorderLayout.CENTER);

		//Add button panel
		contentPanel.add(getButtonPanel(), BorderLayout.SOUTH);
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(getStartButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					started = false;
					hideDialog();
				}
			});
		}
		return cancelButton;
	}

	protected void hideDialog() {
		setVisible(false);
	}

	private JButton getStartButton() {
		if (startButton == null) {
			startButton = new JButton("Start");
			startButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					started = true;
					hideDialog();
				}
			});
		}
		return startButton;
	}

	private JTable getResultTable() {
		if (resultTable == null) {
			resultTable = new JTable(getTableModel());
		}
		return resultTable;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Built once and then reused, so getPathsFor reads the same rows that the user edited in the
	 * table.
	 */
	private SelectionTableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new SelectionTableModel(processes);
		}
		return tableModel;
	}

	/**
	 * Meant to be called after the dialog is hidden; it returns the ticked paths for that name.
	 */
	public List<String> getPathsFor(String processName) {
		return getTableModel().getPathsFor(processName);
	}

	class SelectionTableModel extends AbstractTableModel {
		protected List<SelectionRow> rows;
		protected String[] columnNames = {"Process", "Parser", "Path"};

		public SelectionTableModel(List<BrowserParser<CacheEntry>> processes) {
			//Create result holder
			rows = new ArrayList();

			// Rows keep the order of the parsers and then of each parser's locations, and every
			// row starts unticked.
			for (BrowserParser browserScanner : processes) {
				// A parser without a location list (a platform its finder does not list) has no rows.
				if (browserScanner.getLocations() == null) continue;
				for (String loc : (List<String>) browserScanner.getLocations()) {
					//Create row
					SelectionRow row = new SelectionRow(browserScanner.getBrowserName(), loc, false);

					//Add to holder
					rows.add(row);
				}
			}
		}

		/**
		 * Names are compared ignoring case, so rows ("Firefox", a, ticked) and ("firefox", b,
		 * unticked) give [a] for "FIREFOX". With no match the result is an empty list, not null.
		 */
		public List<String> getPathsFor(String processName) {
			//Create result holder
			List<String> paths = new ArrayList();

			for (SelectionRow row : rows) {
				//Check if selected
				if (row.getProcess().equalsIgnoreCase(processName) &&
						row.isSelected()) {
					//Add path
					paths.add(row.getPath());
				}
			}

			return paths;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		public int getRowCount() {
			return rows.size();
		}

		public Object getValueAt(int rowIndex, int colIndex) {
			//defend
			if (rowIndex >= rows.size()) return "";

			//Get row
			SelectionRow row = rows.get(rowIndex);

			//Switch on column
			switch (colIndex) {
				// Column 0 holds the tick as a Boolean, column 1 the browser name and column 2 the
				// path, and headings are taken from columnNames by the same index.
				case 0:
					//Selected
					return row.isSelected();
				case 1:
					//Process
					return row.getProcess();
				case 2:
					//Path
					return row.getPath();
			}

			return "";
		}

		/**
		 * The class comes from row 0, so the Boolean column is drawn as a check box. With no rows,
		 * getValueAt returns "" and every column reports String.
		 */
		public Class<? extends Object> getColumnClass(int columnIndex) {
			return getValueAt(0, columnIndex).getClass();
		}

		/**
		 * Only the tick column can be edited; setValueAt casts the new value to Boolean.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0;
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			//switch on column (only selected is editable)
			switch (columnIndex) {
				case 0:
					SelectionRow row = rows.get(rowIndex);
					if (row != null) {
						row.setSelected(((Boolean) value).booleanValue());
					}
					break;
			}
		}
	}

	/**
	 * Holds one table row: the parser's browser name, one of its locations and whether the user
	 * ticked it.
	 */
	private static class SelectionRow {
		protected String process;
		protected String path;
		protected boolean selected;

		public SelectionRow(String process, String path, boolean selected) {
			setProcess(process);
			setPath(path);
			setSelected(selected);
		}

		public String getProcess() {
			return process;
		}

		public void setProcess(String process) {
			this.process = process;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}
}
