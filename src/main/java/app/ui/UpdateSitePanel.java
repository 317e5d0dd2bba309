/*
 * Shows one update site as a host label and a download button; pressing it downloads the site's
 * package on a worker thread and then runs the installer on the install directory taken from
 * UpdatePanel. A static flag shared by every instance lets only one launch proceed at a time, and
 * the Downloader's own idle state is checked too.
 */
package app.ui;

import app.updater.ErrorReporter;
import app.updater.Downloader;

import app.i18n.LocalizedMessages;

import app.update.UpdateLink;

import app.logging.LogConfig;

import com.elviro.common.ThreadUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

public class UpdateSitePanel extends JPanel
{
	private static Logger log = LogConfig.getLogger( UpdateSitePanel.class );

    /**
     * Shared across all panels; set by the winning compareAndSet in onDownload and cleared when
     * the worker ends, even on failure.
     */
    private static final AtomicBoolean downloadLaunching = new AtomicBoolean( false );

    JLabel iconLabel = new JLabel();
    JLabel hostLabel = new JLabel();
    JRadioButton downloadButton = new JRadioButton();
    BorderLayout borderLayout = new BorderLayout();

    UpdateLink updateInfo;

    String iconUrl;
    String urlText;

    public UpdateSitePanel()
    {
        try
        {
            initComponents();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    private void initComponents() throws Exception
    {
        downloadButton.setText( LocalizedMessages.getBundleString( "update", "downloadAndUpgrade" ) );
        downloadButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                onDownload( e );
            }
        } );

        this.setLayout( borderLayout );
        iconLabel.setPreferredSize(new Dimension(60, 20));
        this.add( hostLabel, BorderLayout.CENTER );
        this.add( downloadButton, BorderLayout.EAST );
    }

    /**
     * Stores the link that onDownload later hands to Downloader, and shows its host upper-cased.
     */
    public void setUpdate( UpdateLink info )
    {
        // store
        updateInfo = info;

        urlText = updateInfo.linkUrl.toExternalForm();
        if ( urlText.length() > 168 )
        {
            String shortText = urlText.substring( 0, 168 ) + "..";
        }

        iconUrl = info.linkUrl.getHost();
        hostLabel.setText( "        " + iconUrl.toUpperCase() );

        // do clicky
        iconLabel.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
            }
        } );
        hostLabel.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
            }
        } );

    }

    void onDownload( ActionEvent e )
    {
        // If Downloader is busy the flag is not touched, by short-circuit evaluation; otherwise
        // only one caller's compareAndSet flips it from false to true.
        if ( !Downloader.isIdle() || !downloadLaunching.compareAndSet( false, true ) )
        {
            if ( Downloader.current() != null )
            {
                Downloader.current().showMessage( LocalizedMessages.getBundleString( "update", "downloadInProgress" ) );
            }
            return;
        }

        new Thread()
        {
            public void run()
            {
                try
                {
                // init downloader
                Downloader downloader = new Downloader( updateInfo );
                downloader.setProgressPanel( ProgressPanel.getInstance() );
                downloader.start();

                File target = UpdatePanel.getInstance().installDir;

                int count = 0;
                // Polls every 50 ms; after 1000 polls, roughly 50 seconds, a slow-download warning
                // is logged and the counter restarts.
                while ( !downloader.isFinished() )
                {
                    ThreadUtils.sleep( 50 );
                    count++;

                    if ( count > 1000 )
                    {
                        log.warn( "The download progress is too slow.Please check your network." );
                        count = 0;
                    }
                }

                // The installer receives the install directory first and the downloaded file
                // second.
                File toFile = downloader.getTargetFile();

                // download has finished
                // call the auto-update installer
                String[] args = new String[]{target.getAbsolutePath(), toFile.getAbsolutePath()};
                ErrorReporter.run( args );
                }
                finally
                {
                    // Cleared in finally so a failed download still allows a new attempt.
                    downloadLaunching.set( false );
                }
            }
        }.start();

    }

    public JRadioButton getDownloadButton()
    {
        return downloadButton;
    }
}
