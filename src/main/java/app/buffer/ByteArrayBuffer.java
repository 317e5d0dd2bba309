package app.buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Output stream writing into a caller supplied byte array, starting at a fixed offset.
 * The array is never grown: writing past its end throws an IndexOutOfBoundsException.
 * The buffer contents can be sent to a given output stream or converted to a String.
 *
 */

public class ByteArrayBuffer extends OutputStream {

   /**
    *  The buffer bytes.
    */

   protected  byte[] buf = null;

   /**
    * The offset (within the buffer) at which writing starts.
    */

   protected int offset;

   /**
    *   The number of bytes written so far.
    */

   protected int count = 0;

/**
 * Creates a byte array output stream writing into the given array, starting at the given offset.
 */

   public ByteArrayBuffer(byte[] b, int off) {
      buf = b;
      offset=off;
   }

/**
 * Write the specified byte to this byte array output stream.
 */

   public synchronized void write(int b) {
      int newcount = count + 1;
      // resize check ommited - function of a buffer is to reuse
      if (newcount > (buf.length-offset)) {
         throw new IndexOutOfBoundsException();
      }
      buf[offset + count] = (byte) b;
      count = newcount;
   }

/**
 * Write len bytes from the specified byte array starting at offset to this byte array output stream.
 */

   public synchronized void write(byte b[], int off, int len) {
      if ((off < 0) || (off > b.length) || (len < 0) ||
         ((off + len) > b.length) || ((off + len) < 0)) {
         throw new IndexOutOfBoundsException();
      }
      if (len == 0) {
         return;
      }
      int newcount = count + len;
      // resize check ommited - function of a buffer is to reuse
      if (newcount > buf.length-offset) {
         throw new IndexOutOfBoundsException();
      }
      System.arraycopy(b, off, buf, offset+count, len);
      count = newcount;
   }

/**
 * Writes the count bytes written from the offset to the specified output stream.
 */

      public synchronized void writeTo(OutputStream out) throws IOException {
      out.write(buf, offset, count);
   }

/**
 * Resets the count field of this byte array output stream to zero, so that all currently accumulated output in the output stream is discarded.
 */

   public synchronized void reset() { // cant shrink buffer here
      count = 0;
   }

/**
 * Returns the current size of the buffer.
 */

   public int size() {
      return count;
   }

/**
 * Returns the current size of the buffer.
 */
   public int length() {
      return count;
   }

/**
 * Converts the buffer's contents into a string, decoding bytes using the platform's default character set. The length of the new String is a function of the character set, and hence may not be equal to the size of the buffer.
 */
   public String toString() {
      return new String(buf, offset, count);
   }

/**
 * Converts the buffer's contents into a string by decoding the bytes using the named charsetName. The length of the new String is a function of the character set, and hence may not be equal to the size of the buffer.
 */

    public String asString(String charsetName) throws UnsupportedEncodingException {
      return new String(buf, offset, count, charsetName);
   }


/**
 * Closing a ByteArrayBuffer has no effect. The methods in this class can be called after the stream has been closed without generating an IOException.
 */

   public void close() throws IOException {
   }

}
