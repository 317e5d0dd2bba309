package records;

public class CNameRecord extends HostRecord {

	/**
	 * 创建一个CNameRecord对象
	 * 
	 * @param ttl
	 *            int
	 * @param canonicalHost
	 *            String
	 */
	public CNameRecord(int ttl, String canonicalHost) {
		// 5 is the DNS CNAME type code; HostRecord encodes the canonical host as RDATA.
		super(5, ttl, canonicalHost);
	}

}
