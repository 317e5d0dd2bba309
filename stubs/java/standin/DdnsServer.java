// Stand-in for the dynamic DNS services (www.3322.org, members.dyndns.org) and the check-IP pages.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the dynamic DNS services and check-IP pages the program talks to over HTTP:
 * www.3322.org (GET /dyndns/update), members.dyndns.org (GET /nic/update) and the check-IP pages
 * checkip.dyndns.com and dynamic.zoneedit.com/checkip.html (any other path). Point those names at
 * this machine with hosts entries.
 *
 * Updates check HTTP Basic auth against the accounts given on the command line and answer in the
 * services' plain-text form, one line per host: "good IP" (stored), "nochg IP" (already stored),
 * "badauth" (HTTP 401 Unauthorized), "badagent" (no User-Agent), "notfqdn", "nohost", "numhost".
 * The address is myip= when it is an IPv4 address, else the caller's address. The check-IP page
 * shows the caller's address. GET /hosts lists the addresses stored per host.
 *
 * Usage: java -cp vpnx.jar standin.DdnsServer [port (80)] user:password[:host,host...] ...
 * (an account with hosts may update only those hosts).
 */
public class DdnsServer {
	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

	private final ServerSocket server;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String[]> accountHosts = new HashMap<>();
	private final Map<String, String> stored = new LinkedHashMap<>();

	public DdnsServer(int port, String... accounts) throws IOException {
		for (String a : accounts) {
			String[] f = a.split(":", 3);
			passwords.put(f[0], f.length > 1 ? f[1] : "");
			if (f.length > 2)
				accountHosts.put(f[0], f[2].toLowerCase().split(","));
		}
		server = new ServerSocket(port);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** The address last stored for a host, or null. */
	public synchronized String getAddress(String host) {
		return stored.get(host.toLowerCase());
	}

	public DdnsServer start() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s), "ddns-client").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "ddns-accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(10000);
			InputStream in = sock.getInputStream();
			String requestLine = readLine(in);
			if (requestLine == null)
				return;
			Map<String, String> headers = new HashMap<>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int c = line.indexOf(':');
				if (c > 0)
					headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
			}
			String caller = sock.getInetAddress().getHostAddress();
			String[] parts = requestLine.split(" ");
			String target = parts.length > 1 ? parts[1] : "/";
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			Map<String, String> query = parseQuery(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
			String reply;
			int code = 200;
			if (path.equals("/nic/update") || path.equals("/dyndns/update")) {
				String user = authorizedUser(headers.get("authorization"));
				if (user == null) {
					code = 401;
					reply = "badauth";
				} else {
					reply = update(user, query, headers.get("user-agent"), caller);
				}
				System.out.println("ddns: " + caller + " " + requestLine + " -> " + reply.replace("\n", " | "));
			} else if (path.equals("/hosts")) {
				StringBuilder sb = new StringBuilder();
				synchronized (this) {
					for (Map.Entry<String, String> e : stored.entrySet())
						sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
				}
				reply = sb.toString();
			} else {
				reply = "<html><head><title>Current IP Check</title></head><body>Current IP Address: " + caller
						+ "</body></html>";
				System.out.println("ddns: check-IP page for " + caller);
			}
			byte[] body = (reply.endsWith("\n") ? reply : reply + "\n").getBytes(StandardCharsets.US_ASCII);
			String head = "HTTP/1.0 " + (code == 200 ? "200 OK" : "401 Unauthorized") + "\r\n"
					+ (code == 401 ? "WWW-Authenticate: Basic realm=\"DDNS stand-in\"\r\n" : "")
					+ "Content-Type: " + (reply.startsWith("<html>") ? "text/html" : "text/plain") + "\r\n"
					+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
			OutputStream out = sock.getOutputStream();
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		} catch (IOException e) {
			System.out.println("ddns: " + e);
		}
	}

	private String authorizedUser(String authorization) {
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int c = pair.indexOf(':');
		if (c < 0)
			return null;
		String user = pair.substring(0, c);
		return pair.substring(c + 1).equals(passwords.get(user)) ? user : null;
	}

	private synchronized String update(String user, Map<String, String> query, String agent, String caller) {
		if (agent == null || agent.isEmpty())
			return "badagent";
		String hostnames = query.getOrDefault("hostname", "").toLowerCase();
		String[] hosts = hostnames.split(",");
		if (hosts.length > 20)
			return "numhost";
		String myip = query.get("myip");
		String ip = myip != null && IPV4.matcher(myip).matches() ? myip : caller;
		StringBuilder sb = new StringBuilder();
		for (String host : hosts) {
			if (sb.length() > 0)
				sb.append('\n');
			if (!host.contains(".") || host.startsWith(".") || host.endsWith(".")) {
				sb.append("notfqdn");
			} else if (accountHosts.containsKey(user) && !java.util.Arrays.asList(accountHosts.get(user)).contains(host)) {
				sb.append("nohost");
			} else if (ip.equals(stored.get(host))) {
				sb.append("nochg ").append(ip);
			} else {
				stored.put(host, ip);
				sb.append("good ").append(ip);
			}
		}
		return sb.toString();
	}

	private static Map<String, String> parseQuery(String q) {
		Map<String, String> m = new HashMap<>();
		for (String kv : q.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0)
				m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8).toLowerCase(),
						URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** Reads one header line ending in LF or CRLF; null at end of stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			b.write(c);
		if (c == -1 && b.size() == 0)
			return null;
		return b.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
	}

	public static void main(String[] args) throws IOException {
		int first = 0;
		int port = 80;
		if (args.length > 0 && args[0].matches("\\d+")) {
			port = Integer.parseInt(args[0]);
			first = 1;
		}
		String[] accounts = java.util.Arrays.copyOfRange(args, first, args.length);
		DdnsServer d = new DdnsServer(port, accounts);
		System.out.println("DDNS stand-in listening on TCP " + d.getPort() + ", accounts: "
				+ String.join(", ", d.passwords.keySet()));
		d.start();
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
		}
	}
}
