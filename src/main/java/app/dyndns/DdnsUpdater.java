package app.dyndns;

import java.io.IOException;

/**
 * Interface for communicating with Dynamic DNS service
 */
public interface DdnsUpdater {
    /**
     * Update the host name at the DDNS service
     *
     * @param host - e.g. members.dyndns.org
     * @param port - e.g. 80
     * @param user - the user name
     * @param password - password
     * @return status - whether update was successful or not
     */
    public int update(String host, int port, String hostname, String user, String password) throws IOException;

    /**
     * Returns the IP address as known to the implementation
     * @return message
     */
    public String getIp();
    
}
