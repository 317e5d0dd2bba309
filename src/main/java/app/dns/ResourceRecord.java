/*
 * Holds one DNS resource record and serializes it into the standard wire layout: owner name, type,
 * class, TTL, data length, then the raw data. The class is always 1 (IN); the TTL and data are
 * taken as given, so callers decide the effective TTL before building the record.
 */
package app.dns;

public class ResourceRecord {
    private String domain;
    private int type;
    private int recordClass;
    private int reserved;
    private int ttl;
    private byte [] data;

    public ResourceRecord(String domain, int type, int ttl, byte [] data) {
        this.domain = domain;
        this.type = type;
        recordClass = 1;
        this.ttl = ttl;
        this.data = data;
    }

    public byte [] toWire() {
        byte [] domainBytes = ByteUtils.toDomainName(domain);
        int dataLen = data.length;

        // Fixed part is 2 type + 2 class + 4 TTL + 2 length bytes, so a 13-byte encoded name with
        // 4 bytes of data gives 13 + 10 + 4 = 27 bytes.
        byte [] wire = new byte[domainBytes.length + 2 + 2 + 4 + 2 + dataLen];

        int j = 0;

        System.arraycopy(domainBytes, 0, wire, j, domainBytes.length);
        j += domainBytes.length;

        wire[j++] = ByteUtils.getByte(type, 2);
        wire[j++] = ByteUtils.getByte(type, 1);

        wire[j++] = ByteUtils.getByte(recordClass, 2);
        wire[j++] = ByteUtils.getByte(recordClass, 1);

        wire[j++] = ByteUtils.getByte(ttl, 4);
        wire[j++] = ByteUtils.getByte(ttl, 3);
        wire[j++] = ByteUtils.getByte(ttl, 2);
        wire[j++] = ByteUtils.getByte(ttl, 1);

        // The data length written here is data.length, so it always matches the bytes copied after
        // it.
        wire[j++] = ByteUtils.getByte(dataLen, 2);
        wire[j++] = ByteUtils.getByte(dataLen, 1);

        System.arraycopy(data, 0, wire, j, data.length);

        return wire;
    }

    @Override
    public String toString() {
        // Builds the full wire form just to show it as hex, so this costs a full serialization
        // each call.
        return "Domain: " + domain + "\n" +
                "Type: " + type + "\n" +
                "Class: " + recordClass + "\n" +
                "TTL: " + ttl + "\n" +
                     ByteUtils.toHexString(toWire());

    }
}
