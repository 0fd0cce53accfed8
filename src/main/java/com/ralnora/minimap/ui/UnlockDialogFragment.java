/*
 * Offers the paid unlock, with the wording chosen by the "automatic" argument. Upgrade sets
 * IabService.requestCode to 1005 and, only when the host is exactly SettingsActivity, binds the
 * purchase service with "startPurchase". In any other host the code is set but nothing is bound.
 * No thanks just closes the dialog.
 */
package com.ralnora.minimap.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralnora.minimap.R;
import com.ralnora.minimap.services.IabService;

public class UnlockDialogFragment extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the Builder class for convenient dialog construction
        String message;
        // getArguments() must be non-null here, and a missing "automatic" key counts as false,
        // giving the plain unlock message.
        Bundle args = getArguments();
        if(args.getBoolean("automatic", false))
            message = getString(R.string.dialog_unlock_auto_message);
        else
            message = getString(R.string.dialog_unlock_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.menu_unlock))
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_button_upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IabService.requestCode = 1005;
                        // Compares classes exactly, so even a subclass of SettingsActivity skips
                        // the bind.
                        if(getActivity().getClass().equals(SettingsActivity.class))
                            ((SettingsActivity) getActivity()).bindIabService("startPurchase");
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_no_thanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }
}
