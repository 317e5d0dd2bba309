/*
 * Holds process-wide settings in one lazily created instance: the mode, feature and GUI flags, the
 * upgrade check, listener targets parsed from configuration, and two route lists. The mode links
 * it to ConfigProperties, which picks its properties file from isClientMode, and several methods
 * here read ConfigProperties in turn. Route commands collected with addRoute run only when
 * applyRoutes is called.
 */
package com.elviro.vpn.common;

import app.i18n.LocalizedMessages;
import app.net2.NetTarget;
import app.util.ProcessRunner;
import com.elviro.vpn.common.type.User;
import route.RouteEntry;

import java.util.Properties;
import java.util.Vector;

/**
 * <p>
 * Description: Stores client state information.
 * </p>
 */

public class ClientState {
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_AUTHENTICATING = 2;
	public static final int STATE_RECONNECTING = 3;
	public static final int STATE_SUSPENDED = 4;
	public static final int STATE_WAITING = 5;
	public static final int STATE_RESUMING = 6;
	public static final int STATE_CLOSING = 7;
	public static final int STATE_ERROR = 8;

	// Singleton
	private static ClientState instance = null;

	// Client route
	private Vector multiListeners = new Vector();
	private Vector clientRoutes = new Vector();
	private Vector pendingRoutes = new Vector();

	private int state = STATE_DISCONNECTED;
	private Properties config = null;

	/**
	 * Wall-clock milliseconds taken when the singleton is built, on the first getInstance call.
	 */
	private long startTime = System.currentTimeMillis();
	// 1 means client mode
	private int mode = 1;

	// Require an update?
	private boolean upgradeRequired = false;

	private boolean flagged = false;

	private boolean featureEnabled = true;

	private boolean extraFeatureEnabled = false;

	private User currentUser = new User();

	private Vector routeList = new Vector();

	private String minClientVersion = null;
	/**
	 * The initial true is what isForceUpgrade returns until getMinClientVersion has run once and
	 * read forceClientUpgradeBeforeLogin.
	 */
	private boolean forceUpgrade = true;
	private int status = 0;
	private boolean guiEnabled = false;
	private boolean allowClientToClient = false;
	private boolean optionB = false;

	/**
	 * Lazily creates the one shared instance on the first call; the other classes here reach this
	 * state through it.
	 */
	public static ClientState getInstance() {
		if (instance == null) {
			instance = new ClientState();
		}
		return instance;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setConfig(Properties config) {
		this.config = config;
		// Falls back to a single UDP listener on port 25000 when multiListener is unset; a null
		// config throws NullPointerException here.
		Vector listeners = NetTarget.parseTargets(config.getProperty(
				"multiListener", "protocol=udp,port=25000"));
		// The existing Vector is cleared and refilled rather than replaced, so callers already
		// holding the result of getMultiListeners see the new targets.
		multiListeners.removeAllElements();
		int len = listeners.size();
		for (int i = 0; i < len; i++) {
			multiListeners.addElement(listeners.elementAt(i));
		}
	}

	public static void loadClientRoutes() {
		// Routes are read only outside client mode, from clientRoute with an empty default; in
		// client mode the list is left unchanged.
		if (!ClientState.getInstance().isClientMode()) {
			ClientState.getInstance().setClientRoutes(
					ConfigProperties.getStringOrDefault("clientRoute", ""));
		}
	}

	public void setClientRoutes(String routeString) {
		Vector routes = RouteEntry.parseRoutes(routeString);
		// Refilled in place for the same reason as multiListeners, so getClientRoutes always hands
		// out this one live Vector.
		clientRoutes.removeAllElements();
		int len = routes.size();
		for (int i = 0; i < len; i++) {
			clientRoutes.addElement(routes.elementAt(i));
		}
	}

	public Vector getClientRoutes() {
		return clientRoutes;
	}

	public Vector getMultiListeners() {
		return multiListeners;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isClientMode() {
		return mode == 1;
	}

	public boolean isUpgradeRequired() {
		return upgradeRequired;
	}

	public void setUpgradeRequired(boolean upgradeRequired) {
		this.upgradeRequired = upgradeRequired;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public User getCurrentUser() {
		// Outside client mode this returns null, so server-side callers must not assume a user.
		if (this.isClientMode()) {
			return currentUser;
		}
		return null;
	}

	public void removeRoute(String route) {
		routeList.removeElement(route);
	}

	public void addRoute(String route) {
		// Duplicates are judged by String.equals, so each command string is stored once;
		// removeRoute drops the first equal entry.
		if (!this.routeList.contains(route)) {
			routeList.addElement(route);
		}
	}

	public void applyRoutes() {
		int len = routeList.size();
		// Runs each stored string through ProcessRunner in insertion order; nothing is removed
		// afterwards, so a second call runs them all again.
		for (int i = 0; i < len; i++) {
			ProcessRunner.execute((String) (routeList.elementAt(i)), false);
		}
	}

	public boolean isFeatureEnabled() {
		return featureEnabled;
	}

	public void setFeatureEnabled(boolean featureEnabled) {
		this.featureEnabled = featureEnabled;
	}

	public boolean isExtraFeatureEnabled() {
		return extraFeatureEnabled;
	}

	public void setExtraFeatureEnabled(boolean extraFeatureEnabled) {
		this.extraFeatureEnabled = extraFeatureEnabled;
	}

	public String getMinClientVersion() {
		// The first call reads both minClientVersion (its default is the versionNumber entry of
		// the about bundle) and forceClientUpgradeBeforeLogin (default false); later calls return
		// the cached string without reading either again.
		if (this.minClientVersion == null) {
			this.forceUpgrade = ConfigProperties.getBoolean(
					"forceClientUpgradeBeforeLogin", false);
			this.minClientVersion = ConfigProperties.getStringOrDefault(
					"minClientVersion", LocalizedMessages
							.getBundleString("about", "versionNumber"));
		}
		return minClientVersion;
	}

	public boolean isForceUpgrade() {
		return forceUpgrade;
	}

	public boolean isGuiEnabled() {
		return guiEnabled;
	}

	public void setGuiEnabled(boolean guiEnabled) {
		this.guiEnabled = guiEnabled;
	}

	/**
	 * Whether clients may see and reach each other (peers shared, traffic relayed, chat passed on).
	 */
	public boolean isAllowClientToClient() {
		return allowClientToClient;
	}

	public void setAllowClientToClient(boolean allowClientToClient) {
		this.allowClientToClient = allowClientToClient;
	}

	/**
	 * Whether blocked peers are hidden.
	 */
	public boolean isOptionB() {
		return optionB;
	}

	public void setOptionB(boolean optionB) {
		this.optionB = optionB;
	}
}
