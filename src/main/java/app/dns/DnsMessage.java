package app.dns;

import java.util.Arrays;

/**
 * A DNS query: the header plus its question section. Names are read with compression pointers,
 * lower-cased and given without the trailing dot. Only the header and the questions are kept
 * (the other counts are zeroed), since a reply is built by appending answers to these bytes.
 */
public class DnsMessage extends DnsMessage2 {
    private String[] names;
    private int[] types;
    private int[] classes;

    public DnsMessage(byte[] data) {
        super(data);
        int n = getQuestions();
        names = new String[n];
        types = new int[n];
        classes = new int[n];
        int pos = 12;
        for (int i = 0; i < n; i++) {
            StringBuilder name = new StringBuilder();
            pos = readName(pos, name);
            names[i] = name.toString().toLowerCase();
            types[i] = ByteUtils.bytesToInt(data[pos], data[pos + 1]);
            classes[i] = ByteUtils.bytesToInt(data[pos + 2], data[pos + 3]);
            pos += 4;
        }
        this.data = Arrays.copyOf(data, pos);
        setAnswers(0);
        setAuthorityRRs(0);
        setAdditionalRRs(0);
    }

    /** Appends the name at pos to name; returns the offset after it in the original place. */
    private int readName(int pos, StringBuilder name) {
        int end = -1;
        // each pointer must go backwards, so a pointer loop cannot run forever
        int limit = pos;
        while (true) {
            int len = data[pos] & 0xff;
            if (len == 0) {
                return end < 0 ? pos + 1 : end;
            }
            if ((len & 0xc0) == 0xc0) {
                int target = ((len & 0x3f) << 8) | (data[pos + 1] & 0xff);
                if (target >= limit) throw new IllegalArgumentException("bad compression pointer at " + pos);
                if (end < 0) end = pos + 2;
                limit = target;
                pos = target;
                continue;
            }
            if (name.length() > 0) name.append('.');
            name.append(new String(data, pos + 1, len, java.nio.charset.StandardCharsets.ISO_8859_1));
            pos += 1 + len;
        }
    }

    public String[] getNames() {
        return names;
    }

    public int[] getTypes() {
        return types;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(super.toString());
        for (int i = 0; i < names.length; i++) {
            s.append("\nQuestion: ").append(names[i]).append(" type ").append(types[i]).append(" class ").append(classes[i]);
        }
        return s.toString();
    }
}
