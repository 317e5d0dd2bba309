/*
 * Singleton panel with a 0 to 100 progress bar above a console log. As a ProgressListener it
 * reacts only to setProgress; the start, finish and error callbacks do nothing, and log text
 * arrives through appendLog.
 */
package app.ui;

import app.updater.ProgressListener;

import com.elviro.common.ui.ConsolePanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressPanel extends JPanel implements ProgressListener {
	int progress=0;
	int delayMillis=2000;
	int stepCount=0;
	private JProgressBar progressBar = new JProgressBar();
	public ConsolePanel logPanel = new ConsolePanel();
	private static ProgressPanel instance = null;

	/**
	 * Creates the single instance on the first call and revalidates it on every call.
	 */
	public static ProgressPanel getInstance() {
		if (instance == null) {
			instance = new ProgressPanel();
		}
		instance.validate();
		return instance;
	}

	private ProgressPanel() {
		try {
			initComponents();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
		this.setLayout(new BorderLayout());
		progressBar.setToolTipText("Update progress");
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		progressBar.setValue(0);
		this.add(progressBar, BorderLayout.NORTH);
		this.add(logPanel, BorderLayout.CENTER);
	}

	public void appendLog(String message){
		logPanel.appendLine(message);
	}
	public void onStart(String message){
	}

	public void onFinish(String message){
	}

	public void onError(String message){
	}

	/**
	 * The value goes straight to the bar, whose range is 0 to 100; the message is not shown.
	 */
	public void setProgress(int complate,String message){
		progressBar.setValue(complate);
	}
}
