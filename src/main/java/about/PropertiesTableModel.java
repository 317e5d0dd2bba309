/*
 * Supplies a read-only two-column table of JVM system property names and values, sorted by name.
 * The model starts with no rows. loadSystemProperties fills the row array and notifies listeners,
 * and the getters then read that array.
 */
package about;

import app.i18n.LocalizedMessages;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

/** 
 * Model for system properties.
 */  
class PropertiesTableModel extends AbstractTableModel
{    /** The resource file with localized strings.*/ 
	 private static LocalizedMessages resources = new LocalizedMessages();
    
     private String[] columnNames = new String[2];
     private Object[][] rows;
    
     public PropertiesTableModel() 
           { super();
             
             // Header texts are looked up as localized strings under the keys name and value.
             columnNames[0] = LocalizedMessages.getGlobalString("name");
             columnNames[1] = LocalizedMessages.getGlobalString("value");
             
             rows = new Object[0][0];
            }
    
    /** Load system properties.*/
    public void loadSystemProperties()
     {  Properties properties= System.getProperties(); 
        
        // A TreeMap orders the kept entries by key, so the rows come out in ascending name order.
        TreeMap treeMap = new TreeMap();
        // propertyNames also yields names that come only from the defaults of the Properties
        // object.
        for ( Enumeration<String> en = (Enumeration<String>)properties.propertyNames(); en.hasMoreElements(); )
         { String key = en.nextElement();
           
           // A key is skipped, ignoring case, when it contains password or starts with wrapper,
           // sun.jnu or bird.
           if (key.toLowerCase().indexOf("password")<0&&!key.toLowerCase().startsWith("wrapper")&&!key.toLowerCase().startsWith("sun.jnu")&&!key.toLowerCase().startsWith("bird"))
            { String value = properties.getProperty(key);
              // Line separator characters are shown as escape text, so a value of CR LF becomes
              // the four visible characters \r\n.
              if (key.equals("line.separator"))
               { StringBuffer buffer = new StringBuffer();
                 for (int i=0;i<value.length(); i++)
                  { if (value.charAt(i)=='\r')
                     { buffer.append("\\r");
                     }
                    else
                     { if (value.charAt(i)=='\n')
                        { buffer.append("\\n");
                        }
                       else
                        { buffer.append(value.charAt(i));
                        }
                     }
                  }
                 value = buffer.toString();
                }  
                
              treeMap.put( key, value );
            }  
         }    
        
        rows = new Object[treeMap.size()][2];
        int rowCount=0;
        for ( Iterator i=treeMap.entrySet().iterator(); i.hasNext(); rowCount++)
         { Map.Entry entry = (Map.Entry)i.next();
           rows[rowCount][0]= entry.getKey();
           rows[rowCount][1]= entry.getValue();  
         }
         
        // Listeners such as a JTable refresh their view only after this notification.
        fireTableDataChanged();
       }
               
     public int getColumnCount() 
           {
              return columnNames.length;
           }

    public int getRowCount() 
           {
              return rows.length;
           }

    public String getColumnName(int col) 
           {
              return columnNames[col];
           }

    public Object getValueAt(int row, int col) 
           {
              return rows[row][col];
           }
           
    /* Overrides AbstractTableModel.getColumnClass. Used for default renderer and editor being applied to the the column. */
    public Class getColumnClass(int col) 
           {   
              // The class comes from the first row, so it reflects the runtime type of the loaded
              // values, which are Strings here.
              return getValueAt(0,col).getClass();
           }

    public boolean isCellEditable(int row, int col)
           {
              return false;
           }
}
