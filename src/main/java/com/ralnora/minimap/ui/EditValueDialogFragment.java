/*
 * Edits one duration in a text field and hands the result back to the host activity, which must
 * implement OnValueSetListener. The arguments "id", "originalValue" and "originalValue2" choose
 * the unit and seed the field: id 1 shows seconds, id 2 minutes, while values travel as
 * milliseconds. saveValue converts the typed number back to milliseconds and is reached from
 * either OK or the keyboard's Done action; originalValue2 passes through untouched.
 */
package com.ralnora.minimap.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnora.minimap.R;

public class EditValueDialogFragment extends AppCompatDialogFragment implements TextView.OnEditorActionListener {

    public interface OnValueSetListener {
        void onValueSet(int id, long newValue, long originalValue2);
    }

    /**
     * Argument "id". For ids other than 1 and 2 no text is set, and saveValue never converts, so
     * it reports originalValue whatever is typed.
     */
    private int unitType;
    long originalValue;
    long originalValue2;
    private EditText editText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        unitType = args.getInt("id");
        originalValue = args.getLong("originalValue");
        originalValue2 = args.getLong("originalValue2");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int titleResId;
        // Only id 2 gets the inactive-interval title; every other id, including 1, gets the
        // compass-exception title.
        if (unitType == 2)
            titleResId = R.string.dialog_title_edit_inactive_interval;
        else
            titleResId = R.string.dialog_title_edit_compass_exception;

        View rootView = View.inflate(getActivity(), R.layout.dialog_edit_text, null);
        builder.setTitle(getString(titleResId))
                .setView(rootView)
                .setPositiveButton(getString(R.string.dialog_button_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveValue();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        TextView unitsTextView = (TextView) rootView.findViewById(R.id.textView_edit_dialog_units);
        editText = (EditText) rootView.findViewById(R.id.editText_value);

        if (unitType == 1) {
            unitsTextView.setText(getString(R.string.text_unit_seconds));
            // Integer division drops the remainder, so 90500 ms shows as 90 seconds.
            editText.setText(String.valueOf(originalValue / 1000));
        } else if (unitType ==2) {
            // Whole minutes only: 150000 ms shows as 2.
            editText.setText(String.valueOf(originalValue / 60 / 1000));
            unitsTextView.setText(getString(R.string.text_unit_minutes));
        }
        editText.setOnEditorActionListener(this);

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on onCreateDialog having run first, since editText and getDialog() both come from
        // it. The soft keyboard is then asked to show so typing can start at once.
        editText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done saves and then dismisses here because a keyboard action does not close the dialog
        // the way a button does; returning true consumes it, and other actions fall through.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            saveValue();
            dismiss();
            return true;
        }
        return false;
    }

    private void saveValue(){
        String result = editText.getText().toString();
        // Empty or too long input reports originalValue unchanged, and originalValue2 is always
        // passed back as received.
        long newValue = originalValue;
        if (result != null && !result.equals("")) {
            try {
                long enteredValue = Long.parseLong(result);
                if (unitType == 1) {
                    newValue = enteredValue * 1000;
                } else if (unitType == 2) {
                    // Zero minutes is raised to one, so an entry of 0 gives 60000 ms; seconds have
                    // no such floor.
                    if (enteredValue == 0) {
                        enteredValue = 1;
                    }
                    newValue = enteredValue * 60 * 1000;
                }
            } catch (NumberFormatException ex) {
                // A number too long to read keeps originalValue, as empty input does.
            }
        }
        // Throws ClassCastException if the host activity does not implement OnValueSetListener.
        OnValueSetListener listener = (OnValueSetListener) getActivity();
        listener.onValueSet(unitType, newValue, originalValue2);
    }
}
