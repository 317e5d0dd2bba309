/*
 * Builds a viewer `MainFrame` for a loopback port given through system properties. It clicks the
 * newest Connect button on the shared `VideoPanel` singleton and waits for the matching label to
 * show a picture. One test uses `VideoServer` and checks that Disconnect followed at once by
 * Connect leaves a single "video-client" thread. The other serves hand-built frames whose header
 * is written in two pieces.
 */
package videoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.VideoServer;

/** Needs a display (run under xvfb-run): VideoPanel fetches only while it is showing. */
public class VideoPanelTest {

	/**
	 * Polls every 50 ms for up to 10 s. It never fails on its own; the caller asserts afterwards.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	/** Shows a viewer window for the video server on the given loopback port. */
	private static MainFrame open(int port) {
		// Set before the frame is built.
		System.setProperty("videoclient.host", "127.0.0.1");
		System.setProperty("videoclient.port", String.valueOf(port));
		MainFrame frame = new MainFrame();
		frame.setSize(680, 480);
		frame.setVisible(true);
		return frame;
	}

	/** Each MainFrame adds a button and a label to the shared panel: the newest, counted from the end. */
	private static java.awt.Component newest(int fromEnd) {
		VideoPanel panel = VideoPanel.getInstance();
		// With the button and label added last, count − 2 is the newest button and count − 1 the
		// newest label.
		return panel.getComponent(panel.getComponentCount() - fromEnd);
	}

	@Test
	public void connectShowsTheServedPicturesAndDisconnectStops() throws Exception {
		VideoServer server = new VideoServer(0, 50).start();
		MainFrame frame = open(server.getPort());
		try {
			final JButton button = (JButton) newest(2);
			final JLabel label = (JLabel) newest(1);

			SwingUtilities.invokeAndWait(button::doClick);
			await(() -> label.getIcon() != null);
			// The picture shown has the server's frame width.
			assertEquals(VideoServer.WIDTH, label.getIcon().getIconWidth());
			assertEquals("Disconnect", button.getText());

			// Disconnect and at once Connect again: one connection stays.
			SwingUtilities.invokeAndWait(() -> {
				// Both clicks run in one event-thread task, so the second click comes before any
				// other event is handled.
				button.doClick(0);
				button.doClick(0);
			});
			Thread.sleep(1000);
			assertEquals(1, liveConnections());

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

	private static long liveConnections() {
		// Counts live threads named "video-client", one per open connection.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("video-client")).count();
	}

	/** Frame n is 10 + n pixels wide; its header is sent in two pieces, 30 ms apart. */
	@Test
	public void aHeaderArrivingInPiecesIsReadWhole() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Thread serving = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				for (int n = 1;; n++) {
					// Each frame is sent only after a 13-byte request has been read.
					in.readFully(new byte[13]);
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
					ImageIO.write(new BufferedImage(10 + n, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
					// The header is 50 bytes, little-endian: "SPCA" at offset 0 and the JPEG
					// length as an int at offset 29.
					ByteBuffer header = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN).put("SPCA".getBytes());
					header.putInt(29, jpeg.size());
					// The first frame goes out at once; each later one after a second.
					Thread.sleep(n == 1 ? 0 : 1000);
					// The first 20 bytes, then after 30 ms the other 30 bytes, followed by the
					// JPEG.
					out.write(header.array(), 0, 20);
					out.flush();
					Thread.sleep(30);
					out.write(header.array(), 20, 30);
					jpeg.writeTo(out);
					out.flush();
				}
			} catch (Exception closed) {
			}
		});
		serving.start();
		MainFrame frame = open(server.getLocalPort());
		try {
			final JButton button = (JButton) newest(2);
			final JLabel label = (JLabel) newest(1);
			SwingUtilities.invokeAndWait(button::doClick);
			await(() -> label.getIcon() != null);
			// The width 11 is 10 + 1, from frame 1, and it shows only if both header pieces were
			// read as one.
			assertEquals(11, label.getIcon().getIconWidth());
			SwingUtilities.invokeAndWait(button::doClick);
			await(() -> "Connection closed".equals(label.getText()));
		} finally {
			frame.dispose();
			server.close();
		}
	}
}
