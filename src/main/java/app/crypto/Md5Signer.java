package app.crypto;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base64 of the MD5 digest of (key +) text, the text taken in the set charset (UTF-8 unless set).
 */
public class Md5Signer {
  private static final Md5Signer defaultSigner = new Md5Signer();
  private final String key;
  private Charset charset = StandardCharsets.UTF_8;

  public Md5Signer() {
    this("");
  }

  public Md5Signer(String key) {
    this.key = key;
  }

  public static Md5Signer getDefault() {
    return defaultSigner;
  }

  public void setCharset(String charsetName) {
    this.charset = Charset.forName(charsetName);
  }

  public String signBase64(String text) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      return Base64Codec.getInstance().encodeBytes(md5.digest((key + text).getBytes(charset)));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
