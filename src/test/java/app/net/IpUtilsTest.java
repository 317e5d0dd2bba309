/*
 * Checks IpUtils.listIpRange for /24 and /16 masks: hosts start after the given address, stay in
 * its subnet, appear once, and skip .0 and .255.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class IpUtilsTest {

    @Test
    public void listsEachFreeHostAfterTheLastOnceInItsSubnet() {
        List<String> c = IpUtils.listIpRange("255.255.255.0", "10.8.0.250", 65535);
        assertEquals("[10.8.0.251, 10.8.0.252, 10.8.0.253, 10.8.0.254]", c.toString());

        List<String> b = IpUtils.listIpRange("255.255.0.0", "10.0.5.10", 65535);
        assertEquals(b.size(), new HashSet<String>(b).size());
        assertEquals("10.0.5.11", b.get(0));
        // From .11 to .254 there are 244 hosts, so index 243 is the last host of the first /24.
        assertEquals("10.0.5.254", b.get(243));
        assertEquals("10.0.6.1", b.get(244)); // .255 and .0 skipped, on into the next /24
        assertEquals("10.0.254.254", b.get(b.size() - 1));
    }
}
