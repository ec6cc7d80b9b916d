/*
 * Pairs one equalizer profile with the band levels stored for it.
 */
package app.equalizer.data;

import java.util.List;

public class ProfileWithBands {

    public EqProfile profile;

    public List<BandLevel> bands;
}
