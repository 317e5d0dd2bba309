/*
 * Sets up a UDP listener on a multicast socket with a fixed port and group, then hands that socket
 * to the inherited receive loop through socket2.
 */
package dns;

import app.logging.LogConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import app.dns.ZoneManager;

import org.apache.log4j.Logger;

public class MdnsSocket extends UdpListener
{
   private static Logger logger3 = LogConfig.getLogger(MdnsSocket.class);

   public MdnsSocket(ZoneManager config)
   {
      super(config);

      MulticastSocket working = null;
      try
      {
         working = new MulticastSocket(5353);
      }
      catch (IOException e)
      {
         logger3.error(e);
      }
      // If the socket could not be created, socket2 stays null, so UdpListener.processRequest
      // calls createSocket and opens an ordinary DatagramSocket on the configured port instead.
      try
      {
         if (working != null)
            working.joinGroup(InetAddress.getByName("224.0.0.251"));
      }
      catch (UnknownHostException e)
      {
         logger3.error(e);
      }
      catch (IOException e)
      {
         logger3.error(e);
      }
      super.socket2 = working;
   }
}
