package nat;

import de.javawi.jstun.test.DiscoveryInfo;

/**
 * The NAT type a STUN check found, read from jstun's DiscoveryInfo. getError is null unless the
 * check failed.
 */
public class NatResult {
	private final DiscoveryInfo info;
	private final String error;

	NatResult(DiscoveryInfo info, String error) {
		this.info = info;
		this.error = error;
	}

	/** Full cone, or open access (no NAT): reachable from anywhere on the address the check saw. */
	public boolean isFullCone() {
		return info != null && (info.isFullCone() || info.isOpenAccess());
	}

	public boolean isRestrictedCone() {
		return info != null && info.isRestrictedCone();
	}

	public boolean isPortRestrictedCone() {
		return info != null && info.isPortRestrictedCone();
	}

	public boolean isSymmetric() {
		return info != null && info.isSymmetric();
	}

	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		return error != null ? error : String.valueOf(info);
	}
}
