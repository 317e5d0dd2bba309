/*
 * Turns a parsed query into an authoritative answer: buildResponse takes the question, answerQuery
 * finds the zone and matching records, and appendRecords encodes each one after the inherited
 * message bytes. The caller's StringBuffer receives true when records were found and false
 * otherwise. minimumTtl is per-instance state set from the zone's SOA before any record is
 * encoded, so answerQuery must run before encoding.
 */
package app.dns;

import app.logging.LogConfig;

import java.util.Vector;

import records.Record;
import records.SoaRecord;

import org.apache.log4j.Logger;

public class ZoneAnswerResolver extends DnsMessage2 {
    private static Logger logger = LogConfig.getLogger(ZoneAnswerResolver.class);

    private boolean truncateOnOverflow;
    private int minimumTtl;

    /**
     * Marks the copied message as an authoritative response without recursion; truncation defaults
     * to on.
     */
    public ZoneAnswerResolver(DnsMessage2 response) {
        super(response);
        setQR(true);
        setAA(true);
        setRA(false);
        truncateOnOverflow = true;
    }

    public ZoneAnswerResolver(DnsMessage2 response, boolean truncateOnOverflow) {
        this(response);
        this.truncateOnOverflow = truncateOnOverflow;
    }

    /**
     * Returns from inside the loop, so only the first question is answered; with no questions it
     * returns null.
     */
    public byte [] buildResponse(DnsMessage queryMessage, ZoneManager zoneManager, StringBuffer b) {
        String[] questionDomains = queryMessage.getNames();
        int[] questionTypes = queryMessage.getTypes();
        for (int i=0; i<questionDomains.length; i++) {
            String name = questionDomains[i];
            int type = questionTypes[i];
            return answerQuery(name, type, zoneManager, b);
        }
        return null;
    }

    private byte [] fallbackResponse(String lookup, String name) {
        if (logger.isDebugEnabled()) logger.debug(lookup + " lookup of " + name + " failed");

        //in mode 2, no error response is sent
        if (ServerSettings.getMode() == 2) return null;

        // name error
        setRcode(3);
        return data;
    }

    private int effectiveTtl(Record record) {
        // SOA records (type 6) are sent with a TTL of 0
        if (record.getType() == 6) {
            return 0;
        } else {
            // Raises short TTLs to the zone minimum: with a minimum of 3600 and a record TTL of
            // 300, 3600 is sent.
            return Math.max(minimumTtl, record.getTTL());
        }
    }

    private byte [] encodeRecord(String domain, int type, Record record) {
        ResourceRecord rr = new ResourceRecord(domain, type, effectiveTtl(record), record.toBytes());
        if (logger.isDebugEnabled()) logger.debug(rr.toString());
        return rr.toWire();
    }

    /**
     * Re-copies the inherited data array over the leading bytes of newData after setting the
     * truncation flag and the count of records actually written, keeping records already appended.
     */
    private byte[] truncateResponse(int nRecordsWritten, byte[] newData) {
        setTC(true);
        setAnswers(nRecordsWritten);
        System.arraycopy(data, 0, newData, 0, data.length);
        return newData;
    }

    private byte[] appendRecords(Vector v, String name, int type) {
        // The answer count is first set to every record found; truncateResponse later lowers it if
        // not all fit.
        setAnswers(v.size());
        byte [] newData = new byte[data.length];
        System.arraycopy(data, 0, newData, 0, data.length);

        for (int i=0; i<v.size(); i++) {
            byte[] newRecord = encodeRecord(name, type, (Record)v.elementAt(i));

            // 512 bytes is the classic UDP DNS message limit: if newData is 480 bytes and the next
            // record is 40, 520 exceeds it and the reply stops with i records.
            if (truncateOnOverflow && newData.length + newRecord.length > 512) return truncateResponse(i, newData);
            newData = ByteUtils.concat(newData, newRecord);
        }
        return newData;
    }

    private byte [] answerQuery(String name, int type, ZoneManager zoneManager, StringBuffer b) {
        // Locate zone file
        Zone zone = zoneManager.findZone(name);
        if (zone == null) {
            b.append(false);
            return fallbackResponse("Zone", name);
        }
        if (logger.isDebugEnabled()) logger.debug(zone.toString());

        // Assumes the zone holds at least one SOA record at its apex; the first one supplies the
        // minimum TTL for this answer.
        SoaRecord soaRecord = (SoaRecord)zone.getRecords(6, zone.getName()).elementAt(0);
        minimumTtl = soaRecord.getMinimum();

        // Locate host record in zone file
        Vector v = zone.getRecords(type, name);
        if (v == null) {
            b.append(false);
            return fallbackResponse("Host", name);
        }
        if (logger.isDebugEnabled()) logger.debug("v = " + v);

        b.append(true);
        return appendRecords(v, name, type);
    }

}
