/*
 * Callback interface that receives the key of a value that changed.
 */
package app.gui.table;

public interface ValueListener {
	public void onValueChanged(String key);
}
