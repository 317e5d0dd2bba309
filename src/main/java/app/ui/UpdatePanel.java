/*
 * Singleton Swing panel that fetches an update manifest from configured URLs, lists its entries
 * and marks the ones that apply to the installed version. checkForUpdates reads the install's
 * version on the calling thread, then a worker thread tries each manifest URL in order and hands
 * the first parsed manifest to showUpdates on the event thread. showUpdates rebuilds the entry
 * list, puts matching entries on top, and starts a low-priority thread that loads, caches and adds
 * site icons. The install directory stored here is read later by the uninstall action and by
 * download panels through getInstance.
 */
package app.ui;

import app.updater.ErrorReporter;
import app.updater.LibraryPaths;
import app.updater.VersionMatcher;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import app.update.FileBackedMap;
import app.update.UpdateEntry;
import app.update.UpdateLink;
import app.update.UpdateManifest;

import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.FileDialogs;
import com.elviro.update.UpdateNotifier;
import com.elviro.update.type.Version;
import com.elviro.vpn.common.ConfigProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class UpdatePanel extends BasePanel
{
	/**
	 * Created lazily by getInstance; the worker in checkForUpdates also reads it to refresh the
	 * UI.
	 */
	private static UpdatePanel instance = null;
	private static Logger log = LogConfig.getLogger( UpdatePanel.class );

	BorderLayout buttonLayout = new BorderLayout();
	BorderLayout listLayout = new BorderLayout();
	private JButton uninstallButton = new JButton();
    private JButton checkButton = new JButton( LocalizedMessages.getBundleString( "update", "checkUpdate" ) );
    private JButton manualButton = new JButton( LocalizedMessages.getBundleString( "update", "updateManually" ) );

	JCheckBox showAllBox = new JCheckBox();

	JCheckBox showDescriptionsBox = new JCheckBox();

	GridBagLayout headerGrid = new GridBagLayout();
	GridBagLayout bodyGrid = new GridBagLayout();

	/**
	 * Last manifest passed to showUpdates; the icon thread it starts reads the icons set from it.
	 */
	UpdateManifest currentUpdates;
	private JPanel headerPanel = new JPanel();

	JPanel listPanel = new JPanel();
	JLabel statusLabel = new JLabel();
	JLabel messageLabel = new JLabel();

	/**
	 * No-op listener attached by every SiteLabel constructor.
	 */
	MouseAdapter emptyMouseListener = new MouseAdapter()
	{
		public void mouseClicked( MouseEvent e )
		{
		}
	};

	/**
	 * UpdatePanel2 rows whose entry matches the current version; onShowAllChanged keeps these
	 * visible even when show-all is off, and showUpdates clears and refills it.
	 */
	ArrayList selectedItems = new ArrayList();
	/**
	 * leftPanel and rightPanel hold site labels; addUpdateSite balances between them, while the
	 * icon thread adds only to rightPanel.
	 */
	JPanel leftPanel = new JPanel();
	JPanel rightPanel = new JPanel();

	JPanel itemsPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JScrollPane descriptionScroll = new JScrollPane();
	JScrollPane itemsScroll = new JScrollPane();
	JTextArea descriptionArea = new JTextArea();
	/**
	 * Set by checkForUpdates; read by onUninstall and by UpdateSitePanel when it starts the
	 * installer.
	 */
	public File installDir = null;

	JPanel selfPanel = this;
	/**
	 * Placeholder until setCurrentVersion runs; showUpdates matches manifest entries against this
	 * value.
	 */
	private String currentVersion = "?.?.?.?";

	/**
	 * Remembered by checkForUpdates so refresh2 can repeat the same check.
	 */
	private URL[] updateUrls = null;

	VerticalFlowLayout verticalLayout = VerticalFlowLayout.instance;

	/**
	 * Lazily creates the shared panel on the first call and returns that same panel afterwards.
	 */
	public static UpdatePanel getInstance()
	{
		if ( instance == null )
		{
			instance = new UpdatePanel();
		}
		return instance;
	}

	/**
	 * Layout failures are printed instead of thrown, so getInstance still returns an instance.
	 */
	private UpdatePanel()
	{
		try
		{
			buildLayout();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Repeats the last check using the URLs and directory stored by checkForUpdates.
	 */
	public void refresh2()
	{
		checkForUpdates( updateUrls, installDir );
	}

	/**
	 * Checks the update sites of the setting updateSites (comma-separated manifest URLs in the
	 * config file) for the install in the working directory.
	 */
	public void checkForUpdate()
	{
		// Blank entries are skipped and malformed URLs are logged and dropped; with an empty list
		// the check still runs, the worker finds no manifest and reports the access failure in the
		// progress log.
		ArrayList<URL> urls = new ArrayList<URL>();
		String[] sites = ConfigProperties.getStringOrDefault( "updateSites", "" ).split( "," );
		for ( int i = 0; i < sites.length; i++ )
		{
			try
			{
				if ( sites[i].trim().length() > 0 )
					urls.add( new URL( sites[i].trim() ) );
			}
			catch ( Exception e )
			{
				log.warn( "Bad update site in updateSites: " + sites[i] );
			}
		}
		if ( urls.isEmpty() )
			ProgressPanel.getInstance().appendLog( "No update site is set (updateSites in the config file)." );
		// The working directory is treated as the install to check.
		checkForUpdates( urls.toArray( new URL[urls.size()] ), new File( System.getProperty( "user.dir" ) ) );
	}

	/**
	 * Stores the URLs and directory, reads the installed version synchronously, then does the
	 * network work on a new thread so a button press does not block the event thread; if the
	 * version can't be read, the failure goes to the log and progress panel and no thread starts.
	 */
	public void checkForUpdates( final URL[] urls, final File installJDir )
	{
		installDir = installJDir;
		updateUrls = urls;
		final String version;
		try
		{
			version = new Version( installDir ).version;
		}
		catch ( Exception e )
		{
			String message = "Can't get version information from path(" + installDir.getAbsolutePath() + ")";
			log.error( message );
			ProgressPanel.getInstance().appendLog( message );
			return;
		}

		new Thread()
		{
			public void run()
			{
				try
				{
					UpdatePanel updatePanel = getInstance();
					instance = updatePanel;
					// Queued before the invokeAndWait below, so the event thread sets
					// currentVersion before showUpdates compares entries against it.
					SwingUtilities.invokeLater( () -> updatePanel.setCurrentVersion( version ) );

					UpdateManifest updatesFinal = null;
					// URLs are tried in order; the first one whose manifest parses wins and later
					// ones are not contacted, while any exception moves on to the next URL.
					for ( int i = 0; i < urls.length; i++ )
					{
						if ( log.isDebugEnabled() )
							log.debug( "Reading configuration from " + urls[i] + "  ..." );
						InputStream contentStream = null;
						try
						{
							// check remote connection
							contentStream = urls[i].openStream();
							if ( contentStream == null )
							{
								log.warn( "Open update list file error!" );
							}
							updatesFinal = UpdateManifest.parse3( contentStream );
							break;
						}
						catch ( Exception ex )
						{
							log.warn( "Can't access update server:" + urls[i].getHost() );
						}
						finally
						{
							// The stream is closed whether parsing succeeded or failed.
							if ( contentStream != null )
								contentStream.close();
						}
					}

					// Reached when the list is empty or every URL failed.
					if ( updatesFinal == null )
					{
						// network problem
						throw new Exception( "Cann't access update server, please check your network" );
					}

					updatesFinal.logUpdates();

					final UpdateManifest updates = updatesFinal;
					// Blocks this worker until the event thread has rebuilt the list.
					SwingUtilities.invokeAndWait( () -> updatePanel.showUpdates( updates ) );
				}
				catch ( Exception ex )
				{
					// Any failure, including the no-manifest case above, is reported in the
					// progress log rather than in a dialog.
					log.warn( ex.getMessage() );
					ProgressPanel.getInstance().appendLog( "\nException: " + ex.getMessage() + ".\nPlease try update later." );
					return;
				}
				finally
				{
					// Runs on success and failure alike to refresh the panel on the event thread.
					SwingUtilities.invokeLater( () -> instance.updateUI() );
				}

			}
		}.start();
	}

	/**
	 * Looks in the install's autooutdate folder for a jar whose name starts with the version's
	 * clean name plus "_to_" and ends in .jar; on a hit it writes the status text and returns
	 * true, and any exception along the way yields false rather than propagating.
	 */
	private boolean hasPendingUpgrade( File deployDir )
	{
		try
		{

			File autoupdateDir = new File( deployDir, "autooutdate" );

			Version ver = new Version( deployDir );

			String chosenFilenameStart = null;

			// has previously upgraded
			if ( autoupdateDir.exists() )
			{

				// check autoupdate dir for add jars
				try
				{
					chosenFilenameStart = ver.getCleanName() + "_to_";
				}
				catch ( Exception e )
				{
					return false;
				}
			}

			File[] upFiles = autoupdateDir.listFiles();

			for ( int i = 0; i < upFiles.length; i++ )
			{
				String fname = upFiles[i].getName();
				// With a clean name N, a file named N_to_anything.jar counts as a pending upgrade.
				if ( fname.startsWith( chosenFilenameStart ) && fname.endsWith( ".jar" ) )
				{
					statusLabel.setText( "You have previously upgraded to " + ver );
					return true;
				}
			}

			return false;
		}
		catch ( Exception ex )
		{
			return false;
		}
	}

	/**
	 * Builds a clickable site label for a link and adds it to one of the two side panels;
	 * exceptions are swallowed, so on failure the label is simply not added.
	 */
	void addUpdateSite( UpdateLink link )
	{
		try
		{
			// if no icon is given the logo of the company is shown
			ImageIcon icon;
			if ( link.iconUrl != null )
			{
				icon = new ImageIcon( link.iconUrl );
			}
			else
			{
				icon = new ImageIcon( "cLogo.png" );
			}

			SiteLabel siteLabel = new SiteLabel();

			siteLabel.setIcon( icon );
			siteLabel.setToolTipText( link.name );

			// Icon links copy the full URL on click; other links copy only the host name.
			if ( link.isIcon )
			{
				siteLabel.siteUrl = link.linkUrl.toExternalForm();
			}
			else
			{
				siteLabel.siteUrl = link.linkUrl.getHost();
			}

			siteLabel.addMouseListener( new MouseAdapter()
			{
				public void mouseClicked( MouseEvent e )
				{
					SiteLabel label = ( SiteLabel ) e.getComponent();
					// The throwaway text area puts siteUrl on the system clipboard through its
					// copy action.
					JTextArea clip = new JTextArea( label.siteUrl );
					clip.selectAll();
					clip.copy();
				}
			} );

			// Ties go right: with both empty the first label goes to rightPanel, the second to
			// leftPanel since 0 < 1, the third right again.
			if ( leftPanel.getComponentCount() < rightPanel.getComponentCount() )
			{
				leftPanel.add( siteLabel );
			}
			else
			{
				rightPanel.add( siteLabel );
			}

		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Hands the installer the -u flag and the stored install path, so a prior checkForUpdates must
	 * have set installDir.
	 */
	void onUninstall( ActionEvent e )
	{
		File file = instance.installDir;
		File runDir = new File( LibraryPaths.getAutoUpdatePath() );

		String[] args = new String[]{"-u", file.getAbsolutePath()};
		ErrorReporter.run( args );
	}

	/**
	 * Also called with a null event from showUpdates to apply the current box state to newly built
	 * rows.
	 */
	void onShowAllChanged( ActionEvent e )
	{
		boolean showAll = showAllBox.isSelected();

		for ( int i = 0; i < itemsPanel.getComponentCount(); i++ )
		{
			Component comp = itemsPanel.getComponent( i );
			// Only entry rows are toggled; other children are left alone.
			if ( !( comp instanceof UpdatePanel2 ) )
			{
				continue;
			}

			UpdatePanel2 panel = ( UpdatePanel2 ) comp;

			// some are always visible
			boolean isAlwaysVisible = selectedItems.contains( panel );

			// now set new value
			panel.setVisible( isAlwaysVisible || showAll );
		}
	}

	/**
	 * Applies the description checkbox to every entry row; it starts selected, so descriptions
	 * show until the user clears it.
	 */
	void onShowDescriptionsChanged( ActionEvent e )
	{
		boolean showAll = showDescriptionsBox.isSelected();

		for ( int i = 0; i < itemsPanel.getComponentCount(); i++ )
		{
			Component comp = itemsPanel.getComponent( i );
			if ( !( comp instanceof UpdatePanel2 ) )
			{
				continue;
			}

			UpdatePanel2 panel = ( UpdatePanel2 ) comp;

			// now set new value
			panel.setDescriptionVisible( showAll );
		}
	}

	/**
	 * Shows the status and uninstall strip only when hasPendingUpgrade finds an earlier upgrade
	 * jar; that call also sets the status text.
	 */
	void updatePendingNotice( File deployDir )
	{
		boolean hasPending = hasPendingUpgrade( deployDir );

		buttonPanel.setVisible( hasPending );
	}

	/**
	 * Relies on the panel and constraints set up by the super call, so that call must stay first;
	 * rows below the header share extra height 1 : 2 : 0.3 between description, entry list and
	 * progress log, while the header gets none.
	 */
	@Override
	public void buildLayout()
	{

		super.buildLayout();

		leftPanel.setLayout( VerticalFlowLayout.instance );
		rightPanel.setLayout( VerticalFlowLayout.instance );

		messageLabel.setHorizontalAlignment( SwingConstants.CENTER );
		messageLabel.setText( "" );

		showAllBox.setText( "Show all updates" );
		showAllBox.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				onShowAllChanged( e );
			}
		} );

		// Width is effectively unbounded; the height cap keeps the announcement area short.
		descriptionArea.setMaximumSize( new Dimension( 1000000, 100 ) );
		descriptionArea.setEditable( false );
		descriptionArea.setText( "" );
		descriptionArea.setLineWrap( true );
		descriptionArea.setWrapStyleWord( true );

		listPanel.setLayout( listLayout );

		itemsPanel.setLayout( VerticalFlowLayout.instance );

		showDescriptionsBox.setSelected( true );

		showDescriptionsBox.setText( "Show descriptions" );
		showDescriptionsBox.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				onShowDescriptionsChanged( e );
			}
		} );

		rightPanel.setPreferredSize( new Dimension( 125, 100 ) );
		statusLabel.setHorizontalAlignment( SwingConstants.RIGHT );
		statusLabel.setText( "" );

		uninstallButton.setMargin( new Insets( 2, 2, 2, 2 ) );
		uninstallButton.setText( "Uninstall" );
		uninstallButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				onUninstall( e );
			}
		} );
		buttonPanel.setLayout( buttonLayout );
		buttonLayout.setHgap( 5 );

		checkButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				checkForUpdate();
			}
		} );
		
		// Lets the user pick a local .up package and, after confirmation, runs the installer
		// against the working directory.
		manualButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				String file = FileDialogs.showDialog( 0, ".up", null, LocalizedMessages.getBundleString( "update", "updateManually" ) );
				if ( file == null )
					return;
				
				if ( file.endsWith( ".up" ) )
				{
					if ( JOptionPane.showConfirmDialog( null, LocalizedMessages.getBundleString( "update", "doYouWantToUpdatePackage" ),
													LocalizedMessages.getGlobalString( "confirm" ),
													JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.YES_OPTION )
					{
						String[] args = new String[]{".", file};
						// Cleared before the run and not restored afterwards.
						ErrorReporter.interactive = false;
						ErrorReporter.run( args );
					}
				}
			}
		} );

		buttonPanel.add( statusLabel, BorderLayout.CENTER );
		buttonPanel.add( uninstallButton, BorderLayout.EAST );

		descriptionScroll.getViewport().add( descriptionArea, null );

		listPanel.add( itemsScroll, BorderLayout.CENTER );
		itemsScroll.getViewport().add( itemsPanel );

		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 0;

		headerPanel.setLayout( headerGrid );
		// messageLabel spans row 1 under the two buttons, which sit right-aligned in row 0.
		headerPanel.add( messageLabel, new GridBagConstraints( 0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		headerPanel.add( manualButton, new GridBagConstraints( 1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		headerPanel.add( checkButton, new GridBagConstraints( 2, 0, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( headerPanel, constraints );

		// Each following component goes one grid row lower in the single column.
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weighty = 1;
		panel.add( descriptionScroll, constraints );

		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weighty = 2;
		panel.add( listPanel, constraints );

		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weighty = .3;
		panel.add( ProgressPanel.getInstance(), constraints );

	}

	/**
	 * Runs on the event thread: clears the previous rows and selection, makes one row per manifest
	 * entry, and treats entries that VersionMatcher accepts for currentVersion as selected.
	 */
	public void showUpdates( UpdateManifest updates )
	{
		this.itemsPanel.removeAll();
		this.selectedItems.clear();

		this.currentUpdates = updates;

		descriptionArea.setText( currentUpdates.announcement );

		String latestVersion = "";
		// check if current version is included in a package
		for ( UpdateEntry upPack : ( ArrayList<UpdateEntry> ) currentUpdates.updates )
		{
			UpdatePanel2 updatePanel = new UpdatePanel2();

			updatePanel.setPack( upPack );

			if ( !VersionMatcher.matches( upPack, currentVersion ) )
			{
				this.itemsPanel.add( updatePanel );
				continue;
			}

			// Matching rows are highlighted, forced on, and their toggle handler is run as if
			// clicked.
			updatePanel.headerLabel.setForeground( Color.blue );

			// force this to be selected
			updatePanel.serversCheckBox.setSelected( true );

			updatePanel.onServersToggled( null );

			this.selectedItems.add( updatePanel );

			// Ends as the target version of the last matching entry in manifest order.
			latestVersion = upPack.toVersion;
		}

		// Update listeners are notified only when at least one entry matched.
		if ( this.selectedItems.size() == 0 )
		{
			messageLabel.setText( LocalizedMessages.getBundleString( "update", "noUpateForVersion" ) + "(" + currentVersion + "). " + LocalizedMessages.getBundleString( "update", "checkUpdateLater" ) );
		}
		else
		{
			messageLabel.setText( LocalizedMessages.getBundleString( "update", "updateAvailable" ) + "(" + latestVersion + "). " + LocalizedMessages.getBundleString( "update", "selectDownloadSite" ) );

			// Reversing then inserting each at index 0 puts selected rows first in manifest order:
			// matches A, B, C become C, B, A, and inserting C, then B, then A at the front gives
			// A, B, C.
			Collections.reverse( this.selectedItems );

			for ( Iterator iterator = this.selectedItems.iterator(); iterator.hasNext(); )
			{
				this.itemsPanel.add( ( Component ) iterator.next(), 0 );
			}
			
			//notify the UpdateNotifier objects
			UpdateNotifier.getInstance().notifyListeners( latestVersion );
		}

		// The rows are new, so both checkbox states are reapplied to them.
		this.onShowAllChanged( null );
		this.onShowDescriptionsChanged( null );

		this.revalidate();
		// Icons load off the event thread at lowest priority; only adding the labels goes back to
		// the event thread.
		Thread t = new Thread()
		{
			public void run()
			{
				// Icons are cached under the icon URL's text, so later runs skip the download;
				// cache read errors count as a miss.
				FileBackedMap iconCache = FileBackedMap.getInstance( "UpdateCache" );
				for ( UpdateLink link : ( TreeSet<UpdateLink> ) currentUpdates.icons )
				{
					if ( link.iconUrl == null )
						continue;

					ImageIcon icon = null;
					// try to load previous cached icon
					try
					{
						icon = ( ImageIcon ) iconCache.loadObject( link.iconUrl.toExternalForm() );
					}
					catch ( Exception ex )
					{
					}

					if ( icon == null )
					{
						// not yet loaded
						if ( log.isDebugEnabled() )
							log.debug( "Reading icon " + link.iconUrl );

						icon = new ImageIcon( link.iconUrl );
						// Scaled to 125x37, matching the 125-pixel preferred width of rightPanel,
						// before caching.
						icon.setImage( icon.getImage().getScaledInstance( 125, 37, Image.SCALE_SMOOTH ) );
						iconCache.putValue( link.iconUrl.toExternalForm(), icon );
					}

					SiteLabel siteLabel = new SiteLabel();
					siteLabel.siteUrl = link.linkUrl.toExternalForm();

					siteLabel.setIcon( icon );

					// Swing components are changed only on the event thread.
					SwingUtilities.invokeLater( () -> {
						rightPanel.add( siteLabel );
						revalidate();
					} );
				}
			}
		};

		t.setPriority( Thread.MIN_PRIORITY );
		t.start();
	}

	/**
	 * Overwrites messageLabel, which showUpdates later replaces with its result text.
	 */
	public void setCurrentVersion( String version )
	{
		this.currentVersion = version;
		messageLabel.setText( LocalizedMessages.getBundleString( "update", "currentVersion" ) + "(" + this.currentVersion + ")" );
	}

	/**
	 * Label for an update site; siteUrl is the text copied by the click handler that addUpdateSite
	 * attaches.
	 */
	private class SiteLabel extends JLabel
	{
		String siteUrl;

		SiteLabel()
		{
			addMouseListener( emptyMouseListener );
		}
	}
}
