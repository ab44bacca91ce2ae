/*
 * Shows a non-cancelable dialog with a push-notification switch preset from the stored user. Its
 * single OK button saves the switch and resubscribes only when the value changed, always logs an
 * analytics event carrying the switch state as 1 or 0, and dismisses. The screen name is set when
 * the dialog is built and started, and cleared when it stops.
 */
package com.samsung.samsungupick.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.utilities.UPickApplication;

public class PushDisclaimerDialogFragment extends DialogFragment {

    private static final String SCREEN_NAME = "PushModal";

    public static PushDisclaimerDialogFragment newInstance() {
        PushDisclaimerDialogFragment fragment = new PushDisclaimerDialogFragment();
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

        // The name is set here as well as in onStart, so it is in place while the dialog is being
        // built.
        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_disclaimer_push, null);
        TextView bodyTextView = (TextView)v.findViewById(R.id.disclaimer_push_body_textview);
        final Switch pushSwitch = (Switch)v.findViewById(R.id.disclaimer_push_switch);
        pushSwitch.setChecked(UPickManager.getInstance().getUser().isPushEnabled());

        bodyTextView.setText(Html.fromHtml(getString(R.string.disclaimer_push)));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.survey_footer_push_notifications);
        builder.setView(v);

        builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UPickManager manager = UPickManager.getInstance();
                // The switch is compared with the stored flag, so an unchanged switch skips the
                // save and subscribeToParse. For example, stored true and switch true goes
                // straight to the event.
                if(pushSwitch.isChecked() != manager.getUser().isPushEnabled()) {
                    manager.getUser().setPushEnabled(pushSwitch.isChecked());
                    manager.saveUser();

                    UPickApplication.APPLICATION.subscribeToParse();
                }
                // This is sent whether or not the flag changed; value 1 means push on.
                UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ux")
                        .setAction("button_press")
                        .setLabel("push-enabled_switch")
                        .setValue(pushSwitch.isChecked() ? 1L : 0L)
                        .build());
                PushDisclaimerDialogFragment.this.dismiss();
            }
        });

        return builder.create();
    }
}
