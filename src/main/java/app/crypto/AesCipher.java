package app.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Per-packet AES (CBC, PKCS5 padding): each packet carries its own random IV in front, so packets
 * decrypt independently.
 */
public class AesCipher {
  private static final int IV_LENGTH = 16;
  private final SecretKeySpec key;
  private final SecureRandom random = new SecureRandom();

  public AesCipher(byte[] keyBytes, int bits) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyBytes);
    key = new SecretKeySpec(Arrays.copyOf(digest, bits / 8), "AES");
  }

  public int encrypt(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    System.arraycopy(iv, 0, out, outOff, IV_LENGTH);
    return IV_LENGTH + cipher.doFinal(in, off, len, out, outOff + IV_LENGTH);
  }

  public int decrypt(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, off, IV_LENGTH));
    return cipher.doFinal(in, off + IV_LENGTH, len - IV_LENGTH, out, outOff);
  }
}
