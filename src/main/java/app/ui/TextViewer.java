package app.ui;

import app.record.CacheEntryBuilder;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * <p>Titre : TextViewer.java</p>
 * <p>Description : Displays text based cache entries</p>
 */
public class TextViewer extends ViewerFrame {
  private CacheEntryBuilder entry;
  private JPanel panel;
  private JTextArea textArea;

  public TextViewer(CacheEntryBuilder entry) {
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
      panel.add(new JScrollPane(getTextArea()), BorderLayout.CENTER);
    }
    return panel;
  }

  private JTextArea getTextArea() {
    if (textArea == null) {
      textArea = new JTextArea(50, 80);
      //Attempt to read the record content; the stream is closed when the read ends
      try (InputStream stream = entry.getInputStream()) {
        // The buffer size comes from getDataSize, so a negative size would throw here.
        if (stream != null) {
          //Create data array
          byte[] data = new byte[entry.getDataSize()];

          //Bulk read data, as many reads as it takes to fill the array
          if (stream.readNBytes(data, 0, data.length) == data.length) {
            //Bulk add text
            textArea.setText(new String(data));
          } else {
            textArea.setText("Unable to read buffer");
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return textArea;
  }
}
