package records;

import static app.dns.ByteUtils.toCharacterString;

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
		// 16 is the DNS TXT type code.
		super(16, ttl, text);
	}

	/**
	 * The RDATA is the text as one character-string.
	 */
	@Override
	public byte[] toBytes() {
		return toCharacterString(host);
	}

}
