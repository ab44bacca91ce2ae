/*
 * Lets the user pick a country from a single-choice list and hands the chosen code back to its
 * target fragment by calling that fragment's onActivityResult directly with RESULT_OK. The
 * countryCode and countries resource arrays are paired by index, so list position id maps to
 * countryCode[id].
 */
package com.samsung.samsungupick.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.samsungupick.R;

public class SelectCountryDialogFragment extends DialogFragment {

    private String[] countries;
    /**
     * A value of -1 leaves no row checked. It stays -1 when the "key" argument is missing or
     * matches no code.
     */
    private int selectedCountry = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null && getArguments().getString("key") != null){
            String countryCode = getArguments().getString("key");
            String[] codes = getResources().getStringArray(R.array.countryCode);
            for(int i = 0; i < codes.length; i++){
                if(codes[i].equals(countryCode)){
                    selectedCountry = i;
                    break;
                }
            }
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        countries = getResources().getStringArray(R.array.countries);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_select_country_title)
                .setSingleChoiceItems(countries, selectedCountry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        onItemClick(id);
                    }
                });
        return builder.create();
    }

    private void onItemClick(int id) {
        String[] countryCode = getResources().getStringArray(R.array.countryCode);
        Intent data = new Intent();
        data.putExtra("code", countryCode[id]);
        // A target fragment must be set before the dialog is shown, as SurveyFragment does.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
