/*
 * Receives DNS queries over UDP inside the AbstractListener loop. Each processRequest call opens
 * the socket if it has none, blocks for one datagram of up to 512 bytes, and queues a
 * UdpPacketHandler on the shared thread pool. The handler gets the same socket, so the reply goes
 * out from it. If binding keeps failing, the listener stops itself, and shutdown closes the socket
 * so that a blocked receive returns.
 */
package dns;

import app.logging.LogConfig;

import com.elviro.common.ThreadUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.dns.ByteUtils;
import app.dns.DnsBinding;
import app.dns.ZoneManager;

import org.apache.log4j.Logger;

public class UdpListener extends AbstractListener {
	private static Logger logger2 = LogConfig.getLogger(UdpListener.class);

	protected DatagramSocket socket2;
	private int retryCount=0;

	public UdpListener(ZoneManager config) {
		super(config);

		if(!(this instanceof MdnsSocket)){
		}
	}

	/**
	 * Binds socket2 to the configured port, on the address from DnsBinding or on all interfaces
	 * when that address is null.
	 */
	private void createSocket(){
		InetAddress target = DnsBinding.getListenAddress();

		if(retryCount>20){
			try {
				sleep(100000);
			} catch (InterruptedException e) {							}
			return;
		}

		// Retry binding with a growing delay; give up after repeated failures
		while(retryCount<20){
			try
			{
				if(target==null)
					socket2 = new DatagramSocket(this.config.getPort());
				else
					socket2 = new DatagramSocket(this.config.getPort(), target);
				break;
			}
			catch (Throwable e)
			{
				if(retryCount>1&&retryCount<=18){
					logger2.warn("Create VDNS listener failed.Ready to listen at "+(target==null?"All local interfaces":target.getHostAddress()));
					logger2.warn("System will retry automatically.", e);
				}
				if(retryCount>18){
					logger2.warn("Create VDNS listener failed.Ready to listen at "+(target==null?"All local interfaces":target.getHostAddress()));
					logger2.warn("System will not retry to start VDNS.", e);
					// Clearing running ends the run loop once this processRequest call returns,
					// after 20 failed attempts.
					this.running=false;
					return;
				}

				retryCount++;
				// The delay grows linearly: 3 s after the first failure, 6 s after the second, up
				// to 57 s after the nineteenth.
				ThreadUtils.sleep(retryCount*3000);
			}
		}
	}

	@Override
	public void shutdown() {
		// Closing the socket makes a blocked receive throw, so the run loop can see running is
		// false.
		super.shutdown();
		try {
			if(socket2!=null)
				socket2.close();
		} catch (Exception e) {
			logger2.error(e,e);
		}
	}

	@Override
	public void processRequest() {
		byte[] buffer = new byte[512];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

		try
		{
			if(socket2==null||socket2.isClosed())
				createSocket();
			// Checked again because createSocket can give up without opening a socket.
			if(socket2==null||socket2.isClosed())
				return;
			socket2.receive(dp);
		}
		catch (Throwable e)
		{
			logger2.warn("VDNS is closed.");
			// The pause keeps a closed or failing socket from spinning the loop.
			ThreadUtils.sleep(3000L);
			return;
		}

		if (logger2.isDebugEnabled())
		{
			logger2.debug("Received UDP/MC packet");
		}
		if(this instanceof MdnsSocket)
			logger2.error("MC packet: "+ByteUtils.describePacket(dp));

		UdpPacketHandler requestHandler = new UdpPacketHandler(socket2, dp, config);
		dnsThreadPool.execute(requestHandler);
	}
}
