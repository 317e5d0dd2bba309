package app.dns;

import java.util.Hashtable;
import java.util.Vector;

import records.Record;
import records.SoaRecord;

/**
 * The records of one zone, by full lower-case name. Hosts are given relative to the zone, with
 * "" for the zone's own name, which always holds the SOA.
 */
public class Zone {
    private final String name;
    private final SoaRecord soa;
    private final Hashtable<String, Vector<Record>> hosts = new Hashtable<String, Vector<Record>>();

    public Zone(String name, SoaRecord soa) {
        this.name = name.toLowerCase();
        this.soa = soa;
    }

    public String getName() {
        return name;
    }

    private String fullName(String host) {
        return host.isEmpty() ? name : host.toLowerCase() + "." + name;
    }

    public synchronized void addRecord(String host, Record record) {
        Vector<Record> v = hosts.get(fullName(host));
        if (v == null) {
            v = new Vector<Record>();
            hosts.put(fullName(host), v);
        }
        v.add(record);
    }

    public synchronized void removeRecord(String host) {
        hosts.remove(fullName(host));
    }

    /**
     * The records of the given type under the full name (SOA first at the zone's name); null for
     * a name the zone does not hold, empty when it holds none of that type.
     */
    public synchronized Vector getRecords(int type, String fqdn) {
        String key = fqdn.toLowerCase();
        Vector<Record> all = hosts.get(key);
        boolean apex = key.equals(name);
        if (all == null && !apex) return null;
        Vector<Record> v = new Vector<Record>();
        if (apex && type == soa.getType()) v.add(soa);
        if (all != null) {
            for (Record r : all) {
                if (r.getType() == type) v.add(r);
            }
        }
        return v;
    }

    @Override
    public synchronized String toString() {
        return "Zone " + name + ": " + soa + " " + hosts;
    }
}
