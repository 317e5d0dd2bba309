package records;

public class TxtRecord extends HostRecord {

	/**
	 * 创建一个TxtRecord对象
	 * 
	 * @param ttl
	 *            int
	 * @param text
	 *            String
	 */
	public TxtRecord(int ttl, String text) {
		// 16 is the DNS TXT type code; the text goes through HostRecord's domain-name encoding.
		super(16, ttl, text);
	}

}
