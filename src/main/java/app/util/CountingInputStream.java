/*
 * Input stream wrapper that counts the bytes actually returned by both read methods; end of stream
 * (-1) adds nothing. Bytes passed over by skip are not counted, and setCount lets callers reset or
 * seed the total.
 */
package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {
		private long count = 0;

		public CountingInputStream(InputStream in) {
			super(in);
		}

		private void addCount(long val) {
			count += val;
			if (count > Long.MAX_VALUE) {
				count = 0;
			}
		}

		public synchronized int read(byte[] buffer, int offset, int length) throws
				IOException {
			int bytes = in.read(buffer, offset, length);
			if (bytes != -1) {
				addCount(bytes);
			}
			return bytes;
		}

		public synchronized int read() throws IOException {
			int val = in.read();
			if (val != -1) {
				addCount(1);
			}
			return val;
		}

		public long getCount() {
			return count;
		}

		public void setCount(long count) {
			this.count = count;
		}
	}
