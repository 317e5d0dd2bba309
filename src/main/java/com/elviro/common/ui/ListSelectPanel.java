/*
 * Two-list chooser: items move between an Available list on the left and a Selected list on the
 * right through Include and Remove buttons in the middle column. Each move edits the two backing
 * vectors, sorts the receiving one and clamps the remembered selection index of the source list.
 * refreshLists then pushes both vectors into their JLists and selects again. Callers read or
 * replace the vectors through the getters and setters, and the panel starts with both empty.
 */
package com.elviro.common.ui;

import com.elviro.common.ThreadUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class ListSelectPanel extends JPanel implements ActionListener
{
    /**
     * One renderer instance shared by both lists of every panel.
     */
    public static final ListCellRenderer CELL_RENDERER = new DefaultListCellRenderer();

    private GridBagLayout layout;
    private GridBagConstraints constraints;
    private JList availableList;
    private JList selectedList;
    private JButton includeButton;
    private JButton removeButton;
    private Vector availableItems;
    private Vector selectedItems;
    /**
     * Indices that refreshLists selects again after each move; -1 means no selection.
     */
    private int availableSelection = -1;
    private int selectedSelection = -1;

    public ListSelectPanel()
    {
        super();

        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);

        setLayout(layout);
        buildLayout();
    }

    /**
     * Grid: labels in row 0, the two lists in columns 0 and 2 spanning rows 1 and 2, and the
     * Include and Remove buttons stacked in column 1. The one constraints object is reused, and
     * each layout.addLayoutComponent call records its values for that component before the fields
     * change.
     */
    private void buildLayout()
    {
        JLabel label = new JLabel("Available");
        setConstraints(constraints, 0, 0, 1, 1, 0.4, 0.0);
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        layout.addLayoutComponent(label, constraints);
        this.add(label);

        label = new JLabel("Selected");
        setConstraints(constraints, 2, 0, 1, 1, 0.4, 0.0);
        layout.addLayoutComponent(label, constraints);
        this.add(label);

        availableList = new JList();
        availableList.setCellRenderer(CELL_RENDERER);
        JScrollPane scroll = new JScrollPane(availableList);
        scroll.setPreferredSize(new Dimension(40, 150));
        setConstraints(constraints, 0, 1, 1, 2, 1.0, 0.5);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.CENTER;
        layout.addLayoutComponent(scroll, constraints);
        this.add(scroll);
        // This later size replaces the 40x150 set before, so the weights decide how the lists
        // grow.
        scroll.setPreferredSize(new Dimension(100, 20));

        selectedList = new JList();
        selectedList.setCellRenderer(CELL_RENDERER);
        scroll = new JScrollPane(selectedList);
        scroll.setPreferredSize(new Dimension(40, 150));
        setConstraints(constraints, 2, 1, 1, 2, 1.0, 0.5);
        layout.addLayoutComponent(scroll, constraints);
        this.add(scroll);
        scroll.setPreferredSize(new Dimension(100, 20));

        includeButton = new JButton("Include");
        includeButton.addActionListener(this);
        setConstraints(constraints, 1, 1, 1, 1, 0.0, 0.0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTH;
        layout.addLayoutComponent(includeButton, constraints);
        this.add(includeButton);

        removeButton = new JButton("Remove");
        removeButton.addActionListener(this);
        setConstraints(constraints, 1, 2, 1, 1, 0.0, 0.0);
        constraints.anchor = GridBagConstraints.SOUTH;
        layout.addLayoutComponent(removeButton, constraints);
        this.add(removeButton);

        // Both lists must exist before refreshLists runs, so the vectors are created here at the
        // end.
        resetItems();
        refreshLists();
    }

    private void resetItems()
    {
        availableItems = new Vector();
        selectedItems = new Vector();
    }

    private void setItems(Vector availableItems)
    {
        if(availableItems == null)
        {
            resetItems();
        }
        else
        {
            this.availableItems = availableItems;
            selectedItems = new Vector();
        }
    }

    /**
     * Must be called after any direct change to the vectors so the JLists show them.
     */
    public void refreshLists()
    {
        availableList.setListData(availableItems);
        selectedList.setListData(selectedItems);
        if(availableSelection != -1)
        {
            availableList.setSelectedIndex(availableSelection);
        }
        if(selectedSelection != -1)
        {
            selectedList.setSelectedIndex(selectedSelection);
        }
    }

    public void actionPerformed(ActionEvent ev)
    {
        Object object = ev.getSource();

        if(object.equals(includeButton))
        {
            int index = availableList.getSelectedIndex();
            int indices[] = availableList.getSelectedIndices();

            int length = indices.length;
            // Indices are walked from highest to lowest so each removal leaves the lower ones
            // valid: selecting 1 and 3 in [a,b,c,d] removes d and then b, leaving [a,c].
            for(int i = 0; i < length; i++)
            {
                if(indices[length-i-1] == -1)
                {
                    return;
                }
                selectedItems.add(availableItems.get(indices[length-i-1]));
                availableItems.removeElementAt(indices[length-i-1]);
            }

            // The receiving list is re-sorted, so moved items do not keep their click order.
            ThreadUtils.sortVector(selectedItems);

            // index is the lowest selected row, clamped to the new last row. For example with 5
            // items and row 4 moved, size becomes 4 and the selection drops to 3; an emptied list
            // gives -1, meaning no selection.
            availableSelection = index < availableItems.size()-1 ? index : availableItems.size()-1;
        }
        else if(object.equals(removeButton))
        {
            int index = selectedList.getSelectedIndex();
            int indices[] = selectedList.getSelectedIndices();

            int length = indices.length;
            for(int i = 0; i < length; i++)
            {
                if(indices[length-i-1] == -1)
                {
                    return;
                }
                availableItems.add(selectedItems.get(indices[length-i-1]));
                selectedItems.removeElementAt(indices[length-i-1]);
            }

            ThreadUtils.sortVector(availableItems);

            // Same clamping as for the Available list, applied to the Selected list.
            selectedSelection = index < selectedItems.size()-1 ? index : selectedItems.size()-1;
        }
        refreshLists();
    }

    /**
     * Sets only position, span and weights; fill, anchor and insets keep whatever they held
     * before.
     */
    public static void setConstraints(GridBagConstraints constraints, int x, int y, int width, int height, double weightx, double weighty)
    {
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = width;
        constraints.gridheight = height;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
    }

    /**
     * Returns the panel's own vector, so changes to it need refreshLists to show.
     */
    public Vector getAvailableItems()
    {
        return availableItems;
    }

    /**
     * Replaces only the Available list; selectedItems and the remembered selection are left as
     * they are.
     */
    public void setAvailableItems(Vector availableItems)
    {
        this.availableItems = availableItems;
        availableList.setListData(availableItems);
    }

    public Vector getSelectedItems()
    {
        return selectedItems;
    }

    public void setSelectedItems(Vector selectedItems)
    {
        this.selectedItems = selectedItems;
        this.selectedList.setListData(selectedItems);
    }
}
