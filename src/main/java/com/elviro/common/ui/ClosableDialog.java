package com.elviro.common.ui;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

import com.elviro.common.ThreadUtils;

/**
 * Closable dialog.
 */
public class ClosableDialog extends JDialog {

	private boolean exitOnClose = false;

	private boolean keepContent = false;

	private boolean hideOnClose = false;

	private static Frame defaultFrame = null;

	/**
	 * Closing window.
	 */
	protected void processWindowEvent(WindowEvent e) {

		// With hideOnClose set, closing only hides the window. The superclass never sees the
		// event, the content is kept and exitOnClose is ignored.
		if (hideOnClose && e.getID() == WindowEvent.WINDOW_CLOSING) {
			super.setVisible(false);
			return;
		}

		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// keepContent preserves the panel's children so that the panel can be shown again.
			if (!keepContent) getContentPane().removeAll();
			removeAll();
			// Exits the whole JVM, after the cleanup above.
			if (exitOnClose) System.exit(0);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param panel - content panel.
	 */
	public ClosableDialog(JPanel panel) {
		// Uses the default frame current at construction; later calls to setDefaultFrame do not
		// affect existing dialogs.
		super(defaultFrame);
		setTitle(panel.getName());
		setContentPane(panel);
	}

	/**
	 * Constructor.
	 *
	 * @param panel - content panel.
	 * @param parent - parent.
	 */
	public ClosableDialog(JPanel panel, Frame parent) {
		super(parent);
		setTitle(panel.getName());
		setContentPane(panel);
	}

	/**
	 * Set as visible.
	 *
	 * @param visible - true if visible.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			// prepareWindow runs only when showing, never when hiding.
			ThreadUtils.prepareWindow(this);
		}
		super.setVisible(visible);
	}

	/**
	 * Dispose.
	 */
	public void dispose() {
		// Hides before disposal when hideOnClose is set; content is removed unless keepContent is
		// set.
		if (hideOnClose) super.setVisible(false);
		if (!keepContent) getContentPane().removeAll();
		super.dispose();
	}

	/**
	 * Keep content.
	 * @return true if keep.
	 */
	public boolean isKeepContent() {
		return keepContent;
	}

	/**
	 * Exit on close.
	 * @return true if exit.
	 */
	public boolean isExitOnClose() {
		return exitOnClose;
	}

	/**
	 * Set keep.
	 * @param keepContent - true if content should be keept.
	 */
	public void setKeepContent(boolean keepContent) {
		this.keepContent = keepContent;
	}

	/**
	 * Set exit on close.
	 * @param exitOnClose - set exit on close.
	 */
	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}

	/**
	 * Get frame.
	 *
	 * @return Frame - default frame.
	 */
	public static Frame getDefaultFrame() {
		return defaultFrame;
	}

	/**
	 * Set default frame.
	 *
	 * @param f - frame.
	 */
	public static void setDefaultFrame(Frame f) {
		defaultFrame = f;
	}

	/**
	 * Hide on close.
	 *
	 * @return true if hide is enabled.
	 */
	public boolean isHideOnClose() {
		return hideOnClose;
	}

	/**
	 * Set hide on close.
	 *
	 * @param hideOnClose - hide on close if true.
	 */
	public void setHideOnClose(boolean hideOnClose) {
		this.hideOnClose = hideOnClose;
	}

}
