/*
 * Wraps another PacketTransport, compressing and encrypting outgoing datagrams and reversing both
 * steps on receive. Mode 0 means no encryption, 1 means repeating-key XOR with the shared static
 * key, and 4 means AES through AesCipher. When static plainMode is true or the mode is 4,
 * encodeAndSend compresses and then encrypts, and decodeReceived decrypts and then decompresses;
 * otherwise send XORs before compressing and receive decompresses before XORing. Peers must
 * therefore agree on plainMode, compression and mode. The key, plainMode, the stats listener and
 * the disable flag are static and shared by all instances.
 */
package app.net2;

import app.crypto.AesCipher;
import app.crypto.PbeCipher;
import app.logging.LogConfig;
import util.compress.Compressor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class SecureDatagramSocket implements PacketTransport {
  private static Logger logger = LogConfig.getLogger(SecureDatagramSocket.class);
  /**
   * Key material is computed once at class load by PbeCipher and used by both the XOR and AES
   * modes; setKeyBytes replaces it for every instance.
   */
  private static byte[] keyBytes = PbeCipher.getInstance().decrypt(
      "4ciqNWANTExAa9kIIq5nuw==").getBytes();
  /**
   * Cached key length that bounds the cycling key index in the XOR loops; setKeyBytes updates it
   * together with the key.
   */
  private static int keyLength = keyBytes.length;
  private boolean compressionEnabled = true;
  private Compressor compressor = new Compressor();
  private PacketTransport wrappedSocket = null;
  private int encryptionMode = 0;
  private AesCipher cipher = null;
  /**
   * Shared statistics sink: receives report through recordReceive and sends through
   * addReceivedBytes, each with the packet's final length.
   */
  private static StatsListener statsListener = null;

  public static boolean isPlainMode() {
    return plainMode;
  }

  public static void setPlainMode(boolean plainMode) {
    SecureDatagramSocket.plainMode = plainMode;
  }

  /**
   * Defaults to true, so unless setPlainMode(false) is called every instance uses the
   * encodeAndSend/decodeReceived pipeline.
   */
  private static boolean plainMode = true;

  /**
   * Increments only while debug logging is enabled, and then only to number the send log lines.
   */
  private static long sendCounter = 0;
  private static boolean encryptionDisabled = false;
  /**
   * Reused output buffer for every AES send from this instance; ciphertext starts at offset 50 and
   * the packet is pointed at it.
   */
  private byte[] cipherBuffer = new byte[1600];
  /**
   * Set for UdpSimulator targets so each sent packet gets its own copy of cipherBuffer instead of
   * sharing a buffer the next send overwrites.
   */
  private boolean cloneOutput = false;
  static {
    // Setting the disableEncryption property to "true" (any letter case) skips every XOR and AES
    // step, while compression still runs.
    encryptionDisabled = System.getProperty("disableEncryption", "false").
        toLowerCase().equals("true");
  }

  public SecureDatagramSocket(PacketTransport wrapped,
                              boolean compression,
                              int encryptionMode) throws Exception {
    this.wrappedSocket = wrapped;
    if (wrappedSocket instanceof UdpSimulator) {
      cloneOutput = true;
    }
    this.compressionEnabled = compression;
    this.encryptionMode = encryptionMode;
    // Only mode 4 builds a cipher (128-bit, from the shared key); a failure is logged and
    // rethrown, so the constructor fails.
    if (this.encryptionMode == 4) {
      try {
        cipher = new AesCipher(keyBytes, 128);
      }
      catch (Exception ex) {
        logger.error(ex, ex);
        throw ex;
      }
    }
  }


  /**
   * Reads from the wrapped transport and reports the length before decoding. Packets of 0 or 1
   * byte are returned as received, without decryption or decompression.
   */
  private final void decodeReceived(DatagramPacket p) throws IOException{
    wrappedSocket.receive(p);
    if (statsListener != null) {
      statsListener.recordReceive(p.getLength());
    }

    if (p.getLength() <= 1) {
      return;
    }
    if (!encryptionDisabled) {
      if (encryptionMode != 0) {
        if (encryptionMode == 1) {
          if (logger.isDebugEnabled()) {
            logger.debug("decrypt xor");
          }
          xorInPlace(p.getData(), p.getOffset(), p.getLength(), keyBytes);

        }
        else if (encryptionMode == 4) {
          int size = 0;
          // AES decryption writes into a new 1600-byte array from offset 50, and the packet is
          // pointed at it. Callers must read through getData, getOffset and getLength, because
          // their own buffer no longer holds the result.
          byte[] out = new byte[1600];
          try {
            size = cipher.decrypt(p.getData(), p.getOffset(), p.getLength(),
                                  out, 50);
          }
          catch (Exception ex) {
            logger.error(ex);
            throw new IOException(ex.toString());
          }

          p.setData(out, 50, size);
        }
        else {
          // Unknown modes are logged and the data goes on to decompression unchanged.
          logger.error("Can't support this encryption:" + encryptionMode);
        }
      }
    }
    if (!compressionEnabled) {
      logger.debug("no unzip");

    }
    else {
      compressor.decompress(p);
    }

  }

  /**
   * Synchronized, unlike send. On the older path, with compression off, mode 1 XORs and returns.
   * With compression on, the packet is decompressed and then XORed, the mirror of send's
   * XOR-then-compress order.
   */
  public synchronized void receive(DatagramPacket p) throws
      IOException {
    if(plainMode || encryptionMode == 4){
      decodeReceived(p);
      return ;
    }
    wrappedSocket.receive(p);
    if (statsListener != null) {
      statsListener.recordReceive(p.getLength());
    }

    if (p.getLength() <= 1) {
      return;
    }
    // When both compression and encryption are disabled, this block is skipped and the check below
    // returns the packet as received.
    if (!compressionEnabled &&
        !encryptionDisabled) {
      if (encryptionMode == 1) {
        if (logger.isDebugEnabled()) {
          logger.debug("decrypt xor");
        }
        xorInPlace(p.getData(), p.getOffset(), p.getLength(), keyBytes);
        return;
      }

    }
    if (!compressionEnabled) {
      return;
    }
    compressor.decompress(p);
    if (!encryptionDisabled) {
      if (encryptionMode == 1) {
        xorInPlace(p.getData(), p.getOffset(), p.getLength(), keyBytes);
      }
    }
  }

  /**
   * Compresses first and then encrypts, the order decodeReceived undoes. XOR works in place, while
   * AES moves the packet onto cipherBuffer at offset 50.
   */
  private final void encodeAndSend(DatagramPacket p) throws IOException{
    if (logger.isDebugEnabled()) {
      logger.debug("send raw size:" + p.getLength());
    }

    if (!compressionEnabled) {
      if (logger.isDebugEnabled()) {
        logger.debug("no zip");
      }
    }
    else {
      compressor.compress(p);
    }

    if (!encryptionDisabled) {
      if (logger.isDebugEnabled()) {
        logger.debug("before encrypt size:" + p.getLength());
      }
      if (encryptionMode != 0) {
        if (encryptionMode == 1) {
          xorInPlace(p.getData(), p.getOffset(), p.getLength(), keyBytes);
          if (logger.isDebugEnabled()) {
            logger.debug("encrypt xor");
          }
        }
        else if (encryptionMode == 4) {

          int size = 0;
          try {
            size = cipher.encrypt(p.getData(), p.getOffset(), p.getLength(),
                                  cipherBuffer, 50);
          }
          catch (Exception ex) {
            logger.error(ex);
            throw new IOException(ex.toString());
          }
          p.setData(cloneOutput ? cipherBuffer.clone(): cipherBuffer, 50, size);
          if (logger.isDebugEnabled()) {
            logger.debug("after encryption size:" + p.getLength());
          }
        }
        else {
          logger.error("Can't support this encryption:" + encryptionMode);
        }
      }

    }
    if (logger.isDebugEnabled()) {
      logger.debug("p:" + p.getLength());

      logger.debug("p dst port:" + p.getPort());

      logger.debug("p dst address:" + p.getAddress());
    }

    // Statistics are recorded after the send, using the encoded (compressed and encrypted) length.
    wrappedSocket.send(p);
    if (logger.isDebugEnabled()) {
      logger.debug("send 4:" + sendCounter);
    }
    if (statsListener != null) {
      statsListener.addReceivedBytes(p.getLength());
    }

    if (logger.isDebugEnabled()) {
      logger.debug("send end:" + sendCounter);
      sendCounter++;

    }
  }
  /**
   * Not synchronized. In the older order, XOR runs on the caller's buffer before compression, so
   * the caller's packet data is changed in place.
   */
  public void send(DatagramPacket p) throws IOException {
   if(plainMode || encryptionMode == 4){
     encodeAndSend(p);
     return ;
   }
    if (logger.isDebugEnabled()) {
      logger.debug("send begin:" + sendCounter);
    }

    if (!encryptionDisabled) {
      if (encryptionMode == 1) {
        xorInPlace(p.getData(), p.getOffset(), p.getLength(), keyBytes);
        if (logger.isDebugEnabled()) {
          logger.debug("encrypt xor");
        }
      }
    }

    if (!compressionEnabled) {
      if (logger.isDebugEnabled()) {
        logger.debug("no zip");
      }
    }
    else {
      compressor.compress(p);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("p:" + p.getLength());

      logger.debug("p dst port:" + p.getPort());

      logger.debug("p dst address:" + p.getAddress());
    }

    wrappedSocket.send(p);
    if (logger.isDebugEnabled()) {
      logger.debug("send 4:" + sendCounter);
    }
    if (statsListener != null) {
      statsListener.addReceivedBytes(p.getLength());
    }

    if (logger.isDebugEnabled()) {
      logger.debug("send end:" + sendCounter);
      sendCounter++;

    }
  }

  /**
   * Returns the input array itself in mode 0. Otherwise it writes the XORed bytes at the same
   * indices of a new 1600-byte array, so start + len must not exceed 1600.
   */
  private byte[] xorCopy(byte[] buffer, int start, int len, byte[] key) {
    if (encryptionMode == 0) {
      return buffer;
    }
    byte[] out = new byte[1600];
    int index = 0;
    for (int i = 0; i < len; i++) {
      out[start + i] = (byte) (buffer[start + i] ^ key[index]);
      index++;
      if (index == keyLength) {
        index = 0;
      }
    }
    return out;
  }

  /**
   * The key index restarts at 0 on each call, so every packet is XORed on its own; with a 16-byte
   * key, payload byte 17 uses key[0]. Applying it twice restores the data, which is why the same
   * routine serves both directions.
   */
  private void xorInPlace(byte[] buffer, int start, int len, byte[] key) {
    int index = 0;
    for (int i = 0; i < len; i++) {
      buffer[start + i] = (byte) (buffer[start + i] ^ key[index]);
      index++;
      if (index == keyLength) {
        index = 0;
      }
    }
  }

  public void closeConnection(InetAddress adr, int port) throws IOException {
    wrappedSocket.closeConnection(adr, port);
  }

  public void close() {
    wrappedSocket.close();
  }

  public int getLocalPort() {
    return wrappedSocket.getLocalPort();
  }

  public static void setStatsListener(StatsListener statListener) {
    statsListener = statListener;
  }

  public static byte[] getKeyBytes() {
    return keyBytes;
  }

  public static void setKeyBytes(byte[] keyBytes) {
    SecureDatagramSocket.keyBytes = keyBytes;
    keyLength = keyBytes.length;
  }

  /**
   * Shows only the wrapped transport, so log output names the underlying transport.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(wrappedSocket);
    return sb.toString();
  }
}
