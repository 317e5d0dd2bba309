/*
 * Applies routes, IP forwarding and NAT to the host operating system, either by building shell
 * commands for the current platform or by writing the Windows registry, with the platform picked
 * through PlatformUtils checks. Route commands first pass hasValidAddresses, and isNetworkRoute
 * chooses between -net and -host forms. restoreRoutes and deleteAllRoutes walk the route list held
 * by ClientState, adding or deleting each entry, and restoreRoutes may append an extra host route
 * to that list, which a later deleteAllRoutes then removes. applyNetworkConfig reads the
 * enableNAT, enableIPRouter and natInterface settings from ConfigProperties. The registry handle
 * is opened lazily by the first Windows forwarding call and shared after that.
 */
package route;

import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import app.util.ProcessRunner;

import com.elviro.common.PlatformUtils;
import com.elviro.common.nativetool.windows.RegistryException;
import com.elviro.common.nativetool.windows.RegistryOperator;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.TunTap;
import com.elviro.vpn.common.type.PeerInfo;

import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RouteManager {
	private static Logger logger = LogConfig.getLogger(RouteManager.class);
	private static final String TCPIP_PARAMS_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters";
	/**
	 * Created on first use by isIpForwardEnabled or setIpForwarding and reused by later calls;
	 * because it is public, a handle set from outside is used as is.
	 */
	public static RegistryOperator registryOperator = null;
	private static final Pattern COMMAND_ARGUMENT = Pattern.compile("[A-Za-z0-9.:%/_][A-Za-z0-9.:%/_-]*");

	private static boolean isValidArgument(String value) {
		// Null and empty values pass, so a missing field does not by itself stop a route command
		// from being built.
		return value == null || value.length() == 0 || COMMAND_ARGUMENT.matcher(value).matches();
	}

	private static boolean hasValidAddresses(RouteEntry route) {
		return isValidArgument(route.getNetwork()) && isValidArgument(route.getNetmask()) && isValidArgument(route.getGateway());
	}

	private static boolean isNetworkRoute(RouteEntry route) {
		String netmask = route.getNetmask();
		if (netmask == null || netmask.length() == 0)
			return route.getNetwork().endsWith("0");
		return !netmask.equals("255.255.255.255");
	}

	public static boolean isIpForwardEnabled() throws Exception {
		boolean isForward = false;
		if (PlatformUtils.isMac() || PlatformUtils.isBsd()) {
			String res = ProcessRunner.executeCommand("sysctl net.inet.ip.forwarding", true, true);
			// Forwarding counts as on only when the trimmed output holds no '0' character, so
			// "net.inet.ip.forwarding: 1" reads as on and "...: 0" as off.
			if ((res != null) && (res.trim().indexOf("0") < 0)) {
				isForward = true;
			}
		}
		else if (PlatformUtils.isLinux()) {
			String res = ProcessRunner.execute("cat /proc/sys/net/ipv4/ip_forward", true);
			if ((res != null) && (res.trim().indexOf("0") < 0)) {
				isForward = true;
			}
		}
		else if (PlatformUtils.isWindows()) {
			try {
				if (registryOperator == null)
					registryOperator = new RegistryOperator("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters", true);
			}
			catch (RegistryException re) {
				logger.error("Open windows register error!" + re.getLocalizedMessage());
				throw re;
			}
			// A missing IPEnableRouter value reads as 0, and any nonzero value counts as enabled;
			// platforms without a branch here return false.
			int value = registryOperator.load("IPEnableRouter", 0);
			if (value == 0)
				isForward = false;
			else
				isForward = true;
		}
		return isForward;
	}

	public static void setIpForwarding(boolean isForward) throws Exception {
		if (PlatformUtils.isMac() || PlatformUtils.isBsd()) {
			if (isForward)
				ProcessRunner.execute("sysctl -w net.inet.ip.forwarding=1", true);
			else
				ProcessRunner.execute("sysctl -w net.inet.ip.forwarding=0", true);
		}
		else if (PlatformUtils.isLinux()) {
			if (isForward)
				ProcessRunner.execute("sysctl -w net.ipv4.ip_forward=1", true);
			else
				ProcessRunner.execute("sysctl -w net.ipv4.ip_forward=0", true);
		}
		else if (PlatformUtils.isSolaris()) {
			if (isForward)
				ProcessRunner.execute("ndd -set /dev/ip ip_forwarding 1 ", true);
			else
				ProcessRunner.execute("ndd -set /dev/ip ip_forwarding 0 ", true);
		}
		else if (PlatformUtils.isWindows()) {
			try {
				if (registryOperator == null)
					registryOperator = new RegistryOperator("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters", true);
			}
			catch (RegistryException re) {
				logger.error("Open windows register error!" + re.getLocalizedMessage());
				throw re;
			}
			if (isForward)
				registryOperator.save("IPEnableRouter", 1);
			else
				registryOperator.save("IPEnableRouter", 0);
		}
		else {
			// Unsupported platforms only get a warning and nothing is changed.
			logger.warn("Cann't support this platform's route configuration");
		}
	}

	public static void setNat(String natInterface, boolean enable) {
		if (PlatformUtils.isMac() || PlatformUtils.isBsd()) {
			if (enable) {
				if (!isValidArgument(natInterface)) {
					logger.warn("Invalid NAT interface name, NAT configuration skipped");
					return;
				}
				// natd is started on the interface, then "ipfw -f flush" clears all existing
				// firewall rules without a prompt before the divert rule sends all traffic through
				// that interface to natd.
				ProcessRunner.executeCommand("natd -interface " + natInterface, true, true);
				ProcessRunner.executeCommand("ipfw -f flush", true, true);
				ProcessRunner.executeCommand("ipfw add divert natd all from any to any via " + natInterface, true, true);
			}
			else {
				// Disabling kills every natd process, whatever interface it was started on.
				ProcessRunner.executeCommand("killall natd ", true, true);
			}
		} else
			logger.warn("Cann't support this platform's NAT configuration");
	}

	public static void addRoute(RouteEntry route) {
		// Always uses add mode; only applyRoute callers can request change mode.
		applyRoute(route, false);
	}

	public static void setDefaultRoute(RouteEntry route) {
		if (!hasValidAddresses(route)) {
			logger.warn("Invalid route address fields, route skipped");
			return;
		}
		String cmd = "netsh interface ip set route 0.0.0.0/0 \"" + TunTap.getInstance().getDefaultGatewayAdapterIndex() + "\" " + route.getGateway() + "  metric=" + route.getMetric();
		ProcessRunner.executeCommand(cmd, false, false);
	}

	/**
	 * changeMode matters only on Windows, where it selects "route change" instead of "route add".
	 */
	public static void applyRoute(RouteEntry route, boolean changeMode) {
		if (!hasValidAddresses(route)) {
			logger.warn("Invalid route address fields, route skipped");
			return;
		}
		String netFlag = "";
		boolean isHost = false;

		if (isNetworkRoute(route)) {
			netFlag = " -net ";
			isHost = false;
		} else {
			netFlag = " -host ";
			isHost = true;
		}

		String cmd = "";
		if (PlatformUtils.isMac() || PlatformUtils.isBsd()) {
			String network = route.getNetwork();
			if(network.equals("0.0.0.0")){
				network = "0/1";
			}
			cmd = "route -n add " + netFlag + network + " "	+ route.getGateway() + (isHost ? "" : (network.equals("0/1") ? "" : " " + route.getNetmask()));
			if (PlatformUtils.isMac())
				ProcessRunner.executeCommand(cmd, false, false);
			else
				ProcessRunner.executeCommand(cmd, false, false);
		}
		else if (PlatformUtils.isLinux()) {
			cmd = "route -n add " + netFlag + route.getNetwork() + " gw " + route.getGateway() + (isHost ? "" : " netmask " + route.getNetmask());
			if(route.getMetric()!=0){cmd +=" metric "+route.getMetric();}
			ProcessRunner.execute(cmd, false);
		}
		else if (PlatformUtils.isSolaris()) {
			cmd = "route -n add " + netFlag + route.getNetwork() + " " + route.getGateway() + (isHost ? "" : " netmask " + route.getNetmask());
			if(route.getMetric()!=0){cmd +="  "+route.getMetric();}
			ProcessRunner.execute(cmd, false);
		}
		else if (PlatformUtils.isWindows()) {
			cmd = "route " + (changeMode ? " change " : " add ") + route.getNetwork() + " MASK " + route.getNetmask() + " " + route.getGateway();
			if(route.getMetric()!=0){cmd +=" metric "+route.getMetric();}
			// add the gateway adapter index
			if (!route.isOnTunnel()) {
				if(TunTap.getInstance().getAdapterIndex()>0&&TunTap.getInstance().getAdapterIndex()<100){
				    cmd +=" IF "+TunTap.getInstance().getAdapterIndex();
				}
			}else{
				if(TunTap.getInstance().getDefaultGatewayAdapterIndex() >= 0 && TunTap.getInstance().getDefaultGatewayAdapterIndex() <100){
					cmd +=" IF "+TunTap.getInstance().getDefaultGatewayAdapterIndex();
				}
			}
			ProcessRunner.execute(cmd, false);
		}else {
			logger.warn("Cann't support this platform's route configuration");
		}
		// On unsupported platforms cmd is still "" here, so the debug line shows an empty command.
		if (logger.isDebugEnabled()) {
            logger.debug("run route add command:" + cmd);
		}
	}

	public static void deleteRoute(RouteEntry route) {
		if (!hasValidAddresses(route)) {
			logger.warn("Invalid route address fields, route skipped");
			return;
		}
		String netFlag = "";
		boolean isHost = false;

		if (isNetworkRoute(route)) {
			netFlag = " -net ";
			isHost = false;
		} else {
			netFlag = " -host ";
			isHost = true;
		}

		String cmd = "";
		if (PlatformUtils.isMac() || PlatformUtils.isBsd()) {
			// Host routes leave out the netmask, matching the form used by applyRoute.
			cmd = "route -n delete " + netFlag + route.getNetwork() + " " + route.getGateway() + (isHost ? "" : " " + route.getNetmask());
			ProcessRunner.executeCommand(cmd, false, true);
		} else
            if (PlatformUtils.isLinux()) {
                cmd = "route -n del " + netFlag + route.getNetwork() + " gw " + route.getGateway() + (isHost ? "" : " netmask " + route.getNetmask());
                ProcessRunner.execute(cmd, false);
            }
            else
                if (PlatformUtils.isSolaris()) {
                    cmd = "route -n delete " + netFlag + route.getNetwork() + " " + route.getGateway() + (isHost ? "" : " netmask " + route.getNetmask());
                    ProcessRunner.execute(cmd, false);
                }
                else
                    if (PlatformUtils.isWindows()) {
                        // Host routes are deleted by destination and mask alone, while other
                        // routes also name the gateway so that only the matching entry is removed.
                        if(route.getNetmask()!=null&&route.getNetmask().equals("255.255.255.255")){
                            cmd = "route delete " + route.getNetwork() + " MASK " + route.getNetmask()+" ";
                        }else{
                            cmd = "route delete " + route.getNetwork() + " MASK " + route.getNetmask()+" "+route.getGateway();
                        }
                        ProcessRunner.execute(cmd, false);
                    } else {
                            logger.warn("Cann't support this platform's route configuration");
                    }
        if (logger.isDebugEnabled())
			logger.debug("run route delete command:" + cmd);
	}

	public static void restoreRoutes() {
		ClientState clientState = ClientState.getInstance();
		Vector clientRoutes = clientState.getClientRoutes();
		int lengthClientRoutes = clientRoutes.size();

		boolean deleteDefaultRouteMetric = false;
		int tmpDefaultRouteMetric = 0;
		for (int i = 0; i < lengthClientRoutes; ++i) {
			RouteEntry route = (RouteEntry)clientRoutes.get(i);
			if(route.getNetwork().equals("0.0.0.0")){
				deleteDefaultRouteMetric = true;
				tmpDefaultRouteMetric = route.getMetric();
			}
			addRoute(route);
		}
		if (deleteDefaultRouteMetric && (PlatformUtils.isWindows() || PlatformUtils.isMac())) {
			PeerInfo localInfo = PeerInfo.getLocalInfo();
			// Without a local address, neither the extra host route nor the default route change
			// is made.
			if (localInfo.getInetAddress() == null)
				return;
			// A metric-20 host route to the local peer address through TunTap's default gateway,
			// marked on-tunnel so Windows binds it to the default gateway adapter. It is appended
			// to clientRoutes so that deleteAllRoutes removes it later.
			RouteEntry tmpRoute = new RouteEntry(localInfo.getInetAddress().getHostAddress(), "255.255.255.255",TunTap.getInstance().defaultGateway, 20);
			tmpRoute.setOnTunnel(true);
			addRoute(tmpRoute);
			clientRoutes.addElement(tmpRoute);

			if(PlatformUtils.isMac()){
			}
			if (PlatformUtils.isWindows()) {
				if (PlatformUtils.isModernWindows()) {
					// The new default route metric is the saved one plus 100, e.g. 5 gives 105. It
					// is changed with "route change" when the default gateway adapter index is
					// above 0 and the interface name is blank, and set through netsh otherwise.
					RouteEntry defaultRoute = new RouteEntry("0.0.0.0", "0.0.0.0", TunTap.getInstance().defaultGateway, tmpDefaultRouteMetric+100);
					defaultRoute.setOnTunnel(true);
					if (TunTap.getInstance().getDefaultGatewayAdapterIndex()>0&&TunTap.getInstance().getInterfaceName().trim().equals("")) {
				        applyRoute(defaultRoute, true);
						}
					else {
						setDefaultRoute(defaultRoute);
					}
				} else {
					// On older Windows the metric is the saved one plus 5, e.g. 5 gives 10, and it
					// is always applied with "route change".
					RouteEntry defaultRoute = new RouteEntry("0.0.0.0", "0.0.0.0", TunTap.getInstance().defaultGateway, tmpDefaultRouteMetric + 5);
					defaultRoute.setOnTunnel(true);
					applyRoute(defaultRoute, true);
				}
			}
		}
	}

	public static synchronized void deleteAllRoutes() {
		ClientState clientState = ClientState.getInstance();
		Vector clientRoutes = clientState.getClientRoutes();
		// The size is read once, so entries added to the list during the loop are not visited.
		int lengthClientRoutes = clientRoutes.size();
		for (int i = 0; i < lengthClientRoutes; ++i) {
			boolean isDefaultRoute = false;

			RouteEntry route = (RouteEntry)clientRoutes.get(i);
			if (route.getNetwork().equals("0.0.0.0"))
				isDefaultRoute = true;
			if ((!PlatformUtils.isWindows()) && (isDefaultRoute))
				continue;
			deleteRoute(route);
		}
	}

	/**
	 * NAT is configured only on Mac and BSD. An empty natInterface logs a localized warning and
	 * returns before forwarding is touched, while every other path then sets forwarding from
	 * enableIPRouter.
	 */
	public static void applyNetworkConfig() {
		boolean isEnabledNat = ConfigProperties.getBoolean("enableNAT", false);
		boolean isEnabledIpRouter = ConfigProperties.getBoolean("enableIPRouter", false);

		if (PlatformUtils.isMac() || PlatformUtils.isBsd()) {
			if (isEnabledNat)  {
				String natInterface = ConfigProperties.getStringOrDefault("natInterface", "").trim();
				if (natInterface.equals("")) {
					logger.warn(LocalizedMessages.getBundleString("vpn", "setNATInterfaceFirst"));
					return;
				} else
					setNat(natInterface, true);
			}
			else
				setNat("", false);
		}

		try {
			if (isEnabledIpRouter)
				setIpForwarding(true);
			else
				setIpForwarding(false);
		}
		catch (Exception e) {
			// Forwarding failures are logged and not rethrown, so a caller cannot tell whether
			// forwarding was applied.
			logger.error(e, e);
		}
	}

	public static void enableForwardingOnStart(String[] args) {
		try {
			// Turns forwarding on regardless of the enableIPRouter setting; a failure is printed
			// to standard error rather than sent to the logger.
			setIpForwarding(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
