/*
 * Static helpers for byte arrays: equality and region comparison, copying a range, joining two
 * slices into a new array, big-endian and little-endian packing of int and long values, and debug
 * text. The four concat methods all fill in default offsets and lengths and pass them to
 * concatSlicesAt, which does the actual allocation and copying. Every method that builds an array
 * returns a new one and leaves its inputs unchanged.
 */
package com.elviro.common;

public final class ByteUtil{

  /**
   * Two nulls count as equal and one null as unequal; otherwise the arrays must match in length
   * and in every byte.
   */
  public static final boolean arraysEqual(byte[] array1, byte[] array2) {
    if (array1 == null && array2 == null)
      return true;

    if (array1 == null || array2 == null)
      return false;

    if (array1.length != array2.length) {
      return false;
    }
    for (int i = 0; i < array1.length; i++) {
      if (array1[i] != array2[i]) {
        return false;
      }
    }
    return true;
  }

  public static final boolean prefixEquals(byte[] array1, byte[] array2,
      int length) {
    return regionEquals(array1, 0, array2, 0, length);
  }

  public static final boolean regionEquals(byte[] array1, int offset1,
      byte[] array2, int offset2, int length) {

    // The same array at the same offset (or two nulls) returns true without comparing.
    if (array1 == array2 && (array1 == null || offset1 == offset2)) {
      return true;
    }

    if (array1 == null || array2 == null)
      return false;

    // Rejects a region that runs past either array's end; for example, an array of length 4 with
    // offset1 2 and length 3 needs 5 bytes, so the result is false.
    if ((array1.length < (offset1 + length))
        || (array2.length < (offset2 + length)))
      return false;

    for (int i = 0; i < length; i++) {
      if (array1[offset1 + i] != array2[offset2 + i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * A negative start or length gives an empty array; any other out-of-range request fails inside
   * System.arraycopy.
   */
  public static final byte[] copyRange(byte[] origin, int start,
      int lengthNeeded) {
    byte result[] = null;

    if (lengthNeeded < 0 || start < 0) {
      result = new byte[0];
    } else {
      result = new byte[lengthNeeded];
      System.arraycopy(origin, start, result, 0, lengthNeeded);
    }
    return result;
  }

  /**
   * Big-endian, most significant byte first: 0x0102030405060708L gives {1,2,3,4,5,6,7,8}.
   */
  public static final byte[] longToBytes(long value) {
    byte[] temp = new byte[8];
    temp[0] = (byte) (value >>> 56);
    temp[1] = (byte) ((value >> 48) & 0xff);
    temp[2] = (byte) ((value >> 40) & 0xff);
    temp[3] = (byte) ((value >> 32) & 0xff);
    temp[4] = (byte) ((value >> 24) & 0xff);
    temp[5] = (byte) ((value >> 16) & 0xff);
    temp[6] = (byte) ((value >> 8) & 0xff);
    temp[7] = (byte) ((value & 0xff));
    return temp;
  }

  public static final long bytesToLong(byte[] value) {
    long temp;

    // Masking with 0xff stops sign extension; unmasked, the byte -1 would become a long with every
    // bit set. Only the first eight bytes are read.
    temp = ((long) (value[0] & 0xff)) << 56;
    temp |= (((long) (value[1] & 0xff)) << 48);
    temp |= (((long) (value[2] & 0xff)) << 40);
    temp |= (((long) (value[3] & 0xff)) << 32);
    temp |= (((long) (value[4] & 0xff)) << 24);
    temp |= (((long) (value[5] & 0xff)) << 16);
    temp |= (((long) (value[6] & 0xff)) << 8);
    temp |= (((long) (value[7] & 0xff)));
    return temp;
  }

  /**
   * Small helper method - returns the unsigned value of supplied byte as an
   * int.
   */
  public final static int unsignedByte(byte sb) {
    int ub = sb;
    // Adding 256 maps negative bytes into the range 0 to 255, so -1 becomes 255 and -128 becomes
    // 128.
    if (sb < 0) {
      ub += 256;
    }
    return ub;
  }

  public final static byte[] byteToArray(byte b) {
    byte[] result = new byte[1];

    result[0] = b;
    return result;
  }

  /**
   * Concatenates <code>b2</code> to the end of <code>b1</code>.
   */
  public static final byte[] concat(byte[] b1, byte[] b2) {
    return concatPrefixes(b1, b1.length, b2, b2.length);
  }

  public static final byte[] concatAtOffset(byte[] b1, byte[] b2, int offset) {
    return concatSlicesAt(b1, 0, b1.length, b2, 0, b2.length, offset);
  }

  public static final byte[] concatPrefixes(byte[] b1, int len1, byte[] b2,
      int len2) {
    return concatSlicesAt(b1, 0, len1, b2, 0, len2, 0);
  }

  public static final byte[] concatSlices(byte[] b1, int offset1, int len1,
      byte[] b2, int offset2, int len2) {
    return concatSlicesAt(b1, offset1, len1, b2, offset2, len2, 0);
  }

  /**
   * The result starts with resultOffset zero bytes, then the b1 slice, then the b2 slice; for
   * example, b1={1,2}, b2={3} and resultOffset 2 give {0,0,1,2,3}.
   */
  public static final byte[] concatSlicesAt(byte[] b1, int offset1, int len1,
      byte[] b2, int offset2, int len2, int resultOffset) {

    byte result[];

    if (b1 == null && b2 == null)
      throw new NullPointerException("Stupid byte plus.Plus two nulls?");

    if (b1 == null) {
      if (len1 > 0) {
        throw new NullPointerException(
            "The first object is null.But the length is not zero,length:"
                + len1);
      }
      // A null side is accepted only when its length is not positive, and then only the other
      // slice is copied.
      result = new byte[resultOffset + len2];
      System.arraycopy(b2, offset2, result, resultOffset, len2);
      return result;
    }
    if (b2 == null) {
      if (len2 > 0) {
        throw new NullPointerException(
            "The second object is null.But the length is not zero,length:"
                + len2);
      }
      result = new byte[resultOffset + len1];
      System.arraycopy(b1, offset1, result, resultOffset, len1);
      return result;
    }

    result = new byte[resultOffset + len1 + len2];
    System.arraycopy(b1, offset1, result, resultOffset, len1);
    System.arraycopy(b2, offset2, result, resultOffset + len1, len2);
    return result;
  }

  /**
   * Ease of debugging for displaying bytes.
   */
  public static final String toDebugString(byte[] bytes) {
    StringBuilder str = new StringBuilder();
    // Writes signed decimal values, each followed by a comma, so {1,-1} becomes "1,-1,".
    for (int i = 0; i < bytes.length; i++) {
      str.append(bytes[i]);
      str.append(',');
    }
    return str.toString();
  }

  /**
   * 0x01020304 gives {1,2,3,4}; the little-endian version below gives {4,3,2,1}.
   */
  public final static byte[] intToBytesBigEndian(int value) {
    byte[] temp = new byte[4];

    temp[0] = (byte) (value >>> 24);
    temp[1] = (byte) ((value >> 16) & 0xff);
    temp[2] = (byte) ((value >> 8) & 0xff);
    temp[3] = (byte) (value & 0xff);
    return temp;
  }

  public final static byte[] intToBytesLittleEndian(int value) {
    byte[] temp = new byte[4];

    temp[0] = (byte) (value & 0xff);
    temp[1] = (byte) ((value >> 8) & 0xff);
    temp[2] = (byte) ((value >> 16) & 0xff);
    temp[3] = (byte) (value >>> 24);
    return temp;
  }

  public final static int bytesToIntBigEndian(byte[] value) {
    int temp;

    temp = (value[0] & 0xff) << 24;
    temp |= (value[1] & 0xff) << 16;
    temp |= (value[2] & 0xff) << 8;
    temp |= (value[3] & 0xff);
    return temp;
  }

  public final static short bytesToShort(byte[] value) {
    // The first byte is the high byte and keeps its sign, and the second byte is masked: {1,2}
    // gives 258, and {-1,-1} gives -256+255 = -1.
    return (short) ((value[0] << 8) + ((value[1] & 0xff) << 0));
  }
}
