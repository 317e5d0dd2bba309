/*
 * Shows HTML pages in a read-only editor pane under a URL bar, and listens to both the bar's "go"
 * action and the pane's link clicks. A clicked link goes through open, which uses an external
 * system browser only when one is available and the shared flag is on; otherwise showPage renders
 * the link in place. showPage never changes the stored url, and that stored url is what a null
 * argument reloads.
 */
package app.browser;

import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ui.viewer.SystemBrowserLauncher;
import com.elviro.common.ui.viewer.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

public class BrowserPanel extends JPanel implements HyperlinkListener, ActionListener {
	private static Logger log = LogConfig.getLogger(BrowserPanel.class);
	/**
	 * Shared by every panel and off by default, so links render inside the panel until it is
	 * enabled.
	 */
	private static boolean viewerEnabled = false;
	private BorderLayout layout = new BorderLayout();
	private URL url = null;
	private UrlBar urlBar = null;
	private JLabel label;
	private JEditorPane editor;
	private BrowserLauncher viewer = null;

	public BrowserPanel() {
		this.setLayout(this.layout);
		this.setLayout(this.layout);
		try {
			this.urlBar = new UrlBar();
			this.urlBar.setActionListener(this);
			this.editor = new JEditorPane();
			this.editor.setEditable(false);
			this.editor.addHyperlinkListener(this);
			JScrollPane scroller = new JScrollPane(this.editor);

			this.add(this.urlBar, "North");
			this.add(scroller, "Center");
			if (this.url == null)
				try {
					this.url = new URL("http://vendor.example");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The default setup runs first, so the given URL replaces the default start page; nothing is
	 * displayed until showPage or reload is called.
	 */
	public BrowserPanel(URL aurl) {
		this();
		this.url = aurl;
	}

	public void reload() {
		showPage(null);
	}

	public void showPage(URL url1) {
		if (this.editor == null) {
			return;
		}
		try {
			if (url1 == null) {
				if (this.url != null)
					this.editor.setPage(this.url);
			} else
				this.editor.setPage(url1);
			this.editor.setBackground(Color.white);
		} catch (IOException ioe) {
			// A failed load shows a plain message naming the requested URL, or the stored one for
			// a reload.
			this.editor.setBackground(new Color(152, 136, 230));
			this.editor.setText("Can't find:" + (url1 != null ? url1 : this.url).toString() + "\n" + "Please check network or file");
		} catch (Exception e) {
			log.error("Show HTML(" + String.valueOf(url1 != null ? url1 : this.url) + " error!", e);
		}
	}

	public void open(URL url1) {
		if ((PlatformUtils.isBrowserAvailable()) && (viewerEnabled)) {
			if (this.viewer == null)
				this.viewer = new SystemBrowserLauncher();
			this.viewer.browse(url1);
		} else {
			showPage(url1);
		}
	}

	public boolean supportsNavigation() {
		return true;
	}

	/**
	 * UrlBar.getUrl gives null for invalid text, and showPage treats null as a reload, so typing
	 * "abc" and pressing GO redisplays the stored page.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (ev.getActionCommand().equals("go"))
			showPage(this.urlBar.getUrl());
	}

	/**
	 * Only clicks navigate; hover enter and exit events are ignored.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) {
		try {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				open(e.getURL());
		} catch (Exception e1) {
		}
	}

	public URL getUrl() {
		return this.url;
	}

	public void setUrl(URL url1) {
		this.url = url1;
	}

	public static boolean isViewerEnabled() {
		return viewerEnabled;
	}

	public static void setViewerEnabled(boolean viewerEnabled1) {
		viewerEnabled = viewerEnabled1;
	}
}
