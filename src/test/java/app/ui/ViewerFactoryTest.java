/*
 * Checks that ViewerFactory picks the viewer from the entry's MIME type: image data opens an
 * ImageViewer whose label icon has the image's size, text opens a TextViewer showing the bytes as
 * text, and a missing MIME type or entry gives null. Tests that open a viewer keep it in frame so
 * the @After method can dispose it even when an assertion fails.
 */
package app.ui;

import app.record.CacheEntryBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ViewerFactoryTest {
	private ViewerFrame frame;

	@After
	public void dispose() {
		if (frame != null) frame.dispose();
	}

	/**
	 * Depth-first search of the component tree that returns the first component of the given type,
	 * or null; the other UI tests here use it to reach controls without knowing the layout.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static CacheEntryBuilder entry(String mime, byte[] data) {
		CacheEntryBuilder entry = new CacheEntryBuilder(0, "l");
		entry.setContentType(mime);
		entry.setData(data);
		return entry;
	}

	@Test
	public void imageEntryShowsTheImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		frame = ViewerFactory.createViewer(entry("image/png", png.toByteArray()));
		assertTrue(frame instanceof ImageViewer);
		Icon icon = find(frame.getContentPane(), JLabel.class).getIcon();
		assertEquals(7, icon.getIconWidth());
		assertEquals(5, icon.getIconHeight());
	}

	@Test
	public void textEntryShowsTheText() {
		frame = ViewerFactory.createViewer(entry("text/plain", "hello".getBytes()));
		assertTrue(frame instanceof TextViewer);
		assertEquals("hello", find(frame.getContentPane(), JTextArea.class).getText());
	}

	@Test
	public void noMimeTypeOrNoEntryGivesNoViewer() {
		assertNull(ViewerFactory.createViewer(new CacheEntryBuilder(0, "l")));
		assertNull(ViewerFactory.createViewer(null));
	}
}
