/*
 * Output stream wrapper that adds to a running total after each write returns: one for a single
 * byte, len for an array write. A write that throws is not counted.
 */
package app.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
	private long count=0;
	public CountingOutputStream(OutputStream out) {
		super(out);
	}

	public synchronized void write(int n) throws IOException {
		out.write(n);
    addCount(1);
	}

	public synchronized void write(byte[] buf, int off, int len) throws IOException {
		out.write(buf, off, len);
		addCount(len);
	}

	private void addCount(long val) {
		count += val;
		if (count > Long.MAX_VALUE) {
			count = 0;
		}
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
