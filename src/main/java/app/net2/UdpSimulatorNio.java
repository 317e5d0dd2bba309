/*
 * Implements PacketTransport over TCP. A non-blocking server channel accepts connections, and a
 * select-loop thread reads length-prefixed frames from them into a receive queue, which receive
 * drains. send only queues the packet; a second thread frames it with a four-byte length and
 * writes it to the accepted connection whose remote address and port equal the packet's
 * destination. Both threads share the selector and a snapshot array of connected channels, which
 * the select thread rebuilds whenever an accept, close or error marks it stale. close clears the
 * running flag and wakes the selector so both loops exit on their next check, and the select
 * thread then closes every registered channel.
 */
package app.net2;

import app.logging.LogConfig;
import app.pool.TaskExecutor;
import app.pool.TaskExecutors;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import net.framing.PartialReadBuffer;

import org.apache.log4j.Logger;

/**
 * Carries datagrams over accepted TCP connections, each datagram framed with a 4-byte length prefix.
 */
public class UdpSimulatorNio implements PacketTransport {
  private static Logger log = LogConfig.getLogger(UdpSimulatorNio.class);
  /**
   * Filled by readChannel on the select thread and drained by receive.
   */
  private PacketQueue receiveQueue = new PacketQueue(1000, "Incoming Packet(UDP Simulator) receive queue");
  /**
   * Filled by send on caller threads and drained only by SendTask.
   */
  private PacketQueue sendQueue = new PacketQueue(1000, "Outgoing Packet(UDP Simulator) send queue");
  /**
   * Shared by every connection, since only the select thread reads; one read may bring up to 16000
   * bytes and so several frames, and a split frame is handed to the connection's
   * PartialReadBuffer.
   */
  private ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(16000);
  /**
   * Holds exactly one frame: the 4-byte head plus payload, so a payload over 1596 bytes makes put
   * throw, and SendTask logs that and moves to the next packet.
   */
  private ByteBuffer sendBuffer = ByteBuffer.allocateDirect(1600);

  private volatile boolean running = true;
  ServerSocket serverSocket = null;
  ServerSocketChannel serverChannel = null;
  Selector selector = null;
  int port = 0;
  private InetAddress localAddr = null;

  private TaskExecutor threadPool = null;

  public UdpSimulatorNio() throws SocketException, Exception {
    this(0);
  }

  public UdpSimulatorNio(int port) throws SocketException, Exception {
    this(port, null, false, false);
  }

  public UdpSimulatorNio(int port, InetAddress localAddr, boolean connectionless, boolean unreachable)
      throws SocketException, Exception {
    this.port = port;
    this.localAddr = localAddr;
    init();
  }

  /**
   * Binding happens before the threads start, so a port conflict throws from the constructor; port
   * 0 gets an ephemeral port, which getLocalPort reports.
   */
  private synchronized void init() throws Exception {
    serverChannel = ServerSocketChannel.open();
    serverSocket = serverChannel.socket();
    selector = Selector.open();

    serverSocket.bind(new InetSocketAddress(localAddr, port));
    serverChannel.configureBlocking(false);
    serverChannel.register(selector, SelectionKey.OP_ACCEPT);
    threadPool = TaskExecutors.create("UDPSimulatorNIO Thread Pool");
    threadPool.execute(new SelectLoop());
    threadPool.execute(new SendTask());
  }

  protected void registerChannel(Selector selector, SelectableChannel channel, int ops) throws Exception {
    if (channel == null) {
      return;
    }
    channel.configureBlocking(false);
    // Each connection gets its own PartialReadBuffer as key attachment, carrying an incomplete
    // frame from one read to the next.
    channel.register(selector, ops, new PartialReadBuffer((SocketChannel) channel));
  }

  SelectionKey[] selectionKeys = null;
  /**
   * Set wherever the set of connections changes; refreshChannels rebuilds the snapshot only when
   * it is set.
   */
  volatile boolean channelsDirty = false;
  SocketChannel lastChannel = null;

  /**
   * The channel snapshot is rebuilt by the select thread, only on first use or after it has been
   * marked stale.
   */
  private synchronized void refreshChannels() {
    // Skips the rebuild when nothing changed, so a round with only reads allocates nothing.
    if (selectionKeys != null && !channelsDirty) {
      return;
    }

    selectionKeys = selector.keys().toArray(new SelectionKey[0]);
    // The array has one slot per key. Slots left over by the listening channel's key and by
    // cancelled keys stay null.
    channels = new SocketChannel[selectionKeys.length];
    int i = 0;
    for (int j = 0; j < selectionKeys.length; j++) {
      SelectionKey key = selectionKeys[j];
      // Cancelled keys and the server channel's key are skipped, so connected sockets are packed
      // at the front of channels.
      if (!key.isValid() || !(key.channel() instanceof SocketChannel))
        continue;
      SocketChannel channel = (SocketChannel) key.channel();
      channels[i] = channel;
      i++;
    }
    channelsDirty = false;
  }

  SocketChannel[] channels = null;

  /**
   * Synchronized with refreshChannels, so SendTask never scans a half-filled array. readChannel
   * stamps each packet with its connection's remote address and port, so matching on both sends a
   * reply back over the connection the request arrived on.
   */
  private synchronized SocketChannel findChannel(DatagramPacket p) {
    if (channels == null)
      return null;
    for (int i = 0; i < channels.length; i++) {
      if (channels[i] == null)
        continue;
      Socket s = channels[i].socket();
      if (s.getPort() == p.getPort() && s.getInetAddress().equals(p.getAddress())) {
        return channels[i];
      }
    }
    return null;
  }

  /**
   * Clearing is harmless because every read starts from a cleared buffer anyway; the dirty flag
   * makes the new connection visible to findChannel after this select round.
   */
  private void resetReceiveBuffer(SocketChannel channel) throws Exception {
    receiveBuffer.clear();
    channelsDirty = true;
  }

  protected void readChannel(SelectionKey key) throws Exception {
    SocketChannel channel = (SocketChannel) key.channel();
    PartialReadBuffer partialBuffer = (PartialReadBuffer) key.attachment();
    if (partialBuffer == null)
      return;
    // The shared buffer starts empty for every key, so bytes from one connection never end up in
    // another's frames.
    receiveBuffer.clear();
    try {
      boolean iterate = false;
      // The payload goes at offset 50 with room for 1550 bytes in a 1600-byte array, so a frame
      // longer than 1550 bytes is refused below.
      byte[] buffer = new byte[1600];
      DatagramPacket packet = new DatagramPacket(buffer, 50, 1550, channel.socket().getInetAddress(),
          channel.socket().getPort());

      // While a frame from an earlier read is incomplete, the whole event goes to processRemain
      // with the shared buffer and queue, and the parse below is skipped.
      if (partialBuffer.isPending()) {
        partialBuffer.processRemain(this.receiveBuffer, packet, receiveQueue);
        return;
      }

      // A result of -1 at end of stream skips the loop and closes the channel below; 0 skips the
      // loop as well.
      int length = channel.read(receiveBuffer);
      receiveBuffer.flip();

      int loopCount = 0;
      // iterate keeps the loop going after a complete frame while bytes remain. For example, a
      // 108-byte read holding two 50-byte frames, each with its 4-byte head, runs the loop twice
      // and then clears the buffer.
      while (iterate || length > 0) {
        // Each queued packet needs its own array, because the queue keeps a reference to the
        // previous one.
        if (loopCount != 0) {
          buffer = new byte[1600];
          packet = new DatagramPacket(buffer, 50, 1550, channel.socket().getInetAddress(), channel
              .socket().getPort());

        }
        loopCount = 1;
        if (log.isDebugEnabled()) {
          log.debug("from:" + channel.socket().getInetAddress() + "/" + channel.socket().getPort());
          log.debug("remain:" + receiveBuffer.remaining());
        }
        // Fewer than four bytes cannot hold the length head, so they go to saveRemain with 0, as
        // no frame length is known yet.
        if (receiveBuffer.remaining() < 4) {// package head
          if (log.isDebugEnabled())
            log.debug("remaining:" + receiveBuffer.remaining());
          if (partialBuffer == null)
            return;
          partialBuffer.saveRemain(receiveBuffer, 0);
          return;
        }
        int b = receiveBuffer.getInt();
        if (log.isDebugEnabled())
          log.debug("packageLength:" + b);
        // A zero, negative or over-1550 length throws, and the catch below cancels the key and
        // closes the connection.
        if (b == 0) {
          throw new IOException("zero length");
        }
        if (b > packet.getLength()) {
          throw new IOException("UDPSimulatorNIO receive buffer is Out of bound!\n"
              + "May be receive some stupid socket connection data:" + b);
        }
        if (b < 0) {
          throw new IOException("UDPSimulatorNIO receive buffer is Out of bound!\n"
              + "May be receive some stupid socket connection data:" + b);
        }

        // A frame whose body runs past this read goes to saveRemain together with its length, so
        // processRemain can finish it on a later read.
        if ((b > receiveBuffer.remaining())) {// package body
          if (log.isDebugEnabled())
            log.debug("packageLength:" + b + "   remaining:" + receiveBuffer.remaining());
          if (partialBuffer == null)
            return;
          partialBuffer.saveRemain(receiveBuffer, b);
          return;
        }

        receiveBuffer.get(packet.getData(), packet.getOffset(), b);
        if (log.isDebugEnabled())
          log.debug("receive length:" + b);

        packet.setLength(b);
        // A nonzero result means the packet was not inserted; it is dropped after logging.
        if (receiveQueue.offer(packet) != 0) {
          log.error("System busy caused by UDP simulator!");
          log.error("Message queue overFlow，failed to insert data into the receive queue");
        } else {
          receiveQueue.wakeWaiter();
        }

        if (receiveBuffer.remaining() > 0) {
          iterate = true;
          if (log.isDebugEnabled())
            log.debug("There are data remained in buffer, you should process it");
        } else {
          iterate = false;
          length = 0;
          // Cleared after everything has been consumed, so the next read starts at position 0.
          receiveBuffer.clear();
        }
      }
      // At end of stream the socket is closed, which also cancels its key, and the snapshot is
      // marked stale.
      if (length < 0) {
        channel.close();
        channelsDirty = true;
      }
    } catch (Exception e) {
      // Any parse or I/O error drops the whole connection, including any later frames in the same
      // read.
      key.cancel();
      channelsDirty = true;
      try {
        channel.close();
      } catch (IOException ce) {
        log.error(ce, ce);
      }
      log.error(e, e);
    }

  }

  private class SelectLoop implements Runnable {
    public SelectLoop() throws IOException {
    }

    public void run() {
      while (running) {
        try {
          // A wakeup from close can return zero keys, and the loop then rechecks running.
          if (selector.select() == 0) {
            continue;
          }

          Iterator keyIt = selector.selectedKeys().iterator();
          while (keyIt.hasNext()) {
            SelectionKey key = (SelectionKey) keyIt.next();
            if (key.isAcceptable()) {
              ServerSocketChannel server = (ServerSocketChannel) key.channel();
              SocketChannel channel = server.accept();
              channel.configureBlocking(false);
              channel.socket().setTcpNoDelay(true);
              registerChannel(selector, channel, SelectionKey.OP_READ);
              resetReceiveBuffer(channel);// clear the receive buffer and mark the channel list for refresh
            }
            if (key.isReadable()) {
              readChannel(key);
            }
            // Removed from the selected set, so the key is reported again only when it is next
            // ready.
            keyIt.remove();
          }
          // Runs only on this thread, after each round that selected keys, so accepts and closes
          // reach the snapshot before the next select.
          refreshChannels();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Reached once running is false: closes every registered channel, the server channel
      // included, then the selector.
      try {
        SelectionKey[] keys = selector.keys().toArray(new SelectionKey[0]);
        for (int k = 0; k < keys.length; k++) {
          keys[k].channel().close();
        }
        selector.close();
      } catch (IOException e) {
        log.error(e, e);
      }
    }
  }

  /**
   * Does not wait for the threads; the select thread closes the connections itself after it wakes.
   */
  public void close() {
    running = false;
    if (selector != null) {
      selector.wakeup();
    }
    if (serverChannel != null) {
      try {
        this.serverChannel.close();
      } catch (IOException e) {
        log.error(e, e);
      }
    }
  }

  public int getLocalPort() {
    return serverSocket.getLocalPort();
  }

  /**
   * Polls with brief waits until a packet arrives or the transport closes; on close p is left
   * unchanged.
   */
  public void receive(DatagramPacket p) throws IOException {

    Object data;
    while (true) {
      if (!running) {
        return;
      }
      data = receiveQueue.poll();
      if (data == null) {
        receiveQueue.waitBriefly();
      } else {// data was fetched from queue
        break;
      }
    }

    DatagramPacket packet = (DatagramPacket) data;
    p.setAddress(packet.getAddress());
    p.setPort(packet.getPort());
    // p takes over the queued packet's array rather than copying into its own buffer, with the
    // offset of 50 set in readChannel.
    p.setData(packet.getData(), packet.getOffset(), packet.getLength());
  }

  public void closeConnection(InetAddress destination, int port) throws IOException {
  }

  /**
   * Never blocks; the packet only joins the queue, so a packet for a destination without a
   * connection is dropped later by SendTask.
   */
  public void send(DatagramPacket p) throws IOException {
    if (p == null) {
      return;
    }
    if (sendQueue.offer(p) != 0) {
      log.error("System busy caused by UDP simulator!");
      // On overflow this packet is lost and the whole queued backlog is discarded as well.
      sendQueue.clear();
    } else {
      sendQueue.wakeWaiter();
    }
  }

  private class SendTask implements Runnable {

    int retryCount = 0;
    DatagramPacket p = null;
    long createdAt = System.currentTimeMillis();

    public SendTask() {
    }

    public void run() {

      try {

        while (running) {

          Object data = sendQueue.poll();
          if (data == null) {
            sendQueue.waitBriefly();
            continue;
          }

          SocketChannel channel = null;
          p = (DatagramPacket) data;
          try {
            if (log.isDebugEnabled()) {
              log.debug("ready to send data");
            }
            // The lookup uses the snapshot, so a connection accepted in the current select round
            // is found only after refreshChannels has run.
            channel = findChannel(p);
            if (channel == null) {
              if (log.isDebugEnabled()) {
                log.debug("socket channel resource associated with this package is null");
              }
              continue;
            }

            int len = p.getLength();
            int offset = p.getOffset();
            sendBuffer.clear();
            // Big-endian length head, which matches getInt in readChannel since both buffers keep
            // the default byte order.
            sendBuffer.putInt(len);
            sendBuffer.put(p.getData(), offset, len);
            sendBuffer.flip();

            int wLen = 0;
            // A non-blocking write may take only part of the buffer, so the loop repeats until
            // everything is written or the transport closes.
            while (running && sendBuffer.hasRemaining()) {
              wLen += channel.write(sendBuffer);
            }
            if (log.isDebugEnabled())
              log.debug("write to sender:" + wLen);
          } catch (Exception e) {
            log.warn(e + "   " + p.getAddress() + "/" + p.getPort(), e);
          }

        } // end of while(running)
      } catch (Throwable e) {
        log.error(e, e);
      } finally {
        if (log.isDebugEnabled())
          log.debug("send task thread finished");
      }

    }

  }

}
