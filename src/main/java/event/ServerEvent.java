/*
 * Mutable event record passed to ServerEventListener.onEvent. type, subtype and detailType start
 * at -1, detail starts as an empty string and source as null until set.
 */
package event;

public class ServerEvent {
	public int type = -1;
	public int subtype = -1;
	public int detailType = -1;
	public String detail = "";
	public Object source = null;

	@Override
	public String toString() {
		// detail is left out of this string.
		return "type=" + type + ",subtype=" + subtype + ",detailtype=" + detailType + ",source=" + source;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public int getDetailType() {
		return detailType;
	}

	public void setDetailType(int detailType) {
		this.detailType = detailType;
	}

	public int getSubtype() {
		return subtype;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

}
