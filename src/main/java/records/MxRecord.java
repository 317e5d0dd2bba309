/*
 * Models a DNS MX resource record of type 15 that holds a mail host and a preference. Its RDATA is
 * encoded as the preference followed by the host in domain-name form.
 */
package records;

import static app.dns.ByteUtils.concat;
import static app.dns.ByteUtils.getByte;
import static app.dns.ByteUtils.toDomainName;

public class MxRecord extends Record {

	/**
	 * 处理邮件服务器的域名
	 */
	private String host;

	/**
	 * 优先级
	 */
	private int preference;

	/**
	 * 创建一个MxRecord对象
	 *
	 * @param ttl
	 *            DNS资源记录的生存时间
	 * @param host
	 *            处理邮件服务器的域名
	 * @param preference
	 *            优先级
	 */
	public MxRecord(int ttl, String host, int preference) {
		super(15, ttl);
		this.host = host;
		this.preference = preference;
	}

	/**
	 * 返回对象的字符串表示
	 *
	 * @return 字符串
	 */
	@Override
	public String toString() {
		return "MX: host = " + host + ", preference = " + preference + ", " + super.toString();
	}

	/**
	 * 获得MX记录的RDATA字段的字节数组
	 *
	 * @return MX记录的RDATA部分编码后的字节数组
	 */
	@Override
	public byte[] toBytes() {
		// Only two bytes of preference go into the RDATA, matching the MX 16-bit preference field,
		// and the encoded host name follows them directly.
		byte[] prefer = new byte[2];
		prefer[0] = getByte(preference, 2);
		prefer[1] = getByte(preference, 1);
		return concat(prefer, toDomainName(host));
	}

}
