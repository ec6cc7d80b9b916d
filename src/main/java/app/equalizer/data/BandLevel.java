package app.equalizer.data;

/**
 * Fields map to columns of eq_profile_band_levels; a band is keyed by centerFrequency together
 * with profileId.
 */
public class BandLevel {
    public long profileId;
    public int centerFrequency;
    public int level;

    public BandLevel(long profileId, int centerFrequency, int level) {
        this.profileId = profileId;
        this.centerFrequency = centerFrequency;
        this.level = level;
    }
}
