/*
 * Shows an offer's terms with a positive button labeled by the offer's button text and a cancel
 * button. newInstance stores the offer as JSON in the arguments, and onCreateDialog parses it back
 * with ResourceManager.fromJson. Pressing the positive button for an offer with an external URL
 * copies its code to the clipboard when there is one, asks UPickManager to record the offer in
 * history, and opens the offer's external intent.
 */
package com.samsung.samsungupick.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.interfaces.APIListener;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.models.Response;
import com.samsung.samsungupick.utilities.UPickApplication;

public class TermsDialogFragment extends DialogFragment {

    private Offer offer;

    public static TermsDialogFragment newInstance(String json) {
        TermsDialogFragment fragment = new TermsDialogFragment();
        Bundle args = new Bundle();
        args.putString("offer", json);
        fragment.setArguments(args);
        return fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both stay empty when the argument is missing or does not parse, giving an empty message
        // and an empty positive label.
        String redeemCopy = "";
        String termsCopy = "";

        if(getArguments() != null && getArguments().containsKey("offer")) {
            String src = getArguments().getString("offer");
            offer = ResourceManager.fromJson(src, Offer.class);
            if(offer != null) {
                redeemCopy = offer.getButtonText();
                termsCopy = offer.getTermsAndConditions();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.offer_detail_terms_label)
                .setMessage(termsCopy)
                .setPositiveButton(redeemCopy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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

    private void onPositiveClick() {
        // Without an offer or external URL, the press only dismisses, as AlertDialog buttons do.
        if(offer != null && offer.getExternalUrl() != null) {
            if(offer.getCode() != null) {
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The "offer" label is the clip's description; the code itself is the copied text.
                ClipData clip = ClipData.newPlainText("offer", offer.getCode());
                clipboard.setPrimaryClip(clip);
            }

            // Add to user history
            UPickManager.getInstance().updateOffer(OfferType.HISTORY, offer, new APIListener() {
                @Override
                public void onSuccess(Response result) {
                    UPickManager.getInstance().addToHistory(offer);
                }

                @Override
                public void onFail(Response result) {
                }
            });

            Intent intent = UPickApplication.generateExternalIntent(offer);
            startActivity(intent);
        }
    }
}
