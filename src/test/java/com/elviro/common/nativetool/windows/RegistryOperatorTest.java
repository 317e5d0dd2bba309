/*
 * Exercises RegistryOperator against the key=value text file registry.txt in the working
 * directory, after copying the native library there from the parent folder once per class. One
 * test writes the file by hand and checks what main prints for the Run key. The other saves, loads
 * and erases values through the API and checks the errors. The file is deleted after each test, so
 * neither test sees the other's data.
 */
package com.elviro.common.nativetool.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RegistryOperator over the native core's key=value file (./registry.txt in the working directory,
 * where the core is loaded from too).
 */
public class RegistryOperatorTest {
	private static final String RUN = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
	private final File file = new File("registry.txt");

	@BeforeClass
	public static void core() throws Exception {
		Files.copy(new File("../libvpnxcore.so").toPath(), new File("libvpnxcore.so").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	@After
	public void clean() {
		file.delete();
	}

	@Test
	public void mainListsValuesAndSubkeysOfRunAndPrintsVpnx() throws Exception {
		// Three entries lie under RUN: two values and one value under the subkey Tools. The entry
		// under SOFTWARE\Other lies outside RUN and must not appear in the output, nor must the #
		// comment line.
		Files.write(file.toPath(), ("# made by the test\n"
				+ RUN + "\\vpnx=/opt/vpnx/vpnx.sh\n"
				+ RUN + "\\Delay=dword:0000001e\n"
				+ RUN + "\\Tools\\Setup=1\n"
				+ "HKEY_LOCAL_MACHINE\\SOFTWARE\\Other\\x=1\n").getBytes());
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			RegistryOperator.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// Values are listed before subkeys, each list numbered from 0, and the last line is the
		// data of the vpnx value.
		assertEquals("[0] name=vpnx t=1\n[1] name=Delay t=4\n[0] name=Tools\n/opt/vpnx/vpnx.sh\n", out.toString());
	}

	@Test
	public void savedValuesLoadBackAndErrorsBecomeExceptions() throws Exception {
		// The true argument lets the constructor create the key when it is missing; the last block
		// shows that without it a missing key throws.
		RegistryOperator r = new RegistryOperator("hkey_local_machine\\SYSTEM\\Tcpip\\Parameters", true);
		r.save("IPEnableRouter", 1);
		r.save("DisplayName", "VPN-X 1.0");
		r.saveBinary("Blob", new byte[] {10, -1, 0}, 2);
		// The lower-case root in the path and the lower-case value name here both match, so names
		// are looked up without regard to case.
		assertEquals(1, r.load("ipenablerouter", 0));
		assertEquals("VPN-X 1.0", r.load("DisplayName", "none"));
		assertEquals(7, r.load("Missing", 7));
		byte[] blob = new byte[4];
		// The blob was saved with length 2, so only 10 and -1 come back and loadBinary returns 2,
		// though the buffer holds 4.
		assertEquals(2, r.loadBinary("Blob", blob));
		assertEquals(-1, blob[1]);
		r.erase("DisplayName");
		assertEquals("none", r.load("DisplayName", "none"));
		try {
			r.erase("DisplayName");
			fail("erasing a missing value must throw");
		} catch (RegistryException e) {
		}
		r.close();
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("\\Parameters\\IPEnableRouter=dword:00000001"));

		assertNull(new RegistryOperator("HKEY_LOCAL_MACHINE\\SYSTEM", false).enumKeys(0));
		try {
			new RegistryOperator("HKEY_LOCAL_MACHINE\\SOFTWARE\\Missing", false);
			fail("opening a missing key without create must throw");
		} catch (RegistryException e) {
			assertTrue(e.getMessage().startsWith("Cannot open folder"));
		}
	}
}
