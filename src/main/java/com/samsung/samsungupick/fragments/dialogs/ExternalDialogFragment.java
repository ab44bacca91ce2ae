/*
 * Shows the external-redeem warning for one offer, which it reads from the "offer" argument as
 * JSON when the dialog is built. The OK and "don't show again" buttons both go through
 * onPositiveClick, which asks UPickManager to record the offer as history and opens the external
 * page at once. The offer is added to the local history only when the server call succeeds. Cancel
 * only dismisses.
 */
package com.samsung.samsungupick.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.interfaces.APIListener;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.models.Response;
import com.samsung.samsungupick.utilities.UPickApplication;

/**
 * Tells the user that redeeming leaves the app for the offer's external page. Going on claims the
 * offer to history and opens the page; "don't show again" also stops this dialog from showing.
 */
public class ExternalDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read later by onPositiveClick and its listener, so each click sees
     * the offer this dialog was built with.
     */
    private Offer offer;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The caller must put the offer, serialized as JSON, under the "offer" key in the
        // fragment's arguments.
        offer = ResourceManager.fromJson(getArguments().getString("offer"), Offer.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.external_dialog_title)
                .setMessage(R.string.external_dialog_message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveClick();
                    }
                })
                .setNeutralButton(R.string.button_dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the flag first, then takes the same path as OK, so the offer is
                        // still claimed and opened.
                        UPickApplication.APPLICATION.saveExternalDialog(false);
                        onPositiveClick();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * startActivity runs right after updateOffer returns and does not wait for the listener. The
     * page therefore opens whether or not the history update later succeeds.
     */
    private void onPositiveClick() {
        // Add to user history
        UPickManager.getInstance().updateOffer(OfferType.HISTORY, offer, new APIListener() {
            @Override
            public void onSuccess(Response result) {
                // The local history changes only after the server accepted the update, so a failed
                // call leaves the local list unchanged.
                UPickManager.getInstance().addToHistory(offer);
            }

            @Override
            public void onFail(Response result) {
            }
        });

        startActivity(UPickApplication.generateExternalIntent(offer));
    }
}
