/*
 * Shows a non-cancelable terms dialog whose accept button follows a checkbox. Each button sends an
 * analytics event, dismisses the dialog and then reports BUTTON_POSITIVE or BUTTON_NEGATIVE to the
 * listener given to setOnClickCallback. The body is an HTML string resource whose url_terms and
 * url_policy placeholders become links localized by the device's country. The screen name is set
 * while the dialog is started and cleared on stop.
 */
package com.samsung.samsungupick.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.utilities.LogUtil;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.Locale;

public class DisclaimerDialogFragment extends DialogFragment {

    private static final String SCREEN_NAME = "DisclaimerModal";

    /**
     * This is optional; when it is null the buttons only dismiss. It is read at click time, so it
     * can be set any time before a press.
     */
    private DialogInterface.OnClickListener onClickListener;

    /**
     * The "locale" segment of both addresses is replaced with a country code in onCreateDialog.
     */
    private static String URL_TERMS = "http://www.vendor.example/locale/upick/terms.html";
	private static String URL_POLICY = "http://m.vendor.example/locale/info/privacy.html";

    public static DisclaimerDialogFragment newInstance() {
        DisclaimerDialogFragment fragment = new DisclaimerDialogFragment();
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);
        UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        UPickApplication.getGATracker().setScreenName(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_disclaimer, null);
        final Button acceptButton = (Button)v.findViewById(R.id.disclaimer_accept_button);
        Button cancelButton = (Button)v.findViewById(R.id.disclaimer_cancel_button);

        CheckBox approvedCheckBox = (CheckBox)v.findViewById(R.id.disclaimer_checkbox);
        approvedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The accept button is enabled only while the box is checked.
                acceptButton.setEnabled(isChecked);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ux")
                        .setAction("button_press")
                        .setLabel("disclaimer-modal_cancel_button")
                        .build());
                DisclaimerDialogFragment.this.dismiss();
                if(onClickListener != null) {
                    // The listener receives null for the dialog, so it has only the which argument
                    // to tell the buttons apart.
                    onClickListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ux")
                        .setAction("button_press")
                        .setLabel("disclaimer-modal_accept_button")
                        .build());
                DisclaimerDialogFragment.this.dismiss();
                if(onClickListener != null) {
                    onClickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        final TextView bodyTextView = (TextView)v.findViewById(R.id.disclaimer_body_textview);
        bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Only se, no, fi and dk keep their own pages; a device country of "DE" becomes "de" and
        // then "en".
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.getDefault());
        if(!country.equals("se") && !country.equals("no") && !country.equals("fi") && !country.equals("dk")) {
            country = "en";
        }

        String urlTerms = URL_TERMS.replace("locale", country);
        String urlPolicy = URL_POLICY.replace("locale", country);
        
        // Placeholders are swapped before Html.fromHtml parses the markup, and the
        // LinkMovementMethod set above makes the resulting links respond to taps.
        Spanned s = Html.fromHtml(getString(R.string.disclaimer_body)
        						.replace("url_terms", urlTerms)
        						.replace("url_policy", urlPolicy));
        LogUtil.log("DisclaimerFragment", s.toString());
        bodyTextView.setText(s);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.disclaimer_title)
                .setView(v);

        return builder.create();
    }

    /**
     * Supplies the listener the two buttons report to.
     */
    public void setOnClickCallback(DialogInterface.OnClickListener listener) {
        onClickListener = listener;
    }
}
