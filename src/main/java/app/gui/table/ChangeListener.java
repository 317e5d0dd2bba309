/*
 * Callback receiving an item id and its new checked state.
 */
package app.gui.table;

public interface ChangeListener {
    public abstract void onChange(String id, boolean checked);

}
