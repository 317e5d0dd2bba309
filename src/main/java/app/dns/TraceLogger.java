/*
 * Extends java.util.logging.Logger with entry, exit and throw tracing that finds the calling class
 * and method from a new Throwable's stack trace, so callers pass no names. Each instance adds
 * itself to the LogManager when constructed. Every trace call, and the info and warning overrides,
 * does nothing unless the log4j logger from LogConfig has debug enabled. Entries still pass
 * through this logger's own level handling as well.
 */
package app.dns;

import app.logging.LogConfig;

import java.util.logging.LogManager;

public class TraceLogger extends java.util.logging.Logger
{
  private void printStackTrace()
  {
    StackTraceElement[] e = new Throwable().getStackTrace();
    for (int i = 0; i < e.length; i++) {
      System.out.println(e[i]);
    }
  }
  
  public TraceLogger() {
    // Stack element 0 is this constructor, so element 1 names the class whose code called it.
    super(new Throwable().getStackTrace()[1].getClassName(), null);
    LogManager.getLogManager().addLogger(this);
  }
  
  public TraceLogger(String name) {
    super(name, null);
    LogManager.getLogManager().addLogger(this);
  }
  
  public void traceEntry()
  {
    if (log.isDebugEnabled()) {
      // Element 1 is the method that called traceEntry, which becomes the recorded source class
      // and method.
      StackTraceElement e = new Throwable().getStackTrace()[1];
      // entering and exiting log at FINER, so this logger's level must also allow FINER for them
      // to appear.
      entering(e.getClassName(), e.getMethodName());
    }
  }
  
  public void traceEntryWith(Object param1) {
    if (log.isDebugEnabled()) {
      StackTraceElement e = new Throwable().getStackTrace()[1];
      entering(e.getClassName(), e.getMethodName(), param1);
    }
  }
  
  public void traceEntryArgs(Object[] params) {
    if (log.isDebugEnabled()) {
      StackTraceElement e = new Throwable().getStackTrace()[1];
      entering(e.getClassName(), e.getMethodName(), params);
    }
  }
  
  @Override
  public void warning(String msg) {
    // Warnings are dropped when log4j debug is off, unlike a plain Logger.
    if (log.isDebugEnabled()) {
      super.warning(msg);
    }
  }
  
  @Override
  public void info(String msg) {
    if (log.isDebugEnabled()) {
      super.info(msg);
    }
  }
  
  public void traceExit() {
    if (log.isDebugEnabled()) {
      StackTraceElement e = new Throwable().getStackTrace()[1];
      exiting(e.getClassName(), e.getMethodName());
    }
  }
  
  public void traceExitValue(Object result) {
    if (log.isDebugEnabled()) {
      StackTraceElement e = new Throwable().getStackTrace()[1];
      exiting(e.getClassName(), e.getMethodName(), result);
    }
  }
  
  public void traceThrow(Throwable thrown) {
    if (log.isDebugEnabled()) {
      StackTraceElement e = new Throwable().getStackTrace()[1];
      throwing(e.getClassName(), e.getMethodName(), thrown);
    }
  }
  
  /**
   * Shared by all instances; this single log4j debug flag gates every trace and message.
   */
  private static org.apache.log4j.Logger log = LogConfig.getLogger(TraceLogger.class);
}
