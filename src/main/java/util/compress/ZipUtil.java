/*
 * Writes files and directory trees into a ZIP archive and extracts ZIP archives into a directory.
 * zip opens the output stream on first use and keeps it in zipStream. With keepOpen false, each
 * zip call closes the stream through finish; with keepOpen true, several zip calls add to one
 * archive until finish is called. addToZip walks directories recursively and builds entry names
 * from the parent path, and unzip checks each entry with isInside before writing it. Checked I/O
 * exceptions are caught and logged, or silenced in addToZip when suppressErrors is set.
 */
package util.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class ZipUtil {
	static private Logger logger = LogConfig.getLogger(ZipUtil.class);
	
	private ZipOutputStream zipStream = null;
	/**
	 * When true, the archive stays open after zip so more inputs can be added, and the caller must
	 * call finish to complete it.
	 */
	private boolean keepOpen = false;
	/**
	 * When true, addToZip drops per-file errors without logging them.
	 */
	private boolean suppressErrors = false;
	
	public ZipUtil(){
		
	}
	public ZipUtil(boolean keepOpen){
		this.keepOpen = keepOpen;
	}
	public ZipUtil(boolean keepOpen, boolean suppressErrors){
		this.keepOpen = keepOpen;
		this.suppressErrors =suppressErrors;
	}	
	/**
	 * 将一个目录或文件切换为一个ZIP文件
	 * @param zipFileName 压缩文件名
	 * @param inputFileName 被压缩的文件或文件夹
	 */
	public void zip(String zipFileName, String inputFileName) {
		zip(zipFileName, new File(inputFileName));
	}
	public void zip(String zipFileName, File inputFile) {
		try {
			// zipFileName is used only when no stream is open; while one is open, later calls add
			// to that archive whatever name they pass.
			if (zipStream ==  null) {
				zipStream = new ZipOutputStream(
					new FileOutputStream(zipFileName));
			}
			
			// The top entry takes the input's own name, so zipping directory db gives entries
			// under db/.
			addToZip(zipStream, inputFile, inputFile.getName());
			if (keepOpen == false) {
				finish();
			}
		} catch (FileNotFoundException e) {
			logger.error(e, e);
		}
	}	
	/**
	 * Closing writes out the archive. zipStream is then set to null so the next zip call starts a
	 * new archive.
	 */
	public void finish() {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("zip done");	
			}
			zipStream.close();
			zipStream = null;
		} catch (IOException e) {
			logger.error(e, e);
		}
	}
	/**
	 * Adds path/ for a directory and recurses with path/child. A failure in one child is caught
	 * inside that child's call, so its siblings are still added.
	 */
	public void addToZip(ZipOutputStream output,
		File inputFile, String path){
		try{
			if (logger.isDebugEnabled()){
				logger.debug("Zipping " + inputFile.getName());
			}
			if (inputFile.isDirectory()){
				if (logger.isDebugEnabled()){
					logger.debug("Read Directory !");
				}				
				File[] file=inputFile.listFiles();
				output.putNextEntry(new ZipEntry(path + "/"));
				if (logger.isDebugEnabled()){
					logger.debug("create zip dir entry:"
						+ path+ "/");		
				}				
				// An empty path gives child names without a leading slash, e.g. b rather than /b.
				String dir = "";
				if (path.length()==0){
					dir="";
				} else {
					dir=path+"/";
				}
				
				for (int i=0; i<file.length; i++) {
					addToZip(output, file[i], dir+file[i].getName());
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Read File !");	
				}			
				// 创建一个给定名称的新 ZIP 条目，并将流定位到条目数据的开始处				
				output.putNextEntry(new ZipEntry(path));
				// 打开文件输入流
				FileInputStream in = new FileInputStream(inputFile);
				if (logger.isDebugEnabled()) {
					logger.debug("base " + path);	
				}				

				// Copies the file into the current entry in 1024-byte chunks.
				byte[] buffer = new byte[1024];
				int len=0;
				// read方法返回实际读取的字节数，如果已经到达文件末尾则返回-1  					
				while (((len = in.read(buffer))) != -1) {
					output.write(buffer, 0, len);
				}
				in.close();
			}
		}catch (Exception e){
			if (suppressErrors == false) {
				logger.warn("Process file error! The file is " + inputFile.getAbsolutePath());
				logger.warn(e);	
			}
		}
	}

	/**
	 * Extracts each entry under outputDirectory, creating that directory first. Entries whose
	 * canonical path would fall outside it are skipped with a warning.
	 */
	public void unzip(String zipFileName, String outputDirectory) {
		try {
			ZipInputStream zipIn = new ZipInputStream(
				new FileInputStream(zipFileName));
			ZipEntry entry = zipIn.getNextEntry();
			while (entry != null) {
				File file = new File(outputDirectory);
				if (logger.isDebugEnabled()) {
					logger.debug("unziping " + entry.getName());	
					logger.debug("create top dir:"
						+ file.getAbsolutePath());
				}				
				file.mkdirs();
				
				if (!isInside(outputDirectory, entry.getName())) {
					logger.warn("Skip zip entry outside output directory: " + entry.getName());
				} else if (entry.isDirectory()) {
					String dirName = entry.getName();
					// Drops the trailing slash of a directory entry name before creating it; mkdir
					// creates only the last level.
					dirName = dirName.substring(0, dirName.length()-1);
					file = new File(outputDirectory
						+File.separator+dirName);
					if (logger.isDebugEnabled()) {
						logger.debug("create dir:"
							+ file.getAbsolutePath());
					}				
					file.mkdir();
				} else {
					file = new File(outputDirectory
						+File.separator + entry.getName());
				
					file.createNewFile();
					// 定义输出流对象
					FileOutputStream out = new FileOutputStream(file);

					byte[] buffer = new byte[1024];
					int len=0;
					// Reads on zipIn return only the current entry's bytes and give -1 at that
					// entry's end.
					while (((len = zipIn.read(buffer)) != -1)) {
						out.write(buffer, 0, len);
					}
					out.close();
				}

				entry = zipIn.getNextEntry();
			}
			zipIn.close();

		} catch (FileNotFoundException e) {
			logger.error(e, e);
		}
		catch (IOException e) {
			logger.error("zipFileName:" + zipFileName);
			logger.error("outputDirectory:" + outputDirectory);
			logger.error(e, e);
		}
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links, so a name like ../x lands outside the base
	 * and fails the prefix test. Appending the separator stops /out from matching a sibling such
	 * as /out2/x.
	 */
	private static boolean isInside(String outputDirectory, String entryName) throws IOException {
		String basePath = new File(outputDirectory + File.separator).getCanonicalPath();
		String filePath = new File(outputDirectory + File.separator + entryName).getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return filePath.startsWith(basePath);
	}

	/**
	 * With argument z, zips db into test11.zip. Otherwise it adds db and default to one open
	 * archive, xtest11.zip, and closes it with finish.
	 */
	public static void runDemo(String[] args) {
		ZipUtil zu = new ZipUtil(true);
		
		if (args.length > 0 && args[0].equals("z")) {
			zu.zip("test11.zip", "db");
		} else {
			zu.zip("xtest11.zip", "db");
			zu.zip("xtest11.zip", "default");
			zu.finish();
		}
	}
}
