/*
 * Declares a single write that stores one band level row.
 */
package app.equalizer.data;

public interface BandLevelDao {

    void insert(BandLevel bandLevel);
}
