/*
 * Handles clicks on the save dialog's Save button. A name that already exists first gets an
 * overwrite warning, the overwrite label, and is recorded in confirmedName. A second click with
 * that same name, or any new name, dismisses the dialog, stops the parent pager from paging, asks
 * AdManager to show with a delay of 800, and sends "save_eq_profile_action" with the name.
 * EqualizerFragment turns paging back on when the saved event arrives.
 */
package app.equalizer.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaclient.ui.EqualizerPagerFragment;
import com.nornerel.rmusicplayer.mediaservice.playback.EqualizerStateManager;

import ads.AdManager;

class SaveClickListener implements View.OnClickListener {

    final SaveDialogShowListener listener;
    // the name the warning was shown for
    String confirmedName;

    SaveClickListener(SaveDialogShowListener saveDialogShowListener) {
        this.listener = saveDialogShowListener;
        confirmedName = null;
    }

    @Override
    public void onClick(View view) {
        // Trimmed, so "Rock " is both checked and saved as "Rock".
        String presetName = listener.input.getText().toString().trim();

        // An existing name needs a second click to be overwritten
        if (listener.existingNames.contains(presetName) && !presetName.equals(confirmedName)) {
            listener.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.eq_dialog_save_overwrite);
            listener.messageView.setText(
                    listener.fragment.getString(R.string.eq_profile_overwrite_warning, presetName)
            );
            listener.messageView.setVisibility(View.VISIBLE);
            // Once recorded, a name saves on its next click: typing "Rock", clicking, switching to
            // "Jazz" and back, then clicking again saves without a new warning.
            confirmedName = presetName;

        } else {
            listener.dialog.dismiss();
            if (listener.fragment.getParentFragment() instanceof EqualizerPagerFragment) {
                ((EqualizerPagerFragment) listener.fragment.getParentFragment()).setPagingEnabled(false);
            }
            if (listener.fragment.getActivity() instanceof AppCompatActivity) {
                AdManager.showWithDelay((AppCompatActivity) listener.fragment.getActivity(), 800);
            }
            Bundle args = new Bundle();
            args.putString(EqualizerStateManager.EQ_PROFILE_NAME_KEY, presetName);
            listener.fragment.sendAction("save_eq_profile_action", args);
        }
    }
}
