/*
 * Base panel for editing a list shown in a table, with up to four buttons (modify, add, delete,
 * cancel) right-aligned below it. A subclass fills the table and implements refresh and
 * handleAction. setButtonVisibility must be called before build, which assembles the layout and
 * routes every button click and every table double-click into handleAction. The one exception is
 * cancel, which hides the enclosing window.
 */
package com.elviro.common.ui;

import com.elviro.common.ThreadUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * 一个类似表表编辑界面的通用编辑界面。
 * 包括各个子类的共同部分。
 */
public abstract class ListEditPanel extends JPanel implements ActionListener {

   /**
    * These flags are read only by build, so changing them afterwards has no effect on buttons
    * already added.
    */
   private boolean showAddButton=true;
   private boolean showDeleteButton=true;
   private boolean showModifyButton=true;
   private boolean showCancelButton=true;

   private JPanel buttonPanel=new JPanel();
   /**
    * Protected so that subclasses can set its model; build places it inside the scroll pane.
    */
   protected JTable table=new JTable();
   private JScrollPane scrollPane=new JScrollPane();

   private JButton addButton=new JButton("添加");
   private JButton deleteButton=new JButton("删除");
   private JButton modifyButton=new JButton("修改");
   private JButton cancelButton=new JButton("取消");

   private BorderLayout borderLayout=new BorderLayout();
   private FlowLayout flowLayout=new FlowLayout();
   private TableClickListener tableClickListener=null;

   /**
    * 设置按钮面板中各个按钮的是否显示
    * @param add 添加
    * @param delete 删除
    * @param modify 修改
    * @param cancel 取消
    */
   public void setButtonVisibility(boolean add,boolean delete,boolean modify,boolean cancel){
        showAddButton=add;
        showDeleteButton=delete;
        showModifyButton=modify;
        showCancelButton=cancel;
   }
   /**
    * 利用各个成员来组装x
    * 如要动态的设置按钮是否显示在调用此方法之前，调用setButtonVisibility方法
    */
   public void build(){
       // Each call adds the components and registers the listeners again, so a second call would
       // deliver every click twice.
       this.setLayout(this.borderLayout);
       buttonPanel.setLayout(flowLayout);
       flowLayout.setAlignment(FlowLayout.RIGHT);
       this.add(scrollPane,BorderLayout.CENTER);
       this.add(buttonPanel,BorderLayout.SOUTH);
       // The order of these checks sets the button order from left to right: modify, add, delete,
       // cancel.
       if (showModifyButton)buttonPanel.add(modifyButton);
       if (showAddButton)buttonPanel.add(addButton);
       if (showDeleteButton)buttonPanel.add(deleteButton);
       if (showCancelButton)buttonPanel.add(cancelButton);
       scrollPane.getViewport().add(table, null);
       tableClickListener=new TableClickListener();
       table.addMouseListener(tableClickListener);
       // These command strings are the values actionPerformed compares against.
       cancelButton.setActionCommand("cancel");
       addButton.setActionCommand("add");
       deleteButton.setActionCommand("delete");
       modifyButton.setActionCommand("modify");
       cancelButton.addActionListener(this);
       addButton.addActionListener(this);
       deleteButton.addActionListener(this);
       modifyButton.addActionListener(this);
   }
   /**
    * 刷新列表内容
    */
   public abstract void refresh();
    /**
     * 点击各个按钮时引发的动作
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // Commands other than the four set in build are ignored.
        String act=e.getActionCommand();
        if (act.equals("cancel")){
            // Hides the window that ThreadUtils.getWindow finds for this panel, without disposing
            // it; handleAction is not called for cancel.
            ThreadUtils.getWindow(this).setVisible(false);
        }else if (act.equals("add")){
            handleAction("add");
        }else if (act.equals("delete")){
            handleAction("delete");
        }else if (act.equals("modify")){
            handleAction("modify");
        }
    }
    /**
     * 具体的处理函数，各个子类来实现，根据不同的动作来做不同的响应
     * @param action String
     */
    public abstract void handleAction(String action);

    class TableClickListener extends MouseAdapter{

        public void mouseReleased(MouseEvent e) {

        }
        /**
         * 由具体的子类来实现双击时的响应
         * @param e MouseEvent
         */
        public void mouseClicked(MouseEvent e) {
            // A double-click anywhere on the table reports "dbclick", while single clicks and the
            // empty mouseReleased do nothing. Finding out which row was clicked is left to the
            // subclass, which reads it from the table.
            if (e.getClickCount()==2){
                handleAction("dbclick");
            }
        }

    }
}
