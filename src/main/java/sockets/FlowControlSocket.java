/*
 * Wraps another PacketTransport and passes each call straight through to it, except send. Before
 * each send it pauses according to a global limit. That limit is read from the globalFlowControl
 * setting when the wrapper is built. A limit of zero, which is the default, or below zero skips
 * the pause.
 */
package sockets;

import app.logging.LogConfig;

import app.net2.MacUtils;
import app.net2.PacketTransport;

import com.elviro.vpn.common.ConfigProperties;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class FlowControlSocket implements PacketTransport
{
   private static Logger logger = LogConfig.getLogger(FlowControlSocket.class);

   private PacketTransport socket = null;
   private int globalFlowLimit = 0;

   public FlowControlSocket(PacketTransport socket) throws SocketException
   {
      this.socket = socket;
      // Read only here, so a later change to the setting affects only wrappers built after it.
      globalFlowLimit = ConfigProperties.getInt("globalFlowControl", 0);
   }

   @Override
   public void close()
   {
      socket.close();
   }

   @Override
   public int getLocalPort()
   {
      return socket.getLocalPort();
   }

   @Override
   public void receive(DatagramPacket packet) throws IOException
   {
      socket.receive(packet);
   }

   @Override
   public void closeConnection(InetAddress peerAddress, int peerPort) throws IOException
   {
      socket.closeConnection(peerAddress, peerPort);
   }

   @Override
   public void send(DatagramPacket datagramPacket) throws IOException
   {
      if (globalFlowLimit > 0)
      {
         // The pause runs on the calling thread before the packet is forwarded.
         MacUtils.pause(globalFlowLimit);
      }

      socket.send(datagramPacket);
   }

   @Override
   public String toString()
   {
      // Lists the limit on its own line, followed by the wrapped transport's own description.
      StringBuilder works = new StringBuilder();
      works.append("global speed:" + globalFlowLimit + "\r\n");
      works.append(socket);

      return works.toString();
   }
}
