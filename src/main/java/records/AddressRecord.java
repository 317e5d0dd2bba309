package records;

/**
 * 抽象地址记录类，作为A记录和AAAA记录的基类
 *
 */
public abstract class AddressRecord extends Record {

	/**
	 * 主机的IP地址
	 */
	protected String address;

	/**
	 * 构造函数
	 *
	 * @param type
	 *            DNS记录类型
	 * @param ttl
	 *            DNS记录的生存时间
	 * @param address
	 *            主机IP地址
	 */
	protected AddressRecord(int type, int ttl, String address) {
		super(type, ttl);
		// The address is kept as text and is only converted when a subclass's toBytes runs.
		this.address = address;
	}

	/**
	 * 获得地址记录的字符串表示
	 *
	 * @return 地址记录的字符串表示
	 */
	@Override
	public String toString() {
		return "ADDR: address = " + address + ", " + super.toString();
	}

}
