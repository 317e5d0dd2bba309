/*
 * Static RSA helpers built on the BouncyCastle provider: key-pair generation, rebuilding public or
 * private keys from raw modulus and exponent bytes, and block-by-block encryption and decryption.
 * encrypt and decrypt each call initCipher and then init the shared static cipher in their mode
 * before use. LicenseManager calls decrypt with its public key to recover the license text.
 */
package app.license;

import app.crypto.CryptoException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RsaCipher {
  public static Cipher cipher = null;
  public static boolean initialized = false;

  public static void initCipher() throws CryptoException, NoSuchAlgorithmException, NoSuchPaddingException {
    if (!initialized) {
      // Runs whenever initialized is false, assigning a fresh Cipher to the shared field.
      cipher = Cipher.getInstance("RSA", new BouncyCastleProvider());
    }
  }

  /**
   * Creates a public/private key pair.
   *
   * @return a <code>KeyPair</code> value
   * @exception CryptoException if an error occurs
   */
  public static KeyPair generateKeyPair() throws CryptoException {
    try {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", new BouncyCastleProvider());
      // Key size in bits, passed to initialize along with a new SecureRandom.
      int keylength = 512;
      kpg.initialize(keylength, new SecureRandom());
      KeyPair keys = kpg.genKeyPair();
      return keys;
    }
    catch (Exception ex) {
      throw new CryptoException(ex.getMessage());
    }
  }

  public static RSAPublicKey toPublicKey(byte[] modulus, byte[] publicExponent) throws
      CryptoException {
    KeyFactory factory = null;
    try {
      factory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
    }
    catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e.getMessage());
    }
    // BigInteger reads each byte array as signed big-endian two's complement, so a leading byte of
    // 0x80 or above yields a negative number.
    RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(new BigInteger(modulus),
        new BigInteger(publicExponent));
    try {
      RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(publicSpec);
      return publicKey;
    }
    catch (InvalidKeySpecException e) {
      throw new CryptoException(e.getMessage());
    }

  }

  public static RSAPrivateKey toPrivateKey(byte[] modulus, byte[] privateExponent) throws
      CryptoException {
    KeyFactory factory = null;
    try {
      factory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
    }
    catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e.getMessage());
    }

    RSAPrivateKeySpec privateSpec = new RSAPrivateKeySpec(new BigInteger(modulus),
        new BigInteger(privateExponent));
    try {
      RSAPrivateKey privateKey = (RSAPrivateKey) factory.generatePrivate(privateSpec);
      return privateKey;
    }
    catch (InvalidKeySpecException e) {
      throw new CryptoException(e.getMessage());
    }
  }

  public static byte[] encrypt(Key key, byte[] data) throws CryptoException {
    try {
      initCipher();
      cipher.init(Cipher.ENCRYPT_MODE, key);

      // encrypt block by block into one output buffer
      int blockSize = cipher.getBlockSize();
      int outputSize = cipher.getOutputSize(data.length);
      // The buffer holds one outputSize slot for each input block, rounding up. For example, with
      // 100 bytes and a blockSize of 53, 100 % 53 is 47, so there are 100 / 53 + 1 = 2 slots.
      byte[] enc = new byte[(data.length % blockSize != 0 ? ( (data.length / blockSize) + 1) :
                             data.length / blockSize) * outputSize];
      int i = 0;
      // Each pass encrypts one chunk with its own doFinal. With 100 bytes and a blockSize of 53, i
      // = 0 takes bytes 0 to 52, i = 1 takes the remaining 47 bytes, and at i = 2 the remainder is
      // negative, so the loop stops.
      while ( (data.length - i * blockSize) > 0) {
        if ( (data.length - i * blockSize) > blockSize) {
          cipher.doFinal(data, i * blockSize, blockSize, enc, i * outputSize);
        }
        else {
          // The final chunk may be shorter than blockSize, so only the remaining bytes are passed;
          // output still starts at i × outputSize.
          cipher.doFinal(data, i * blockSize, data.length - i * blockSize, enc, i * outputSize);
        }
        i++;
      }
      return enc;
    }
    catch (Exception ex) {
      throw new CryptoException(ex.getMessage());
    }
  }

  public static byte[] decrypt(Key key, byte[] data) throws CryptoException {
    try {
      initCipher();
      cipher.init(Cipher.DECRYPT_MODE, key);
      int blockSize = cipher.getBlockSize();
      ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
      int i = 0;
      // The input length must be a whole multiple of blockSize, because each doFinal is given a
      // full block; a shorter tail makes doFinal read past the array, and that error surfaces as a
      // CryptoException.
      while ( (data.length - i * blockSize) > 0) {
        // Each block is decrypted on its own and appended in order; 64 is only the initial
        // capacity, and the stream grows as needed.
        bout.write(cipher.doFinal(data, i * blockSize, blockSize));
        i++;
      }
      return bout.toByteArray();
    }
    catch (Exception ex) {
      // Any failure, including a bad key or padding, is rethrown as a CryptoException carrying
      // only the message.
      throw new CryptoException(ex.getMessage());
    }
  }
}
