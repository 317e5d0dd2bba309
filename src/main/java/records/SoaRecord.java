package records;

import static app.dns.ByteUtils.concat;
import static app.dns.ByteUtils.intToBytes;
import static app.dns.ByteUtils.toDomainName;

/**
 * DNS服务器授权记录
 *
 */
public class SoaRecord extends Record {

	/**
	 * 域的名称
	 */
	private String domain;

	/**
	 * 主机的域名
	 */
	private String server;

	/**
	 * 联系人的电子邮箱地址
	 */
	private String contact;

	/**
	 * 版本号
	 */
	private int serial;

	/**
	 * 刷新周期
	 */
	private int refresh;

	/**
	 * 重试时间
	 */
	private int retry;

	/**
	 * 过期时间
	 */
	private int expire;

	/**
	 * 生存时间的最小值
	 */
	private int minimum;

	/**
	 * 创建一个SoaRecord对象
	 *
	 * @param domain
	 *            域的名称
	 * @param server
	 *            主机的域名
	 * @param contact
	 *            联系人的电子邮箱地址
	 * @param serial
	 *            版本号
	 * @param refresh
	 *            刷新周期
	 * @param retry
	 *            重试时间
	 * @param expire
	 *            过期时间
	 * @param minimum
	 *            生存时间的最小值
	 */
	public SoaRecord(String domain, String server, String contact, int serial, int refresh, int retry, int expire,
			int minimum) {
		// 6 is the DNS SOA type code. The TTL is always 0 here; the minimum is kept separately and
		// read through getMinimum.
		super(6, 0);
		this.domain = domain;
		this.server = server;
		this.contact = contact;
		this.serial = serial;
		this.refresh = refresh;
		this.retry = retry;
		this.expire = expire;
		this.minimum = minimum;
	}

	/**
	 * 返回生存时间的最小值
	 *
	 * @return 生存时间的最小值
	 */
	public int getMinimum() {
		return minimum;
	}

	@Override
	public String toString() {
		String s = "SOA:  ";
		s += "domain = " + domain;
		s += ", server = " + server;
		s += ", contact = " + contact;
		s += ", serial = " + serial;
		s += ", refresh = " + refresh;
		s += ", retry = " + retry;
		s += ", expire = " + expire;
		s += ", minimum = " + minimum;
		s += ", " + super.toString();

		return s;
	}

	/**
	 * 获得SOA记录的RDATA字段的字节数组
	 *
	 * @return SOA记录的RDATA部分编码后的字节数组
	 */
	@Override
	public byte[] toBytes() {
		// 将主机的域名转换为字节数组
		byte[] serverData = toDomainName(server);
		// 将联系人的电子邮箱地址转换为字节数组
		byte[] contactData = toDomainName(contact);

		// The order is fixed by the SOA RDATA layout: server, contact, then serial, refresh,
		// retry, expire and minimum. The domain field is not written here; it only appears in
		// toString.
		return concat(
				concat(
						concat(
								concat(concat(concat(serverData, contactData), intToBytes(serial)),
										intToBytes(refresh)),
								intToBytes(retry)),
						intToBytes(expire)),
				intToBytes(minimum));
	}

}
