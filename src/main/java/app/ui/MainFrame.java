package app.ui;

import storage.index.FirefoxParser;
import app.cache.locate.FirefoxCacheFinder;
import app.valvovel.ValvoVelScanner;
import app.ie.history.IeIndexFinder;
import app.record.CacheDataErrorRecord;
import app.record.CacheEntry;
import app.record.CacheEntryBuilder;
import app.record.CacheVersionErrorRecord;
import browser.cache.safari.SafariCacheScanner;
import app.safari.SafariCacheFinder;
import app.browser.BrowserParser;
import app.browser.ParserListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class MainFrame extends JFrame {
	private JButton startButton = new JButton("Start");
	private JLabel recordCountLabel = new JLabel();
	private JLabel dataErrorLabel = new JLabel();
	private JLabel versionErrorLabel = new JLabel();
	private HashMap<String, MimeCounts> cacheMap = new HashMap();
	private int dataErrorCount;
	private int versionErrorCount;
	private List<BrowserParser<CacheEntry>> workers;
	private ResultListener resultListener;
	private CacheTableModel resultsModel;

	public MainFrame() {
		//Create worker list
		workers = new ArrayList();
		resultListener = new ResultListener();
		resultsModel = null;

        //Create Firefox parser
        FirefoxCacheFinder ffFinder = new FirefoxCacheFinder();
	    // All three parsers share one listener, so their counts and table rows are combined into
	    // one view.
	    BrowserParser<CacheEntry> ffParser = new FirefoxParser(0, ffFinder.getCachePaths());
		ffParser.addListener(resultListener);
		workers.add(ffParser);

        //Create IE parser
        IeIndexFinder ieFinder = new IeIndexFinder();
		BrowserParser<CacheEntry> ieParser = new ValvoVelScanner(0, ieFinder.getCachePaths());
		ieParser.addListener(resultListener);
		workers.add(ieParser);

		//Create Safari parser
		SafariCacheFinder sCacheFinder = new SafariCacheFinder();
	    BrowserParser<CacheEntry> saParser = new SafariCacheScanner(0, sCacheFinder.getCachePaths());
		saParser.addListener(resultListener);
		workers.add(saParser);

		// buildUi makes the frame visible, so the constructor must finish setting up the workers
		// before this call.
		buildUi();
	}

	private void buildUi() {
		//Setup frame
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(500, 500);

		//Add listeners
		startButton.addActionListener(new StartListener());

		resultsModel = new CacheTableModel();

		//Add table
		final JTable table = new JTable(resultsModel);
		JScrollPane resultsPane = new JScrollPane(table);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		//Add table mouse listener
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					Point p = e.getPoint();
					int row = table.rowAtPoint(p);
					openRow(row);
				}
			}
		});

		//Add result table
		add(resultsPane, BorderLayout.CENTER);

		//Add status panel
		add(createStatusPanel(), BorderLayout.NORTH);

		//Add buttons
		add(createButtonPanel(), BorderLayout.SOUTH);

		//Show frame
		setLocationRelativeTo(null);
		setVisible(true);
	}

	protected void openRow(int row) {
		//Get factory product
		ViewerFrame frame = ViewerFactory.createViewer(resultsModel.getRecord(row));

		//Display frame (if we have one)
		if (frame != null){
			frame.setVisible(true);
		}
	}

	private JPanel createStatusPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));

		//Add count label
		panel.add(new JLabel("Num Records: "));
		panel.add(recordCountLabel);

		//Add version label
		panel.add(new JLabel("Version Errors: "));
		panel.add(versionErrorLabel);

		//Add data label
		panel.add(new JLabel("Data Errors: "));
		panel.add(dataErrorLabel);

		return panel;
	}

	private JPanel createButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panel.add(startButton);
		return panel;
	}

	class ResultListener implements ParserListener<CacheEntry> {
		public void onComplete(boolean success) {
			// Runs on the Swing event thread, after the items this worker reported before.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(() -> onComplete(success));
				return;
			}
			//Check state
			if (success) {
				MimeCounts all = new MimeCounts();

				System.out.println("MIMETYPES");
				// Keys may include null when entries have no mime type; null keys are printed but
				// left out of the image totals.
				for (String mimeType : cacheMap.keySet()) {
					MimeCounts counts = cacheMap.get(mimeType);

					//Output to console
					System.out.println(mimeType + ": " + counts.nonEmptyCount + "/" + counts.fileCount);

					// Only mime types starting with "image" add to the image totals; the output
					// reads non-empty count / total count.
					if (mimeType != null && mimeType.startsWith("image")) {
						all.fileCount += counts.fileCount;
						all.nonEmptyCount += counts.nonEmptyCount;
					}
				}
				System.out.println("Total images: " + all.nonEmptyCount + "/" + all.fileCount);
			}
		}

		/**
		 * This is called on each worker's own thread, so it hands itself on to the Swing event
		 * thread, where the labels, the map and the table model are updated in turn.
		 */
		public void onItem(CacheEntry record) {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(() -> onItem(record));
				return;
			}
			//Check type
			if (record instanceof CacheDataErrorRecord) {
				//Increment error label
				dataErrorLabel.setText(Integer.toString(++dataErrorCount));
			} else if (record instanceof CacheVersionErrorRecord) {
				//Increment error label
				versionErrorLabel.setText(Integer.toString(++versionErrorCount));
			} else if (record instanceof CacheEntryBuilder) {
				//Get entry
				CacheEntryBuilder entry = (CacheEntryBuilder) record;

				//Get mime type
				String mimeType = entry.getMimeType();
				//Get mime counts
				MimeCounts counts = cacheMap.get(mimeType);
				// A new counter is stored under the entry's mime type, which may be null, on the
				// first sighting.
				if (counts == null) {
					counts = new MimeCounts();
				}

				//Increment file count
				counts.fileCount++;

				//Check if empty
				if (entry.getContentLength() != 0) {
					//Increment non empty count
					counts.nonEmptyCount++;
				}

				//Store count
				cacheMap.put(mimeType, counts);

				//Add to model
				resultsModel.addRecord(entry);

				//Increment count label
				recordCountLabel.setText(Integer.toString(resultsModel.getRowCount()));
			}
		}
	}

	class StartListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The dialog is modal, so setVisible blocks until the user presses Start or Cancel.
			ProcessSelectionDialog psd = new ProcessSelectionDialog(MainFrame.this, workers);
			psd.setModal(true);
			psd.setVisible(true);

			if (psd.isStarted()) {
				//Clear model
				resultsModel.clearRecords();

				//Reset counts
				recordCountLabel.setText("0");
				// Labels, counters and cacheMap are reset before the workers start, so counts from
				// the last run do not carry over.
				cacheMap.clear();
				dataErrorLabel.setText("0");
				versionErrorLabel.setText("0");

				//Reset error counts;
				versionErrorCount = 0;
				// Workers whose browser has no ticked paths are skipped, so a parser never runs
				// with an empty location list.
				dataErrorCount = 0;

				//Run workers
				for (BrowserParser worker : workers) {
                    //Get paths
                    List<String> paths = psd.getPathsFor(worker.getBrowserName());

					//Check count
					if (paths == null || paths.size() <= 0) continue;

                    //Set paths
                    worker.setLocations(paths);

					//Run worker
					new Thread(worker).start();
				}
			}
			psd.dispose();
		}
	}

	/**
	 * These counters are only changed inside ResultListener.
	 */
	public class MimeCounts {
		public int fileCount;
		public int nonEmptyCount;
	}

	public static void main(String[] args) {
		new MainFrame();
	}
}
