/*
 * Renders body cells like the default renderer, but left-aligned and with five pixels of empty
 * space at left and right.
 */
package about;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

class PaddedCellRenderer extends DefaultTableCellRenderer
{
   @Override
   public Component getTableCellRendererComponent
         (JTable table, Object value, boolean isSelected, 
          boolean hasFocus, int row, int column)
   {
      // The inherited renderer sets text, colours and selection state first; only alignment and
      // border are overridden afterwards.
      JLabel renderer
         = (JLabel)super.getTableCellRendererComponent
            (table, value, isSelected, hasFocus, row, column);
      
      renderer.setHorizontalAlignment(JLabel.LEFT); //left alignment
      renderer.setBorder(new EmptyBorder(0,5,0,5)); //empty border
      
      return renderer;
    }
}
