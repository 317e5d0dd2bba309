/*
 * JFrame whose window-closing behaviour is set by three flags. With hide-on-close set, closing
 * only hides the window and skips the normal handling. Otherwise the default close runs first,
 * then the content is cleared unless it is kept, and the JVM exits if exit-on-close is set.
 * dispose applies the same hide and clear rules. A static Frame slot is also kept for shared
 * access, separate from any instance.
 */
package gui.chat;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ControlledFrame extends JFrame
{

    private boolean exitOnClose = false;
    private boolean keepContentOnClose = false;
    private boolean hideOnClose = false;
    
    /**
     * Static slot shared by all callers; it is set and read only through setFrame and getFrame.
     */
    private static Frame frame = null;

    @Override
    protected void processWindowEvent(WindowEvent evt)
    {
        if(hideOnClose)
        {
            // Returning before super means window listeners and the default close operation never
            // see this closing event.
            if(evt.getID()==WindowEvent.WINDOW_CLOSING)
            {
                super.setVisible(false);
                return;
            }
        }
        super.processWindowEvent(evt);
        if (evt.getID() == WindowEvent.WINDOW_CLOSING)
        {
            // Runs after the default close handling; the content pane is emptied and the root
            // pane removed unless keepContentOnClose is set.
            if (!keepContentOnClose)
            {
                getContentPane().removeAll();
                // This also removes the root pane itself, so the frame is not meant to be shown
                // with this content again.
                removeAll();
            }
            if (exitOnClose)
            {
                System.exit(0);
            }
        }
    }

    public ControlledFrame(JPanel content)
    {
        // The panel's name becomes the window title, so a name set before construction is shown.
        setTitle(content.getName());
        setContentPane(content);
    }

    @Override
    public void setVisible(boolean b)
    {
        super.setVisible(b);
    }

    @Override
    public void dispose()
    {
        if(hideOnClose)
        {
            super.setVisible(false);
        }
        if (!keepContentOnClose)
        {
            getContentPane().removeAll();
        }

        super.dispose();
    }

    public boolean isKeepContentOnClose()
    {
        return keepContentOnClose;
    }

    public boolean isExitOnClose()
    {
        return exitOnClose;
    }

    public void setKeepContentOnClose(boolean keepContentOnClose)
    {
        this.keepContentOnClose = keepContentOnClose;
    }

    public void setExitOnClose(boolean exitOnClose)
    {
        this.exitOnClose = exitOnClose;
    }

    public static Frame getFrame()
    {
        return frame;
    }

    public static void setFrame(Frame frame)
    {
        ControlledFrame.frame = frame;
    }

    public boolean isHideOnClose()
    {
        return hideOnClose;
    }

    public void setHideOnClose(boolean hideOnClose)
    {
        this.hideOnClose = hideOnClose;
    }

    public boolean isMinimized()
    {
        // True only when the frame state is exactly ICONIFIED.
        return  Frame.ICONIFIED == this.getState();
    }
}
