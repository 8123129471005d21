/*
 * Checks that an item handed to MainFrame's ResultListener on a worker thread reaches the table
 * model on the Swing event thread, with exactly one model event and one new row.
 */
package app.ui;

import app.record.CacheEntryBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainFrameTest {

	@Test
	public void workerItemsReachTheTableOnTheEventThread() throws Exception {
		MainFrame frame = new MainFrame();
		try {
			JTable table = ViewerFactoryTest.find(frame.getContentPane(), JTable.class);
			List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
			table.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
			CacheEntryBuilder entry = new CacheEntryBuilder(0, "l");
			entry.setContentType("text/plain");
			Thread worker = new Thread(() -> frame.new ResultListener().onItem(entry));
			worker.start();
			worker.join();
			// Queues an empty task and waits for it, so any update the listener posted to the
			// event thread has run before the assertions.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(List.of(true), onEventThread);
			assertEquals(1, table.getRowCount());
		} finally {
			frame.dispose();
		}
	}
}
