/*
 * Panel showing one update pack: a header with the version change and size, a release-note area,
 * and a list of download servers, each shown or hidden by a header check box. setPack fills the
 * panel from an UpdateEntry, adding one site panel per address. The first time the server list is
 * toggled, a background thread loads each site's icon through a file-backed cache and hands it to
 * the Swing event thread.
 */
package app.ui;

import app.i18n.LocalizedMessages;

import app.update.FileBackedMap;
import app.update.UpdateEntry;
import app.update.UpdateLink;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class UpdatePanel2 extends JPanel {
	JLabel headerLabel = new JLabel();
	JScrollPane descriptionScroll = new JScrollPane();
	JTextArea descriptionArea = new JTextArea();
	JScrollPane serversScroll = new JScrollPane();
	JPanel serversPanel = new JPanel();
	JPanel headerPanel = new JPanel();
	JCheckBox serversCheckBox = new JCheckBox();
	GridBagLayout headerLayout = new GridBagLayout();
	JCheckBox descriptionCheckBox = new JCheckBox();
	GridBagLayout mainLayout = new GridBagLayout();
	/**
	 * Holds the download button of every site panel so that at most one can be selected.
	 */
	private ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * Set on the first servers toggle and never cleared, so icons are fetched once, for the site
	 * panels present at that moment.
	 */
	boolean iconsLoading = false;
	FileBackedMap iconCache = null;

	public UpdatePanel2() {
		try {
			initComponents();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
		this.setLayout(mainLayout);
		headerPanel.setLayout(headerLayout);
		serversPanel.setLayout(VerticalFlowLayout.instance);

		headerPanel.add(headerLabel, new GridBagConstraints(0, 0, 1, 1, 1.0,
				0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));
		headerPanel.add(descriptionCheckBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		headerPanel.add(serversCheckBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		descriptionArea.setEditable(false);
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		descriptionCheckBox.setSelected(true);
		descriptionCheckBox.setText("Description");
		descriptionCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDescriptionToggled(e);
			}
		});
		serversCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onServersToggled(e);
			}
		});
		this.add(headerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 4), 0, 0));
		this.add(serversScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 4), 0, 0));
		// Grid width and height 0 mean REMAINDER, so the description fills the rest of the grid.
		// Its weighty of 4, against 1 for the server list, gives it most of the spare height when
		// both show.
		this.add(descriptionScroll, new GridBagConstraints(0, 2, 0, 0, 1.0,
				4.0
				, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		descriptionScroll.getViewport().add(descriptionArea, null);
		serversScroll.getViewport().add(serversPanel, null);
		serversCheckBox.setToolTipText("Show available servers");
		serversCheckBox.setText("Servers");
		headerLabel.setText("Pack header");
		// The server list starts hidden and the servers check box starts unselected, so the first
		// click shows it.
		serversScroll.setVisible(false);
	}

	void onServersToggled(ActionEvent e) {
		serversScroll.setVisible(serversCheckBox.isSelected());
		if (!iconsLoading) {
			iconsLoading = true;
			// Runs at low priority off the event thread. Cache reads that throw count as misses,
			// and each miss reads the image from its URL, scales it to 60 by 20 and stores it
			// under the URL text.
			Thread t = new Thread() {
				public void run() {
					if (iconCache == null) {
						iconCache = FileBackedMap.getInstance("UpdateCache");
					}
					for (int i = 0; i < serversPanel.getComponentCount(); i++) {
						Component c = serversPanel.getComponent(i);
						if (c instanceof UpdateSitePanel) {
							UpdateSitePanel pnl = (UpdateSitePanel)c;
							if (pnl.updateInfo.iconUrl != null) {
								ImageIcon imgIcon = null;
								try {
									imgIcon = (ImageIcon)iconCache.loadObject(
											pnl.updateInfo.iconUrl.toExternalForm());
								}
								catch (Exception ex) {
								}

								if(imgIcon==null){
									System.out.println("Reading icon "+ pnl.updateInfo.iconUrl);
									imgIcon =
											new ImageIcon(pnl.updateInfo.iconUrl);
									imgIcon.setImage(imgIcon.getImage().getScaledInstance(60, 20, Image.SCALE_SMOOTH));
									iconCache.putValue(pnl.updateInfo.iconUrl.toExternalForm(),imgIcon);
								}
								final ImageIcon icon = imgIcon;
								// Icon labels are changed only on the event thread.
								SwingUtilities.invokeLater(() -> pnl.iconLabel.setIcon(icon));
							}
						}
					}
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		this.revalidate();
	}

	void onDescriptionToggled(ActionEvent e) {
		descriptionScroll.setVisible(descriptionCheckBox.isSelected());
		this.revalidate();
	}

	public void setPack(UpdateEntry update) {
		String sizeLabel = "";
		// Sizes use decimal units and integer division: 2,500,000 gives (2 Mb), 1,500 gives (1
		// Kb), and exactly 1,000 gives (1000 bytes) because the tests are strict. Zero or negative
		// sizes get no label.
		if (update.size > 0) {
			if (update.size > 1000000) {
				sizeLabel = "(" + update.size / 1000000 + " Mb)";
			}
			else if (update.size > 1000) {
				sizeLabel = "(" + update.size / 1000 + " Kb)";
			}
			else {
				sizeLabel = "(" + update.size + " bytes)";
			}
		}
		headerLabel.setText(update.fromVersion +
												LocalizedMessages.getBundleString("update", "upgradeTo") +
												update.toVersion + sizeLabel);
		descriptionArea.setText(update.releaseNote);
		// A missing release note hides the area but leaves the description check box selected.
		if (update.releaseNote == null) {
			descriptionScroll.setVisible(false);
		}

		// Site panels are appended without removing earlier ones, so each call adds to the list.
		for (UpdateLink updInfo : (ArrayList<UpdateLink>) update.addresses) {
			UpdateSitePanel pnl = new UpdateSitePanel();
			buttonGroup.add(pnl.getDownloadButton());
			pnl.setUpdate(updInfo);
			serversPanel.add(pnl);
		}
		this.revalidate();
	}

	/**
	 * Keeps the check box in step with the area it controls.
	 */
	public void setDescriptionVisible(boolean b) {
		descriptionScroll.setVisible(b);
		descriptionCheckBox.setSelected(b);
		this.revalidate();
	}
}
