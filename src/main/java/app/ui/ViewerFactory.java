package app.ui;

import app.record.CacheEntryBuilder;

/**
 * <p>Titre : ViewerFactory.java</p>
 * <p>Description : Creates a viewer to show the cache record contents</p>
 */
public class ViewerFactory {
  /**
   * Returns a new frame for viewing the record content
   *
   * @param entry
   * @return the viewer frame, or null when the record has no mime type
   */
  public static ViewerFrame createViewer(CacheEntryBuilder entry) {
    // The frame stays null when there is no entry or no mime type; callers must check for null.
    ViewerFrame frame = null;

    //Ensure there is a record to show
    if (entry == null) return frame;

    //Get mime type
    String mime = entry.getMimeType();

    //Ensure mime is available
    if (mime == null || mime.length() == 0) return frame;

    //Check mime type
    if (mime.startsWith("image")) {
      //Create image viewer
      frame = new ImageViewer(entry);
    } else {
      //Create text viewer
      frame = new TextViewer(entry);
    }
    return frame;
  }
}
