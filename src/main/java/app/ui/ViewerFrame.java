package app.ui;

import javax.swing.JFrame;

/**
 * <p>Titre : ViewerFrame.java</p>
 * <p>Description : Base class for record viewer frames</p>
 */
public class ViewerFrame extends JFrame {
}
