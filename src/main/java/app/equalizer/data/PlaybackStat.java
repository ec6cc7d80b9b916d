/*
 * Holds public, mutable count, timestamp and rank fields; the constructor takes timestamp first,
 * then count.
 */
package app.equalizer.data;

public class PlaybackStat {
	public int count;
	public long timestamp;
	public int rank;

	public PlaybackStat(long timestamp, int count, int rank) {
		this.count = count;
		this.timestamp = timestamp;
		this.rank = rank;
	}
}
