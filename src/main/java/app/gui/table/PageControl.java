/*
 * Paging bar under a table that shows the total record count and the current page, a page-size
 * choice, first/prev/next/last buttons and a go-to-page field. Every button press loads a page
 * from a Paginator into tableModel.rows and fires a data-changed event. That event comes back
 * through the model listener to onDataChanged, which refreshes the labels and buttons. setPager
 * must be called before any model event or action reaches this panel, since the handlers read
 * pager directly.
 */
package app.gui.table;

import app.i18n.LocalizedMessages;
import app.paging.Paginator;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PageControl extends JPanel implements ActionListener {
	
	private static final String BUNDLE_NAME="PageControl";
	
	private SortableTableModel tableModel;

	private Paginator pager;

	private JLabel totalLabel = new JLabel();

	private JLabel pageLabel = new JLabel();

	private String[] pageSizes;
	
	private JComboBox pageSizeBox;

	private JLabel recordsLabel = new JLabel(
			LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.records")
					+ " / " + LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.page"));

	private JButton firstButton;

	private JButton prevButton;

	private JButton nextButton;

	private JButton lastButton;

	private JTextField pageInput = new JTextField(2);

	private JButton goButton;

	private String totalText = LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.total");

	private String recordsText = LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.records");

	private String paginationText = LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.pagination");

	private String firstText = LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.firstpage");

	private String prevText = LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.prevpage");

	private String nextText = LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.nextpage");

	private String lastText = LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.lastpage");

	private String goText = LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.go");

	public PageControl(SortableTableModel model) {
		FlowLayout flt1 = new FlowLayout(FlowLayout.RIGHT, 5, 5);
		this.setLayout(flt1);
		tableModel = model;
		loadPageSizes();
		buildUi();
	}
	
	/**
	 * Page sizes come from the colon-separated pageSizeList property; if reading the file or the
	 * property fails, the choices fall back to 100, 200 and 300.
	 */
	private void loadPageSizes()
	{
		try{
			Properties properties=com.elviro.common.ThreadUtils.loadProperties("config/configClient.properties");
			pageSizes=properties.getProperty("pageSizeList").split(":");
			
		}catch(Exception e){
			pageSizes=new String[]{"100","200","300"};
			e.printStackTrace();
		}
	}

	private void buildUi() {
		JPanel p1 = new JPanel(new GridLayout(1, 1, 5, 0));
		p1.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		p1.add(totalLabel);

		JPanel p2 = new JPanel(new GridLayout(1, 1, 5, 0));
		p2.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		p2.add(pageLabel);
		
		JPanel p3 = new JPanel(new GridLayout(1, 2, 5, 0));
		p3.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		// Page-size strings go into the box as they are; the size handler later parses the chosen
		// one with Integer.parseInt.
		pageSizeBox=new JComboBox(pageSizes);
		pageSizeBox.addActionListener(this);
		pageSizeBox.setActionCommand("size");
		p3.add(pageSizeBox);
		p3.add(recordsLabel);

		JPanel p4 = new JPanel(new GridLayout(1, 4, 5, 0));
		p4.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		firstButton = createButton(firstText, "first", false);
		
		prevButton = createButton(prevText, "prev", false);
		nextButton = createButton(nextText, "next", false);
		lastButton = createButton(lastText, "last", false);
		p4.add(firstButton);
		p4.add(prevButton);
		p4.add(nextButton);
		p4.add(lastButton);

		JPanel p5 = new JPanel(new GridLayout(1, 2, 5, 0));
		p5.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		pageInput.setEditable(false);
		goButton = createButton(goText, "go", false);
		p5.add(pageInput);
		p5.add(goButton);

		// Listening on the model ties the paging refresh to every fireTableDataChanged, including
		// the ones this panel fires itself.
		tableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent event) {
				onDataChanged();
			}
		});

		add(p1);
		add(p2);
		add(p3);
		add(p4);
		add(p5);

		setBorder(BorderFactory.createEtchedBorder());

		// Stays hidden until onDataChanged sees more records than fit on one page.
		setVisible(false);
	}

	private JButton createButton(String text, String actionCommand,
			boolean enabled) {
		JButton button = new JButton(text);
		button.addActionListener(this);
		button.setActionCommand(actionCommand);
		button.setEnabled(enabled);
		return button;
	}

	private void updateTotalLabel() {
		this.totalLabel.setText(this.totalText + " " + this.pager.getTotalCount()
				+ " " + this.recordsText);
	}

	private void updatePageLabel() {
		this.pageLabel.setText(this.paginationText + " "
				+ this.pager.getCurrentPage() + " / " + this.pager.getPageCount());
	}

	private void updateButtons() {
		this.firstButton.setEnabled(!this.pager.isFirstPage());
		this.lastButton.setEnabled(!this.pager.isLastPage());
		this.nextButton.setEnabled(this.pager.hasNext());
		this.prevButton.setEnabled(this.pager.hasPrevious());
		this.pageInput.setText("");
		// Go-to-page is offered only when there are at least two pages, and the field is cleared
		// on every refresh.
		this.pageInput.setEditable(this.pager.getPageCount() > 1);
		this.goButton.setEnabled(this.pageInput.isEditable());
	}

	/**
	 * Recomputes the pager, then shows the bar only when the total exceeds one page: 250 records
	 * at size 100 shows it, and 80 records hides it.
	 */
	private void onDataChanged() {
		this.pager.invalidate();
		
		if (this.pager.getTotalCount() > this.pager.getPageSize()){
			setVisible(true);
		}
		else{
			setVisible(false);
		}
		
		
		
		if(null!=this.pager&&this.pager.getTotalCount()>0)
		{
			updateTotalLabel();
			updatePageLabel();
			updateButtons();
			
			// If the current page now lies past the end, for example page 3 after the total drops
			// to 2 pages, the last page is loaded and another change event fires, which calls back
			// into this method.
			if(this.pager.getCurrentPage()>this.pager.getPageCount())
			{
				tableModel.rows = this.pager.getPage(this.pager.getPageCount());
				tableModel.fireTableDataChanged();
			}
			else
			{
			
				// Otherwise the current page is reloaded into the model; no further event fires
				// here, because rows already holds that list when the sizes are compared.
				List rows=this.pager.getPage(this.pager.getCurrentPage());
				tableModel.rows = rows;
				if (tableModel.rows.size() != rows.size()) {
					tableModel.rows = rows;
					tableModel.fireTableDataChanged();
				}
			}
			updateUI();
		}
		
	}

	public void setPager(Paginator paginator) {
		pager = paginator;
	}

	/**
	 * Each command swaps in a page from the pager and fires one data-changed event at the end. The
	 * exception is an invalid go-to entry, which shows a message and returns early.
	 */
	public void actionPerformed(ActionEvent e) {
		String actionCmd = e.getActionCommand();
		if ("first".equals(actionCmd)) {
			tableModel.rows = this.pager.getPage(1);
		} else if ("prev".equals(actionCmd)) {
			tableModel.rows = this.pager.getPage(this.pager.getCurrentPage() - 1);
		} else if ("next".equals(actionCmd)) {
			tableModel.rows = this.pager.getPage(this.pager.getCurrentPage() + 1);
		} else if ("last".equals(actionCmd)) {
			tableModel.rows = this.pager.getPage(this.pager.getPageCount());
		} else if ("go".equals(actionCmd)) {
			// -1000 marks unparsable input, so it fails the range check below along with
			// out-of-range numbers such as 0.
			int pageNumber = -1000;
			try {
				pageNumber = Integer.parseInt(this.pageInput.getText());
			} catch (Exception ex) {
				pageNumber = -1000;
			}
			// Valid page numbers run from 1 to the page count; with 4 pages, an entry of 5 or of
			// text like abc shows the invalid-page dialog and loads nothing.
			if (pageNumber < 1 || pageNumber > this.pager.getPageCount()) {
				JOptionPane.showMessageDialog(this, LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.invalidpagenum"),
						LocalizedMessages.getBundleString(BUNDLE_NAME, "pagination.prompt"), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			tableModel.rows = this.pager.getPage(pageNumber);
			
		}
		else if ("size".equals(actionCmd)){
			JComboBox box=(JComboBox)e.getSource();
			String selected=(String)box.getSelectedItem();
			// A new size invalidates the pager and returns to page 1, since the old page number
			// may not exist at the new size.
			this.pager.setPageSize(Integer.parseInt(selected));
			this.pager.invalidate();
			tableModel.rows = this.pager.getPage(1);
		}
		
		tableModel.fireTableDataChanged();
	}
}
