/*
 * Shows a list of donation amounts; picking one stores a matching request code in the static
 * IabService.requestCode and asks the host SettingsActivity to bind the purchase service with
 * "startPurchase". Cancel only closes the dialog.
 */
package com.ralnora.minimap.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralnora.minimap.R;
import com.ralnora.minimap.services.IabService;

public class DonateDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_donate_title)
                .setItems(R.array.donate_amounts, new DialogInterface.OnClickListener() {
                    // List positions 0 to 3 map to codes 1001 to 1004, so the third item sets
                    // 1003. Any other position leaves requestCode at whatever it already held, yet
                    // the bind below still happens. The code is set before the bind so it is in
                    // place when the purchase starts. The host must be a SettingsActivity or the
                    // cast throws.
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            IabService.requestCode = 1001;
                        } else if (which == 1) {
                            IabService.requestCode = 1002;
                        } else if (which == 2) {
                            IabService.requestCode = 1003;
                        } else if (which == 3) {
                            IabService.requestCode = 1004;
                        }
                        ((SettingsActivity) getActivity()).bindIabService("startPurchase");
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

}
