/*
 * Runs external commands and gathers their standard output as a string. Each runner starts its
 * process in the constructor. initStreams then sets up an error-draining thread, an output reader
 * that appends text and notifies waiters on the process object, and an optional
 * keyboard-forwarding thread. executeCommand drives one run in order: start the reader, wait
 * briefly for first output, wait for exit, join the reader, and return the text.
 */
package app.util;

import com.elviro.common.PlatformUtils;

import app.logging.LogConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class ProcessRunner {
  private static Logger LOG = LogConfig.getLogger(ProcessRunner.class);
  Process process;
  Thread inputThread;
  Thread outputThread;
  String output = "";
  boolean running = true;
	boolean echo = true;

  public static String execute(String commandString, boolean echo) {
	  return executeCommand(commandString, echo,false);
  }

  /**
   * On Windows, returns a relative prefix for the nativeTools folder when it exists in the working
   * directory. Otherwise returns an empty string so tool names are used as given.
   */
  public static String nativeToolsPath() {
    if (PlatformUtils.isWindows()) {
      File toolsDir = new File("nativeTools");
      if (toolsDir.exists() && toolsDir.isDirectory()) {
        return "."+ File.separator+"nativeTools"+File.separator;
      }
    }
    return "";
  }

  public static String executeCommand(String commandString,boolean echo, boolean isTokenized) {
    Process process = null;
    ProcessRunner runner;

	 // Tokenized mode splits on runs of whitespace, so an argument that contains spaces becomes
	 // several arguments.
	 if(isTokenized){
		 String[] cmdArray = commandString.split("\\s+");
		 if (LOG.isDebugEnabled()) {
			 int index = 0;
			 for (String tmp : cmdArray) {
				 LOG.debug("cmdArray[" + index + "]:" + tmp);
				 index++;
	 }
		 }
		 runner = new ProcessRunner(cmdArray);
	 }else{
    runner = new ProcessRunner(commandString);
	 }
    runner.setEcho(echo);
    runner.startOutput();
    runner.waitForOutput();
    runner.waitForExit();
    // Joining after exit lets the reader finish the last chunks before the output is returned. If
    // exec failed there is no reader, and the empty string is returned.
    if (runner.outputThread != null) {
      try {
        runner.outputThread.join();
      }
      catch (InterruptedException ex) {
      }
    }
    return runner.getOutput();
  }

  /**
   * Runs the commands one after another on a single background thread and returns at once; their
   * outputs are discarded.
   */
  public static void executeAll(final boolean echo, final String...commands) {
     new Thread(){
         public void run(){
           for (String command : commands) {
             ProcessRunner.execute(command,echo);
           }
       }
     }.start();
	}

  /**
   * The wait ends on the reader's first notify or after 500 ms, or 3000 ms where the platform
   * needs a long wait. It returns at once if exec failed.
   */
  public void waitForOutput(){
    if (process == null) {
      return;
    }
    try {
      synchronized (process) {
        // Wait until the output thread signals or the timeout passes
        if (PlatformUtils.needsLongWait()) {
          process.wait(3000);
        }
        else {
          process.wait(500);
        }
      }
    }
    catch (InterruptedException ex) {
    }
  }

  public void initStreams() {
    running = true;
    final InputStream stdout = process.getInputStream();
    final InputStream stderr = process.getErrorStream();
    final byte[] buffer = new byte[1024];
    new Thread() {
      public void run() {
        byte[] errBuffer = new byte[1024];
        try {
          // Standard error is read and thrown away so the child is not blocked on a full error
          // pipe.
          while (stderr.read(errBuffer) >= 0) {
          }
        }
        catch (IOException ex) {
        }
      }
    }.start();

    outputThread = new Thread() {
      public void run() {
        try {
          while (running) {
            int got = stdout.read(buffer);
            String resp = new String(buffer, 0, got);
            if (echo) {
              System.out.println(resp);
            }
            // The cap is checked before appending, so the text can grow past 1024 characters: at
            // 1000 characters a full 1024-byte chunk still goes in, giving 2024.
            if (output.length() < 1024) {
              output += resp;
            }
            synchronized (process) {
              process.notify();
            }
          }
        }
        catch (Exception ex) {
          // Reading stops once the process output ends
        }
      }
    };
    final BufferedReader keyboard = new BufferedReader(new
        InputStreamReader(System.in));
    final OutputStream stdin = process.getOutputStream();
    // Forwards keyboard lines to the child's standard input; it runs only after startInput.
    inputThread = new Thread() {
      String line;

      public void run() {
        try {
          while (running) {
            line = keyboard.readLine();
            stdin.write( (line + '\n').getBytes());
            stdin.flush();
          }
        }
        catch (Exception ex) {
        }
      }
    };
  }

  /**
   * Clears running in every case, which stops the reader and input loops at their next check. If
   * exec failed, the failure from the missing process is caught here.
   */
  public void waitForExit() {
    try {
      process.waitFor();
    }
    catch (Exception ex) {
      return;
    }
    finally {
      running = false;
    }
  }

  public ProcessRunner(String command) {
    try {
      process = Runtime.getRuntime().exec(command);
      initStreams();
    }
    catch (IOException ex) {
      LOG.error(ex);
    }
  }

  public ProcessRunner(String[] command) {
    try {
      process = Runtime.getRuntime().exec(command);
      initStreams();
    }
    catch (IOException ex) {
      LOG.error(ex);
    }
  }

  public ProcessRunner(Process process) {
    this.process = process;
    initStreams();
  }

  public void startInput() {
    if(inputThread!=null)
      inputThread.start();
  }

  public void startOutput() {
    if(outputThread!=null)
      outputThread.start();
  }

  public String getOutput(){
    return output;
  }
	public boolean isEcho() {
		return echo;
	}

	public void setEcho(boolean echo) {
		this.echo = echo;
	}

	/**
	 * Starts the command on a background thread and returns at once. TimedTask waits for the
	 * process to exit and destroys it if it runs past timeoutMillis; failures are logged only when
	 * logErrors is set.
	 */
	public static void runWithTimeout(final String command,final long timeoutMillis, final boolean logErrors){
		 new Thread(){
				public void run() {
					TimedTask task = new TimedTask("Runing " + command,timeoutMillis) {
						protected Object compute() throws Throwable {
							return Runtime.getRuntime().exec(command);
						}
					};
					Process process = null;
					try {
						process = (Process)task.get();
					}
					catch (TimeoutException ex) {
						if (logErrors){
							LOG.error(ex,ex);
						}
					}
					catch(java.lang.Throwable ex){
						if (logErrors){
							LOG.error(ex,ex);
						}
					}
				}
		 }.start();
	}

	public static void pingCheck(String[] args) {
		try{
			runWithTimeout("ping 192.168.240.1",3000,true);
	}catch(Exception ex){
		ex.printStackTrace();

	}
	}

}
