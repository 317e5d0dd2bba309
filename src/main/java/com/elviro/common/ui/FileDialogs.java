/*
 * Shows an open or save dialog and returns the chosen path, or null on cancel. Extensions given as
 * a semicolon list become one ExtensionFilter, which serves both the Swing JFileChooser and the
 * AWT FileDialog. The Swing chooser is used unless FileChooserProbe reports it missing, in which
 * case the native FileDialog is used. Both dialogs share the static parentFrame as owner, and only
 * the Swing branch remembers and reuses lastDirectory.
 */
package com.elviro.common.ui;

import app.env.FileChooserProbe;

import com.elviro.common.PlatformUtils;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileDialogs {
	/**
	 * Parent folder of the last file approved in the Swing chooser; the AWT branch neither reads
	 * nor updates it.
	 */
	public static File lastDirectory = null;
	/**
	 * Owner window for both dialog kinds, read on every call.
	 */
	public static Frame parentFrame = null;
	
	
	/**
	 * With no extensions, files and folders may both be picked; the overloads that take extensions
	 * restrict the choice to files.
	 */
	public static String showDialog (int fileDialogType) {
		return showDialog(fileDialogType, true, null, JFileChooser.FILES_AND_DIRECTORIES, null, null,null);
	}
	
	public static String showDialog (int fileDialogType, String extensions) {
		return showDialog(fileDialogType, true, extensions,JFileChooser.FILES_ONLY, null, null,null);
	}
	
	
	public static String showDialog (int fileDialogType, String extensions, String defaultFilename, String title) {
		return showDialog(fileDialogType, true, extensions,JFileChooser.FILES_ONLY, defaultFilename, title,null);
	}
	
	/**
	 * 
	 * @param fileDialogType | JFileChooser.OPEN_DIALOG  - FileDialog.LOAD | JFileChooser.SAVE_DIALOG  - FileDialog.SAVE
	 * @param acceptAllFilter
	 * @param extensions semicolon separated extensions
	 * @param selectionMode 
	 * @param defaultFilename
	 * @param title
	 * @param filterDescription
	 * @return
	 */
	public static String showDialog (int fileDialogType, boolean acceptAllFilter, String extensions, int selectionMode, String defaultFilename, String title, String filterDescription) {
		// Only the AWT branch reads this; the Swing chooser applies selectionMode directly.
		boolean returnFolder = selectionMode == JFileChooser.DIRECTORIES_ONLY;
		ExtensionFilter filter = null;
		
		if(extensions == null)
			extensions = "";
		
		String [] exts = null;
		
		// For example "txt;doc" gives {"txt","doc"}, while an empty string gives {""}, which the
		// next check turns into no filter.
		exts = extensions.split(";");
		
		if(exts!=null && exts[0].equals(""))
			exts = null;
		
		if(exts != null)
			filter = new ExtensionFilter(exts, filterDescription);
			
		if(!FileChooserProbe.isFileChooserMissing())  {
			// use swing filechooser.
			JFileChooser fc = new JFileChooser();
			fc.setAcceptAllFileFilterUsed(acceptAllFilter);
			if (filter != null)
			    fc.setFileFilter(filter);
			if(title!=null)
				fc.setDialogTitle(title);
			fc.setFileSelectionMode(selectionMode);
			fc.setDialogType(fileDialogType);
			if(lastDirectory != null)
				fc.setCurrentDirectory(lastDirectory);
			int result = JFileChooser.CANCEL_OPTION;
			// Only save dialogs prefill defaultFilename; open dialogs ignore it.
			if(fileDialogType == JFileChooser.SAVE_DIALOG) {		
				if(defaultFilename != null) 
					fc.setSelectedFile(new File(defaultFilename));
				result = fc.showSaveDialog(parentFrame);
			} else
				result = fc.showOpenDialog(parentFrame);
			// On approval the chosen file's parent becomes lastDirectory and the absolute path is
			// returned.
			if (result == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				if (f == null)
				    return null;
				lastDirectory = f.getParentFile();
				return f.getAbsolutePath();
			} else
				return null;
		} else {
			FileDialog fd = new FileDialog(parentFrame);
			if(PlatformUtils.getJavaVersion().startsWith("1.6"))
				fd.setIconImage(parentFrame.getIconImage());
			if(defaultFilename!=null)
				fd.setFile(defaultFilename);
			if(title!=null)
				fd.setTitle(title);
			if(filter!=null){
				fd.setFilenameFilter(filter);
				// For open dialogs on macOS a wildcard pattern is put in the file-name field, for
				// example {".txt",".log"} gives "*.txt;*.log".
				if (PlatformUtils.isMac() && (fileDialogType == JFileChooser.OPEN_DIALOG)) {
				    fd.setFile(buildPatternString(exts));
				}
			}
			
			// Passed through unchanged, since JFileChooser.OPEN_DIALOG and SAVE_DIALOG have the
			// same values as FileDialog.LOAD and SAVE.
			fd.setMode(fileDialogType);
			
			fd.setVisible(true);
			
			// In directory-only mode the dialog's directory is returned and the file name is
			// only used to detect a cancel.
			if(returnFolder)
				return fd.getFile()==null ? null : fd.getDirectory();
			
			if(fd.getFile()==null)
				return null;
				
			// The returned path is the dialog's directory string followed directly by the file
			// name.
			return fd.getDirectory() + fd.getFile();
		}
	}
	
	/**
	 * Dotted extensions get a leading "*" and entries are joined with ";". For example
	 * {".txt","log"} gives "*.txt;log", and {"txt"} gives "txt", which then becomes "*txt".
	 */
	private static String buildPatternString(String[] exts)
	{
	    String patternString = "";
	    String ext;
	    
	    for (int i = 0; i < exts.length; i++)
	    {
	        ext = exts[i];
	        if (ext.startsWith(".")) {
	            patternString += "*" + ext + ";";
	        } else {
	            patternString += ext + ";";
	        }
	    }
	    
	    // remove the last semi-colon (if there are any)
	    if (!patternString.equals("")) {
	        patternString = patternString.substring(0, patternString.length() -1);
	    }
	    
	    // ensure the string starts with a '*'
	    if (!patternString.startsWith("*")) {
	        patternString = "*" + patternString;
	    }
	    
	    return patternString;	    
	}
	
	/**
	 * Serves as a Swing FileFilter and an AWT FilenameFilter at once, so one instance works in
	 * either dialog branch.
	 */
	private static class ExtensionFilter extends FileFilter implements FilenameFilter {
		String [] extensions = null;
		String description = null;
		
		/**
		 * Constructor
		 * @param extensions array of file extensions
		 * @param description optional: description, if not specified used extensions
		 */
		public ExtensionFilter(String [] extensions, String description) {
			this.extensions = extensions;
			this.description = description;
		}
		
		public boolean accept(File dir, String name) {
			// Rebuilds the full file from directory and name so both interfaces share one matching
			// rule.
			return accept(new File(dir.getAbsolutePath()+File.separator+name));
		}
		
	    //Accept all directories and all files ending with one of the extensions.
	    @Override
	    public boolean accept(File f) {
	        // Directories always pass so the user can keep browsing; a null list lets every file
	        // through.
	        if (f.isDirectory()) { 
	            return true;
	        }
	        if(extensions == null)
	        		return true;

	        for(int i = 0; i < extensions.length; i++) {
		        	String extension = extensions[i];
	            // The file name is lowercased but the extension is not, so ".txt" matches
	            // "Notes.TXT".
	            if (f.getName().toLowerCase().endsWith(extension))
	            		return true;
	        }
	        
	        return false;
	    }
	    
	    //The description of this filter
	    @Override
	    public String getDescription() {
	    	
	    	String extensionsListString = "";
	    		
	    	// Same pattern rule as buildPatternString; for example a description "Text" with
	    	// {".txt","log"} gives "Text(*.txt;log)", and an empty list gives "All".
	    	for(int i = 0; i < extensions.length; i++) {
			    String extension = extensions[i];
			    if (extension.startsWith(".")) {
			        extensionsListString += "*" + extension + ";";
			    } else {
			        extensionsListString += extension + ";";
			    }
	    	}
	    		
	    	if(extensionsListString.equals(""))
	    		extensionsListString += "All";
	    	else
	    		extensionsListString = extensionsListString.substring(0, extensionsListString.length()-1);
	    		
	    	if(description != null) {
	    		extensionsListString = description + "(" + extensionsListString + ")";
	    	}
	        return extensionsListString;
	    }
	}

}
