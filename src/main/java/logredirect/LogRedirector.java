package logredirect;

import app.ui.ProgressPanel;
import app.updater.ErrorReporter;
import app.updater.ProgressListener;

import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sends the updater's log lines (ErrorReporter's logger) to a ProgressListener's log; null means
 * the update tab's ProgressPanel. The lines are appended to the target directly, never to
 * System.out, so they do not pass through ConsoleMonitor's redirected console and back into log4j;
 * they still reach the root logger's appenders as before. Installing again replaces the target.
 */
public class LogRedirector extends AppenderSkeleton {
	public static final String NAME = "LogRedirector";
	private final ProgressListener target;

	private LogRedirector(ProgressListener target) {
		this.target = target;
		setName(NAME);
	}

	public static synchronized void install(ProgressListener target) {
		Logger logger = Logger.getLogger(ErrorReporter.class);
		logger.removeAppender(NAME);
		logger.addAppender(new LogRedirector(target != null ? target : ProgressPanel.getInstance()));
	}

	protected void append(LoggingEvent event) {
		final String line = event.getLevel() + ": " + event.getRenderedMessage();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				target.appendLog(line);
			}
		});
	}

	public boolean requiresLayout() {
		return false;
	}

	public void close() {
	}
}
