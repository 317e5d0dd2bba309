/*
 * Renders table header cells as left-aligned text in a raised bevel border with five pixels of
 * side padding. It does this by reconfiguring the column's own header renderer instead of the
 * inherited label.
 */
package about;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

class HeaderCellRenderer extends DefaultTableCellRenderer
{

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column)
   {
      // The column's header renderer must be a JLabel; that one label is changed and returned on
      // every call, so its settings persist.
      JLabel renderer = (JLabel)table.getColumnModel().getColumn(column)
                  .getHeaderRenderer();
      
      renderer.setText(value.toString()); //or any other object type
      renderer.setHorizontalAlignment(JLabel.LEFT); //text alignment
      renderer.setBorder(new CompoundBorder //we are loosing the current
            (new BevelBorder(BevelBorder.RAISED), //border in the process
            new EmptyBorder(0,5,0,5)));
      
      return renderer;
   }
}
