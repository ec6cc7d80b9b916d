/*
 * Provides Robolectric shadows that answer effect parameter reads with fixed device values. For
 * the equalizer these are the level range, preset count, per-band centre frequency and level, and
 * preset names; the bass boost reports a strength of zero. Each equalizer read builds every
 * key/value byte pair and returns the value whose key bytes equal the request; any other parameter
 * falls back to the base shadow.
 */
package com.nornerel.rmusicplayer;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The device's audio effects for a test class's @Config(shadows): an equalizer of five bands
 * (60 Hz to 14 kHz, -1500..1500 mB) with two presets, and a bass boost. Robolectric's own
 * shadows know the band count only, and answer an unset short parameter with four bytes.
 */
public final class DeviceEffects {
    private DeviceEffects() {
    }

    /** The device's equalizer. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Centre frequencies in milliHertz, as the Equalizer API reports them: 60_000 is 60 Hz.
         */
        private static final int[] FREQUENCIES = {60_000, 230_000, 910_000, 3_600_000, 14_000_000};
        private static final String[] PRESETS = {"Normal", "Rock"};
        /**
         * Band levels in millibels, one per frequency; both arrays are indexed by the same band
         * loop, so they must stay the same length.
         */
        private static final short[] LEVELS = {300, 0, -200, 0, 300};

        private static byte[] join(byte[]... parts) {
            // Sized to the sum of the parts, so array() returns exactly the joined bytes with no
            // trailing space.
            ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
            for (byte[] part : parts) {
                buffer.put(part);
            }
            return buffer.array();
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            List<byte[]> keys = new ArrayList<>();
            List<byte[]> values = new ArrayList<>();
            // A key is the int parameter code, followed by the int index for per-band and
            // per-preset queries; for example, band 2's centre frequency is keyed by
            // PARAM_CENTER_FREQ then 2.
            keys.add(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE));
            // The range is two shorts, minimum then maximum.
            values.add(join(AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500)));
            keys.add(AudioEffect.intToByteArray(Equalizer.PARAM_GET_NUM_OF_PRESETS));
            values.add(AudioEffect.shortToByteArray((short) PRESETS.length));
            for (int i = 0; i < FREQUENCIES.length; i++) {
                keys.add(join(AudioEffect.intToByteArray(Equalizer.PARAM_CENTER_FREQ), AudioEffect.intToByteArray(i)));
                values.add(AudioEffect.intToByteArray(FREQUENCIES[i]));
                keys.add(join(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL), AudioEffect.intToByteArray(i)));
                values.add(AudioEffect.shortToByteArray(LEVELS[i]));
            }
            for (int i = 0; i < PRESETS.length; i++) {
                keys.add(join(AudioEffect.intToByteArray(Equalizer.PARAM_GET_PRESET_NAME), AudioEffect.intToByteArray(i)));
                // Each name ends in a zero byte, because the equalizer reads preset names as
                // zero-terminated strings.
                values.add(join(PRESETS[i].getBytes(), new byte[1]));
            }
            for (int i = 0; i < keys.size(); i++) {
                // ByteBuffer.equals compares only the remaining bytes, so a match needs
                // parameter's position and limit to span exactly the key.
                if (ByteBuffer.wrap(keys.get(i)).equals(parameter)) {
                    return Optional.of(ByteBuffer.wrap(values.get(i)));
                }
            }
            return super.getDefaultParameter(parameter);
        }
    }

    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // Only the strength query gets an answer here, and it is 0, so a new bass boost reads
            // as having no strength set.
            return parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(BassBoost.PARAM_STRENGTH)))
                    ? Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)))
                    : super.getDefaultParameter(parameter);
        }
    }
}
