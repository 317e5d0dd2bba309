/*
 * Moves native files staged in a temporary directory into place, and picks the macOS logo.
 * cleanupTempFiles copies from TEMP_DIR as the updateFileDirList file lists, then deletes both.
 * installLogo copies the server or client icon over ../logo.icns.
 */
package app.updater;

import com.elviro.common.PlatformUtils;

import java.io.File;

import org.apache.log4j.Logger;

import app.logging.LogConfig;
import fileutil.FileUtils;

public class NativeFiles {
	private static Logger logger = LogConfig.getLogger(NativeFiles.class);
	// 临时目录
	public static final String TEMP_DIR = "_tmpnativefiles";

	/**
	 * The path is relative, so it resolves against the working directory; a plain file with this
	 * name counts as absent.
	 */
	private static boolean isTempDirPresent() {
		File tmpdir = new File(TEMP_DIR);
		if (tmpdir.exists() && tmpdir.isDirectory())
		{
			return true;
		}
		return false;
	}

	public static void cleanupTempFiles() {
		if (!isTempDirPresent())
		{
			return;
		}

		try
		{
			// copy native files 
			FileUtils.copyDirectoryByUpdateList(TEMP_DIR, "", "updateFileDirList", false);
			// Deletion follows the copy in the same try, so if copying throws, the staged files
			// and the list stay and a later call tries again.
			FileUtils.deletePath(TEMP_DIR, false);

			// delete updateFileDirList
			FileUtils.deletePath("updateFileDirList", false);
		}
		catch (Exception e)
		{
			logger.error(e, e);
		}
	}

	public static void installLogo(boolean isServer) {
		try
		{
			if (PlatformUtils.isMac())
			{
				if (isServer)
				{
					FileUtils.copyFile("../logo_server.icns", "../logo.icns");
				}
				else
				{
					FileUtils.copyFile("../logo_client.icns", "../logo.icns");
				}
			}
		}
		catch (Exception e)
		{
			logger.error(e, e);
		}
	}

	public static void verifyTempDir() {
		if (!isTempDirPresent())
		{
			return;
		}
	}
}
