package app.dns;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import records.ARecord;
import records.SoaRecord;
import records.TxtRecord;

public class DnsMessageTest {

    /** A query for name/type with RD set; with edns an OPT record is added to the additional section. */
    public static byte[] query(int id, String name, int type, boolean edns) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(id >> 8); b.write(id); b.write(1); b.write(0);
        b.write(0); b.write(1); b.write(0); b.write(0); b.write(0); b.write(0); b.write(0); b.write(edns ? 1 : 0);
        b.writeBytes(ByteUtils.toDomainName(name));
        b.write(0); b.write(type); b.write(0); b.write(1);
        if (edns) b.writeBytes(new byte[] { 0, 0, 41, 16, 0, 0, 0, 0, 0, 0, 0 });
        return b.toByteArray();
    }

    static Zone zone(String name) {
        Zone z = new Zone(name, new SoaRecord(name, name, "root." + name, 1, 2, 3, 4, 300));
        z.addRecord("server", new ARecord(0, "10.1.0.1"));
        z.addRecord("Alice", new ARecord(600, "10.1.0.2"));
        for (int i = 0; i < 40; i++) z.addRecord("many", new ARecord(0, "10.2.0." + i));
        return z;
    }

    static byte[] answer(String name, int type, StringBuffer status) {
        DnsMessage q = new DnsMessage(query(7, name, type, true));
        return new ZoneAnswerResolver(q).buildResponse(q, ZoneManager.getInstance(), status);
    }

    @Test
    public void parsesCompressedLowerCasedNamesAndDropsTheRest() {
        // two questions: WWW.Example.COM, then mail + pointer to "example.com" at offset 16
        byte[] wire = { 0, 1, 1, 0, 0, 2, 0, 0, 0, 0, 0, 1,
            3, 'W', 'W', 'W', 7, 'E', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'C', 'O', 'M', 0, 0, 1, 0, 1,
            4, 'm', 'a', 'i', 'l', (byte) 0xc0, 16, 0, 15, 0, 1,
            0, 0, 41, 16, 0, 0, 0, 0, 0, 0, 0 };
        DnsMessage m = new DnsMessage(wire);
        assertArrayEquals(new String[] { "www.example.com", "mail.example.com" }, m.getNames());
        assertArrayEquals(new int[] { 1, 15 }, m.getTypes());
        assertEquals(0, m.getAdditionalRRs());
        assertEquals(wire.length - 11, m.data.length);
        assertEquals(0, m.data[11]);

        byte[] loop = { 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, (byte) 0xc0, 12, 0, 1, 0, 1 };
        try {
            new DnsMessage(loop);
            fail("pointer loop accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void answersByTheZoneRules() {
        Zone z = zone("rules.test");
        ZoneManager.getInstance().addZone(z);
        assertEquals("rules.test", z.getName());

        StringBuffer s = new StringBuffer();
        byte[] r = answer("alice.RULES.test", 1, s);
        DnsMessage2 h = new DnsMessage2(r);
        assertEquals("true", s.toString());
        assertTrue(h.isQR() && h.isAA() && !h.isRA());
        assertEquals(1, h.getAnswers());
        assertEquals(0, h.getAdditionalRRs());
        // TTL raised to the SOA minimum only when below it: 600 stays
        assertEquals(600, ((r[r.length - 8] & 0xff) << 8) | (r[r.length - 7] & 0xff));
        assertEquals(2, r[r.length - 1]);

        // SOA first under the zone's own name
        assertEquals(6, ((SoaRecord) z.getRecords(6, "rules.test").get(0)).getType());

        // known name without the type: NODATA, a reply with no answers
        s.setLength(0);
        h = new DnsMessage2(answer("server.rules.test", 28, s));
        assertEquals("true", s.toString());
        assertEquals(0, h.getAnswers());
        assertEquals(0, h.getRcode());

        // unknown name: a name error, flagged false (which the UDP handler does not send)
        s.setLength(0);
        h = new DnsMessage2(answer("nobody.rules.test", 1, s));
        assertEquals("false", s.toString());
        assertEquals(3, h.getRcode());
        z.removeRecord("alice");
        assertNull(z.getRecords(1, "alice.rules.test"));

        // overflow: truncated below 512 bytes with TC and the count of records written
        r = answer("many.rules.test", 1, new StringBuffer());
        h = new DnsMessage2(r);
        assertTrue(h.isTC());
        assertTrue(r.length <= 512);
        assertEquals((r.length - (12 + 21)) / 31, h.getAnswers());
        assertTrue(h.getAnswers() > 0 && h.getAnswers() < 40);

        // TXT data is one character-string: its length, then the text
        z.addRecord("server", new TxtRecord(0, "v=spf1 a.b"));
        r = answer("server.rules.test", 16, new StringBuffer());
        assertEquals("\nv=spf1 a.b", new String(r, r.length - 11, 11));
    }
}
