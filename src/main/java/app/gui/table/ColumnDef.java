/*
 * Description of one table column: its header title, width, and horizontal alignment, which stays
 * 0 (Swing's centre) when the two-argument constructor is used.
 */
package app.gui.table;

public class ColumnDef {

	private int width = 0;
	private String title = null;
	private int alignment = 0;

	public ColumnDef(String title, int width) {
		this.title = title;
		this.width = width;
	}

	public ColumnDef(String title, int width, int alignment) {
		this.title = title;
		this.width = width;
		this.alignment = alignment;
	}

	public int getWidth() {
		return width;
	}

	public String getTitle() {
		return title;
	}

	public int getAlignment() {
		return alignment;
	}
}
