/*
 * Holds integer codes and turns them into text: one set for support status, and one set for NAT
 * type, which is stored as the peer's keep-alive value.
 */
package nat;

import com.elviro.common.PlatformUtils;

public class NatType {
 
	public static final int SUPPORTED = 1;
	public static final int UNKNOWN = 0;
	public static final int UNSUPPORTED = -1;
	
	/**
	 * DETECTING has the same value as UNKNOWN; 0 means no type has been found yet.
	 */
	public static final int DETECTING = 0;
	public static final int FULL_CONE = 1;
	public static final int RESTRICTED_CONE = 2;
	public static final int PORT_RESTRICTED_CONE = 3;
	public static final int SYMMETRIC = 4;
	
	public static String describeNatType(int type) {
        switch (type) {
        case DETECTING:
            String javaVersion = PlatformUtils.getJavaVersion();
            if (javaVersion.startsWith("1.4"))
                return "This Java Version(1.4) can't support this feature";
            return "Detecting";
        case NatType.FULL_CONE:
            return "FULL CONE";
        case NatType.RESTRICTED_CONE:
            return "RESTRICTED CONE";
        case NatType.PORT_RESTRICTED_CONE:
            return "PORT RESTRICTED CONE";
        case NatType.SYMMETRIC:
            return "SYMMETRIC";
        }
        // Unknown codes are returned as plain numbers; for example, -1 gives "-1".
        return "" + type;
    }
}
