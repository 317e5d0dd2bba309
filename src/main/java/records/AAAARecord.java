package records;

import static app.dns.ByteUtils.ipv6ToBytes;

/**
 * 用于存储IPv6地址的AAAA记录类
 *
 */
public class AAAARecord extends AddressRecord {

	/**
	 * 创建一个AAAARecord对象
	 *
	 * @param ttl
	 *            DNS资源记录的生存时间
	 * @param ip
	 *            IPv6地址
	 */
	public AAAARecord(int ttl, String ip) {
		// 28 is the DNS AAAA type code; toBytes converts the stored IPv6 text at encoding time.
		super(28, ttl, ip);
	}

	/**
	 * 将IP地址切换成字节数组
	 *
	 * @return 字节数组
	 */
	@Override
	public byte[] toBytes() {
		return ipv6ToBytes(address);
	}

}
