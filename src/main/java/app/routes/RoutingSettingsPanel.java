/*
 * Singleton apply panel for routing options: NAT server and NAT interface on Linux and macOS, IP
 * routing on every platform, plus the embedded client route table. Route edits pass a formatted
 * route string through setClientRoute. onOk writes that string, the NAT choice and the router flag
 * to ConfigProperties, then calls RouteManager.applyNetworkConfig, unless NAT is on with a blank
 * interface. refresh reloads the controls and the route string from configuration and ClientState,
 * discarding unapplied changes.
 */
package app.routes;

import app.i18n.LocalizedMessages;
import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.TunTap;
import com.elviro.vpn.gui.MainFrame;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import route.RouteEntry;
import route.RouteManager;

public class RoutingSettingsPanel extends OkCancelPanel {
    private static Logger logger = LogConfig.getLogger(RoutingSettingsPanel.class);
    private static RoutingSettingsPanel instance =null;
    private   JCheckBox natCheckBox = new JCheckBox();
    private   JTextField natInterfaceField  = new JTextField();
    private   JCheckBox routerCheckBox = new JCheckBox();
    /**
     * Pending route text, written to the clientRoute property only in onOk.
     */
    private String clientRoute = "";
    
    public static RoutingSettingsPanel getInstance() {
        if( instance == null ) {
            instance = new RoutingSettingsPanel();
        }
        return instance;
    }
	private RoutingSettingsPanel() {
		super();
		buildLayout();
        // There is no cancel and OK acts as an apply button. refresh runs last so the controls
        // start from the saved settings.
        cancelButton.setVisible(false);
        okButton.setText(LocalizedMessages.getGlobalString("apply"));
		refresh();
	}

    @Override
    public void buildLayout() {
        position = "North";
        super.buildLayout();
        constraints.fill = GridBagConstraints.BOTH;
        // The NAT rows exist only on Linux and macOS, matching onOk, which handles NAT only on
        // those platforms.
        if( PlatformUtils.isLinux() || PlatformUtils.isMac() ) {
            constraints.gridx = 0;
            constraints.gridy++;
            panel.add(new JLabel(LocalizedMessages.getBundleString("vpn","actAsNatServer") ),
                      constraints);
            constraints.gridx++;
            panel.add(natCheckBox,constraints);

            constraints.gridx = 0;
            constraints.gridy++;
            panel.add(new JLabel(LocalizedMessages.getBundleString("vpn","natInterface"  )),
                      constraints);
            constraints.gridx++;
            panel.add(natInterfaceField, constraints);
        }
        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn","actAsGateway") ),
                  constraints);
        constraints.gridx++;
        panel.add(routerCheckBox,constraints);
        
        constraints.gridx = 0;
        constraints.gridy++;
        // The heading and the route table below it span both columns; weighty 1 gives the table
        // the extra vertical space.
        constraints.gridwidth = 2;
        panel.add(new JLabel("-------------------" + LocalizedMessages.getBundleString("vpn","clientRouteTable")
                             + "------------------------------"), constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weighty = 1;
        panel.add(RouteTablePanel.getInstance(),constraints);

        // Ticking NAT also ticks the router box and enables the interface field. Unticking NAT
        // only disables the field and leaves the router box as it is.
        natCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                if(( (JCheckBox) ev.getSource()).isSelected() ) {
                    natInterfaceField.setEnabled(true);
                    routerCheckBox.setSelected(true);
                }
                else {
                    natInterfaceField.setEnabled(false);
                }
            }
        });
       
    }
    public void setClientRoute(String clientRoute) {
    	this.clientRoute = clientRoute;
    }
    @Override
    public void refresh() {
    	// Rebuilding from ClientState drops any string passed to setClientRoute since the last
    	// apply.
    	clientRoute = RouteEntry.formatRoutes(ClientState.getInstance().getClientRoutes());
    	
        routerCheckBox.setSelected(ConfigProperties.getBoolean("enableIPRouter",false));
        // NAT is set after the router box. So when enableNAT is true and the box changes to
        // selected, the listener ticks the router box even if enableIPRouter is false.
        natCheckBox.setSelected(ConfigProperties.getBoolean("enableNAT",false));
        this.natInterfaceField.setText(ConfigProperties.getStringOrDefault("natInterface","").trim());
        if( natCheckBox.isSelected() ) {
            natInterfaceField.setEnabled(true);
        }
        else {
            natInterfaceField.setEnabled(false);
        }
    }
    
    /**
     * Fills the NAT interface field only when it is blank. A saved natInterface value wins,
     * otherwise the TunTap connection name is used. With no connection name, it falls back to the
     * saved value or an empty string and logs a warning. A non-blank field is left unchanged.
     */
    public void updateNatInterface() {
        // Fill in the NAT interface automatically when the field is empty
        if ( natInterfaceField != null && natInterfaceField.getText().trim().length() <=0 )
        {
            String defaultName = TunTap.getInstance().getConnectionName();
            if( null != defaultName && ! defaultName.trim().equals("")) {
            	String oldName = ConfigProperties.getString("natInterface");
            	if (null != oldName && ! oldName.trim().equals("")) {
            		natInterfaceField.setText(oldName.trim());
            	}
            	else {
            		natInterfaceField.setText(defaultName.trim());
            	}
            }
            else {
            	String oldName = ConfigProperties.getStringOrDefault("natInterface","").trim();
                natInterfaceField.setText(oldName);
                logger.warn("Can't get default NAT interface name.");
            }
        }
        else {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Update NAT Interface failed");
        	}
        }
    }
    
    
    @Override
    protected void onOk() {
    	// The route string is saved first, so it is kept even when the NAT check below returns
    	// early.
    	ConfigProperties.setString("clientRoute",clientRoute);
        if( PlatformUtils.isLinux() || PlatformUtils.isMac() ) {
            if(natCheckBox.isSelected()) {
                String name = natInterfaceField.getText().trim();
                // NAT with a blank interface aborts the apply: the router flag is not written and
                // applyNetworkConfig is not called.
                if( name.equals("")) {
                    JOptionPane.showMessageDialog(MainFrame.getInstance(),LocalizedMessages.getBundleString("vpn","setNATInterfaceFirst") ,LocalizedMessages.getGlobalString("warning") , JOptionPane.WARNING_MESSAGE);
                    return;
                }
                ConfigProperties.setString("enableNAT", "true");
                ConfigProperties.setString("natInterface",name);
            }
            else {
                ConfigProperties.setString("enableNAT", "false");
            }
        }
        try {
            if(  routerCheckBox.isSelected() ) {
                boolean shouldReboot = false;
                // The reboot notice appears only on Windows, and only when routing was off in the
                // saved config and is now being switched on.
                if( PlatformUtils.isWindows() &&
                    ! ConfigProperties.getBoolean("enableIPRouter",false) )
                {
                    shouldReboot = true;
                }
                ConfigProperties.setString("enableIPRouter", "true");
                if( shouldReboot ) {
                    JOptionPane.showMessageDialog(MainFrame.getInstance(),
                            LocalizedMessages.getGlobalString("needToReboot"),
                            LocalizedMessages.getGlobalString("message"),JOptionPane.INFORMATION_MESSAGE);
                }
            }
            else
            {
                ConfigProperties.setString("enableIPRouter", "false");
            }
        }
        catch (Exception ex) {
            // Errors while saving the router flag are logged, and the network config is still
            // applied.
            logger.error(ex,ex);
        }
        RouteManager.applyNetworkConfig();
    }

}
