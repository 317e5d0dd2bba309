/*
 * Shows the details of one VPN peer in a single shared panel and offers actions on it.
 * buildLayout, run once from the private constructor, lays out rows of read-only label and field
 * pairs, and showPeer later fills those fields from the PeerInfo found by name, calling
 * updateNatStatus last to colour the NAT traversal status. The peer being shown is kept in
 * peerInfo, which the share-files and private-chat buttons read when clicked, so showPeer or
 * setPeer must have set it before either button is used. The share button turns the peer's host
 * into an SMB (or, on Mac, SMB or AFP) open command and runs it.
 */
package app.peer;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.viewer.OpenProxy;
import com.elviro.common.ui.viewer.SystemOpener;
import com.elviro.vpn.common.AccessControl;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.type.PeerInfo;

import gui.chat.ChatPanel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nat.NatType;

import org.apache.log4j.Logger;

public class PeerDetailPanel extends BasePanel {
    private static Logger log = LogConfig.getLogger(PeerDetailPanel.class);
    private JTextField loginStatusField = new JTextField();

    private JTextField peerNameField = new JTextField();
    private JTextField vpnIpField = null;
    private JTextField loginField = null;
    private JTextField extraField = null;
    private JTextField protocolField = null;
    private JTextField publicIpField = null;
    private JTextField publicPortField = null;
    private JTextField spareField1 = new JTextField();
    private JTextField spareField2 = new JTextField();
    private JTextField natTypeField = new JTextField();
    private JTextField traverseNatPortField = new JTextField();
    private JTextField traverseNatIpField = new JTextField();
    private JTextField traverseNatStatusField = new JTextField();
    private JTextField versionField = new JTextField();
    private JButton privateChatButton = null;
    private JButton shareFilesButton = null;

    /**
     * Peer currently displayed; stays null until showPeer resolves a name or setPeer is called,
     * and is kept when showPeer gets an empty name, so that call redisplays the last peer.
     */
    private PeerInfo peerInfo = null;
    /**
     * Name last passed to showPeer that resolved to a peer.
     */
    private String peerKey = "";
    private static PeerDetailPanel instance = null;

    /**
     * Lazily creates the single panel on first call; every later call returns the same instance,
     * so each detail dialog from PeerListPanel reuses one set of fields.
     */
    public static PeerDetailPanel getInstance() {
        if (instance == null) {
            instance = new PeerDetailPanel();
        }
        return instance;
    }

    private PeerDetailPanel() {
        buildLayout();
    }

    /**
     * Needs a non-null peerInfo, which showPeer ensures before calling. The NAT type is shown only
     * for client peers, described from the peer's keep-alive value.
     */
    private void updateNatStatus() {
        if (peerInfo.isClient()) {
            natTypeField.setText(NatType.describeNatType(peerInfo.getKeepAlive()));
        } else {
            natTypeField.setText("");
        }

        // When the local side is not a client, the traversal IP, port and status fields are left
        // as they were and only the NAT type is refreshed.
        if (PeerInfo.getLocalInfo().isClient() == false) {
            return;
        }
        Color color = null;
        String status = "";

        if (peerInfo.isClient()) {
            natTypeField.setText(NatType.describeNatType(peerInfo.getKeepAlive()));
        }

        // The local peer and non-client peers have no traversal to report, so IP, port and status
        // are cleared and the status background is reset to the IP field's own colour.
        if (peerInfo.isLocal() || !peerInfo.isClient()) {
            color = traverseNatIpField.getBackground();
            status = "";
            traverseNatPortField.setText("");
            traverseNatIpField.setText("");
            if (!peerInfo.isClient()) {
                natTypeField.setText("");
            }
        } else {
            // A window value of 0 is shown as an empty port field rather than "0".
            if (peerInfo.getWindow() != 0) {
                traverseNatPortField.setText("" + peerInfo.getWindow());
            } else {
                traverseNatPortField.setText("");
            }

            if (peerInfo.getEffectiveAddress() != null) {
                traverseNatIpField.setText(peerInfo.getEffectiveAddress().getHostAddress());
            } else {
                traverseNatIpField.setText("");
            }
            // Type 1 means traversal succeeded (green); -1 gives yellow with a failed or
            // proxy-mode message depending on UDP; any other value is grey only while a UDP peer
            // has a send count of exactly 1, otherwise yellow proxy mode.
            int type = peerInfo.getType();
            if (type == 1) {
                color = Color.GREEN;
                status = LocalizedMessages.getBundleString("vpn", "traverseNATok");
            } else if (type == -1) {
                color = Color.YELLOW;
                if (peerInfo.isUdp()) {
                    status = LocalizedMessages.getBundleString("vpn", "traverseNATFailed");
                } else {
                    status = LocalizedMessages.getBundleString("vpn", "natProxyMode");
                }
                // In both the -1 branch and the fallback branch, a non-local client for which
                // AccessControl.isAllowed returns true has its colour and message replaced by red
                // and the global "deny" string.
                if (peerInfo.isClient() && peerInfo.isLocal() == false
                        && AccessControl.getInstance().isAllowed(peerInfo.getDisplayName())) {
                    color = Color.RED;
                    status = LocalizedMessages.getGlobalString("deny");
                }
            } else {
                color = Color.GRAY;
                if (peerInfo.isUdp() && peerInfo.getSendCount() == 1) {
                    status = LocalizedMessages.getBundleString("vpn", "trytoTraverseNAT");
                } else {
                    color = Color.YELLOW;
                    status = LocalizedMessages.getBundleString("vpn", "natProxyMode");
                }
                if (peerInfo.isClient() && peerInfo.isLocal() == false
                        && AccessControl.getInstance().isAllowed(peerInfo.getDisplayName())) {
                    color = Color.RED;
                    status = LocalizedMessages.getGlobalString("deny");
                }
            }
        }

        traverseNatStatusField.setText(status);
        traverseNatStatusField.setBackground(color);
    }

    /**
     * 
     * @param peerName reference the peer used to show
     */
    public void showPeer(String peerName) {
        PeerInfo clientPeerInfo;
        String status = "";
        clientPeerInfo = PeerInfo.getLocalInfo();

        // The top line reflects the local side, not the selected peer: logged-in name and protocol
        // when ready, otherwise "not logged in" in client mode or the server listen remark.
        if (clientPeerInfo.isReady()) {
            status = LocalizedMessages.getBundleString("vpn", "loginAs") + " \"" + PeerInfo.getLocalInfo().getDisplayName()
                    + "\" " + LocalizedMessages.getBundleString("vpn", "usingProtocol") + " "
                    + clientPeerInfo.getProtocol() + "" + " ";
        } else {
            if (ClientState.getInstance().isClientMode()) {
                status = LocalizedMessages.getBundleString("vpn", "notLogin");
            } else {
                status = LocalizedMessages.getBundleString("vpn", "vpnServerListenOn")
                        + " " + clientPeerInfo.getRemark();
            }
        }
        loginStatusField.setText(status);

        // An empty name keeps the previous peerInfo; a name for which findByName yields null
        // leaves peerInfo null, hides the chat button and returns before any other field is
        // touched.
        if (!peerName.equals("")) {
            peerInfo = PeerInfo.findByName(peerName);
        }
        if (peerInfo == null) {
            getPrivateChatButton().setVisible(false);
            return;
        }

        peerKey = peerName;

        peerNameField.setText(peerInfo.getDisplayName());

        // The netmask is written into loginField, which buildLayout creates but does not place on
        // the panel.
        vpnIpField.setText(peerInfo.getHostname());
        loginField.setText(peerInfo.getNetmask());

        // Client peers show their protocol; other peers show their remark in the same field.
        if (peerInfo.isClient()) {
            protocolField.setText(peerInfo.getProtocol());
        } else {
            protocolField.setText(peerInfo.getRemark());
        }

        // Without a remote host both public fields are cleared; in server mode non-client peers
        // also get an empty port.
        if (peerInfo.getRemoteHost() != null) {
            publicIpField.setText(peerInfo.getRemoteHost());
            publicPortField.setText("" + peerInfo.getPort());

            if (!ClientState.getInstance().isClientMode()) {
                if (!peerInfo.isClient()) {
                    publicPortField.setText("");
                }
            }

        } else {
            publicIpField.setText("");
            publicPortField.setText("");
        }
        // The version row exists only outside client mode (see buildLayout), so the field is only
        // filled then.
        if (ClientState.getInstance().isClientMode() == false) {
            versionField.setText(peerInfo.getComment());
        }

        if (peerInfo.isLocal()) {
            getPrivateChatButton().setVisible(false);
        } else {
            getPrivateChatButton().setVisible(true);
        }

        // Runs last so the NAT fields reflect the peer just stored in peerInfo.
        updateNatStatus();

        if (log.isDebugEnabled()) {
            log.debug("peer os name:" + peerInfo.getTag());
            log.debug("peer os version:" + peerInfo.getRouteTable());
        }
    }

    @Override
    public void buildLayout() {
        // Each row puts a label at gridx 0 and a field at gridx 1 and then moves gridy down;
        // constraints and panel come from BasePanel and are ready after super.buildLayout.
        super.buildLayout();

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());

        buttonPanel.add(getPrivateChatButton());

        // The share button is only created on Linux and Windows, though runShareCommand also
        // handles Unix and Mac when called directly.
        if (PlatformUtils.isLinux() || PlatformUtils.isWindows()) {
            buttonPanel.add(createShareButton());
        }

        constraints.gridx = 0;

        panel.add(new JLabel(LocalizedMessages.getGlobalString("peer")), constraints);
        constraints.gridx++;
        panel.add(peerNameField, constraints);
        peerNameField.setEditable(false);
        // The two increments leave one grid row index with no components before the VPN IP row.
        constraints.gridy++;

        constraints.gridy++;
        constraints.gridx = 0;
        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "vpnIP")), constraints);
        constraints.gridx++;
        panel.add(getVpnIpField(), constraints);

        constraints.gridy++;
        // Called only so loginField exists before showPeer writes to it; the field gets no row.
        getLoginField();
        constraints.gridx = 0;

        panel.add(new JLabel(LocalizedMessages.getGlobalString("protocol")), constraints);
        constraints.gridx++;
        panel.add(getProtocolField(), constraints);
        constraints.gridy++;
        constraints.gridx = 0;

        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "publicIP")), constraints);
        constraints.gridx++;
        panel.add(getPublicIpField(), constraints);
        constraints.gridy++;
        constraints.gridx = 0;

        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "publicPort")), constraints);
        constraints.gridx++;
        panel.add(getPublicPortField(), constraints);

        constraints.gridy++;

        // NAT Type
        constraints.gridx = 0;
        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "natType")), constraints);
        constraints.gridx++;
        panel.add(natTypeField, constraints);
        natTypeField.setEditable(false);

        constraints.gridy++;

        // TraverseNAT status
        constraints.gridx = 0;
        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "traverseNATstatus")), constraints);
        constraints.gridx++;
        panel.add(traverseNatStatusField, constraints);
        traverseNatStatusField.setEditable(false);

        constraints.gridy++;

        // TraverseNAT IP
        constraints.gridx = 0;
        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "traverseNATIP")), constraints);
        constraints.gridx++;
        panel.add(traverseNatIpField, constraints);
        traverseNatIpField.setEditable(false);

        constraints.gridy++;

        // TraverseNAT Port
        constraints.gridx = 0;
        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "traverseNATPort")), constraints);
        constraints.gridx++;
        panel.add(traverseNatPortField, constraints);
        traverseNatPortField.setEditable(false);

        // Added only outside client mode, matching where showPeer fills versionField.
        if (ClientState.getInstance().isClientMode() == false) {
            constraints.gridy++;
            constraints.gridx = 0;
            panel.add(new JLabel(LocalizedMessages.getBundleString("about", "version")),
                constraints);
            constraints.gridx++;
            panel.add(versionField, constraints);
            versionField.setEditable(false);
        }
    }

    /**
     * Each field getter creates its read-only field on first call and returns the same object
     * afterwards, so buildLayout and showPeer work on one instance.
     */
    private JTextField getVpnIpField() {
        if (vpnIpField == null) {
            vpnIpField = new JTextField();
            vpnIpField.setEditable(false);
        }

        return vpnIpField;
    }

    private JTextField getProtocolField() {
        if (protocolField == null) {
            protocolField = new JTextField();
            protocolField.setEditable(false);
        }

        return protocolField;
    }

    private JTextField getLoginField() {
        if (loginField == null) {
            loginField = new JTextField();
            loginField.setEditable(false);
        }

        return loginField;
    }

    private JTextField getExtraField() {
        if (extraField == null) {
            extraField = new JTextField();
            extraField.setEditable(false);
        }

        return extraField;
    }

    private JTextField getPublicIpField() {
        if (publicIpField == null) {
            publicIpField = new JTextField();
            publicIpField.setEditable(false);
        }

        return publicIpField;
    }

    private JTextField getPublicPortField() {
        if (publicPortField == null) {
            publicPortField = new JTextField();
            publicPortField.setEditable(false);
        }

        return publicPortField;
    }

    public PeerInfo getPeer() {
        return peerInfo;
    }

    /**
     * Replaces the shown peer without refreshing the fields; a later showPeer("") displays it.
     */
    public void setPeer(PeerInfo peerInfo) {
        this.peerInfo = peerInfo;
    }

    /**
     * type 0 asks for SMB shares; any other value only matters on Mac, where it opens an AFP
     * location. Needs peerInfo set.
     */
    public void runShareCommand(int type) {
        // Dynamic peers are addressed by their secret key, others by hostname; this string is what
        // goes into the command or the open request.
        String host = peerInfo.isDynamic() ? peerInfo.getSecretKey() : peerInfo
            .getHostname();
        String prepositionCommand = "";
        String postpositionCommand = "";
        String command = null;

        if (log.isDebugEnabled()) {
            log.debug("os name:" + peerInfo.getTag());
            log.debug("os version:" + peerInfo.getRouteTable());
        }

        // Prefix and postfix come from configuration with per-platform defaults; Linux is tested
        // before the general Unix branch, so Linux defaults to nautilus and other Unixes to
        // konqueror.
        if (PlatformUtils.isWindows()) {
            prepositionCommand = ConfigProperties.getStringOrDefault(
                "sambaCommandPrefix",
                "cmd.exe /C start \\\\");
            postpositionCommand = ConfigProperties.getStringOrDefault(
                "sambaCommandPostfix", "");
        } else if (PlatformUtils.isLinux()) {
            prepositionCommand = ConfigProperties.getStringOrDefault(
                "sambaCommandPrefix",
                "nautilus smb://");
            postpositionCommand = ConfigProperties.getStringOrDefault(
                "sambaCommandPostfix", "");
        } else if (PlatformUtils.isUnix()) {
            prepositionCommand = ConfigProperties.getStringOrDefault(
                "sambaCommandPrefix",
                "konqueror smb://");
            postpositionCommand = ConfigProperties.getStringOrDefault(
                "sambaCommandPostfix", "");
        } else if (PlatformUtils.isMac()) {
            // Mac never reaches exec: with an empty prefix it hands the host to OpenProxy when
            // that exists, otherwise to SystemOpener, and then returns.
            if (type == 0) {
                prepositionCommand = ConfigProperties.getStringOrDefault(
                    "sambaCommandPrefix",
                    "");
                postpositionCommand = ConfigProperties.getStringOrDefault(
                    "sambaCommandPostfix", "");

                if (prepositionCommand == null
                    || prepositionCommand.trim().equals("") == true) {
                    if (OpenProxy.isOpenProxyExist()) {
                        OpenProxy.sendOpenRequest(0, host);
                    } else {
                        SystemOpener.openLocation(host, "smb");
                    }
                }
            } else {
                if (OpenProxy.isOpenProxyExist()) {
                    OpenProxy.sendOpenRequest(2, host);
                } else {
                    SystemOpener.openLocation(host, "afp");
                }
            }
            return;
        } else {
            // Platforms outside the four checked do nothing.
            return;
        }

        if (command == null) {
            // Runtime.exec splits the command string on whitespace, so the host must parse as a
            // bare URI host before it is appended; otherwise it is logged and nothing runs.
            if (!isHostAddress(host)) {
                log.error("invalid peer host:" + host);
                return;
            }
            prepositionCommand.replaceAll("--", "");
            postpositionCommand.replaceAll("--", "");
            command = prepositionCommand + host + postpositionCommand;
            if (log.isDebugEnabled()) {
                log.debug("run command:" + command);
            }
            try {
                // The process is started and not waited for; a failure to start is only logged.
                Runtime.getRuntime().exec(command);
            } catch (IOException ex) {
                log.error(ex, ex);
            }
        }
    }

    private static boolean isHostAddress(String host) {
        if (host == null || host.length() == 0) {
            return false;
        }
        try {
            URI uri = new URI("smb", null, host, -1, null, null, null);
            String parsed = uri.getHost();
            return host.equals(parsed) || ("[" + host + "]").equals(parsed);
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    /**
     * Builds a new button on each call and stores it in shareFilesButton; a click runs
     * runShareCommand(0), the SMB path.
     */
    public JButton createShareButton() {
        shareFilesButton = new JButton(LocalizedMessages.getBundleString("vpn", "viewShareFiles"));
        shareFilesButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                runShareCommand(0);
            }
        });

        return shareFilesButton;
    }

    /**
     * Opens the chat window for peerInfo, skipping peers without a display name and the local peer
     * itself.
     */
    public void openPrivateChat() {
        String peerName = peerInfo.getDisplayName();

        if (peerName == null || peerName.equals("")) {
            return;
        }
        PeerInfo localPeer = PeerInfo.getLocalInfo();

        if (localPeer.equals(peerInfo)) {
            return;
        }
        // The chat key is "peer;local", e.g. "bob;alice" when viewing bob while logged in as
        // alice.
        ChatPanel.getOrCreateChat(peerName + ";" + localPeer.getDisplayName()).getFrame().setVisible(true);
    }

    /**
     * Created once with its listener, so buildLayout and showPeer toggle visibility on the same
     * button.
     */
    public JButton getPrivateChatButton() {
        if (privateChatButton == null) {
            privateChatButton = new JButton(LocalizedMessages.getBundleString("vpn", "privateChat"));
            privateChatButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    openPrivateChat();
                }
            });
        }

        return privateChatButton;
    }
}
