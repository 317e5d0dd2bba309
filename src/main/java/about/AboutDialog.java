/*
 * Shows a fixed-size dialog listing the rows of a PropertiesTableModel, filled by
 * loadSystemProperties, with one OK button centred beneath. Both constructors lead to initLayout,
 * which builds the table, its scroll pane and the button panel, then packs the dialog. Pressing
 * OK, pressing Enter on the default button, or closing the window all end in close, which hides
 * and disposes the dialog.
 */
package about;

import app.i18n.LocalizedMessages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;

public class AboutDialog extends JDialog {

    private static LocalizedMessages bundle = new LocalizedMessages();
    private JButton okButton;
    private JPanel buttonPanel;
    private JPanel contentPanel;
    private JScrollPane tableScroll;
    private JTable table;

    public AboutDialog(JDialog dialog, boolean modal) {
        // The title comes from the "about" bundle under DSystemProperties.Title; the second
        // constructor takes any title instead.
        this(dialog, LocalizedMessages.getBundleString("about", "DSystemProperties.Title"), modal);
    }

    public AboutDialog(JDialog dialog, String title, boolean modal) {
        super(dialog, title, modal);
        initLayout();
    }

    private void initLayout() {
        PropertiesTableModel model = new PropertiesTableModel();
        // The model is filled before the table is created, so the column loop below sees its final
        // column count.
        model.loadSystemProperties();
        table = new JTable(model);
        table.setRowMargin(0);
        table.getColumnModel().setColumnMargin(0);
        table.getTableHeader().setReorderingAllowed(false);
        // With auto-resize off the preferred widths below are kept as set, and the horizontal
        // scrollbar appears when the columns are wider than the viewport.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The first column gets 200 pixels and every other column 300, each with the same header
        // and cell renderers.
        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            if (i == 0) {
                column.setPreferredWidth(200);
            } else {
                column.setPreferredWidth(300);
            }
            column.setHeaderRenderer(new HeaderCellRenderer());
            column.setCellRenderer(new PaddedCellRenderer());
        }

        tableScroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Painting the viewport in the table's colour makes the empty area below the last row
        // match the rows.
        tableScroll.getViewport().setBackground(table.getBackground());

        contentPanel = new JPanel(new BorderLayout(10, 10));
        contentPanel.setPreferredSize(new Dimension(500, 300));
        contentPanel.add(tableScroll, BorderLayout.CENTER);
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        okButton = new JButton(LocalizedMessages.getGlobalString("ok"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });

        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);

        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        // The default button lets Enter close the dialog through onOk.
        getRootPane().setDefaultButton(okButton);
        pack();
        // The focus request is queued on the event thread so that it runs after pack and after the
        // current construction work.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                okButton.requestFocus();
            }
        });
    }

    private void onOk() {
        close();
    }

    /**
     * The window's close box and OK both end here: the dialog is hidden, then its resources are
     * released.
     */
    private void close() {
        setVisible(false);
        dispose();
    }
}
