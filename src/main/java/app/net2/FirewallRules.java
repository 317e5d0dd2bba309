/*
 * Adds or removes a Windows firewall port rule by building a "netsh firewall" command line and
 * handing it to ProcessRunner.execute. The interface clause is appended only when a non-empty
 * interface name is given. main adds one rule for port 3000 on every protocol with no interface.
 */
package app.net2;

import app.util.ProcessRunner;

public class FirewallRules {

  public static void addPortOpening(int port, String protocol, String name,
                                    String ifName) {
    String command = "netsh firewall set portopening protocol = " + protocol +
        " port = " + port + " name = \"" + name + "\"";
    // A null or empty ifName leaves out the interface clause; name and ifName are wrapped in
    // quotes, while protocol and port are inserted bare.
    if (ifName != null && ifName.length() > 0) {
      command += " interface = \"" + ifName + "\"";
    }
    ProcessRunner.execute(command, false);

  }

  public static void removePortOpening(int port, String protocol,
                                       String ifName) {
    String command = "netsh firewall delete portopening protocol = " + protocol +
        " port = " + port;
    if (ifName != null && ifName.length() > 0) {
      command += " interface = \"" + ifName + "\"";
    }
    ProcessRunner.execute(command, false);

  }

  public static void main(String[] args) {
    addPortOpening(3000, "ALL", "vpntest", "");

  }
}
