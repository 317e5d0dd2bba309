package app.crypto;

import java.io.InputStream;
import java.io.ObjectInputStream;

public class DesUtil {

  /**
   * Reads the one serialized object of a stream; null on any failure, a null stream included.
   */
  public static Object readObjectStream(InputStream in) {
    try {
      return new ObjectInputStream(in).readObject();
    }
    catch (Exception e) {
      return null;
    }
  }
}
