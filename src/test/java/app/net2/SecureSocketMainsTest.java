/*
 * Makes key and trust stores with keytool in a temporary working directory and runs the main
 * methods of SslSocketProvider and SecureSocketFactory there as child JVMs, checking only their
 * exit codes. Both exit with 0 when the stores lie under default/. SecureSocketFactory exits with
 * 1 once a server store with another password is put in the working directory. It exits with 0
 * again when that password is given as javax.net.ssl.keyStorePassword.
 */
package app.net2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The two mains load the key stores in SecureSocketFactory's static init, which ends the process on
 * failure, so each runs as its own process in a directory holding stores made by keytool.
 */
public class SecureSocketMainsTest {
	private static final String JAVA_BIN = System.getProperty("java.home") + "/bin/";

	/**
	 * All output goes to out.log in dir, and stdin is closed at once, so a child that reads input
	 * sees end of stream instead of waiting.
	 */
	private static int run(File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
		p.getOutputStream().close();
		return p.waitFor();
	}

	private static void keytool(File dir, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = JAVA_BIN + "keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		assertEquals(0, run(dir, cmd));
	}

	/**
	 * options are JVM options: they go after java -cp and this JVM's class path, before the class
	 * name.
	 */
	private static int main(File dir, Class<?> c, String... options) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(options));
		cmd.addAll(0, Arrays.asList(JAVA_BIN + "java", "-cp", System.getProperty("java.class.path")));
		cmd.add(c.getName());
		return run(dir, cmd.toArray(new String[0]));
	}

	@Test
	public void mainsLoadKeystoresAndStopOnAWrongPassword() throws Exception {
		File dir = Files.createTempDirectory("keystores").toFile();
		new File(dir, "default").mkdir();
		keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=vpnx", "-storetype", "JKS",
				"-keystore", "default/serverkeystore", "-storepass", "keystore-password", "-keypass", "keystore-password");
		keytool(dir, "-exportcert", "-alias", "server", "-keystore", "default/serverkeystore", "-storepass",
				"keystore-password", "-file", "server.cer");
		keytool(dir, "-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-storetype", "JKS",
				"-keystore", "default/clienttruststore", "-storepass", "keystore-password");
		// With no password property given, both mains accept the stores in default/ made with
		// keystore-password.
		assertEquals(0, main(dir, SslSocketProvider.class));
		assertEquals(0, main(dir, SecureSocketFactory.class));

		// A store in the working directory is taken before the default one.
		keytool(dir, "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-storetype", "JKS",
				"-keystore", "serverkeystore", "-storepass", "another-password", "-keypass", "another-password");
		// Only a server store lies in the working directory, under a password the process is not
		// given, so it ends with exit code 1.
		assertEquals(1, main(dir, SecureSocketFactory.class));
		// Stores of another password are read when it is given.
		keytool(dir, "-exportcert", "-alias", "other", "-keystore", "serverkeystore", "-storepass", "another-password",
				"-file", "other.cer");
		keytool(dir, "-importcert", "-noprompt", "-alias", "other", "-file", "other.cer", "-storetype", "JKS",
				"-keystore", "clienttruststore", "-storepass", "another-password");
		// With both stores now in the working directory and their password passed as a property,
		// the process ends with 0.
		assertEquals(0, main(dir, SecureSocketFactory.class, "-Djavax.net.ssl.keyStorePassword=another-password"));
	}
}
