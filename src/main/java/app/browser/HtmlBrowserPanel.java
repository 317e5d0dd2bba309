/*
 * Embeds a small HTML browser: an editor pane shows pages, and a navigation bar holds an address
 * field plus back, forward, home and reload buttons. Every load runs through loadUrl into
 * displayUrl. On Windows, displayUrl sends most URLs to the system browser. Otherwise it starts a
 * background thread that loads the reload page into the pane and then the target. Visited URLs go
 * into a 25-slot history: historyTop marks the last filled slot and historyPosition is the cursor
 * that the arrow keys and the back and forward buttons move. A shared instance comes from
 * getInstance, and construction shows the locale-dependent welcome page.
 */
package app.browser;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.ImageRegistry;
import com.elviro.common.ui.viewer.BrowserLauncher;
import com.elviro.common.ui.viewer.SystemBrowserLauncher;

import app.logging.LogConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.apache.log4j.Logger;

/**
 * Listens both for link activations inside the pane and for the "go" action sent by the address
 * bar.
 */
public final class HtmlBrowserPanel extends JPanel implements HyperlinkListener, ActionListener {
	
	/**
	 * Written by every constructor call according to the default locale; being static, the last
	 * instance built decides it.
	 */
	public static String welcomeUrl = "";
	/**
	 * The page the pane loads just before each target page.
	 */
	public static String reloadPageAddress = "http://vendor.example/common/reload.htm";
	public static String forumUrl = "http://vendor.example/forum";

	/**
	 * Created the first time displayUrl hands a URL to the system browser, then reused.
	 */
	private BrowserLauncher externalViewer = null;
	private static Logger log = LogConfig.getLogger(HtmlBrowserPanel.class);

	private JEditorPane htmlPane = new JEditorPane();
	private HTMLEditorKit editorKit = new HTMLEditorKit();
	private JPanel navPanel = new JPanel();
	private JPanel contentPanel = new JPanel();
	private BorderLayout contentLayout = new BorderLayout();
	private BorderLayout navLayout = new BorderLayout();
	private BorderLayout mainLayout = new BorderLayout();
	private JPanel buttonPanel = new JPanel();
	private FlowLayout buttonLayout = new FlowLayout();
	private JButton homeButton = new JButton();
	private JButton backButton = new JButton();
	private UrlBar addressField = new UrlBar();
	private JButton reloadButton = new JButton();
	private JButton forwardButton = new JButton();
	/**
	 * Home target, and what getHistoryUrl returns for any out-of-range index.
	 */
	private URL firstUrl = null;
	private URL reloadUrl = null;
	/**
	 * Last URL given to displayUrl; showHtmlMessage clears it so the same URL is not skipped as
	 * already shown.
	 */
	private URL currentUrl = null;
	/**
	 * Slots 0..historyTop are filled; historyTop is -1 while empty.
	 */
	private URL[] history = new URL[25];
	private int historyTop = -1;
	/**
	 * Can reach historyTop + 1 after the Down key, and getHistoryUrl maps that slot to firstUrl.
	 */
	private int historyPosition = 0;
	/**
	 * Static, so it is shared by every instance; set while an UrlOpenThread is loading.
	 */
	private static boolean loading = false;

	/**
	 * The instance is built on the first getInstance call, since the holder class is only
	 * initialised then.
	 */
	private static class InstanceHolder{
		public static final app.browser.HtmlBrowserPanel instance = new app.browser.HtmlBrowserPanel(); 
	}
	
	public static HtmlBrowserPanel getInstance(){
		return InstanceHolder.instance;
	}
	
	/**
	 * The locale test joins language and country, e.g. "zh" and "CN" into "zh_CN", and compares
	 * ignoring case. buildUi first seeds history with the forum URL; showWelcome then makes the
	 * welcome page the Home target. UI build exceptions are printed and construction continues.
	 */
	public HtmlBrowserPanel() {
		String url = "";
		htmlPane.setEditorKit(editorKit);
		htmlPane.setEditable(false);
		
		if ((Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry())
				.equalsIgnoreCase("zh_CN")) {
			url = "http://vendor.example/chinese/common/welcome.htm";
			welcomeUrl = url;
		} else {
			url = "http://vendor.example/common/welcome.htm";
			welcomeUrl = url;
		}
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		showWelcome();
	}
	
	/**
	 * If welcomeUrl does not parse, url stays null: showUrl then loads nothing, adds nothing to
	 * history, but still makes the panel visible.
	 */
	public void showWelcome(){
		URL url = null;
		try {
			url = new URL(welcomeUrl);
		} catch (MalformedURLException e) {
			if (log.isDebugEnabled())
				log.debug(e, e);
		}
		showUrl(url, true);
	}

	/**
	 * Makes url the Home target and resets the cursor to the oldest entry. A successful load has
	 * already added url through displayUrl, and addToHistory skips entries already present, so the
	 * second add only matters when loading stopped earlier.
	 */
	public boolean showUrl(URL url, boolean forceReload) {
		firstUrl = url;
		historyPosition = 0;
		boolean ok = loadUrl(url, forceReload, false);
		
		addToHistory(url);
		setVisible(true);
		return ok;
	}

	/**
	 * A malformed address shows an error page and returns false, leaving firstUrl and history
	 * unchanged.
	 */
	public boolean showAddress(String address, boolean forceReload) {
		historyPosition = 0;
		URL url = null;
		try {
			url = new URL(address);
		} catch (MalformedURLException ex) {
			showHtmlMessage("Malformed URL", "<H1>Sorry,</H1> malformed URL <EM>" + address + "</EM>.");
			return false;
		}
		firstUrl = url;
		boolean ok =loadUrl(url, forceReload, false);
		addToHistory(url);
		setVisible(true);
		return ok;
	}

	public void hidePanel() {
		setVisible(false);
	}

	/**
	 * Non-forced, so asking for the page that is already current returns true without reloading.
	 */
	private boolean navigateTo(URL url, boolean force) {
		return loadUrl(url, force, false);
	}

	/**
	 * Returns false for a null URL or an IOException, which also replaces the pane with an error
	 * page. It returns true when the URL is skipped as current and in the remaining cases.
	 * displayUrl always gets reload true here, so a call that gets past the checks really loads.
	 */
	private boolean loadUrl(URL url, boolean force, boolean viewOutside) {
		if (log.isDebugEnabled())
			log.debug("setURL parameters:" + url + ":" + force + ":" + viewOutside);
		if (url == null){
			return false;
		}
		// Example: with currentUrl = X, loadUrl(X, false, …) returns true at once; refreshPage
		// passes force true to get past this.
		if (!force && (currentUrl != null) && currentUrl.equals(url)) {
			return true;
		}
		try {
			if (log.isDebugEnabled())
				log.debug("reload");
			
			displayUrl(url, true, viewOutside);
		} catch (IOException e) {
			if (log.isDebugEnabled())
				log.debug("", e);
			showHtmlMessage("Error loading URL", "<H1>Sorry,</H1> could not load <EM>" + url + "</EM>.");
			return false;
		} catch (Exception ex) {
			if (log.isDebugEnabled())
				log.error("Show HTML(" + url.toString() + " error!", ex);
		}
		return true;
	}

	/**
	 * Replaces the pane's content with a generated page: header becomes the title and html the
	 * body. The address field is emptied too.
	 */
	private void showHtmlMessage(String header, String html) {
		currentUrl = null;

		String fullHtml = "<HTML> <TITLE> " + header + " </TITLE> <BODY> " + html + " </BODY> </HTML>";
		java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.StringReader(fullHtml));
		htmlPane.setText("");
		addressField.setText("");
		try {
			// Reads into the existing document at offset 0, right after setText("") has emptied
			// it.
			editorKit.read(reader, htmlPane.getDocument(), 0);
		} catch (Exception e) {
			System.out.println("HtmlViewer.showString(..) failed:");
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				System.out.println("Close reader:");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each button shows its registry icon and falls back to a text label when none is found. The
	 * address field gets both a key listener for arrows and Enter and an action listener for "go".
	 * The navigation bar is built here but not added to this panel; callers take it through
	 * getNavPanel. A malformed forumUrl makes the final step throw to the constructor.
	 */
	private void buildUi() throws Exception {
		forwardButton.addActionListener(new HtmlBrowserPanel_forwardButton_actionAdapter(this));
		forwardButton.setToolTipText("Go to next page");
		htmlPane.addHyperlinkListener(this);
		contentPanel.setLayout(contentLayout);
		ImageIcon icon = null;
		String imageName = "";
		imageName = "browser_back";
		icon = ImageRegistry.getIcon(imageName);
		if (icon != null)
			backButton.setIcon(icon);
		else
			backButton.setText("Back");
		imageName = "browser_home";
		icon = ImageRegistry.getIcon(imageName);
		if (icon != null)
			homeButton.setIcon(icon);
		else
			homeButton.setText("Home");
		imageName = "browser_forward";
		icon = ImageRegistry.getIcon(imageName);
		if (icon != null)
			forwardButton.setIcon(icon);
		else
			forwardButton.setText("Forward");
		imageName = "browser_refresh";
		icon = ImageRegistry.getIcon(imageName);
		if (icon != null)
			reloadButton.setIcon(icon);
		else
			reloadButton.setText("Reload");
		navPanel.setLayout(navLayout);
		buttonPanel.setLayout(buttonLayout);
		homeButton.setToolTipText("Go to first page");
		homeButton.addActionListener(new HtmlBrowserPanel_homeButton_actionAdapter(this));
		backButton.setToolTipText("Go to last page");
		backButton.addActionListener(new HtmlBrowserPanel_backButton_actionAdapter(this));
		addressField.setToolTipText("Enter URL here");
		addressField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ev) {
				handleAddressKey(ev);
			}
		});
		addressField.setActionListener(this);
		reloadButton.setToolTipText("Reload page");
		reloadButton.addActionListener(new HtmlBrowserPanel_reloadButton_actionAdapter(this));
		navPanel.setPreferredSize(new Dimension(600, 32));
		this.setLayout(mainLayout);
		navPanel.add(addressField, BorderLayout.CENTER);
		navPanel.add(buttonPanel, BorderLayout.WEST);
		buttonPanel.add(backButton, null);
		buttonPanel.add(forwardButton, null);
		buttonPanel.add(homeButton, null);
		buttonPanel.add(reloadButton, null);
		this.add(contentPanel, BorderLayout.CENTER);
		JScrollPane areaScrollPane = new JScrollPane(htmlPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		contentPanel.add(areaScrollPane, BorderLayout.CENTER);
		setSize(800, 600);
		// Seeds history so that slot 0 holds the forum URL before any page is shown.
		firstUrl = new URL(forumUrl);
		addToHistory(firstUrl);
		addressField.setText(forumUrl);
	}

	/**
	 * Same as displayUrl with viewOutside true; on Windows this changes nothing, since displayUrl
	 * forces that flag there anyway.
	 */
	public void openUrl(URL url, boolean reload) throws Exception {
		displayUrl(url, reload, true);
	}

	/**
	 * The URL and the address field are updated before anything loads. With reload false, only the
	 * URL and history are recorded.
	 */
	public void displayUrl(URL url, boolean reload, boolean viewOutside) throws Exception {
		currentUrl = url;

		addressField.setText(currentUrl + "");
		if (reload) {
			int replyCode = 0;

			// Because viewOutside is forced on Windows, there the URL path alone picks the
			// external browser or the pane. Example: a page whose path is neither the welcome nor
			// the reload page opens in the system browser and leaves the pane untouched; on other
			// systems the same URL loads into the pane.
			boolean windowsOS = PlatformUtils.isWindows();
			if (windowsOS){
				viewOutside = true;
			}
			// the welcome and reload pages always stay in the embedded pane
			if (viewOutside
					&& windowsOS
					&& ((url.getPath().indexOf("/common/welcome.htm") < 0) && (url.getPath().indexOf(
							"/common/reload.htm") < 0))) {
				if (log.isDebugEnabled())
					log.debug("Will use windows viewer");
				if (externalViewer == null)
					externalViewer = new SystemBrowserLauncher();
				externalViewer.browse(url);
			} else {
				if (this.reloadUrl == null)
					this.reloadUrl = new URL(reloadPageAddress);
				if (log.isDebugEnabled()) {
					log.debug("reloadpage url:" + reloadUrl);
					log.debug("target url:" + url);
				}
				// Queue order matters: the thread loads the reload page first and the target
				// second.
				Vector urlVector = new Vector();
				urlVector.addElement(this.reloadUrl);
				urlVector.addElement(url);
				new UrlOpenThread(urlVector).start();
				if (log.isDebugEnabled())
					log.debug(url + "");
			}
		}
		addToHistory(url);
	}

	/**
	 * Acts only on ACTIVATED events. For frame links the document retargets the frame itself, and
	 * openUrl with reload false just records the URL. Other links: archives and executables open
	 * externally on Windows and bring up a dialog elsewhere; any other page is shown through
	 * displayUrl. A Throwable shows an error page with a back link to currentUrl.
	 */
	public void hyperlinkUpdate(HyperlinkEvent ev) {
		if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			URL url = ev.getURL();
			if (ev instanceof HTMLFrameHyperlinkEvent) {
				HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) ev;
				HTMLDocument doc = (HTMLDocument) htmlPane.getDocument();
				doc.processHTMLFrameHyperlinkEvent(evt);
				try {
					openUrl(url, false);
				} catch (Exception ex) {
				}
			} else {
				try {
					if (isDownloadable(url)) {
						if (PlatformUtils.isWindows()){
							displayUrl(url, true, true);
						}else{
							JOptionPane.showMessageDialog(ThreadUtils.getWindow(HtmlBrowserPanel.this), "Please use other tools to download it.", "Message", JOptionPane.INFORMATION_MESSAGE);
						}
					} else {
						displayUrl(url, true, false);
					}
				} catch (Throwable t) {
					showHtmlMessage("Could not follow link", "<H1>Page could not be loaded</H1>" + "<P>" + t
							+ "<P><A HREF=\"" + currentUrl + "\">back</A>");
				}
			}
			// Puts the cursor on the newest entry so the next Back steps from there.
			historyPosition = historyTop;
		}
	}

	/**
	 * Ignores null and any URL already stored, so a revisited page keeps its old slot. When full,
	 * the oldest entry drops. Example: with historyTop 24, the increment gives 25, which resets to
	 * 24; slots 1..24 shift to 0..23 and the new URL goes into slot 24.
	 */
	private void addToHistory(URL url) {
		if (url == null){
			return;
		}
		for (int i = 0; i <= historyTop; i++) {
			if (history[i].equals(url)) {
				if (log.isDebugEnabled())
					log.debug("old url ,don't add to history!");
				return;
			}
		}
		historyTop++;
		// when full, drop the oldest entry and shift the rest down
		if (historyTop >= history.length){
			historyTop = history.length - 1;
			for (int i = 0; i < history.length - 1; i++) {
				history[i] = history[i + 1];
			}
		}
		history[historyTop] = url;
	}

	/**
	 * Example: after Down past the newest entry the index is historyTop + 1, so firstUrl is
	 * returned.
	 */
	private URL getHistoryUrl(int index) {
		if (log.isDebugEnabled()) {
			log.debug("history num selected:" + index);
			for (int i = 0; i < historyTop; i++) {
				log.debug("history num:" + i + "        " + history[i]);
			}
		}
		if (index < 0 || index > historyTop)
			return firstUrl;
		else
			return history[index];
	}

	protected void goToAddress() {
		String address = addressField.getText().trim();
		if (address == null)
			return;
		if (address.toLowerCase().equals("examplesoft") || address.toLowerCase().equals("null") || address.toLowerCase().equals("morgan") || address.toLowerCase().equals("java") ||address.toLowerCase().equals("vpn") ||address.toLowerCase().equals("free") ||address.toLowerCase().equals("a-proxy")||address.toLowerCase().equals("aproxy")|| address.toLowerCase().equals("vpn-x")||address.toLowerCase().equals("vpnx")||address.toLowerCase().equals("proxy"))
			address = forumUrl;
		else
			if (address.indexOf(":/") < 0)
				address = "http://" + address;
		if (address.equals(""))
			return;
		URL url = null;
		try {
			url = new URL(address);
		} catch (Exception e) {
			return;
		}
		if (isDownloadable(url)){
			loadUrl(url, false, true);
		}else{
			loadUrl(url, false, false);
		}
		historyPosition = historyTop;
	}

	/**
	 * Up moves the cursor toward older entries and stops at 0. Down moves it toward newer ones and
	 * may go one past the newest, e.g. with historyTop 2 a Down from 2 gives 3 and shows firstUrl.
	 * In both cases the caret is placed at the end of the text.
	 */
	protected void handleAddressKey(KeyEvent ev) {
		URL url = null;
		int keyCode = ev.getKeyCode();
		if (keyCode == KeyEvent.VK_UP) {
			historyPosition--;
			if (historyPosition < 0)
				historyPosition = 0;
			addressField.setText(getHistoryUrl(historyPosition) + "");
			addressField.setCaretPosition((getHistoryUrl(historyPosition) + "").length());
		}
		if (keyCode == KeyEvent.VK_DOWN) {
			historyPosition++;
			if (historyPosition > historyTop)
				historyPosition = historyTop + 1;
			addressField.setText(getHistoryUrl(historyPosition) + "");
			addressField.setCaretPosition((getHistoryUrl(historyPosition) + "").length());
		}
		if (keyCode == KeyEvent.VK_ENTER) {
			goToAddress();
		}
	}

	/**
	 * Checks only the end of the full URL string, ignoring case, so a trailing query such as
	 * "a.zip?x=1" makes it return false.
	 */
	public static boolean isDownloadable(URL url) {
		if (url == null){
			return false;
		}
		String urlStr = url.toString().toLowerCase();
		if (urlStr.endsWith(".exe")) {
			return true;
		}
		if (urlStr.endsWith(".jar")) {
			return true;
		}
		if (urlStr.endsWith(".zip")) {
			return true;
		}
		if (urlStr.endsWith(".rar")) {
			return true;
		}
		return false;
	}

	/**
	 * Only the "go" command navigates; other commands are ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("go")) {
			goToAddress();
		}
	}

	void goHome(ActionEvent e) {
		navigateTo(firstUrl, false);
		historyPosition = 0;
	}

	/**
	 * The cursor stops at 0. Reloading an entry already in history adds nothing, because
	 * addToHistory skips duplicates.
	 */
	void goBack(ActionEvent e) {
		historyPosition--;
		if (historyPosition < 0)
			historyPosition = 0;
		URL url = getHistoryUrl(historyPosition);
		if (isDownloadable(url)){
			loadUrl(url, false, true);
		}else{
			loadUrl(url, false, false);
		}
	}

	/**
	 * Forced, so the current page loads again; after an error page currentUrl is null and loadUrl
	 * returns false without loading.
	 */
	void refreshPage(ActionEvent e) {
		if (isDownloadable(currentUrl)){
			loadUrl(currentUrl, true, true);
		}else{
			loadUrl(currentUrl, true, false);
		}
	}

	/**
	 * Unlike the Down key, the cursor stops at historyTop, so Forward never falls through to
	 * firstUrl.
	 */
	void goForward(ActionEvent e) {
		historyPosition++;
		if (historyPosition > historyTop)
			historyPosition = historyTop;
		URL url = getHistoryUrl(historyPosition);
		if (isDownloadable(url)){
			loadUrl(url, false, true);
		}else{
			loadUrl(url, false, false);
		}
	}

	public JPanel getNavPanel() {
		return navPanel;
	}

	/**
	 * Only the reference changes; the controls built in buildUi stay in the old panel.
	 */
	public void setNavPanel(JPanel navPanel) {
		this.navPanel = navPanel;
	}

	// Loads the queued URLs into the pane in order; only one such thread runs at a time.
	private class UrlOpenThread extends Thread {
		private Vector urlQueue = null;

		public UrlOpenThread(Vector urlQueue) {
			this.urlQueue = urlQueue;
		}

		/**
		 * A request that arrives while another thread is loading is dropped with a warning, not
		 * queued. An IOException on one URL is logged and the next URL is still tried. The finally
		 * block clears the flag even on other failures.
		 */
		public void run() {
			if (loading) {
				log.warn("Open URL thread is busy!");
				return;
			}
			loading = true;
			try {
				for (Enumeration e = urlQueue.elements(); e.hasMoreElements();) {
					try {
						htmlPane.setPage((URL) e.nextElement());
					} catch (IOException ex) {
						log.error(ex, ex);
					}
				}
			} catch (Exception e) {
				log.error(e, e);
			} finally {
				loading = false;
			}
		}
	}
}

/**
 * Sends Back button clicks to goBack; the event is not used there.
 */
class HtmlBrowserPanel_backButton_actionAdapter implements java.awt.event.ActionListener {
	HtmlBrowserPanel adaptee;

	HtmlBrowserPanel_backButton_actionAdapter(HtmlBrowserPanel adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.goBack(e);
	}
}

/**
 * Sends Home button clicks to goHome.
 */
class HtmlBrowserPanel_homeButton_actionAdapter implements java.awt.event.ActionListener {
	HtmlBrowserPanel adaptee;

	HtmlBrowserPanel_homeButton_actionAdapter(HtmlBrowserPanel adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.goHome(e);
	}
}

/**
 * Sends Reload button clicks to refreshPage.
 */
class HtmlBrowserPanel_reloadButton_actionAdapter implements java.awt.event.ActionListener {
	HtmlBrowserPanel adaptee;

	HtmlBrowserPanel_reloadButton_actionAdapter(HtmlBrowserPanel adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.refreshPage(e);
	}
}

/**
 * Sends Forward button clicks to goForward.
 */
class HtmlBrowserPanel_forwardButton_actionAdapter implements java.awt.event.ActionListener {
	HtmlBrowserPanel adaptee;

	HtmlBrowserPanel_forwardButton_actionAdapter(HtmlBrowserPanel adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.goForward(e);
	}
}
