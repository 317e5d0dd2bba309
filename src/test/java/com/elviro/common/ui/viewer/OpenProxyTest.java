package com.elviro.common.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * OpenProxy runs as its own process (on its fixed port 30158); this process sends it requests. The
 * browser it finds is a script first on PATH that records the URL it is given.
 */
public class OpenProxyTest {

	@Test
	public void openRequestFromAnotherProcessRunsTheBrowserAndCloseEndsIt() throws Exception {
		File dir = Files.createTempDirectory("openproxy").toFile();
		File opened = new File(dir, "opened");
		File browser = new File(dir, "firefox");
		Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" > '" + opened + "'\n").getBytes());
		browser.setExecutable(true);

		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), OpenProxy.class.getName());
		pb.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
		pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log"));
		Process proxy = pb.start();
		try {
			// Requests sent before the proxy has bound its port are lost, so send until one lands.
			long end = System.currentTimeMillis() + 15000;
			while (!(opened.exists() && opened.length() > 0) && System.currentTimeMillis() < end) {
				OpenProxy.sendOpenRequest(OpenProxy.URL_TYPE, "http://127.0.0.1:8080/page.html");
				Thread.sleep(300);
			}
			assertEquals("http://127.0.0.1:8080/page.html\n", new String(Files.readAllBytes(opened.toPath())));

			OpenProxy.stop();
			assertTrue("close must end the proxy", proxy.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, proxy.exitValue());
		} finally {
			proxy.destroy();
		}
	}
}
