/*
 * Lays out a split pane with the peer table on the left, reached through a lazily created
 * instance.
 */
package app.peer;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class MainPanel extends JPanel {

  private static MainPanel instance = null;

  public static MainPanel getInstance() {
    if (instance == null) {
      instance = new MainPanel();
    }
    return instance;
  }

  public MainPanel() {
    setLayout(new BorderLayout());
    JSplitPane contentPane = new JSplitPane();
    contentPane.setLeftComponent(PeerTablePanel.getInstance());
    // The detail panel instance is created, but the right side stays empty.
    PeerDetailPanel.getInstance();
    contentPane.setRightComponent(null);
    add(contentPane, BorderLayout.CENTER);
    contentPane
            .setDividerLocation(399);
    contentPane.setDividerSize(10);

  }

}
