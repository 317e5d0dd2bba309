package records;

import static app.dns.ByteUtils.concat;
import static app.dns.ByteUtils.toCharacterString;

/**
 * HINFO record whose RDATA is two character-strings, CPU followed by OS.
 */
public class HInfoRecord extends Record {

	/**
	 * 主机的CPU
	 */
	private String cpu;

	/**
	 * 主机的操作系统
	 */
	private String os;

	/**
	 * 创建一个HInfoRecord对象
	 *
	 * @param ttl
	 *            DNS资源记录的生存时间
	 * @param cpu
	 *            主机的CPU
	 * @param os
	 *            主机的操作系统
	 */
	public HInfoRecord(int ttl, String cpu, String os) {
		// 13 is the DNS HINFO type code.
		super(13, ttl);
		this.cpu = cpu;
		this.os = os;
	}

	/**
	 * 返回对象的字符串表示
	 *
	 * @return 对象的字符串表示
	 */
	@Override
	public String toString() {
		return "HINFO: CPU = " + cpu + ", OS = " + os + ", " + super.toString();
	}

	/**
	 * 获得HINFO记录的RDATA字段的字节数组
	 *
	 * @return HINFO记录的RDATA部分编码后的字节数组
	 */
	@Override
	public byte[] toBytes() {
		// CPU must come before OS, because readers take the two strings in that order.
		return concat(toCharacterString(cpu), toCharacterString(os));
	}

}
