package records;

public class NsRecord extends HostRecord {
	/**
	 * 创建一个NsRecord对象
	 *
	 * @param ttl
	 *            int
	 * @param text
	 *            String
	 */
	public NsRecord(int ttl, String text) {
		// 2 is the DNS NS type code; RDATA is the server name in domain-name form.
		super(2, ttl, text);
	}
}
