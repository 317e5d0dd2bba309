/*
 * Describes an update package: the Version it starts from, the Version it produces and a sorted
 * set deleteFiles, stored as an XMLEncoder document in a zip entry named VHEADER. writeTo
 * serialises the object into a package. readFrom scans a package for that entry. readVersionHeader
 * and checkElement parse it into a DOM and reject any element or attribute outside fixed
 * allow-lists before XMLDecoder rebuilds the object. verifyVersion uses readFrom during
 * installation to compare the package with the target folder's version.txt, and aborts through
 * error, which always throws.
 */
package com.elviro.update.type;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateInfo {
	
	// Logger
	private static Logger log = LogConfig.getLogger(UpdateInfo.class);
	public static final String VHEADER="VersionInfo.xml";
	/**
	 * Class names allowed in an object or void element's class attribute; TreeSet is listed
	 * because deleteFiles is encoded as a TreeSet object.
	 */
	private static final Set VHEADER_CLASSES=new HashSet(Arrays.asList(new String[] {
			UpdateInfo.class.getName(), Version.class.getName(), TreeSet.class.getName() }));
	/**
	 * Property names a void element may set; version is listed because each Version is encoded
	 * through its version property.
	 */
	private static final Set VHEADER_PROPERTIES=new HashSet(Arrays.asList(new String[] {
			"from", "to", "deleteFiles", "version" }));
	/**
	 * XMLEncoder writes the public fields through Class.getField, Field.set and Field.get.
	 */
	private static final Set VHEADER_METHODS=new HashSet(Arrays.asList(new String[] {
			"add", "getField", "set", "get" }));
	public Version from;
	public Version to;
	public TreeSet deleteFiles=new TreeSet();
	public UpdateInfo() {
		
	}
	
	public UpdateInfo(Version from,Version to) {
		this.from=from;
		this.to=to;
		
	}
	
	
	/**
	 * Starts a new entry in the caller's zip stream and writes this object into it as an
	 * XMLEncoder document.
	 */
	public void writeTo(ZipOutputStream fos) throws IOException {
		
		// Write to
		ZipEntry ze=new ZipEntry(VHEADER);
		fos.putNextEntry(ze);
		XMLEncoder encoder=new XMLEncoder(fos);
		encoder.writeObject(this);
		encoder.close();
		
	}
	/**
	 * Returns null when the zip has no VHEADER entry, and reads only the first such entry. The
	 * file stream is closed even when parsing or checking throws.
	 */
	public static UpdateInfo readFrom(File pp) throws Exception {
		UpdateInfo obj=null;
		FileInputStream fis=new FileInputStream(pp);
		try {
		ZipInputStream zis=new ZipInputStream(new BufferedInputStream(fis));
		while(true) {
			ZipEntry ze=zis.getNextEntry();
			if (ze==null) break;
			if (ze.getName().equals(VHEADER)) {
				XMLDecoder decoder=new XMLDecoder(new ByteArrayInputStream(readVersionHeader(zis)));
				obj=(UpdateInfo)decoder.readObject();
				break;
			}			
		}		
		} finally {
		fis.close();
		}
		return obj;
	}
	
	/**
	 * Reads to the end of the current zip entry, because ZipInputStream's read returns -1 where
	 * the entry ends. It then parses the bytes with external entities and external DTD loading
	 * switched off.
	 */
	private static byte[] readVersionHeader(InputStream in) throws Exception {
		ByteArrayOutputStream raw=new ByteArrayOutputStream();
		byte[] buf=new byte[4096];
		int n;
		while ((n=in.read(buf))>0)
			raw.write(buf, 0, n);
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc=dbf.newDocumentBuilder().parse(new ByteArrayInputStream(raw.toByteArray()));
		Element root=doc.getDocumentElement();
		// The root must be the java element that XMLEncoder writes; checkElement then applies the
		// tag rules to every descendant.
		if (!root.getTagName().equals("java"))
			throw new IOException("Unexpected element in "+VHEADER+": "+root.getTagName());
		checkElement(root);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// The checked DOM is serialised back and returned in place of the raw bytes, so XMLDecoder
		// parses exactly the tree that was inspected.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}
	
	/**
	 * Walks the tree depth-first and throws IOException on the first tag or attribute outside the
	 * allow-lists. A null element passes only if it has no attributes, since any attribute falls
	 * to the final else. Only element children are visited, so text content such as string values
	 * is not inspected.
	 */
	private static void checkElement(Element e) throws IOException {
		String tag=e.getTagName();
		if (!(tag.equals("java") || tag.equals("object") || tag.equals("void") || tag.equals("string")
				|| tag.equals("char") || tag.equals("null")))
			throw new IOException("Unexpected element in "+VHEADER+": "+tag);
		NamedNodeMap attrs=e.getAttributes();
		for (int i=0; i<attrs.getLength(); i++) {
			String name=attrs.item(i).getNodeName();
			String value=attrs.item(i).getNodeValue();
			boolean ok;
			// A void element may only set a listed property, call add, which fills the
			// deleteFiles set, or reach a field of a listed class.
			if (tag.equals("java"))
				ok=name.equals("version") || (name.equals("class") && value.equals(XMLDecoder.class.getName()));
			else if (tag.equals("object"))
				ok=name.equals("id") || name.equals("idref") || (name.equals("class") && VHEADER_CLASSES.contains(value));
			else if (tag.equals("void"))
				ok=(name.equals("property") && VHEADER_PROPERTIES.contains(value)) || (name.equals("method") && VHEADER_METHODS.contains(value))
					|| name.equals("id") || name.equals("idref") || (name.equals("class") && VHEADER_CLASSES.contains(value));
			else if (tag.equals("string"))
				ok=name.equals("id");
			else if (tag.equals("char"))
				ok=name.equals("code");
			else
				ok=false;
			if (!ok)
				throw new IOException("Unexpected attribute in "+VHEADER+": "+tag+" "+name);
		}
		NodeList children=e.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			Node child=children.item(i);
			if (child.getNodeType()==Node.ELEMENT_NODE)
				checkElement((Element)child);
		}
	}
	/**
	 * Each failed check calls error, which throws, so the method returns only when every check
	 * passes.
	 */
	public static UpdateInfo verifyVersion(File sourceFile,File targetDirectory) throws Exception {
		// Check the version
		
		// [a].source file
		
		if (!sourceFile.exists())
			error("Update file "+sourceFile.getAbsolutePath()+" is not present.");
		if (!sourceFile.isFile())
			error("Update file must be a file");
		
		// [b]. Target Dir
		if (!targetDirectory.exists())
			error("Target folder does not exist!");

		// [c]. Version compatibility
		UpdateInfo ui=UpdateInfo.readFrom(sourceFile);
		
		// Reads version.txt from the target folder; as a side effect the constructor may write
		// version.txt in the working directory.
		Version targetVersion=new Version(targetDirectory,true);
		
		if (ui==null || ui.from==null) 
			error("Cann't find version information from "+sourceFile.getName()+". \nThis is invalid update. You can  report this error.");
		// The package is accepted if its from version equals the target, if equalsWithAsterisk
		// matches from against the target, or if its to version already equals the target.
		if (!ui.from.equals(targetVersion) && 
			!ui.from.equalsWithAsterisk(targetVersion) && !ui.to.equals(targetVersion))	 
			error("Sorry, but this upgrade package is design for version "+ui.from.version+".\nThe target version is "+targetVersion.version+".");
		return ui;
	}
	
	/**
	 * Reports msg on standard error and in a modal error dialog, then always throws an Exception
	 * with no message, which callers use to abort the installation.
	 */
	public static void error(String msg) throws Exception {
		System.err.println(msg);
		JOptionPane.showMessageDialog(null, msg+"\nThe installation is cancelled.", 
				LocalizedMessages.getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
		throw new Exception();		
	}
	public Version getFrom() {
		return from;
	}
	public Version getTo() {
		return to;
	}
	public void setFrom(Version from) {
		this.from = from;
	}
	public void setTo(Version to) {
		this.to = to;
	}
	public TreeSet getDeleteFiles() {
		return deleteFiles;
	}
	public void setDeleteFiles(TreeSet deleteFiles) {
		this.deleteFiles = deleteFiles;
	}
}
