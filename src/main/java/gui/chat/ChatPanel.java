/*
 * Chat windows, one per peer set, that are found by an order-insensitive match on a
 * semicolon-separated target such as "alice;bob", or "*" for public chat. getOrCreateChat keeps
 * each panel in a shared static list. Each panel registers itself with ChatManager, so incoming
 * messages arrive at onMessage. A panel shows the message if its peers match; otherwise it may
 * open a new, minimized panel. Typed text is sent on Enter and echoed locally through the same
 * onMessage path. For private chats, a picker dialog can add peers, which extends the target and
 * re-sorts the peer list.
 */
package gui.chat;

import app.i18n.LocalizedMessages;

import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.ClosableDialog;
import com.elviro.common.ui.ConsolePanel;
import com.elviro.common.ui.DocumentFactory;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.MainFrame;
import com.elviro.vpn.gui.ToolbarIcons;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import chat.ChatManager;
import chat.MessageListener;

public class ChatPanel extends BasePanel implements MessageListener
{
    private JTextArea messageArea = new JTextArea();

    private ConsolePanel messagePanel = new ConsolePanel();
    private JSplitPane splitPane = new JSplitPane();
    /**
     * Shared registry of every panel built through getOrCreateChat; both lookups scan it in order.
     */
    private static Vector instances = new Vector();
    private String target = "";
    /**
     * Sorted copy of the target's parts, set in updatePeerList and compared by matchesPeers and
     * hasPeer.
     */
    private String[] peers = null;
    private ControlledFrame frame = null;
    private JButton addPeerButton = null;
    private long lastActivity = 0;
    private boolean loaded = false;

    /**
     * These two flags are static, so every constructor call reloads both from configuration for
     * all panels.
     */
    public static boolean flashPublicWindow = false;
    public static boolean flashPrivateWindow = true;

    /**
     * Returns the first registered panel whose peer set equals the target's, regardless of order,
     * or null if there is none.
     */
    public static ChatPanel findChat(String target)
    {
        int sz = instances.size();

        for (int i = 0; i < sz; ++i)
        {
            ChatPanel panel = (ChatPanel) instances.elementAt(i);

            if (panel.matchesPeers(target))
            {
                return panel;
            }
        }
        return null;
    }

    /**
     * Same scan as findChat, but on a miss it builds a new panel and registers it, so later
     * lookups for the same peer set reuse it.
     */
    public static ChatPanel getOrCreateChat(String target)
    {
        int sz = instances.size();

        for (int i = 0; i < sz; ++i)
        {
            ChatPanel panel = (ChatPanel) instances.elementAt(i);

            if (panel.matchesPeers(target))
            {
                return panel;
            }
        }

        ChatPanel panel = new ChatPanel(target);
        instances.addElement(panel);
        return panel;
    }

    /**
     * Returns false, so onMessage re-shows a private frame only when it is hidden.
     */
    public boolean isAlwaysRestore()
    {
        return false;
    }

    /**
     * Compares exact strings against the current peer array. This is how the picker skips peers
     * already in the chat.
     */
    public boolean hasPeer(String peer)
    {
        for (int i = 0; i < peers.length; ++i)
        {
            if (peers[i].equals(peer))
            {
                return true;
            }
        }
        return false;
    }

    protected void updatePeerList()
    {
        // The target is split on ';' and sorted so that Arrays.equals in matchesPeers ignores
        // order. This step also retitles the frame, so the frame must exist first.
        peers = target.split(";");
        Arrays.sort(peers);
        frame.setTitle(LocalizedMessages.getBundleString("vpn", "chat") + ": " + target);
    }

    public boolean matchesPeers(String target)
    {
        // Example: the target "bob;alice" sorts to [alice, bob] and matches a panel whose peers
        // are [alice, bob]. "*" becomes [*] and matches only the public panel.
        String[] peerArray = target.split(";");
        Arrays.sort(peerArray);
        return Arrays.equals(peers, peerArray);
    }

    private ChatPanel(final String target)
    {
        this.target = target;
        setName(LocalizedMessages.getBundleString("vpn", "chat") + ": " + this.target);
        messageArea.requestFocus();
        // The layout is built before the frame, because the frame takes this panel as its content
        // pane.
        buildLayout();
        ChatManager.getInstance().addListener(this);
        messagePanel.setEditable(false);
        frame = new ControlledFrame(this);
        // Closing only hides the frame, so the panel and its history survive for reuse from the
        // registry.
        frame.setHideOnClose(true);
        frame.pack();
        frame.setSize(640, 480);
        frame.setIconImage(ToolbarIcons.getIcon("chat").getImage());

        // In the public chat, the panel warns that every peer will see the content.
        if (this.target.equals("*"))
        {
            messagePanel.appendColoredLine(LocalizedMessages.getBundleString("vpn", "allPeersWillSeeTheContent"), "red");
        }

        messageArea.setDocument(DocumentFactory.createMaxBytesDocumentCharset(600, "UTF8"));
        flashPublicWindow = ConfigProperties.getBoolean("enableFlashPublicChatWindow", false);
        flashPrivateWindow = ConfigProperties.getBoolean("enableFlashPrivateChatWindow", true);

        // The values just read are written back, which stores the defaults when the keys were
        // absent.
        ConfigProperties.setBoolean("enableFlashPublicChatWindow", flashPublicWindow);
        ConfigProperties.setBoolean("enableFlashPrivateChatWindow", flashPrivateWindow);

        // This must run after the frame is assigned, because updatePeerList sets the frame title.
        updatePeerList();
    }

    /**
     * The message is sent to the whole target, then echoed locally as "name[time]:" followed by
     * the text. The echo uses this panel's own target, so onMessage's match succeeds, and then the
     * input box is cleared.
     */
    public void sendMessage(String trimmed)
    {
        ChatManager.getInstance().warnOffline(target);
        ChatManager.getInstance().sendChatMessage(trimmed, target);
        String myDisplayName = PeerInfo.getLocalInfo().getDisplayName();
        String date = "[" + com.elviro.common.ThreadUtils.formatTime(System.currentTimeMillis(), 3) + "]";
        onMessage(myDisplayName + date + ":\n" + trimmed, target);
        messageArea.setText("");

    }

    @Override
    public void onMessage(String message, String target)
    {
        // A matching message is shown here. For a non-public chat, the frame is first brought up
        // if needed and optionally flashed on Windows.
        if (matchesPeers(target))
        {
            // set the private chat window
            if (!target.equals("*"))
            {               
                if (getFrame().isMinimized())
                {
                    getFrame().setVisible(true);
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("Iconfied");
                    }
                }
                else if (getFrame().isFocused() && getFrame().isShowing())
                {
                    getFrame().setVisible(true);
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("Focused,Showing");
                    }
                }
                else
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("v:" + getFrame().isVisible());
                    }
                    // A hidden frame is iconified and then shown, so it appears minimized instead
                    // of taking the foreground.
                    if (!getFrame().isVisible() || isAlwaysRestore())
                    {
                        // 最小化窗口
                        getFrame().setState(Frame.ICONIFIED);
                        // 重新打开，同时将前台激活
                        getFrame().setVisible(true);
                    }
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("f:" + getFrame().isFocused());
                        LOG.debug("s:" + getFrame().isShowing());
                    }
                }
                if (com.elviro.common.PlatformUtils.isWindows())
                {
                    try
                    {
                        if (flashPrivateWindow)
                        {
                            WindowsTrayIcon.flashWindow(getFrame());
                        }
                    }
                    catch (TrayIconException ex)
                    {
                        LOG.warn("flash window error!");
                    }
                }
            }
            else if (com.elviro.common.PlatformUtils.isWindows())
            {
                try
                {
                    // Public messages flash the main application window instead of this chat
                    // frame.
                    if (flashPublicWindow)
                    {
                        WindowsTrayIcon.flashWindow(MainFrame.instance);
                    }
                }
                catch (TrayIconException ex)
                {
                    LOG.warn("flash window error!");
                }
            }
            messagePanel.appendLine(message);
        }
        else
        {
            // A message for another peer set opens a new panel only when none matches. The new
            // panel starts iconified and receives the message by calling onMessage itself, where
            // its own match succeeds.
            ChatPanel cp = findChat(target);
            if (cp == null)
            {
                cp = getOrCreateChat(target);
                cp.getFrame().setState(Frame.ICONIFIED);
                cp.onMessage(message, target);
            }
        }
    }

    @Override
    public void buildLayout()
    {
        super.buildLayout();
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);

        JScrollPane scrollPane = new JScrollPane(messageArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Add (Message,Write) panel to a split panel
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        scrollPane.setPreferredSize(new Dimension(300, 50));
        // Set Layout on the split panel
        splitPane.setOneTouchExpandable(true);
        splitPane.setLeftComponent(messagePanel);
        splitPane.setRightComponent(scrollPane);
        splitPane.setDividerSize(8);

        splitPane.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                // The divider is set by total height, leaving more room to the history on tall
                // windows. For example, a height of 700 uses 0.9, which leaves about 70 pixels for
                // the input box.
                if (splitPane.getHeight() > 800)
                {
                    splitPane.setDividerLocation(0.95);
                }
                else if (splitPane.getHeight() > 640)
                {
                    splitPane.setDividerLocation(0.9);
                }
                else
                {
                    splitPane.setDividerLocation(0.8);
                }

            }

        });

        // Set listener to text area for message send event

        messageArea.addKeyListener(new KeyListener()
        {
            public void handleKey(KeyEvent evt)
            {
                // keyTyped events carry VK_UNDEFINED as their key code, so in practice only
                // keyPressed triggers a send.
                if (evt.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // In client mode, sending is refused while the local peer is not ready, and a
                    // red notice is shown instead.
                    if (ClientState.getInstance().isClientMode() && !PeerInfo.getLocalInfo().isReady())
                    {
                        messagePanel.appendColoredLine(LocalizedMessages.getBundleString("vpn", "notLogin"), "red");
                        return;
                    }
                    String trimmed = messageArea.getText().trim();

                    if (!trimmed.equals(""))
                    {
                        sendMessage(trimmed);
                        // The event is consumed only when a message was sent, which keeps the text
                        // area from inserting a line break. Blank input is ignored, and then Enter
                        // acts normally.
                        evt.consume();
                    }
                }
            }

            @Override
            public void keyPressed(KeyEvent evt)
            {
                handleKey(evt);
            }

            @Override
            public void keyReleased(KeyEvent evt)
            {
            }

            @Override
            public void keyTyped(KeyEvent evt)
            {
                handleKey(evt);
            }
        });

        addPeerButton = new JButton(LocalizedMessages.getBundleString("vpn", "addChatPeer"));

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1.0f;
        panel.add(splitPane, constraints);
        final ChatPanel chatPanel = this;
        // Only private chats get the add-peer button; the public "*" chat has a single fixed
        // target.
        if (!target.equals("*"))
        {
            addPeerButton.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent evt)
                {
                    BasePanel pickPanel = new PeerPickerPanel();
                    pickPanel.buildLayout();
                    JDialog dialog = new ClosableDialog(pickPanel, com.elviro.common.ThreadUtils.getParentFrame((JPanel) chatPanel));
                    dialog.pack();
                    dialog.setVisible(true);
                }
            });
            constraints.gridy++;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weighty = 0.0f;
            panel.add(addPeerButton, constraints);
        }
    }

    /**
     * Dialog content for choosing one more peer for this chat. It reads and changes the enclosing
     * panel's target and peers.
     */
    private class PeerPickerPanel extends OkCancelPanel
    {

        private JComboBox peerCombo = new JComboBox();
        private boolean peerAdded = false;

        public PeerPickerPanel()
        {
            refreshPeers();
        }

        private synchronized void refreshPeers()
        {

            // The list omits null, removed and local peers, and any peer whose display name is
            // already in this chat. The selection is left empty.
            peerCombo.removeAllItems();
            PeerInfo peers[] = PeerInfo.getPeers();
            for (int i = 0; i < peers.length; ++i)
            {
                PeerInfo peerInfo = peers[i];
                if (peerInfo == null || peerInfo.isRemoved() || peerInfo.isLocal())
                {
                    continue;
                }
                if (hasPeer(peerInfo.getDisplayName()))
                {
                    continue;
                }

                peerCombo.addItem(peerInfo);
            }
            peerCombo.setSelectedIndex(-1);
        }

        @Override
        public void buildLayout()
        {
            super.buildLayout();

            panel.add(new JLabel(LocalizedMessages.getGlobalString("peer")), constraints);
            ++constraints.gridx;
            panel.add(peerCombo, constraints);
        }

        public boolean isPeerAdded()
        {
            return peerAdded;
        }

        public void setPeerAdded(boolean peerAdded)
        {
            this.peerAdded = peerAdded;
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            super.actionPerformed(evt);
            try
            {
                // On OK, the selected name is appended to the target only if it is not already a
                // member and PeerInfo can find it. For example, "alice" becomes "alice;bob". The
                // list is then refreshed so that the added peer drops out.
                if (actionCommand.equals("ok"))
                {
                    String peerName = peerCombo.getSelectedItem().toString().trim();
                    if (!peerName.equals(""))
                    {
                        if (!hasPeer(peerName))
                        {
                            PeerInfo peer = PeerInfo.findByName(peerName);
                            if (peer != null)
                            {
                                target += ";" + peerCombo.getSelectedItem().toString().trim();
                                updatePeerList();
                            }
                        }
                    }
                    refreshPeers();
                }
            }
            catch (Exception ex)
            {
                LOG.error(ex, ex);
            }
        }
    }

    /**
     * Frame created in the constructor; onMessage and the minimize-on-open logic use it.
     */
    public ControlledFrame getFrame()
    {
        return frame;
    }
}
