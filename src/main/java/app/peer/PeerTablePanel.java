/*
 * Shows the peers in a paged table whose status and action columns hold icons and live buttons.
 * getInstance creates one panel and registers it for server events. initTable loads the first page
 * of peers into PeerTableModel and binds the status renderer, button renderers and button editor
 * to columns 4 to 7. The model builds a new button or value for a cell on each getValueAt call,
 * and the renderers and editor hand that component back unchanged, so a click reaches the button's
 * own listener. onEvent refreshes or clears the rows on some server events and then reselects the
 * peer named in the toolbar.
 */
package app.peer;

import app.gui.table.AbstractTablePanel;
import app.gui.table.ColumnDef;
import app.gui.table.DataTable;
import app.gui.table.PageControl;
import app.gui.table.SortableTableModel;
import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import app.paging.Paginator;

import com.elviro.common.PlatformUtils;
import com.elviro.vpn.common.AccessControl;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.ToolbarIcons;

import event.ServerEvent;
import event.ServerEventListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class PeerTablePanel extends AbstractTablePanel implements
        ServerEventListener {
  private static Logger log = LogConfig.getLogger(PeerTablePanel.class);
  private static PeerTablePanel instance = null;
  /**
   * One renderer and one editor are shared by every button cell, since each returns the component
   * the model made for that cell.
   */
  private ButtonRenderer buttonRenderer = new ButtonRenderer();
  private ButtonEditor buttonEditor = new ButtonEditor();
  private ComponentRenderer componentRenderer = new ComponentRenderer();
  /**
   * setValue does nothing, so the cell shows no text. The icon comes from the integer status: 1
   * gives "ok", -2 gives "block", and any other number gives "prepare".
   */
  DefaultTableCellRenderer statusRenderer = new DefaultTableCellRenderer() {
    @Override
    public void setValue(Object value) {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
              row, column);
      if (value instanceof Integer) {
        int status = ((Integer) value).intValue();
        if (status == 1) {
          setIcon(ToolbarIcons.getIcon("ok"));
        } else if (status == -2) {
          setIcon(ToolbarIcons.getIcon("block"));
        } else {
          setIcon(ToolbarIcons.getIcon("prepare"));
        }
      }
      // Unselected rows alternate: row 0 is light gray, row 1 white, row 2 light gray again.
      setBackground(isSelected ? table.getSelectionBackground() : row % 2 == 0
              ? Color.LIGHT_GRAY
              : Color.WHITE);
      setForeground(isSelected ? table.getSelectionForeground() : table
              .getForeground());
      if (value instanceof JButton) {
      }
      setHorizontalAlignment(SwingConstants.CENTER);
      return this;
    }
  };

  /**
   * The listener is added only on the call that creates the instance, so the panel is registered
   * once.
   */
  public static PeerTablePanel getInstance() {
    if (instance == null) {
      instance = new PeerTablePanel();
      EventDispatcher.getInstance().addListener(instance);
    }
    return instance;
  }

  private PeerTablePanel() {
    // The model is set first. initTable builds the table, page control and pager from it.
    tableModel = new PeerTableModel();
    buildLayout();
  }

  @Override
  protected void initTable() {
    table = new DataTable(tableModel);
    table.setToolTipText(LocalizedMessages
            .getGlobalString("doubleClickToShowDetail"));
    table.getSelectionModel().setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);
    pageControl = new PageControl(tableModel);
    // onEvent casts toolBar back to PeerListPanel to read the selected peer name.
    toolBar = new PeerListPanel(table);

    // If loading peers throws, the error is logged and the table keeps whatever rows it had. The
    // column setup below still runs.
    try {
      context = new PeerListProvider(PeerInfo.getInstances());
      // One page holds pageSize times 10000 rows. If pageSize were 20, page 1 would hold up to
      // 200000 peers.
      pager = new Paginator(context, pageSize * 10000);
      tableModel.setRows(pager.getPage(1));
    } catch (Exception e1) {
      log.error(e1, e1);
    }
    TableColumnModel columnModel = table.getTableHeader().getColumnModel();
    // Column indices here match the layouts built in PeerTableModel: 4 is status, 5 private chat,
    // 6 Windows share, and 7 the Apple share when that column exists.
    columnModel.getColumn(4).setCellRenderer(statusRenderer);
    TableColumn col3 = columnModel.getColumn(5);
    col3.setCellRenderer(buttonRenderer);
    col3.setCellEditor(buttonEditor);
    // Column 6 uses componentRenderer, which returns any component the model gives, not just
    // buttons.
    TableColumn col4 = columnModel.getColumn(6);
    col4.setCellRenderer(componentRenderer);
    col4.setCellEditor(buttonEditor);
    // Without Apple share, column 7 is the version column in server mode (it is absent in client
    // mode) and keeps the default renderer.
    if (PlatformUtils.supportsAppleShare()) {
      TableColumn col4_0 = columnModel.getColumn(7);
      col4_0.setCellRenderer(componentRenderer);
      col4_0.setCellEditor(buttonEditor);
    }
  }

  public void onEvent(ServerEvent event) {
    // Only type 1 with subtype 3, 4 or 6 is handled. Subtype 6 empties the rows before the
    // repaint, and all other events are ignored.
    if (event.getType() == 1) {
      if (event.getSubtype() == 3
              || event.getSubtype() == 4
              || event.getSubtype() == 6) {
        if (event.getSubtype() == 6) {
          tableModel.clearRows();
        }
        tableModel.fireTableDataChanged();
        String selectedPeer = ((PeerListPanel) toolBar).getSelectedPeerName();
        if (selectedPeer != null) {
          // Every row is checked, so if several peers share the display name, the last match ends
          // up selected.
          for (int i = 0; i < tableModel.getRowCount(); i++) {
            PeerInfo info = (PeerInfo) tableModel.getRow(i);
            if (info.getDisplayName().equals(selectedPeer)) {
              table.setRowSelectionInterval(i, i);
            }
          }
        }
      }
    }
  }

  /**
   * Does nothing before a model exists.
   */
  public void refresh() {
    if (tableModel != null) {
      tableModel.fireTableDataChanged();
    }
  }

  /**
   * The listener keeps the peer given here, so the button acts on that peer even if rows change
   * later. It runs share command 0.
   */
  private Object createWindowsFolderButton(final PeerInfo peer) {
    JButton button = new JButton();
    button.setIcon(ToolbarIcons.getIcon("folder"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PeerDetailPanel.getInstance().setPeer(peer);
        PeerDetailPanel.getInstance().runShareCommand(0);
      }
    });
    button.setToolTipText(LocalizedMessages.getBundleString("vpn",
            "windowsSharedFile"));
    return button;
  }

  /**
   * Peers whose tag lacks Apple share get a disabled button with no icon and no listener. Others
   * run share command 1.
   */
  private Object createAppleFolderButton(final PeerInfo peer) {
    JButton button = new JButton();
    if (!PlatformUtils.hasAppleShare(peer.getTag())) {
      button.setEnabled(false);
      button.setToolTipText("");
      return button;
    }
    button.setIcon(ToolbarIcons.getIcon("appleFolder"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PeerDetailPanel.getInstance().setPeer(peer);
        PeerDetailPanel.getInstance().runShareCommand(1);
      }
    });

    button.setToolTipText(LocalizedMessages.getBundleString("vpn",
            "appleSharedFile"));
    return button;
  }

  /**
   * Puts both share buttons (commands 0 and 1) in a single FlowLayout panel for one cell.
   */
  private Object createFolderButtons(final PeerInfo peer) {
    JButton button = new JButton();
    button.setIcon(ToolbarIcons.getIcon("folder"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PeerDetailPanel.getInstance().setPeer(peer);
        PeerDetailPanel.getInstance().runShareCommand(0);
      }
    });
    button.setToolTipText(LocalizedMessages.getBundleString("vpn",
            "windowsSharedFile"));

    JButton button1 = new JButton();
    button1.setIcon(ToolbarIcons.getIcon("appleFolder"));
    button1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PeerDetailPanel.getInstance().setPeer(peer);
        PeerDetailPanel.getInstance().runShareCommand(1);
      }
    });
    button1.setToolTipText(LocalizedMessages.getBundleString("vpn",
            "appleSharedFile"));
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout());
    panel.add(button);
    panel.add(button1);
    return panel;
  }

  /**
   * Holds PeerInfo rows and turns each into cell values or buttons by column index.
   */
  private class PeerTableModel extends SortableTableModel {

    public PeerTableModel() {
      // The column count depends on platform and mode. With Apple share, client mode has 8 columns
      // ending with the Apple share, and server mode adds a version column at index 8. Without
      // Apple share, the Apple column is dropped: client mode has 7 columns, and server mode has 8
      // with the version at index 7.
      if (PlatformUtils.supportsAppleShare()) {
        if (ClientState.getInstance().isClientMode()) {
          // Inside each branch the client-mode test gives the same answer, so column 4 is NAT
          // traversal status in client mode and running status otherwise.
          columns = new ColumnDef[] {
              new ColumnDef(LocalizedMessages.getGlobalString("peer"), 100,
                      2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn", "vpnIP"),
                      100, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "publicIP"), 100, 2),
              new ColumnDef(LocalizedMessages.getGlobalString("protocol"), 80,
                      2),
              ClientState.getInstance().isClientMode() ? new ColumnDef(
                      LocalizedMessages.getBundleString("vpn",
                              "traverseNATstatus"), 130, 0)
                      : new ColumnDef(LocalizedMessages.getBundleString("vpn",
                              "runningStatus"), 130, 0),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "privateChat"), 100, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "windowsSharedFile"), 150, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "appleSharedFile"), 150, 2), };
        } else {
          columns = new ColumnDef[] {
              new ColumnDef(LocalizedMessages.getGlobalString("peer"), 100,
                      2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn", "vpnIP"),
                      100, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "publicIP"), 100, 2),
              new ColumnDef(LocalizedMessages.getGlobalString("protocol"), 80,
                      2),
              ClientState.getInstance().isClientMode() ? new ColumnDef(
                      LocalizedMessages.getBundleString("vpn",
                              "traverseNATstatus"), 130, 0)
                      : new ColumnDef(LocalizedMessages.getBundleString("vpn",
                              "runningStatus"), 130, 0),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "privateChat"), 100, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "windowsSharedFile"), 150, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "appleSharedFile"), 150, 2),
              new ColumnDef(LocalizedMessages.getBundleString("about", "version"),
                          100, 2) };
        }
      } else {
        if (ClientState.getInstance().isClientMode()) {
          columns = new ColumnDef[] {
              new ColumnDef(LocalizedMessages.getGlobalString("peer"), 100,
                      2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn", "vpnIP"),
                      100, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "publicIP"), 100, 2),
              new ColumnDef(LocalizedMessages.getGlobalString("protocol"), 80,
                      2),
              ClientState.getInstance().isClientMode() ? new ColumnDef(
                      LocalizedMessages.getBundleString("vpn",
                              "traverseNATstatus"), 130, 0)
                      : new ColumnDef(LocalizedMessages.getBundleString("vpn",
                              "runningStatus"), 130, 0),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "privateChat"), 100, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "windowsSharedFile"), 150, 2), };
        } else {
          columns = new ColumnDef[] {
              new ColumnDef(LocalizedMessages.getGlobalString("peer"), 100,
                      2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn", "vpnIP"),
                      100, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "publicIP"), 100, 2),
              new ColumnDef(LocalizedMessages.getGlobalString("protocol"), 80,
                      2),
              ClientState.getInstance().isClientMode() ? new ColumnDef(
                      LocalizedMessages.getBundleString("vpn",
                              "traverseNATstatus"), 130, 0)
                      : new ColumnDef(LocalizedMessages.getBundleString("vpn",
                              "runningStatus"), 130, 0),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "privateChat"), 100, 2),
              new ColumnDef(LocalizedMessages.getBundleString("vpn",
                      "windowsSharedFile"), 150, 2),
              new ColumnDef(LocalizedMessages.getBundleString("about", "version"),
                              100, 2) };
        }
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // An index past the end can come after rows shrink, for example after clearRows. The model
      // asks for a full repaint and returns null, which ButtonRenderer passes on as null and
      // isCellEditable treats as not editable.
      if (rows.size() <= rowIndex) {
        fireTableDataChanged();
        return null;
      }
      final PeerInfo peer = (PeerInfo) rows.get(rowIndex);

      switch (columnIndex) {
      // Only the Apple-share server layout has a ninth column, the version, which shows the peer's
      // comment.
      case 8:
        return peer.getComment();
      // Index 7 is the Apple share button when that column exists. Otherwise it is the version
      // column, so it shows the comment as case 8 does.
      case 7:
        if (PlatformUtils.supportsAppleShare())
          return createAppleFolderButton(peer);
        else
          return peer.getComment();
      case 6:
        return createWindowsFolderButton(peer);
      // A local peer gets a disabled button with no icon or listener. A remote peer gets a chat
      // button that opens a private chat with it.
      case 5: {
        JButton button = new JButton();
        if (peer.isLocal()) {
          button.setEnabled(false);
          button.setToolTipText("");
        } else {
          button.setIcon(ToolbarIcons.getIcon("chat"));
          button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              PeerDetailPanel.getInstance().setPeer(peer);
              PeerDetailPanel.getInstance().openPrivateChat();
            }
          });
          button.setToolTipText(LocalizedMessages.getBundleString("vpn",
                  "privateChat")
                  + ":" + peer.getDisplayName());
        }
        return button;
      }
      case 4:
        // A remote client peer that AccessControl allows shows -2, which the status renderer draws
        // as "block". Every other peer shows its type, where 1 draws "ok".
        if (peer.isClient() && !peer.isLocal() && AccessControl.getInstance().isAllowed(peer.getDisplayName())) {
          return new Integer(-2);
        }
        else 
          return new Integer(peer.getType());
      case 3:
        // The protocol column shows the protocol for client peers and the remark for others.
        if (peer.isClient()) {
          return peer.getProtocol();
        } else {
          return peer.getRemark();
        }
      case 2:
        return peer.getRemoteHost();
      case 1:
        // Column 1 shows getSecretKey for dynamic peers and the hostname for the rest.
        if (peer.isDynamic()) {
          return peer.getSecretKey();
        } else {
          return peer.getHostname();
        }
      case 0:
        return peer.getDisplayName();
      default:
        return null;
      }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // The cell's value is built again to test it, so the cell is editable only if that value is
      // a JButton. That covers columns 5 and 6, and column 7 when it holds the Apple button. A
      // panel or text is not editable.
      Object value = getValueAt(rowIndex, columnIndex);
      return (value instanceof JButton);
    }

  };

  /**
   * Returns the cell value itself as the painted component. The value must be a Component, or null
   * for a row past the end.
   */
  private class ComponentRenderer extends Component implements
          TableCellRenderer {
    public ComponentRenderer() {
      super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
      return (Component) value;
    }
  }

  /**
   * Paints the JButton the model built for the cell. The value must be a JButton or null.
   */
  private class ButtonRenderer extends JButton implements TableCellRenderer {
    public ButtonRenderer() {
      super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
      if (value == null) {
        return null;
      }
      // Each button is painted with the enabled state it was created with.
      return (JButton) value;
    }
  }

  /**
   * Uses the cell's own button as the editor component, so a press reaches that button's listener.
   * It yields no edited value and leaves the row selection alone.
   */
  private class ButtonEditor extends JButton implements TableCellEditor {
    /**
     * A list separate from the listenerList inherited from JButton, kept only for cell editor
     * listeners.
     */
    private EventListenerList listeners = new EventListenerList();

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
      return (JButton) value;
    }

    /**
     * JTable adds itself here when it starts editing a cell, and stopCellEditing or
     * cancelCellEditing then notify it.
     */
    public void addCellEditorListener(CellEditorListener l) {
      listeners.add(CellEditorListener.class, l);
    }

    // changeEvent is the field inherited from AbstractButton
    protected void fireEditingCanceled() {
      // Guaranteed to return a non-null array
      EventListener[] listeners = this.listeners.getListeners(CellEditorListener.class);
      for (int i = 0; i < listeners.length; i++) {
        ((CellEditorListener) listeners[i]).editingCanceled(changeEvent);
      }
    }

    protected void fireEditingStopped() {
      // Guaranteed to return a non-null array
      EventListener[] listeners = this.listeners.getListeners(CellEditorListener.class);
      for (int i = 0; i < listeners.length; i++) {
        ((CellEditorListener) listeners[i]).editingStopped(changeEvent);
      }
    }

    public void cancelCellEditing() {
      fireEditingCanceled();
    }

    /**
     * No value goes back to the model. Each button acts through its own listener.
     */
    public Object getCellEditorValue() {
      return null;
    }

    /**
     * Only a mouse press starts editing. A copy of the press, placed at 0,0 and with this editor
     * as source, is posted to the system event queue before returning true. Keys and other mouse
     * events never start editing.
     */
    public boolean isCellEditable(EventObject anEvent) {
      if (anEvent instanceof MouseEvent) {
        MouseEvent event = (MouseEvent) anEvent;
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
          // permit editing the cell
          MouseEvent newEvent = new MouseEvent(ButtonEditor.this,
                  MouseEvent.MOUSE_PRESSED, event.getWhen(), event
                          .getModifiers(), 0, 0, event.getClickCount(), event
                          .isPopupTrigger());
          Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(newEvent);
          return true;
        }
      }
      return false;

    }

    public void removeCellEditorListener(CellEditorListener l) {
      listeners.remove(CellEditorListener.class, l);
    }

    public boolean shouldSelectCell(EventObject anEvent) {
      // Returning false leaves the table selection as it was when a button cell is clicked.
      return false;
    }

    /**
     * Editing always stops at once, and every registered listener is told.
     */
    public boolean stopCellEditing() {
      fireEditingStopped();
      return true;
    }
  }
}
