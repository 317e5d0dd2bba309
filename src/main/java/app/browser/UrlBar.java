/*
 * Combines a label, a text field and a GO button into one bar. The bar forwards the button's "go"
 * action to a single registered listener and turns the typed text into a URL on request.
 */
package app.browser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UrlBar extends JPanel implements ActionListener {
	private JLabel label = new JLabel("URL:");
	private JTextField text = new JTextField("");
	private JButton button = new JButton("GO");
	private BorderLayout layout = new BorderLayout();
	private ActionListener listener = null;

	public UrlBar() {
		this.setLayout(this.layout);

		this.add(this.label, "West");
		this.add(this.text, "Center");
		this.add(this.button, "East");
		this.button.setActionCommand("go");
		this.button.addActionListener(this);
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void setActionListener(ActionListener listener1) {
		this.listener = listener1;
	}

	public void actionPerformed(ActionEvent ev) {
		if (ev.getActionCommand().equals("go")) {
			if (this.listener == null) {
				return;
			}
			this.listener.actionPerformed(ev);
		}
	}

	/**
	 * Surrounding spaces are trimmed first; text that does not parse as a URL gives null after its
	 * stack trace is printed.
	 */
	public URL getUrl() {
		String s = this.text.getText().trim();
		URL url = null;
		try {
			url = new URL(s);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Key listeners go to the text field rather than the panel, so callers see keystrokes typed
	 * into the URL box.
	 */
	@Override
	public synchronized void addKeyListener(KeyListener l) {
		this.text.addKeyListener(l);
	}

	public String getText() {
		return this.text.getText();
	}

	public void setCaretPosition(int pos) {
		this.text.setCaretPosition(pos);
	}

	public void setText(String text1) {
		this.text.setText(text1);
	}
}
