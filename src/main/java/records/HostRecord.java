package records;

import static app.dns.ByteUtils.toDomainName;

/**
 * 主机记录类
 *
 */
public class HostRecord extends Record {

	/**
	 * 主机名
	 */
	String host;

	/**
	 * 创建一个主机记录对象
	 *
	 * @param type
	 *            主机记录的类型
	 * @param ttl
	 *            DNS资源记录的生存时间
	 * @param host
	 *            主机名
	 */
	public HostRecord(int type, int ttl, String host) {
		// CNAME, PTR, NS and TXT records share this class and differ in the type code passed here;
		// TxtRecord encodes its RDATA itself.
		super(type, ttl);
		this.host = host;
	}

	/**
	 * 返回对象的字符串表示
	 *
	 * @return 字符串
	 */
	@Override
	public String toString() {
		return "HOST: host = " + host + ", " + super.toString();
	}

	/**
	 * 获得主机记录的RDATA字段的字节数组
	 *
	 * @return 主机记录的RDATA部分编码后的字节数组
	 */
	@Override
	public byte[] toBytes() {
		// The RDATA is the host alone, in domain-name form.
		return toDomainName(host);
	}

}
