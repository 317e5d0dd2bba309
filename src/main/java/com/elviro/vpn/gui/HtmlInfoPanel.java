/*
 * Shows read-only HTML in a lowered bevel panel and opens clicked links through the system browser
 * launcher. getInstance hands out one shared panel, though the public constructor allows others.
 * Each setHtml call replaces the whole text, and on Windows it also resets the preferred size to
 * 1024 by 30.
 */
package com.elviro.vpn.gui;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ui.viewer.SystemBrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HtmlInfoPanel extends JPanel {

	private static HtmlInfoPanel instance = null;

	public static HtmlInfoPanel getInstance() {
		if (instance == null) {
			instance = new HtmlInfoPanel();
		}
		return instance;
	}

	private JEditorPane editorPane = new JEditorPane("text/html", "");

	public HtmlInfoPanel() {
		setBorder(BorderFactory
				.createBevelBorder(BevelBorder.LOWERED));
		setLayout(new BorderLayout());
		add(editorPane, java.awt.BorderLayout.CENTER);
		editorPane.setEditable(false);

		editorPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					SystemBrowserLauncher launcher = new SystemBrowserLauncher();
					URL url = evt.getURL();
					// When a link cannot form a URL but has href text, such as a relative link,
					// the raw text goes to openViaProxy; otherwise browse gets the URL.
					if (url == null && evt.getDescription() != null)
						launcher.openViaProxy(evt.getDescription());
					else
						launcher.browse(url);
				}
			}
		});

		// Other platforms keep the size chosen by the layout.
		if (PlatformUtils.isWindows())
			setPreferredSize(new Dimension(1024, 30));
	}

	public void setHtml(String html) {
		editorPane.setText(html);
		if (PlatformUtils.isWindows())
			setPreferredSize(new Dimension(1024, 30));
	}

	/**
	 * This background stays after later calls to setHtml(String), which do not reset it.
	 */
	public void setHtml(String html, Color bg) {
		editorPane.setText(html);
		editorPane.setBackground(bg);

		if (PlatformUtils.isWindows())
			setPreferredSize(new Dimension(1024, 30));
	}
}
