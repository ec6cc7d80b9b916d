/*
 * Drives the equalizer page of NowPlayingActivity against the connected media service, and reads
 * the service's Equalizer and BassBoost through reflection to check that changes made in the page
 * reach them and come back. setUp opens the activity, switches its pager to page 1 and waits for
 * five band rows. Sliders are moved by calling their change listener as a user drag would, then
 * the tests wait for the page to show the service's answer. Saved profiles are checked in
 * AppDatabase. A slider's progress is 1500 plus the band level in mB, out of 3000: 300 mB gives
 * 1800.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import static com.nornerel.rmusicplayer.TestSupport.text;
import static com.nornerel.rmusicplayer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.TestSupport;
import com.nornerel.rmusicplayer.data.appdatabase.AppDatabase;
import com.nornerel.rmusicplayer.mediaservice.LibraryTestBase;
import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.equalizer.data.ProfileWithBands;

/**
 * The equalizer page of NowPlayingActivity with the service connected, on the equalizer of
 * DeviceEffects (five bands of 300, 0, -200, 0 and 300 mB from 60 Hz to 14 kHz; presets Normal
 * and Rock).
 */
public class EqualizerPageTest extends LibraryTestBase {
    private NowPlayingActivity activity;
    private LinearLayout bands;

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        activity = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        // The pager is added to the view tree later, so the test waits for it before switching
        // pages.
        waitFor(() -> activity.findViewById(R.id.equalizer_pager) != null);
        ((ViewPager) activity.findViewById(R.id.equalizer_pager)).setCurrentItem(1);
        waitFor(() -> activity.findViewById(R.id.bands_container) != null);
        bands = activity.findViewById(R.id.bands_container);
        // The tests start only once all five band rows exist and the first slider is enabled.
        waitFor(() -> bands.getChildCount() == 5 && slider(0).isEnabled());
    }

    /** The service's equalizer or bass boost. */
    private <T extends AudioEffect> T effect(String name) {
        // Takes the service's private "playback" field, then reads the field named "equalizer" or
        // "bassBoost" from its equalizer object.
        PlaybackController playback = ReflectionHelpers.getField(controller.get(), "playback");
        return ReflectionHelpers.getField(playback.getEqualizer(), name);
    }

    private SeekBar slider(int band) {
        return bands.getChildAt(band).findViewById(R.id.band_amp_slider);
    }

    private static void drag(SeekBar bar, int progress) {
        // Only the listener runs, with fromUser true, so the bar's own progress changes only if
        // the page sets it; the tests wait for getProgress to see that.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private AlertDialog openSaveDialog() {
        // Moving band 1 from 1500 to 1800 (0 to 300 mB) makes the settings differ from the preset,
        // which enables the save button.
        drag(slider(1), 1800);
        waitFor(() -> activity.findViewById(R.id.save_preset_button).isEnabled());
        activity.findViewById(R.id.save_preset_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Button save(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.profile_name_edit_text)).setText(name);
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        return button;
    }

    private ProfileWithBands storedProfile(String name) {
        // Waits past any null emitted before the profile is stored.
        return TestSupport.await(AppDatabase.getInstance(app).profileWithBandsDao().observeByName(name), p -> p != null);
    }

    private String presetLabel() {
        return text(activity, R.id.preset_amp_text_view);
    }

    @Test
    public void theBandsShowTheEqualizersLevelsAndFrequencies() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            shown.add(text(bands.getChildAt(i), R.id.band_freq_text_view) + " "
                    + text(bands.getChildAt(i), R.id.band_amp_text_view) + " " + slider(i).getProgress());
            assertEquals(3000, slider(i).getMax());
        }
        // Band 2 at -200 mB gives progress 1300 and the label "-2.0dB"; 0 mB gives 1500 and
        // "0.0dB".
        assertEquals(Arrays.asList("60Hz 3.0dB 1800", "230Hz 0.0dB 1500", "910Hz -2.0dB 1300",
                "3.6KHz 0.0dB 1500", "14KHz 3.0dB 1800"), shown);
    }

    @Test
    public void aPresetABandAndTheBassBoostReachTheServiceAndComeBack() {
        activity.findViewById(R.id.preset_view_container).performClick();
        AlertDialog presets = (AlertDialog) ShadowDialog.getLatestDialog();
        // List item 1 is the Rock preset, so the service's current preset becomes 1.
        shadowOf(presets.getListView()).performItemClick(1);
        waitFor(() -> this.<Equalizer>effect("equalizer").getCurrentPreset() == 1
                && presetLabel().equals("Rock"));

        drag(slider(2), 1800);
        // 1800 minus 1500 is 300 mB, and changing one band makes the label read "Custom".
        waitFor(() -> this.<Equalizer>effect("equalizer").getBandLevel((short) 2) == 300 && slider(2).getProgress() == 1800
                && presetLabel().equals("Custom"));

        SeekBar bass = activity.findViewById(R.id.bass_strength_slider);
        drag(bass, 600);
        waitFor(() -> this.<BassBoost>effect("bassBoost").getRoundedStrength() == 600 && bass.getProgress() == 600);
    }

    @Test
    public void savingANameStoresAProfile() {
        save(openSaveDialog(), "Rock 2");

        ProfileWithBands profile = storedProfile("Rock 2");
        assertEquals(5, profile.bands.size());
        waitFor(() -> presetLabel().equals("Rock 2"));
        // After saving, the pager allows paging.
        assertTrue(((EqualizerPagerFragment.PagingViewPager) activity.findViewById(R.id.equalizer_pager)).pagingEnabled);
    }

    @Test
    public void savingAnExistingNameWarnsFirstForThatName() {
        save(openSaveDialog(), "Rock 2");
        // Waits until each profile is stored before the next dialog opens.
        storedProfile("Rock 2");
        save(openSaveDialog(), "Jazz");
        storedProfile("Jazz");
        AlertDialog dialog = openSaveDialog();

        // "Rock 2" is taken, so this click only warns; typing "Jazz" then warns for Jazz instead
        // of saving.
        save(dialog, "Rock 2");
        Button button = save(dialog, "Jazz");
        assertTrue(dialog.isShowing());
        assertEquals("Overwrite", button.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.info_text_view).getVisibility());
        assertEquals("A setting named Jazz exists: it will be replaced.", text(dialog.findViewById(android.R.id.content), R.id.info_text_view));
        // A second click on "Overwrite" replaces Jazz and closes the dialog.
        button.performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> presetLabel().equals("Jazz"));
        // Two rows, Rock 2 and Jazz, show that Jazz was replaced, not added.
        assertEquals(2, TestSupport.await(AppDatabase.getInstance(app).profileDao().observeAll(), p -> true).size());
    }

    @Test
    public void anEmptyNameKeepsSaveDisabled() {
        SeekBar bass = activity.findViewById(R.id.bass_strength_slider);
        drag(bass, 600);
        waitFor(() -> bass.getProgress() == 600);
        AlertDialog dialog = openSaveDialog();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The name field starts empty, so save stays disabled.
        assertFalse(button.isEnabled());
        // the profile list's answers (two) keep the state
        assertEquals(600, bass.getProgress());
        assertEquals("Custom", presetLabel());

        ((EditText) dialog.findViewById(R.id.profile_name_edit_text)).setText("x");
        // The button follows the name field as it changes: any text enables it and empty text
        // disables it again.
        assertTrue(button.isEnabled());
        ((EditText) dialog.findViewById(R.id.profile_name_edit_text)).setText("");
        assertFalse(button.isEnabled());
    }
}
