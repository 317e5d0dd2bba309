package dnd;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Makes a component a drop target for files: files dropped on it (a Java file list, or the
 * text/uri-list that X11 file managers send) are handed to the listener.
 */
public class FileDropTarget extends DropTargetAdapter {

	/** Receives the files dropped on the component. */
	public interface FileDropListener {
		void onFilesDropped(File[] files);
	}

	private static DataFlavor uriListFlavor;

	static {
		try {
			uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			uriListFlavor = null;
		}
	}

	private final FileDropListener listener;

	public FileDropTarget(Component component, FileDropListener listener) {
		this.listener = listener;
		new DropTarget(component, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
	}

	@Override
	public void dragEnter(DropTargetDragEvent e) {
		if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
				|| (uriListFlavor != null && e.isDataFlavorSupported(uriListFlavor))) {
			e.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			e.rejectDrag();
		}
	}

	public void drop(DropTargetDropEvent e) {
		e.acceptDrop(DnDConstants.ACTION_COPY);
		File[] files = null;
		try {
			files = getFiles(e.getTransferable());
		} catch (Exception ex) {
			files = null;
		}
		e.dropComplete(files != null);
		if (files != null) {
			listener.onFilesDropped(files);
		}
	}

	/** The files a transfer carries, or null when it carries none. */
	static File[] getFiles(Transferable t) throws Exception {
		List<File> files = new ArrayList<File>();
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			for (Object o : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)) {
				files.add((File) o);
			}
		} else if (uriListFlavor != null && t.isDataFlavorSupported(uriListFlavor)) {
			StringTokenizer lines = new StringTokenizer((String) t.getTransferData(uriListFlavor), "\r\n");
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken().trim();
				if (line.startsWith("file:")) {
					files.add(new File(new URI(line)));
				}
			}
		}
		return files.isEmpty() ? null : files.toArray(new File[files.size()]);
	}
}
