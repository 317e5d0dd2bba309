/*
 * Runs Ddns3322Client and DynDnsClient against a local DdnsServer that knows one user with two
 * host names, and checks the status each client returns, the address the server then holds, and
 * what is logged and written to the history file. Each test starts a fresh server on a free port
 * with no history file. Afterwards the server is closed, the history file is deleted and the
 * dyndns.checkip property is cleared, so no test sees state left by another.
 */
package app.dyndns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.DdnsServer;

/** Both DDNS clients against the DDNS stand-in on a free loopback port (host argument 127.0.0.1). */
public class DdnsClientTest {
	private DdnsServer server;
	/**
	 * Written in the working directory by the clients; it is deleted whenever an assertion on its
	 * content must see only the outcome of the next update.
	 */
	private final File history = new File("dyndnshistory.dat");

	@Before
	public void start() throws IOException {
		// Port 0 lets the server choose a free port, read back through getPort; the account string
		// gives a user, a password and the comma-separated host names that user may update.
		server = new DdnsServer(0, "alice:secret:home.example.net,office.example.net").start();
		history.delete();
	}

	@After
	public void stop() throws IOException {
		server.close();
		history.delete();
		System.clearProperty("dyndns.checkip");
	}

	@Test
	public void ddns3322UpdatesThenReportsNoChangeBadAuthAndUnknownHost() throws IOException {
		Ddns3322Client c = Ddns3322Client.getInstance();
		assertEquals(Ddns3322Client.STATUS_OK, c.update("127.0.0.1", server.getPort(), "home.example.net", "alice", "secret"));
		assertEquals("127.0.0.1", c.getIp());
		assertEquals("127.0.0.1", server.getAddress("home.example.net"));
		// Repeating an identical update still counts as STATUS_OK; only the response body shows
		// that the address was already set.
		assertEquals(Ddns3322Client.STATUS_OK, c.update("127.0.0.1", server.getPort(), "home.example.net", "alice", "secret"));
		assertEquals("nochg 127.0.0.1", c.getResponseBody());

		// A wrong password yields STATUS_ERROR, and getIp then returns the literal failure text
		// instead of an address.
		assertEquals(Ddns3322Client.STATUS_ERROR, c.update("127.0.0.1", server.getPort(), "home.example.net", "alice", "wrong"));
		assertEquals("Not successed!", c.getIp());
		// A host name outside the account is not mapped to a status but thrown as an IOException
		// whose message quotes the server's nohost reply.
		try {
			c.update("127.0.0.1", server.getPort(), "other.example.net", "alice", "secret");
			fail("nohost must be an IOException");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\"nohost\""));
		}
	}

	@Test
	public void dynDnsSendsTheCheckedAddressAndLogsBadAuth() throws IOException {
		File page = File.createTempFile("checkip", ".html");
		page.deleteOnExit();
		Files.write(page.toPath(), "<html><body>Current IP Address: 198.51.100.7</body></html>".getBytes());
		// The first check URL points at port 1 on loopback, where nothing should listen, so the
		// client has to fall through to the file URL and read the address out of the page text.
		System.setProperty("dyndns.checkip", "http://127.0.0.1:1/unreachable," + page.toURI());
		DynDnsClient c = new DynDnsClient();
		assertEquals("198.51.100.7", c.getIp());
		// The request comes from loopback, but the server records the checked address, so the
		// client sends the address it looked up.
		assertEquals(Ddns3322Client.STATUS_OK, c.update("127.0.0.1", server.getPort(), "office.example.net", "alice", "secret"));
		assertEquals("198.51.100.7", server.getAddress("office.example.net"));

		final List<String> errors = new ArrayList<String>();
		// Collects the rendered message of each event logged by DynDnsClient's logger, so the
		// bad-auth error text can be asserted.
		AppenderSkeleton catcher = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				errors.add(e.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(DynDnsClient.class).addAppender(catcher);
		try {
			// The history file is emptied here so the badauth check below reflects this failing
			// update only.
			history.delete();
			assertEquals(Ddns3322Client.STATUS_ERROR, c.update("127.0.0.1", server.getPort(), "office.example.net", "alice", "wrong"));
		} finally {
			// Removing the appender in finally keeps it off the shared logger even when the
			// assertion fails.
			Logger.getLogger(DynDnsClient.class).removeAppender(catcher);
		}
		assertTrue(errors.toString(), errors.contains("DDNS user name or password error!Please check."));
		assertTrue(new String(Files.readAllBytes(history.toPath())).contains("badauth"));

		// no server to take the update
		int closed = server.getPort();
		// With the server closed, nothing accepts the update, and both DynDnsClient and
		// SimpleDynDnsClient report that as STATUS_ERROR instead of throwing.
		server.close();
		history.delete();
		assertEquals(Ddns3322Client.STATUS_ERROR, c.update("127.0.0.1", closed, "office.example.net", "alice", "secret"));
		history.delete();
		assertEquals(Ddns3322Client.STATUS_ERROR, new SimpleDynDnsClient().update("127.0.0.1", closed, "office.example.net", "alice", "secret"));
	}
}
