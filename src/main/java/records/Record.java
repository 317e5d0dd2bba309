package records;

/**
 * 抽象DNS记录类，作为DNS资源记录的基类
 *
 */
public abstract class Record {

	/**
	 * 类型
	 */
	private int type;

	/**
	 * 存活时间
	 */
	private int ttl;

	/**
	 * 构造函数
	 *
	 * @param type
	 *            记录类型
	 * @param ttl
	 *            记录的生存时间
	 */
	Record(int type, int ttl) {
		// type is the numeric DNS type code each subclass passes in. Neither type nor ttl has a
		// setter, so both stay fixed after construction.
		this.type = type;
		this.ttl = ttl;
	}

	/**
	 * 抽象方法，由子类实现对RDATA的编码
	 *
	 * @return RDATA部分的字节数组
	 */
	public abstract byte[] toBytes();

	/**
	 * 返回DNS记录的类型
	 *
	 * @return DNS记录的类型
	 */
	public int getType() {
		return type;
	}

	/**
	 * 获得生存时间
	 *
	 * @return 返回生存时间
	 */
	public int getTTL() {
		return ttl;
	}

	/**
	 * 返回对象的字符串表示
	 *
	 * @return String对象，表示对象的字符串
	 */
	@Override
	public String toString() {
		return "type = " + type + ", TTL = " + ttl;
	}

}
