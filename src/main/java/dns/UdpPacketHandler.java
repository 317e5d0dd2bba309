/*
 * Answers one UDP DNS query on a pool thread. It copies the received bytes, parses them into a
 * DnsMessage and has ZoneAnswerResolver build a reply from the zone configuration. The reply goes
 * back through the socket the query arrived on. Queries read from a multicast socket are parsed
 * and logged but never answered.
 */
package dns;

import app.logging.LogConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

import app.dns.ByteUtils;
import app.dns.DnsMessage;
import app.dns.ZoneAnswerResolver;
import app.dns.ZoneManager;

import org.apache.log4j.Logger;

/**
 *
 *         This class is to respond a DNS query received over UDP. <br>
 *
 *         For example,nslookup www.baidu.com target UVdnsIP<br>
 *
 *
 */
public class UdpPacketHandler implements Runnable
{
   private static Logger logger = LogConfig.getLogger(UdpPacketHandler.class);

   private DatagramSocket socket;
   private DatagramPacket packet;
   private final ZoneManager serverConfig;

   public UdpPacketHandler(DatagramSocket socket, DatagramPacket packet, ZoneManager serverConfig)
   {
      if (logger.isDebugEnabled())
      {
         logger.debug(new Object[]{socket, packet});
      }

      this.socket = socket;
      this.packet = packet;
      this.serverConfig = serverConfig;
   }

   public void run()
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("packet = " + this.packet);
         logger.debug("length = " + this.packet.getLength());
      }

      // Only the first getLength bytes of the buffer hold the datagram; a 40-byte query in a
      // 512-byte buffer yields a 40-byte array.
      byte[] data = new byte[this.packet.getLength()];
      System.arraycopy(this.packet.getData(), 0, data, 0, data.length);

      if (logger.isDebugEnabled())
      {
         logger.debug(ByteUtils.toHexString(data));
      }

      DnsMessage dnsMessage = new DnsMessage(data);

      if (logger.isDebugEnabled())
      {
         logger.debug(dnsMessage.toString());
      }

      if (this.socket instanceof MulticastSocket)
      {
         // queries arriving on the multicast socket are not answered
         return;
      }

      // build and send back the reply
      ZoneAnswerResolver answerResolver = new ZoneAnswerResolver(dnsMessage);
      StringBuffer dnsLog = new StringBuffer();
      byte[] replyBytes = answerResolver.buildResponse(dnsMessage, this.serverConfig, dnsLog);
	   
	   // The resolver signals through dnsLog: when it holds exactly "false", nothing is sent, even
	   // if replyBytes is not null.
	   if(dnsLog.toString().equals("false")){
		   return;
	   }
	   

      if (null != replyBytes)
      {
         // Addressed to the source address and port recorded in the received packet.
         DatagramPacket sendDp = new DatagramPacket(replyBytes, replyBytes.length, this.packet.getAddress(), this.packet.getPort());

         try
         {
            this.socket.send(sendDp);
         }
         catch (IOException e)
         {
              // A failed send is only logged; the client gets no reply.
              logger.warn(e,e);
         }
      }
   }
}
