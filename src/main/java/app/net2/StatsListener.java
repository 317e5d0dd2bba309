/*
 * Callback for traffic counters: SecureDatagramSocket calls recordReceive with each received
 * length and addReceivedBytes with each sent length, while the other members get, set or reset
 * raw, sent and received totals and counts.
 */
package app.net2;

public interface StatsListener {
  public void reset();

  public void addRawBytes(long bytes);

  public long getRawBytes();

  public void addSentBytes(long bytes);

  public void addReceivedBytes(long bytes);

  public long getSentBytes();

  public void setSentBytes(long bytes);

  public void setReceivedBytes(long bytes);

  public long getReceivedBytes();

  public void setRawBytes(long bytes);

  public void recordReceive(long bytes);

  public long getReceivedCount();

  public void setSentCount(long l);
}
