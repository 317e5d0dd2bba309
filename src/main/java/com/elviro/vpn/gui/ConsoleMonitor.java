/*
 * Sends standard output and standard error into an in-process pipe and passes each line read back
 * from it to the debug panel. The constructor builds the pipe, the shared PrintStream and the
 * reader. run then loops on that reader on its own thread. When the log4j appender named "Console"
 * is missing, setupConsole returns before any pipe exists, and run fails on the null reader and
 * logs it.
 */
package com.elviro.vpn.gui;

import app.console.PipeBridge;

import app.logging.LogConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;

/**
 * A Thread class to monitor the output of log4j and display them on
 * the DebugPanel of Main GUI.
 */
class ConsoleMonitor extends Thread {

    private static Logger logger = LogConfig.getLogger(ConsoleMonitor.class);

    private PipeBridge consolePipe;

    private BufferedReader consoleReader;

    private PrintStream consoleStream;

    private boolean redirectConsole = true;

    public ConsoleMonitor() {
        setupConsole();
    }

    /**
     * Re-Process the console redirection, based on redirectConsole:
     * true - redirect the console output to GUI;
     * false - print the output to system console;
     */
    public void setupConsole() {
        ConsoleAppender consoleAppender = (ConsoleAppender) Logger.getRootLogger()
                .getAppender("Console");
        if (consoleAppender == null) {
            logger.error("Can't get Console Appender from log4j config file!");
            return;
        }
        // Following makes the appender write to whatever System.out currently is, so after the
        // swap below log4j output also lands in the pipe. activateOptions applies that setting.
        if (redirectConsole) {
            consoleAppender.setFollow(true);
            consoleAppender.activateOptions();
        }
        try {
            consolePipe = new PipeBridge();
            consoleStream = new PrintStream(consolePipe.getOutputStream());
            if (redirectConsole) {
                // Both system streams share one PrintStream, so stdout and stderr lines reach the
                // panel interleaved in the order they were written.
                System.setOut(consoleStream);
                System.setErr(consoleStream);
            }
            consoleReader = new BufferedReader(new InputStreamReader(consolePipe.getInputStream()));
        }
        catch (IOException e) {
            logger.error(e, e);
        }
    }

    @Override
    public void run() {
        try {
            String msg = null;
            // readLine blocks until a whole line is available and returns null only at end of
            // stream, which ends the loop.
            while ((msg = consoleReader.readLine()) != null) {
                DebugPanel.getInstance().logMessage(msg);
            }
            logger.warn("Console Monitor Thread exited!");
        }
        catch (Throwable t) {
            logger.warn("Console Monitor Thread thrown exception!");
            logger.error(t, t);
        }
    }

}
