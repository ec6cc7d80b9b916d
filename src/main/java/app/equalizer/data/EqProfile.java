package app.equalizer.data;

/**
 * Fields map to columns id, profileName, eqEnabled and bassStrength.
 */
public class EqProfile {
    public boolean eqEnabled; // whether or not equalization is enabled on this profile
    public short bassStrength; // the overall bass strength

    /**
     * Zero means unsaved; insertion turns it into a new row id.
     */
    public long id = 0;

    public String name;

    public EqProfile(String name) {
        this.name = name;
    }

}
