package records;

public class PtrRecord extends HostRecord {

	/**
	 * 创建一个PtrRecord对象
	 * 
	 * @param ttl
	 *            int
	 * @param canonicalHost
	 *            String
	 */
	public PtrRecord(int ttl, String canonicalHost) {
		// 12 is the DNS PTR type code; RDATA is the host in domain-name form.
		super(12, ttl, canonicalHost);
	}

}
