/*
 * Formats each log record as a header line (current date and time, source class, source method,
 * caller line number), then a line with the level and the formatted message, then the stack trace
 * of any attached throwable. The line number comes from the current thread's stack rather than the
 * record, so it reflects whichever frame first lies outside the logging machinery.
 */
package app.dns;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class LogFormatter extends Formatter {

    //finds the first stack frame outside java.util.logging and MyLogger to get the caller's line number
    @Override
    public String format(LogRecord rec) {

        StackTraceElement s = null;
        StackTraceElement[] t = new Throwable().getStackTrace();
        // Starts at index 1 because index 0 is this format call itself; the first frame whose
        // class is neither in java.util.logging nor named exactly MyLogger is taken as the caller.
        for (int i=1; i< t.length; i++) {
            String className = t[i].getClassName();
            if (!className.startsWith("java.util.logging") && !className.equals("MyLogger")) {
                s = t[i];
                break;
            }
        }

        String linesep = System.getProperty("line.separator");
        StringBuffer logPrefix = new StringBuffer();
        logPrefix.append(DateFormat.getDateTimeInstance().format(new Date()) + " ");
        logPrefix.append(rec.getSourceClassName() + " ");
        logPrefix.append(rec.getSourceMethodName()  + " ");
        logPrefix.append(s.getLineNumber()  + linesep);
        logPrefix.append(rec.getLevel() + ": ");

        StringBuffer msg = new StringBuffer();
        msg.append(formatMessage(rec) + linesep);

        // The trace is printed into an in-memory buffer so it can be appended after the message
        // text.
        if (rec.getThrown() != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            rec.getThrown().printStackTrace(new PrintStream(baos));
            msg.append(baos.toString());
        }


        return logPrefix + msg.toString();
    }
}
