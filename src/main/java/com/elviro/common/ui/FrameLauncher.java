/*
 * Shows a panel as the content of a new, packed and centered frame. Closing the frame exits the
 * JVM while the static exitOnClose flag is true, and each new launcher sets it to true.
 */
package com.elviro.common.ui;

import com.elviro.common.ThreadUtils;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class FrameLauncher {

	public static boolean exitOnClose = false;

	public FrameLauncher(JPanel panel) {
		exitOnClose = true;
		final JFrame frame = new JFrame() {
			@Override
			protected void processWindowEvent(WindowEvent e) {
				// The frame's own close handling runs before the exit check.
				super.processWindowEvent(e);
				if(e.getID() == WindowEvent.WINDOW_CLOSING && exitOnClose)
					System.exit(0);
			}
		};
		frame.setContentPane(panel);
		frame.pack();
		ThreadUtils.centerWindow(frame);
		frame.setVisible(true);
	}
}
