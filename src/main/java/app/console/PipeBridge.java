/*
 * Bytes written to the stream from getOutputStream collect in a buffer, and a background thread
 * moves them into a pipe read through getInputStream. When the buffer is empty the pump sleeps a
 * second, otherwise it takes the buffered bytes and writes them to pipeOut. Closing either stream
 * clears running. The loop then drains what is left and closes pipeOut, so the reader gets end of
 * stream.
 */
package app.console;

import app.logging.LogConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.log4j.Logger;

public class PipeBridge {
  private static Logger log = LogConfig.getLogger(PipeBridge.class);
  
  private PipedOutputStream pipeOut = new PipedOutputStream();
  /**
   * Shared with the pump thread, which exits only once this is false and the buffer is empty.
   */
  private boolean running = true;
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream() {
    @Override
    public void close() {
      // Closing the writer side stops the pump, which moves any buffered bytes and then closes
      // pipeOut, so the reader sees end of stream.
      running = false;
      try {
        super.close();
      } catch (IOException e) {
        log.error(e, e);
      }
    }
  };

  private PipedInputStream pipeIn = new PipedInputStream() {
    @Override
    public void close() {
      running = false;
      try {
        super.close();
      } catch (IOException e) {
        log.error(e, e);
      }
    }
  };

  public PipeBridge() throws IOException {
    // The pipe is connected before the pump starts, so its first write has a reader.
    pipeOut.connect(pipeIn);
    startPumpThread();
  }

  public InputStream getInputStream() {
    return pipeIn;
  }

  public OutputStream getOutputStream() {
    return buffer;
  }

  private void startPumpThread() {
    new Thread(new Runnable() {
      public void run() {
        while (running || buffer.size() > 0) {
          if (buffer.size() > 0) {
            byte[] data = null;
            // ByteArrayOutputStream's own methods lock on the buffer, so holding that lock makes
            // the copy and the reset one step, and no write can fall between them and be lost.
            synchronized (buffer) {
              data = buffer.toByteArray();
              buffer.reset();
            }
            try {
              pipeOut.write(data, 0, data.length);
            } catch (IOException e) {
              // A failed pipe write stops the pump.
              log.error(e, e);
              running = false;
              break;
            }
          } else {
            try {
              // Bytes written while the pump sleeps reach the reader up to a second later.
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              // do nothing
            }
          }
        }
        try {
          pipeOut.close();
        } catch (IOException e) {
          log.error(e, e);
        }
      }
    }).start();
  }

}
