package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based cipher for the strings the program stores (ENC: values). encrypt gives one line
 * of Base64 (random IV + AES-GCM text); decrypt inverts it and hands back text it cannot decrypt
 * unchanged.
 */
public class PbeCipher {
  private static final char[] PASSPHRASE = "vpnx-local-settings".toCharArray();
  private static final byte[] SALT = "vpnx.salt".getBytes(StandardCharsets.US_ASCII);
  private static final int IV_LENGTH = 12;
  private static PbeCipher instance = null;
  private final SecretKeySpec key;
  private final SecureRandom random = new SecureRandom();

  private PbeCipher() {
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      byte[] raw = factory.generateSecret(new PBEKeySpec(PASSPHRASE, SALT, 1000, 128)).getEncoded();
      key = new SecretKeySpec(raw, "AES");
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static synchronized PbeCipher getInstance() {
    if (instance == null) {
      instance = new PbeCipher();
    }
    return instance;
  }

  public String encrypt(String text) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
      byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] out = new byte[IV_LENGTH + sealed.length];
      System.arraycopy(iv, 0, out, 0, IV_LENGTH);
      System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
      return Base64.getEncoder().encodeToString(out);
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public String decrypt(String text) {
    try {
      byte[] in = Base64.getDecoder().decode(text);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
      return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
    catch (Exception e) {
      return text;
    }
  }
}
