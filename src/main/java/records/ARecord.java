package records;

import static app.dns.ByteUtils.ipv4ToBytes;

public class ARecord extends AddressRecord {

	/**
	 * 创建一个ARecord对象
	 * 
	 * @param ttl
	 *            int
	 * @param ip
	 *            String
	 */
	public ARecord(int ttl, String ip) {
		// 1 is the DNS A type code; toBytes converts the stored IPv4 text.
		super(1, ttl, ip);
	}

	/**
	 * 将主机的IP地址转换为字节数组
	 * 
	 * @return byte[]
	 */
	@Override
	public byte[] toBytes() {
		return ipv4ToBytes(address);
	}

}
