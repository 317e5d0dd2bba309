package app.dns;

import app.logging.HexDump;
import app.net2.MacUtils;

import com.elviro.common.ByteUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the DNS server: big-endian fields, wire names, address literals,
 * character-strings and hex text for logs.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Byte number pos of v, counted from 1 = lowest. */
    public static byte getByte(int v, int pos) {
        return (byte) (v >> (8 * (pos - 1)));
    }

    /** Unsigned 16-bit value of two big-endian bytes. */
    public static int bytesToInt(byte hi, byte lo) {
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    public static byte[] concat(byte[] b1, byte[] b2) {
        return ByteUtil.concat(b1, b2);
    }

    public static byte[] intToBytes(int v) {
        return ByteUtil.intToBytesBigEndian(v);
    }

    /** Wire form of a dotted name: length-prefixed labels ending in 0, no compression. */
    public static byte[] toDomainName(String name) {
        byte[] out = new byte[0];
        for (String label : name.split("\\.")) {
            if (label.length() > 0) out = concat(out, toCharacterString(label));
        }
        return concat(out, new byte[] { 0 });
    }

    /** One length byte followed by the text's bytes. */
    public static byte[] toCharacterString(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > 255) throw new IllegalArgumentException("character-string longer than 255: " + s);
        return concat(new byte[] { (byte) b.length }, b);
    }

    /** Dotted IPv4 text to 4 bytes; no name lookup. */
    public static byte[] ipv4ToBytes(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) throw new IllegalArgumentException("not an IPv4 address: " + ip);
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int v = Integer.parseInt(parts[i]);
            if (v < 0 || v > 255) throw new IllegalArgumentException("not an IPv4 address: " + ip);
            b[i] = (byte) v;
        }
        return b;
    }

    /** IPv6 text to 16 bytes; only literals are accepted, so no name lookup happens. */
    public static byte[] ipv6ToBytes(String ip) {
        if (ip.indexOf(':') < 0) throw new IllegalArgumentException("not an IPv6 address: " + ip);
        try {
            byte[] b = InetAddress.getByName(ip).getAddress();
            if (b.length == 16) return b;
            // an IPv4-mapped literal comes back as 4 bytes
            byte[] v6 = new byte[16];
            v6[10] = (byte) 0xff;
            v6[11] = (byte) 0xff;
            System.arraycopy(b, 0, v6, 12, 4);
            return v6;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an IPv6 address: " + ip);
        }
    }

    public static String toHexString(byte[] b) {
        return MacUtils.bytesToHex(b);
    }

    public static String describePacket(DatagramPacket dp) {
        return dp.getAddress() + ":" + dp.getPort() + "\n" + HexDump.dump(dp.getData(), dp.getLength());
    }
}
