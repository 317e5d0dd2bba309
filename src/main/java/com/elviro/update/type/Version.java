/*
 * Holds a dotted version string, reads and writes it through a version.txt properties file, and
 * orders versions segment by segment. compareTo splits on dots and passes each pair of segments to
 * compareSegments, which compares the leading number from parseLeadingNumber and then the text
 * from extractSuffix. equals is defined through compareTo. The file constructor reads a folder's
 * version.txt and, through createVersionFile, may write version.txt in the working directory from
 * the bundled about versionNumber.
 */
package com.elviro.update.type;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import com.elviro.common.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class Version implements Comparable {
	// Logger
	private static Logger log = LogConfig.getLogger(Version.class);
	
	public static final String versionFileName="version.txt";
	public String version = null;
	
	public Version() {
	}
	
	public Version(String ver) {
		version = ver;
	}

	public Version(File baseDirectory) throws Exception {
		this(baseDirectory, false);
	}
	public Version(File baseDirectory,boolean setCurrentVersionFile) throws Exception {
        if (!baseDirectory.exists() && baseDirectory.isDirectory()) 
            throw new Exception("The directory is not an update package directory: " + baseDirectory);

        File versionFile = new File(baseDirectory, versionFileName);
		if (versionFile.exists()) {
			Properties prop = ThreadUtils.loadProperties(versionFile.getAbsolutePath());
			version = prop.getProperty("version"); 
        	// When the folder being read is the working directory, a stored version older than the
        	// bundled versionNumber is replaced by it; an equal or newer stored version is kept.
        	File currentVersionfile = new File(versionFileName);
			if (versionFile.getAbsolutePath().equals(currentVersionfile.getAbsolutePath())) {
				String versionNumber= LocalizedMessages.getBundleString("about","versionNumber");
				if ( ! ( version.equals(LocalizedMessages.getBundleString("about","versionNumber")) )
                        && ( compareVersion(version, versionNumber) < 0) )	{
					createVersionFile();
				}
			}
		} else {
			// A folder without version.txt gets the bundled number, but the file is written to the
			// working directory, not to baseDirectory.
			createVersionFile();
		}
	}

	private void createVersionFile() throws Exception {
		File versionFile = new File(versionFileName);
		log.info("Update version file");
		version = LocalizedMessages.getBundleString("about","versionNumber");		
		Properties prop = new Properties();
		prop.put("version", version);
		FileOutputStream fos = new FileOutputStream(versionFile);
		try {
			prop.store(fos, "");
		} finally {
			fos.close();
		}
	}
	
    /**
     * Prints the working directory's version; building it may create or rewrite version.txt there.
     */
    public static void _main(String[] args) {
        try {
            Version v = new Version(new File("."));
            System.out.println("Version " + v.version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int compareTo(Object obj) {
		// Compare two versions
		String ver1 = version;
		String ver2 = ((Version) obj).getVersion();
		StringTokenizer stx1 = new StringTokenizer(ver1, ".");
		StringTokenizer stx2 = new StringTokenizer(ver2, ".");
		int min = Math.min(stx1.countTokens(), stx2.countTokens());
		for (int i = 0; i < min; i++) {
			int ret = compareSegments(stx1.nextToken(), stx2.nextToken());
			if (ret != 0)
				return ret;
		}
		if (stx1.countTokens() < stx2.countTokens())
			return -1;
		if (stx1.countTokens() > stx2.countTokens())
			return 1;
		// Reached only when all segments and counts match, for example 1.0A against 1.0a, which
		// compareSegments treats as equal. The case-sensitive string comparison then breaks the
		// tie, giving a negative result because A sorts before a.
		return version.compareTo(((Version) obj).getVersion());
	}

	/**
	 * Compares one dot-separated segment: the leading number first, then the
	 * textual suffix. A segment without suffix ranks above one with a suffix.
	 * 
	 * @param seg1
	 *            segment 1
	 * @param seg2
	 *            segment 2
	 * @return
	 */
	int compareSegments(String seg1, String seg2) {
		if (seg1.equalsIgnoreCase(seg2))
			return 0;
		// Numbers decide first, so 11.9 ranks above 1.99: the first segments give 11 - 1 = 10.
		int num1 = parseLeadingNumber(seg1);
		int num2 = parseLeadingNumber(seg2);
		String suffix1 = extractSuffix(seg1);
		String suffix2 = extractSuffix(seg2);
		if (num1 != num2)
			return num1 - num2;
		if (suffix1.equalsIgnoreCase(suffix2))
			return 0;
		// A segment without a suffix wins by the length of the other suffix: the last segments of
		// 3.1.0 and 3.1.0 alpha are 0 and 0 alpha, giving 5, and the reverse order gives -5.
		if (suffix1.equals("") && suffix2.length() > 0)
			return suffix2.length();
		if (suffix2.equals("") && suffix1.length() > 0)
			return 0 - suffix1.length();
		// Two suffixes compare case-sensitively here, even though the earlier test ignored case;
		// for example Beta1 against Beta3 gives '1' - '3' = -2.
		return suffix1.compareTo(suffix2);
	}

	/**
	 * Returns the digits before the first non-digit, so 2 RC6 yields 2. A segment that starts with
	 * a non-digit, such as a lone asterisk, makes Integer.parseInt throw NumberFormatException on
	 * the empty string.
	 */
	int parseLeadingNumber(String seg) {
		for (int i = 0; i < seg.length(); i++) {
			char c = seg.charAt(i);
			if (!Character.isDigit(c))
				return Integer.parseInt(seg.substring(0, i));
		}
		return Integer.parseInt(seg);
	}

	/**
	 * Returns everything from the first non-digit with all spaces removed, so 2 RC 6 gives RC6,
	 * and a segment of digits only gives an empty string.
	 */
	String extractSuffix(String i) {
		for (int j = 0; j < i.length(); j++) {
			char c = i.charAt(j);
			if (!Character.isDigit(c))
				return i.substring(j).trim().replaceAll(" ", "");
		}
		return "";
	}
	public boolean equals(Object obj){
		return compareTo(obj) == 0;
	}
	
	/**
	 * This version is checked for an asterisk before xver, and the first one that has one supplies
	 * the pattern. The text before the asterisk must be a prefix of the other version. For
	 * example, 2.2* against 2.2.1 uses the prefix 2.2 and returns true; if neither version has an
	 * asterisk the result is false.
	 */
	public boolean equalsWithAsterisk(Version xver){
		// Check x.y.*
		int idx=getVersion().indexOf("*");
		Version ver1,ver2;
		if (idx>=0) {
			ver1=this;
			ver2=xver;
		} else {
			idx=xver.getVersion().indexOf("*");
			if (idx<0)
				return false;
			ver1=xver;
			ver2=this;
		}
		String prefix=ver1.getVersion().substring(0,idx);
		if (!ver2.getVersion().startsWith(prefix))
			return false;
		return true;		
	}
 
	/**
	 * Each non-word character becomes an underscore, so 2.2 RC6 becomes 2_2_RC6.
	 */
	public String getCleanName() {
		return version.replaceAll("\\W","_");
	}
	
	/**
	 * Compare two version strings, return value is more than 0 means v1>v2, less than 0 means
	 * v1<v2, equals 0 means v1=v2
	 * @param v1 version string 1
	 * @param v2 version string 2
	 * @return
	 */
    public static int compareVersion(String v1,String v2) {
    	Version ver1=new Version(v1);
    	Version ver2=new Version(v2);    	
    	return ver1.compareTo(ver2);
    }
    
	/**
	 * Prints sample comparisons; checkComparison prints an error line when the two directions of a
	 * pair disagree in sign.
	 */
	public static void main(String args[]) {
		checkComparison("1.0.0", "1.0.1");
		checkComparison("1.0.0.1", "1.0.0");
		checkComparison("1.0a", "1.0");
		checkComparison("1.0a", "1.0g");
		checkComparison("11.9", "1.99");
		checkComparison("1", "2");
		checkComparison("3.1.0 alpha", "3.1.0");
		checkComparison("3.1.0 alpha", "3.1.0 beta");
		checkComparison("3.1.0", "3.1.1");
        checkComparison("2.2 RC6", "2.2.1.7");
        checkComparison("2.2.1", "2.2.1.7");
        checkComparison("2.2.1.7", "2.2.1.8");
        checkComparison("2.2.1.7 Beta5", "2.2.1.9");
        checkComparison("2.2.1.8 Beta1", "2.2.1.8 Beta3");
        checkComparison("2.2.1.8", "2.2.1.18");
        checkComparison("2.2.1.8", "2.2.1.8 beta");
        checkComparison("2.2 RC6", "2.2.1.29 beat");
        System.out.println(compareVersion("2.2 RC6","2.2.1.29 beat"));
        System.out.println(compareVersion("2.2 RC8","2.2 RC6"));
	}

	static void checkComparison(String v1, String v2){
		Version p1 = new Version();
		p1.setVersion(v1);
		Version p2 = new Version();
		p2.setVersion(v2);
		System.out.println(v1 + ".compareTo(" + v2 + ") = " + p1.compareTo(p2));
		if(p1.compareTo(p2) < 0 && p2.compareTo(p1) <= 0){
			System.err.println("error 1");
		}
		if(p1.compareTo(p2) > 0 && p2.compareTo(p1) >= 0){
			System.err.println("error 2");
		}
		if(p1.compareTo(p2) == 0 && p2.compareTo(p1) != 0){
			System.err.println("error 3");
		}
	}
	public String toString() {
		return version;
	}

}
