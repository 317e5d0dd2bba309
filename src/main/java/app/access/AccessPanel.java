/*
 * Table panel listing access-list entries in two columns: the entry and a computed action.
 * initTable builds the table, its page control and an AccessListPanel toolbar on it, then loads
 * page 1 of AccessControl's entries through PagedList and Paginator. The action column holds an
 * Integer derived from AccessControl.isAllowed, which a custom renderer turns into a localized
 * label and icon.
 */
package app.access;

import app.gui.table.AbstractTablePanel;
import app.gui.table.ColumnDef;
import app.gui.table.DataTable;
import app.gui.table.PageControl;
import app.gui.table.PagedList;
import app.gui.table.SortableTableModel;
import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import app.paging.Paginator;

import com.elviro.vpn.common.AccessControl;
import com.elviro.vpn.gui.ToolbarIcons;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

/**
 * Panel of peers
 */
public class AccessPanel extends AbstractTablePanel
{
    private static Logger logger = LogConfig
            .getLogger(AccessPanel.class);

    private static AccessPanel instance = null;

    /**
     * Created on the first call and reused afterwards.
     */
    public static AccessPanel getInstance()
    {
        if (instance == null)
            instance = new AccessPanel();

        return instance;
    }

    @Override
    protected void initTable()
    {
        table = new DataTable(tableModel);
        
        this.pageControl = new PageControl(tableModel);
        toolBar = new AccessListPanel(table);

        try {
            // If loading the entries fails, the error is logged and the table keeps no rows.
            context = new PagedList(AccessControl.getInstance().getEntries());
            pager = new Paginator(context, pageSize);
            tableModel.setRows(pager.getPage(1));
        } catch (Exception e) {
            logger.error(e, e);
        }
        
        // Only the action column uses the custom renderer; the entry column keeps the default.
        table.getTableHeader().getColumnModel().getColumn(1).setCellRenderer(cellRenderer);
    }
    
    /**
     * setValue is overridden to do nothing, so the default text for the raw value is never set.
     * Text and icon are set only for Integer values: 1 gives the "allow" label and ok icon, and
     * any other Integer gives "deny" and block.
     */
    DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() { 
        @Override
        public void setValue(Object value) { 
        } 
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, 
                                                       boolean isSelected, boolean hasFocus, 
                                                       int row, int column) { 
          super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
          if(value instanceof Integer)
          {
              if(((Integer)value).intValue() == 1)
              {
                  this.setText(LocalizedMessages.getGlobalString("allow"));
                  this.setIcon(ToolbarIcons.getIcon("ok"));
              }
              else
              {
                  this.setText(LocalizedMessages.getGlobalString("deny"));
                  this.setIcon(ToolbarIcons.getIcon("block"));                  
              }
          }
          // Unselected rows alternate by index: even rows are light gray and odd rows white, so
          // row 0 is gray and row 1 white.
          this.setBackground(isSelected ? table.getSelectionBackground() : 
              (((row%2)==0)? Color.LIGHT_GRAY: Color.WHITE));
          this.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
          if(value instanceof JButton)
          {
          }
          
          this.setHorizontalAlignment(SwingConstants.CENTER);
          
          return this;
        } 
      };
    

    public AccessPanel()
    {
        // PeerTableModel supplies the two column definitions and is assigned before buildLayout is
        // called.
        tableModel = new PeerTableModel();
        buildLayout();
    }
    
    public void refreshTable()
    {
        tableModel.fireTableDataChanged();
    }

    private class PeerTableModel extends SortableTableModel
    {

        public PeerTableModel()
        {
            columns = new ColumnDef[] {
                    new ColumnDef(LocalizedMessages
                            .getGlobalString("peer"), 100, JLabel.LEFT),
                    new ColumnDef(LocalizedMessages
                            .getGlobalString("action"), 250)};
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Rows hold the entry strings loaded from AccessControl.
            String peer = (String) rows.get(rowIndex);
            switch (columnIndex)
            {
            case 0:
                return peer;
            case 1:
                // The value is recomputed on every call, so a mode change shows up after
                // fireTableDataChanged without reloading rows.
                return AccessControl.getInstance().isAllowed(peer)?new Integer(0):new Integer(1);
            }
            // Column indices other than 0 and 1 return null.
            return null;
        }
        
    }
}
