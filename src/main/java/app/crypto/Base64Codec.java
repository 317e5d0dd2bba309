package app.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 with padding and no line breaks; the String forms use UTF-8.
 */
public class Base64Codec {
  private static final Base64Codec instance = new Base64Codec();

  public static Base64Codec getInstance() {
    return instance;
  }

  public String encodeBytes(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public byte[] decodeBytes(String text) {
    return Base64.getDecoder().decode(text.trim());
  }

  public String encodeString(String text) {
    return encodeBytes(text.getBytes(StandardCharsets.UTF_8));
  }

  public String decodeToString(String text) {
    return new String(decodeBytes(text), StandardCharsets.UTF_8);
  }
}
