/*
 * Shows one cache entry's content as a picture in a frame of its own: the constructor keeps the
 * entry, then init lays out a panel whose label is built lazily from the entry's input stream and
 * decoded by the image loader.
 */
package app.ui;

import app.record.CacheEntryBuilder;
import com.surfrecon.common.ImageLoader;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Titre : ImageViewer.java</p>
 * <p>Description : Displays an image based cache entry</p>
 */
public class ImageViewer extends ViewerFrame {
  private CacheEntryBuilder entry;
  private JPanel panel;
  private JLabel imageLabel;

  /**
   * The entry has to be stored before init runs, because building the label reads its stream.
   */
  public ImageViewer(CacheEntryBuilder entry) {
    this.entry = entry;
    init();
  }

  private void init() {
    //Add ui
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(getPanel(), BorderLayout.CENTER);

    //Pack
    pack();
  }

  private JPanel getPanel() {
    if (panel == null) {
      panel = new JPanel(new BorderLayout());
      panel.add(getImageLabel());
    }
    return panel;
  }

  private JLabel getImageLabel() {
    if (imageLabel == null) {
      //Create label
      imageLabel = new JLabel();

      //Attempt to create image icon
      InputStream stream = entry.getInputStream();
      // With no stream, or when the loader returns no image, the label is added with no icon and
      // the frame packs around an empty label.
      if (stream != null) {
        BufferedImage img = ImageLoader.load(stream);
        if (img != null) {
          imageLabel.setIcon(new ImageIcon(img));
        }
      }
    }
    return imageLabel;
  }
}
