package com.elviro.common.ui;


import app.i18n.LocalizedMessages;

import com.elviro.common.ui.viewer.SystemBrowserLauncher;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class AboutDialog extends JDialog implements ActionListener {
	private JPanel mainPanel = new JPanel();
	private JPanel centerPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JPanel iconPanel = new JPanel();
	private JPanel textPanel = new JPanel();
	private JButton okButton = new JButton();
	private JButton systemInfoButton = new JButton();
	
	private JLabel iconLabel = new JLabel();
	private JLabel productNameLabel = new JLabel();
	private JLabel versionLabel = new JLabel();
	private JLabel copyrightLabel = new JLabel();
	private JLabel commentsLabel = new JLabel();
	private BorderLayout mainLayout = new BorderLayout();
	private BorderLayout centerLayout = new BorderLayout();
	private FlowLayout flowLayout = new FlowLayout();
	private GridLayout gridLayout = new GridLayout();

	private String productName = null;
	private String versionText = null;
	private String copyrightText = null;
	private String commentsText = null;
	private String titleText = null;
	private String imagePathText = null;


	/**
	 * Single shared dialog, created by the first getInstance call and kept afterwards, even after
	 * close disposes it.
	 */
	private static AboutDialog instance = null;

	public static AboutDialog getInstance(Frame parent) {
		return getInstance(parent, null);
	}

	/**
	 * Only the first call uses parent and image; later calls return the existing dialog and ignore
	 * both arguments.
	 */
	public static AboutDialog getInstance(Frame parent, Icon image) {
		if (instance == null) {
			instance = new AboutDialog(parent, image);
		}
		return instance;
	}

	/**
	 * Strings must be loaded before initComponents, which copies them into the title and labels;
	 * any exception while building is printed and the dialog is still packed.
	 */
	private AboutDialog(Frame parent, Icon image) {
		super(parent);
		// enableEvents so we can process window closing event which is:WINDOW_CLOSING
		loadAboutInfo();
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			initComponents(image);
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();

	}
	/**
	 * Fills only the string fields; the labels read them once in initComponents, so calling this
	 * again later does not change what is shown.
	 */
	public void loadAboutInfo () {
		productName = LocalizedMessages.getBundleString("about", "productName");
		versionText = LocalizedMessages.getBundleString("about", "version") + " " + LocalizedMessages.getBundleString("about", "versionNumber");
		copyrightText = LocalizedMessages.getBundleString("about", "copyright");
        commentsText = LocalizedMessages.getBundleString("about", "comments");
        titleText = LocalizedMessages.getBundleString("about", "title");
        imagePathText  = LocalizedMessages.getBundleString("about", "imagePath");
	}

	/**
	 * Initialize the component
	 * @param icon
	 * @throws Exception
	 */
	private void initComponents(Icon icon) throws Exception {
		// Without an icon the label stays empty but is still added to the west panel.
		if(icon != null) {
			iconLabel.setIcon(icon);
		}
		setTitle(titleText);
		mainPanel.setLayout(mainLayout);
		centerPanel.setLayout(centerLayout);
		buttonPanel.setLayout(flowLayout);
		iconPanel.setLayout(flowLayout);
		iconPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	    // One column of four rows, one row for each text label added below.
	    gridLayout.setRows(4);
	    gridLayout.setColumns(1);
	    productNameLabel.setText(productName);
		versionLabel.setText(versionText);
		copyrightLabel.setText(copyrightText);
	    commentsLabel.setText(commentsText);
	    textPanel.setLayout(gridLayout);
	    textPanel.setBorder(BorderFactory.createEmptyBorder(
                  10, 60, 10, 10));
	    
	    okButton.setText(LocalizedMessages.getGlobalString("ok"));
	    okButton.addActionListener(this);
	    
	    iconPanel.add(iconLabel,null);
		centerPanel.add(iconPanel,BorderLayout.WEST);
		getContentPane().add(mainPanel, null);
		
		textPanel.add(productNameLabel, null);
		textPanel.add(versionLabel, null);
		textPanel.add(copyrightLabel, null);
		textPanel.add(commentsLabel, null);
		centerPanel.add(textPanel,BorderLayout.CENTER);
	    // buttonPanel gets its own FlowLayout here, replacing the flowLayout it shared with
	    // iconPanel; iconPanel keeps that one.
	    buttonPanel.setLayout(new FlowLayout());
	    buttonPanel.add(okButton);
        // The property value is compared in any letter case, so "TRUE" also works; otherwise the
        // button gets no listener and is never added.
        String showSystemInfo = System.getProperty("showSystemInfo");
        if (showSystemInfo != null && showSystemInfo.toLowerCase().equals("true")) {
            systemInfoButton.setText(LocalizedMessages.getBundleString("about", "DSystemInformation.Title"));
            systemInfoButton.addActionListener(this);
            buttonPanel.add(systemInfoButton);
        }
	    // Buttons go on the south edge and the icon-and-text block on the north, so any extra
	    // height falls to the empty center.
	    mainPanel.add(buttonPanel,BorderLayout.SOUTH);
	    mainPanel.add(centerPanel,BorderLayout.NORTH);
	}

    private Component createAnnouncementPane()
  	{
      JEditorPane pane = new JEditorPane("text/html", "");
      pane.setEditable(false);
      pane.setBackground(getBackground());
      pane.addHyperlinkListener(new HyperlinkListener()
      {
        public void hyperlinkUpdate(HyperlinkEvent hle) {
          if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
          {
        	SystemBrowserLauncher sbl = new SystemBrowserLauncher();
            URL url = hle.getURL();

            if(url == null && hle.getDescription() != null)
              sbl.openViaProxy(hle.getDescription());
            else
              sbl.browse(url);
          }
        }
      });
      
      pane.setText(LocalizedMessages.getBundleString("about", "productAnnouncement"));
      return pane;
	  }
	

	/**
	 * Overridden so we can dispose the dialog when the window is closing
	 * 
	 * @param e
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Closing from the window frame disposes the dialog just as OK does; the event is still
		// passed on so normal window listeners run.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			close();
		}
		super.processWindowEvent(e);
	}

	/**
	 * Disposes rather than hides; the static instance is kept, so the next getInstance returns
	 * this same dialog to be shown again.
	 */
	void close() {
		dispose();
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == okButton) {
			close();
        } else if (evt.getSource() == systemInfoButton) {
            // Opens about.AboutDialog, a separate class from this one, owned by and centered on
            // this dialog; the true flag is passed through unchanged.
            about.AboutDialog dlg = new about.AboutDialog(this, true);
            dlg.setLocationRelativeTo(this);
            dlg.setVisible(true);
		}
	}
}
