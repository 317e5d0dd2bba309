package app.updater;

import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import app.settings2.PropertyStore;

import com.elviro.update.type.UpdateInfo;
import com.elviro.update.type.Version;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import fileutil.FileUtils;

/**
 * The updater: installs a .up package (a zip whose VersionInfo.xml entry is an UpdateInfo) over an
 * install directory, or goes back to the version before the last install.
 * <ul>
 * <li>run({installDir, package}) and run({".", package}): UpdateInfo.verifyVersion checks the
 * package against the installed version; its files are then written into the directory, the files
 * it lists are deleted and version.txt gets the new version. Files that cannot be opened for
 * writing (in use on Windows) are staged in ./_tmpnativefiles with ./updateFileDirList, which
 * NativeFiles.cleanupTempFiles copies at the next start. The replaced and deleted files go into
 * autooutdate/&lt;new&gt;_to_&lt;old&gt;.jar, itself a package back to the old version.</li>
 * <li>run({"-u", installDir}): installs autooutdate/&lt;installed&gt;_to_*.jar and removes it.</li>
 * </ul>
 * Progress and errors go to this class's logger (LogRedirector sends them to the update tab); when
 * interactive, the result and errors are also shown in a dialog over the registered frame.
 */
public class ErrorReporter {
	private static Logger log = LogConfig.getLogger(ErrorReporter.class);
	static {
		// these lines are the updater's report to the user, not debug output
		log.setLevel(Level.INFO);
	}
	public static final String BACKUP_DIR = "autooutdate";
	/** Show the result and errors in dialogs as well; false is the updater's silent mode. */
	public static boolean interactive = true;
	private static Frame owner = null;

	/** The frame the updater's dialogs belong to. */
	public static void register(Frame frame) {
		owner = frame;
	}

	public static void run(String[] args) {
		try {
			if (args[0].equals("-u"))
				uninstall(new File(args[1]));
			else
				install(new File(args[0]), new File(args[1]), true);
		}
		catch (Throwable t) {
			// verifyVersion prints and shows its reason itself, then throws an Exception without
			// message (or HeadlessException where no dialog can be shown)
			if (t.getMessage() == null || t instanceof HeadlessException) {
				log.error("The installation is cancelled.");
				return;
			}
			log.error("The update failed: " + t.getMessage(), t instanceof RuntimeException ? t : null);
			show(t.getMessage(), JOptionPane.ERROR_MESSAGE);
		}
	}

	static void install(File dir, File pkg, boolean keepBackup) throws Exception {
		UpdateInfo ui = UpdateInfo.verifyVersion(pkg, dir);
		Version installed = new Version(dir);
		log.info("Installing " + pkg.getName() + " (" + ui.from + " to " + ui.to + ") into " + dir.getAbsolutePath());
		String base = dir.getCanonicalPath() + File.separator;

		File backupFile = null;
		ZipOutputStream backup = null;
		UpdateInfo undo = null;
		if (keepBackup) {
			backupFile = new File(dir, BACKUP_DIR + File.separator + ui.to.getCleanName() + "_to_" + installed.getCleanName() + ".jar");
			backupFile.getParentFile().mkdirs();
			backup = new ZipOutputStream(new FileOutputStream(backupFile));
			undo = new UpdateInfo(ui.to, installed);
		}
		try {
			int written = 0;
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(pkg)));
			try {
				for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
					String name = ze.getName();
					File target = new File(dir, name);
					if (name.equals(UpdateInfo.VHEADER))
						continue;
					if (!target.getCanonicalPath().startsWith(base))
						throw new IOException("The package entry " + name + " lies outside " + dir.getAbsolutePath());
					if (ze.isDirectory()) {
						target.mkdirs();
						continue;
					}
					if (undo != null) {
						if (target.isFile())
							save(backup, name, target);
						else
							undo.deleteFiles.add(name);
					}
					target.getParentFile().mkdirs();
					write(zis, target, name, dir);
					written++;
				}
			}
			finally {
				zis.close();
			}

			int deleted = 0;
			for (Object o : ui.deleteFiles) {
				String name = (String) o;
				File f = new File(dir, name);
				if (!f.exists() || !f.getCanonicalPath().startsWith(base))
					continue;
				if (undo != null && f.isFile())
					save(backup, name, f);
				FileUtils.deleteRecursively(f, true);
				deleted++;
			}

			writeVersion(dir, ui.to.version);
			if (backup != null) {
				undo.writeTo(backup); // closes the backup archive
				backup = null;
			}
			String message = "Version " + ui.to + " is installed in " + dir.getAbsolutePath() + " (" + written
					+ " files written, " + deleted + " deleted). Restart the program to use it.";
			log.info(message);
			show(message, JOptionPane.INFORMATION_MESSAGE);
		}
		finally {
			if (backup != null) {
				try {
					backup.close();
				}
				catch (IOException e) {
				}
				backupFile.delete();
			}
		}
	}

	static void uninstall(File dir) throws Exception {
		String prefix = new Version(dir).getCleanName() + "_to_";
		File[] files = new File(dir, BACKUP_DIR).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(prefix) && files[i].getName().endsWith(".jar")) {
				install(dir, files[i], false);
				files[i].delete();
				return;
			}
		}
		throw new Exception("There is no earlier version to go back to in " + new File(dir, BACKUP_DIR).getAbsolutePath());
	}

	private static void save(ZipOutputStream backup, String name, File file) throws IOException {
		backup.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			in.transferTo(backup);
		}
		finally {
			in.close();
		}
		backup.closeEntry();
	}

	private static void write(InputStream in, File target, String name, File dir) throws IOException {
		OutputStream out;
		try {
			out = new FileOutputStream(target);
		}
		catch (FileNotFoundException inUse) {
			File staged = new File(NativeFiles.TEMP_DIR, name);
			staged.getParentFile().mkdirs();
			out = new FileOutputStream(staged);
			PropertyStore list = PropertyStore.getInstance("updateFileDirList");
			list.loadProperties().setProperty(name.split("/")[0], dir.getAbsolutePath());
			list.save();
			log.info(target + " cannot be written now (" + inUse.getMessage() + "); it is staged in " + staged
					+ " and copied at the next start");
		}
		try {
			in.transferTo(out);
		}
		finally {
			out.close();
		}
	}

	private static void writeVersion(File dir, String version) throws IOException {
		java.util.Properties prop = new java.util.Properties();
		prop.put("version", version);
		OutputStream out = new FileOutputStream(new File(dir, Version.versionFileName));
		try {
			prop.store(out, "");
		}
		finally {
			out.close();
		}
	}

	private static void show(String message, int type) {
		if (!interactive || GraphicsEnvironment.isHeadless())
			return;
		JOptionPane.showMessageDialog(owner, message, LocalizedMessages.getGlobalString(
				type == JOptionPane.ERROR_MESSAGE ? "error" : "message"), type);
	}
}
