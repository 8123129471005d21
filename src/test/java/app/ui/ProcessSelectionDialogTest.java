/*
 * Checks that ProcessSelectionDialog lists one unticked row per cache location of each parser,
 * showing the browser name and path, and returns only the ticked paths for a browser.
 */
package app.ui;

import app.browser.BrowserParser;
import app.record.CacheEntry;
import app.valvovel.ValvoVelScanner;
import browser.cache.safari.SafariCacheScanner;
import storage.index.FirefoxParser;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ProcessSelectionDialogTest {

	@Test
	public void listsLocationsAndReturnsTickedPaths() {
		// The SafariCacheScanner gets a null location list and adds no rows to the table.
		List<BrowserParser<CacheEntry>> parsers = List.of(new FirefoxParser(0, List.of("/a/Cache", "/b/Cache")),
				new SafariCacheScanner(0, (List<String>) null), new ValvoVelScanner(0, List.of("/c/index.dat")));
		ProcessSelectionDialog dialog = new ProcessSelectionDialog(null, parsers);
		try {
			TableModel model = ViewerFactoryTest.find(dialog.getContentPane(), JTable.class).getModel();
			Object[][] expected = {{false, "Firefox", "/a/Cache"}, {false, "Firefox", "/b/Cache"},
					{false, "Internet Explorer", "/c/index.dat"}};
			assertEquals(expected.length, model.getRowCount());
			for (int row = 0; row < expected.length; row++) {
				for (int col = 0; col < 3; col++) {
					assertEquals(expected[row][col], model.getValueAt(row, col));
				}
			}
			// Ticks the second FirefoxParser row through the table model; the unticked
			// ValvoVelScanner row gives an empty list, and the dialog does not count as started.
			model.setValueAt(Boolean.TRUE, 1, 0);
			assertEquals(List.of("/b/Cache"), dialog.getPathsFor("Firefox"));
			assertEquals(List.of(), dialog.getPathsFor("Internet Explorer"));
			assertFalse(dialog.isStarted());
		} finally {
			dialog.dispose();
		}
	}
}
