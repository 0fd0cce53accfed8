/*
 * Warns that the overlay permission (argument "id" 1) or the location permission (any other id) is
 * missing and, on OK, sends the user to grant it. For ids 1 and 2 it raises the matching warned
 * flag on the host SettingsActivity, and onDismiss lowers it again. This lets the activity tell
 * that a warning is already showing. The host must be a SettingsActivity.
 */
package com.ralnora.minimap.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.CheckBox;

import com.ralnora.minimap.R;
import com.ralnora.minimap.utils.MiniMapUtils;

public class WarningDialogFragment extends AppCompatDialogFragment {

    /**
     * Only 1 means overlay; every other value takes the location path for title, message, button
     * action and dismissal.
     */
    private int warningType;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        warningType = args.getInt("id");
        View rootView = View.inflate(getActivity(), R.layout.dialog_warning, null);
        CheckBox checkBoxShowAgain = (CheckBox) rootView.findViewById(R.id.checkBox_do_not_show_again);

        // Ids 1 and 2 hide the do-not-show-again box and set the activity's warned flag; other ids
        // keep the box visible and set no flag.
        if(warningType == 1 || warningType == 2){
            checkBoxShowAgain.setVisibility(View.GONE);
            if(warningType == 1)
                ((SettingsActivity) getActivity()).overlayPermissionWarned=true;
            else if(warningType == 2)
                ((SettingsActivity) getActivity()).locationPermissionWarned=true;
        }
        else{
            checkBoxShowAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        int titleId;
        int messageId;

        if (warningType==1) {//overlay permission
            messageId=R.string.dialog_message_overlay_permission;
            titleId = R.string.dialog_warning_overlay_permission_title;
        } else {//location permission
           messageId=R.string.dialog_message_location_permissions;
            titleId = R.string.dialog_warning_location_permission_title;
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId)
                .setView(rootView)
                .setMessage(messageId)
                .setPositiveButton(R.string.dialog_button_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(warningType==1) {//overlay permission
                            // Opens the system screen for drawing over other apps, scoped to this
                            // package by the "package:" data URI.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            startActivity(intent);
                        }
                        else{//location permission
                            // The rationale check only logs; the request below runs whether or not
                            // an explanation is due.
                            if (shouldShowRequestPermissionRationale(
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                MiniMapUtils.logDebug("MiniMap.WarningDialogFragment", "Need explanation!!!!");
                            }
                            // Runtime permission requests exist only from API 23, so older
                            // versions skip the request. On those versions permissions are granted
                            // at install. The result reaches the activity under request code 1.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Marshmallow+
                                getActivity().requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                        1);
                            }
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the flag set in onCreateDialog; any id other than 1 clears
        // locationPermissionWarned.
        if(warningType==1)
            ((SettingsActivity) getActivity()).overlayPermissionWarned = false;
        else
            ((SettingsActivity) getActivity()).locationPermissionWarned = false;
    }
}
