// Stand-in for the camera video server of videoclient (TCP 7070).
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera video server that videoclient.VideoPanel connects to (TCP 7070 on a
 * fixed LAN address in the code; point the client here with -Dvideoclient.host/-Dvideoclient.port).
 * Each 13-byte request starting with "OK" is answered with a 50-byte frame header (magic "SPCA",
 * frame number, time, width, height, little-endian image size at offset 29, format) followed by one
 * JPEG image drawn here: a moving bar, the frame number and the time.
 *
 * Usage: java -cp vpnx.jar standin.VideoServer [port (7070)] [frames per second (10)]
 */
public class VideoServer {
	static final int HEADER_SIZE = 50;
	static final int REQUEST_SIZE = 13;
	public static final int WIDTH = 320, HEIGHT = 240;

	private final ServerSocket server;
	private final int delayMs;

	public VideoServer(int port, int fps) throws IOException {
		server = new ServerSocket(port);
		delayMs = 1000 / Math.max(1, fps);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** Accepts clients on a daemon thread, one thread per client. */
	public VideoServer start() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s), "video-client").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "video-accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	private void serve(Socket s) {
		String peer = s.getRemoteSocketAddress().toString();
		System.out.println("video: client " + peer + " connected");
		int frame = 0;
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			byte[] request = new byte[REQUEST_SIZE];
			long start = System.currentTimeMillis();
			while (true) {
				in.readFully(request);
				if (request[0] != 'O' || request[1] != 'K') {
					System.out.println("video: bad request from " + peer + ", closing");
					break;
				}
				Thread.sleep(delayMs);
				byte[] jpeg = drawFrame(frame);
				ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
				h.put(new byte[] {'S', 'P', 'C', 'A', 0});
				h.putInt(frame);                                            // 5: frame number
				h.putDouble((System.currentTimeMillis() - start) / 1000.0); // 9: seconds since connect
				h.putInt(delayMs);                                          // 17: ms between frames
				h.putInt(WIDTH);                                            // 21
				h.putInt(HEIGHT);                                           // 25
				h.putInt(jpeg.length);                                      // 29: image size
				h.putInt(1);                                                // 33: format (JPEG)
				out.write(h.array());
				out.write(jpeg);
				out.flush();
				frame++;
			}
		} catch (IOException | InterruptedException e) {
			// client went away
		}
		System.out.println("video: client " + peer + " closed after " + frame + " frames");
	}

	static byte[] drawFrame(int frame) throws IOException {
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(20, 40, 120), WIDTH, HEIGHT, new Color(20, 140, 90)));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		int x = (frame * 8) % (WIDTH + 40) - 40;
		g.setColor(Color.ORANGE);
		g.fillRect(x, 60, 40, 120);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString("video stand-in", 10, 28);
		g.drawString("frame " + frame, 10, 220);
		g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), 170, 220);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bytes);
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
		int fps = args.length > 1 ? Integer.parseInt(args[1]) : 10;
		VideoServer v = new VideoServer(port, fps);
		System.out.println("video stand-in listening on TCP " + v.getPort());
		v.start();
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
		}
	}
}
