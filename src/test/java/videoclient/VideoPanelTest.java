package videoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.VideoServer;

/** Needs a display (run under xvfb-run): VideoPanel fetches only while it is showing. */
public class VideoPanelTest {

	private static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	@Test
	public void connectShowsTheServedPicturesAndDisconnectStops() throws Exception {
		VideoServer server = new VideoServer(0, 50).start();
		System.setProperty("videoclient.host", "127.0.0.1");
		System.setProperty("videoclient.port", String.valueOf(server.getPort()));
		MainFrame frame = new MainFrame();
		try {
			frame.setSize(680, 480);
			frame.setVisible(true);
			VideoPanel panel = VideoPanel.getInstance();
			final JButton button = (JButton) panel.getComponent(0);
			final JLabel label = (JLabel) panel.getComponent(1);

			SwingUtilities.invokeAndWait(button::doClick);
			await(() -> label.getIcon() != null);
			assertEquals(VideoServer.WIDTH, label.getIcon().getIconWidth());
			assertEquals("Disconnect", button.getText());

			SwingUtilities.invokeAndWait(button::doClick);
			await(() -> "Connection closed".equals(label.getText()));
			assertEquals("Connection closed", label.getText());
			assertNull(label.getIcon());
			assertTrue(button.getText().equals("Connect"));
		} finally {
			frame.dispose();
			server.close();
		}
	}
}
