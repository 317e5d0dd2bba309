/*
 * Calls MainFrame.launch on the event thread, then looks among the open frames for a showing
 * MainFrame whose first content component is the UpdatePanel singleton and whose size is 600 by
 * 460, and disposes it.
 */
package app.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Needs a display (run under xvfb-run). */
public class MainFrameTest {
	@Test
	public void launchShowsTheUpdatePanelInItsOwnWindow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MainFrame.launch();
			}
		});
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MainFrame && f.isShowing()) {
				assertSame(UpdatePanel.getInstance(), ((MainFrame) f).getContentPane().getComponent(0));
				assertTrue(f.getWidth() == 600 && f.getHeight() == 460);
				f.dispose();
				return;
			}
		}
		throw new AssertionError("no update window shown");
	}
}
