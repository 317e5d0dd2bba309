/*
 * A serializable bean wrapping one Hashtable, which stays null until setTable is called.
 */
package app.settings;

/**
 * Holds a Hashtable.
 */
public class TableHolder implements java.io.Serializable
{
  private java.util.Hashtable table;

  public TableHolder()
  {
  }

  public java.util.Hashtable getTable()
  {
    return table;
  }

  public void setTable(java.util.Hashtable table)
  {
    this.table = table;
  }

}
