package app.updater;

/**
 * Receives the progress of an update download or install (ProgressPanel shows it).
 */
public interface ProgressListener {
	void onStart(String message);

	void onFinish(String message);

	void onError(String message);

	/** percent is 0..100 */
	void setProgress(int percent, String message);

	void appendLog(String message);
}
