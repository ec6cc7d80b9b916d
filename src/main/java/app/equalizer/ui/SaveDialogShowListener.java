/*
 * Holds the fragment, dialog, name box, existing names and message view for SaveClickListener to
 * read. On show it disables Save and puts SaveClickListener directly on the button, which bypasses
 * the dialog's automatic dismiss so the dialog can stay open for the overwrite warning.
 */
package app.equalizer.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

class SaveDialogShowListener implements DialogInterface.OnShowListener {

    final EqualizerFragment fragment;
    final AlertDialog dialog;
    final EditText input;
    final List<String> existingNames;
    final TextView messageView;

    SaveDialogShowListener(EqualizerFragment fragment, AlertDialog dialog, EditText input, List<String> existingNames, TextView messageView) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.input = input;
        this.existingNames = existingNames;
        this.messageView = messageView;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveClickListener(this));
    }
}
