/*
 * Static helpers that wrap a byte range in a DatagramPacket and hand it to a PacketTransport,
 * reporting success as a boolean instead of throwing. A null transport is replaced by the local
 * peer's channel only in client mode; otherwise the send is refused. Sent byte counts go to an
 * optional stats listener. setStopped lets shutdown hide the one send failure expected from
 * closing sockets.
 */
package app.net2;

import app.logging.LogConfig;

import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;

import org.apache.log4j.Logger;

public class UdpSender {
    private static Logger log = LogConfig.getLogger(UdpSender.class);

    private static StatsListener statsCollector = null;

    // When true, the next send failure is not logged and the flag is reset.
    private static boolean suppressNextError = false;

    public static boolean send(byte[] buffer,int offset,int len,InetAddress destination,int port,PacketTransport socket){
        // Same as sendPacket with warnings about bad parameters turned on.
        return sendPacket(buffer,offset,len,destination,port,socket,true);
    }

    public static boolean sendPacket(byte[] buffer,int offset,int len,InetAddress destination,int port,PacketTransport socket,
                                     boolean warnOnError){
        if(socket==null){
            if(!ClientState.getInstance().isClientMode()){
                if(log.isDebugEnabled()){
                    // Logged at warn level, yet emitted only when debug logging is enabled, so by
                    // default the server stays quiet about it.
                    log.warn("The VPN Server don't know Which datagram socket should be used to send the package.");
                    log.warn("address="+destination+",port="+port+",socket="+socket);
                }
                return false;
            }
            socket = PeerInfo.getLocalInfo().getChannel();
        }
        // Checked again after the fallback, since the local peer's channel may also be null; port
        // 0 and negative ports are refused.
        if((destination==null) || (port<=0) || socket==null){
            if(warnOnError){
                log.warn("The udp parameter is error.");
                log.warn("address="+destination+",port="+port+",socket="+socket);
            }
            return false;
        }

        if(buffer == null){
            log.error("The udp message is null.");
            return false;
        }

        DatagramPacket out = new DatagramPacket(buffer,offset,len,destination,port);

        try{
            if(log.isDebugEnabled()) log.debug("UDPTool Send to :"+destination+"/"+port);
            if(log.isDebugEnabled())
                log.debug("UDPTool from socket :"+socket+"/"+socket.getLocalPort());
            // A length of 1546 bytes or more only draws a warning; the packet is still sent.
            if(len>= 1546){
                log.warn("The data is too large");
            }
            socket.send(out);
            // Counts the payload length only, not any framing the transport adds, and only after a
            // successful send.
            if(statsCollector != null)
                statsCollector.addRawBytes(len);
            return true;
        }catch(Exception e){
            if(!suppressNextError){
                if(e instanceof NoRouteToHostException){
                    log.warn("No route to host: "+destination);
                    log.warn("Please check your gateway or network.");
                }else{
                    log.warn(e,e);
                }
            }else
                suppressNextError = false;
            return false;
        }

    }

    public static void setVerbose(boolean verbose){
    }

    public static void setStatsCollector(StatsListener collector){
        statsCollector = collector;
    }

    // Set at shutdown, so the send failing on the closing sockets is not logged.
    public static void setStopped(boolean stopped){
        suppressNextError = stopped;
    }

}
