/*
 * Shows one offer, either embedded in a layout through a transaction or as a dialog through
 * show(). getDialog() being null tells the two modes apart. onCreate decodes the offer and type
 * from the arguments, and onCreateView fills the views from them, so the arguments must be set
 * before the fragment is created. Clicks open the terms, redeem the offer by copying its code and
 * following its external URL, or toggle it as a favorite through UPickManager. Screen views and
 * button presses are reported to the analytics tracker.
 */
package com.samsung.samsungupick.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.enums.Theme;
import com.samsung.samsungupick.fragments.dialogs.ExternalDialogFragment;
import com.samsung.samsungupick.fragments.dialogs.TermsDialogFragment;
import com.samsung.samsungupick.interfaces.APIListener;
import com.samsung.samsungupick.managers.ImageManager;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.models.Response;
import com.samsung.samsungupick.utilities.UPickApplication;

/**
 * Shows the details of an offer, either embedded or as a dialog.
 */
public class OfferDetailFragment extends DialogFragment {
    /**
     * Tag used when this fragment is shown as a dialog, including from HomeTabFragment.
     */
    public static final String FRAGMENT_OFFER_DETAIL = "fragment_offer_detail";
    /**
     * Screen name set on the analytics tracker in onStart and cleared in onStop.
     */
    private static final String SCREEN_NAME = "Offer";

    private Offer item;
    private OfferType offerType;
    /**
     * Kept so that setData can look up views after onCreateView inflates the layout.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which is required because setData reads item and offerType.
        setMembers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout params, with attachToRoot false. When shown as a
        // dialog, the container is null.
        rootView = inflater.inflate(R.layout.fragment_offer_detail, container, false);
        setData();
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested here, before the dialog's content is set, because
        // Window.requestFeature must come before content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only a dialog window is resized. When embedded, the parent layout sizes the view.
        if (getDialog() != null) {
            Point dimension = ImageManager.getScreenDimension();
            int width = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? dimension.x : dimension.y;
            int height = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? dimension.x : dimension.y;

            // Each side is half of the screen dimension chosen by orientation; for example, 1920
            // gives 960.
            getDialog().getWindow().setLayout(width / 2, height / 2);
        }

        UPickApplication.getGATracker().setScreenName(SCREEN_NAME);
        // Custom dimension 1 carries the offer's header, as in the button events below.
        UPickApplication.getGATracker().send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(1, item.getHeader())
                .build());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the name keeps later hits from being attributed to this screen.
        UPickApplication.getGATracker().setScreenName(null);
    }

    private void setMembers() {
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so offerType then becomes the first
            // OfferType constant.
            offerType = OfferType.values()[getArguments().getInt("activity_type")];

            // Without an offer, item stays null and setData only sets up the home button.
            if(getArguments().containsKey("offer")){
                item = ResourceManager.fromJson(getArguments().getString("offer"), Offer.class);
            }
        }
    }

    private void setData() {
        // Handle home button
        ImageButton homeButton = (ImageButton) rootView.findViewById(R.id.content_home_button);
        // The home button shows only on tablets in portrait when embedded. On phones, in landscape
        // and in dialogs it is hidden.
        if (UPickApplication.APPLICATION.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getDialog() == null) {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getActionBar().show();
                }
            });
        } else {
            homeButton.setVisibility(View.GONE);
        }

        if (item != null) {
            // Find views and set text
            final TextView header = (TextView) rootView.findViewById(R.id.offer_detail_header_textview);
            final TextView body = (TextView) rootView.findViewById(R.id.offer_detail_body_textview);
            final TextView code = (TextView) rootView.findViewById(R.id.offer_detail_code_data_textview);
            final TextView terms = (TextView) rootView.findViewById(R.id.offer_detail_terms_textview);
            final ImageView background = (ImageView) rootView.findViewById(R.id.offer_detail_image);
            final View backgroundGradient = rootView.findViewById(R.id.offer_detail_image_gradient);
            final Button redeem = (Button) rootView.findViewById(R.id.offer_detail_redeem_button);
            final ImageView favorite = (ImageView) rootView.findViewById(R.id.offer_detail_favorite_imageview);
            final View favoriteContainer = rootView.findViewById(R.id.offer_detail_favorite_layout);

            header.setText(item.getHeader());

            String bodyText = item.getBody();
            // The expiry label is appended after a space for every type except highlights.
            if (!offerType.equals(OfferType.HIGHLIGHTS)) {
                bodyText += " " + getString(R.string.offer_detail_expires_label, item.getValidToFormat());
            }

            body.setText(bodyText);
            code.setText(item.getCode());
            // Adding the underline flag with OR keeps the paint flags already set.
            terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            item.loadImage(getActivity(), Image.DETAIL, background);

            redeem.setText(item.getButtonText());

            // Handle theme
            if (item.getTheme().equals(Theme.LIGHT)) {
                homeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_main_menu_grey));

                rootView.setBackgroundColor(Color.WHITE);
                header.setTextColor(getResources().getColor(R.color.font_dark));
                body.setTextColor(getResources().getColor(R.color.font_dark));
                redeem.setTextColor(getResources().getColorStateList(R.color.button_text_selector_dark));
                code.setTextColor(getResources().getColor(R.color.font_dark));

                backgroundGradient.setBackground(getResources().getDrawable(R.drawable.offer_detail_gradient_light));
                terms.setTextColor(getResources().getColor(R.color.font_dark));
            }

            // For featured offers on phones, the redeem button's margins are changed in place.
            // requestLayout then applies them, since the params are never set again.
            if (item.isFeatured() && !UPickApplication.APPLICATION.isTablet()) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) redeem.getLayoutParams();
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_content),
                        getResources().getDimensionPixelSize(R.dimen.offer_feature_margin_middle_lower), 0, 0);

                redeem.requestLayout();
            }

            if(offerType.equals(OfferType.HIGHLIGHTS) && item.getParentId()==null){
                // This is a highlight title page, just show
                // header and body text

                rootView.findViewById(R.id.offer_detail_code_label_textview).setVisibility(View.GONE);
                redeem.setVisibility(View.GONE);
                code.setVisibility(View.GONE);
                favoriteContainer.setVisibility(View.GONE);
                terms.setVisibility(View.GONE);

                // The body's params are also changed in place, so body.requestLayout is needed for
                // the new margins to apply.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) body.getLayoutParams();

                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_content),
                        getResources().getDimensionPixelSize(R.dimen.offer_detail_margin_middle_upper),
                        getResources().getDimensionPixelSize(R.dimen.offer_detail_margin_right),
                        getResources().getDimensionPixelSize(R.dimen.offer_detail_margin_bottom));

                body.requestLayout();

            }
            // On the favorites list the favorite toggle is hidden.
            if(offerType.equals(OfferType.FAVORITE)) {
                favoriteContainer.setVisibility(View.GONE);
            }

            // Only the label is hidden here. The code view itself was given the null code above.
            if(item.getCode() == null){
                rootView.findViewById(R.id.offer_detail_code_label_textview).setVisibility(View.GONE);
            }

            // Handle item clicks
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ux")
                            .setAction("button_press")
                            .setLabel("terms-and-conditions_button")
                            .setCustomDimension(2, offerType.name()) // Page Name
                            .build());

                    // The terms dialog receives the whole offer as JSON.
                    TermsDialogFragment termsDialog = TermsDialogFragment.newInstance(ResourceManager.toJson(item));
                    termsDialog.show(getFragmentManager(), null);
                }
            });

            redeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ux")
                            .setAction("button_press")
                            .setLabel("redeem_button")
                            .setCustomDimension(1, item.getHeader()) // Item Name
                            .setCustomDimension(2, offerType.name()) // Page Name
                            .build());

                    // Copy code to clipboard
                    if (item.getCode() != null) {
                        // The code is copied before any URL handling, so it is on the clipboard
                        // whether or not the offer has an external URL.
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("offer", item.getCode());
                        clipboard.setPrimaryClip(clip);
                    }

                    // if there's an external-url
                    if (item.getExternalUrl() != null) {
                        // if settings said to show the external dialog
                        // show external dialog
                        if (UPickApplication.APPLICATION.showExternalDialog()) {
                            // On this path the external dialog takes over with the offer as JSON,
                            // and no history update is made here.
                            ExternalDialogFragment fragment = new ExternalDialogFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("offer", ResourceManager.toJson(item));
                            fragment.setArguments(bundle);
                            fragment.show(getFragmentManager(), null);
                        } else {
                            // The offer is recorded on the server as history first. Local history
                            // is updated only on success, and a failure changes nothing.
                            UPickManager.getInstance().updateOffer(OfferType.HISTORY, item, new APIListener() {
                                @Override
                                public void onSuccess(Response result) {
                                    UPickManager.getInstance().addToHistory(item);
                                }

                                @Override
                                public void onFail(Response result) {
                                    // nothing to do if fail
                                }
                            });

                            // The external intent starts right away without waiting for the
                            // history callback.
                            startActivity(UPickApplication.generateExternalIntent(item));
                        }
                    }
                }
            });

            favoriteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final UPickManager manager = UPickManager.getInstance();

                    UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ux")
                            .setAction("button_press")
                            .setLabel("favorite_button")
                            .setValue(manager.isOfferFavorized(item) ? 0 : 1)
                            .setCustomDimension(1, item.getHeader()) // Item Name
                            .setCustomDimension(2, offerType.name()) // Page Name
                            .build());

                    manager.updateOffer(OfferType.FAVORITE, item, new APIListener() {
                        @Override
                        public void onSuccess(Response result) {
                            // postFavorizing returns the new favorite state, which selects the
                            // icon. On failure the icon keeps its old state.
                            favorite.setSelected(manager.postFavorizing(item));
                        }

                        @Override
                        public void onFail(Response result) {
                            // nothing to do if fail
                        }
                    });
                }
            });

            // Handle favorite status
            final UPickManager manager = UPickManager.getInstance();
            // The icon starts from the stored favorite state before any click.
            favorite.setSelected(manager.isOfferFavorized(item));
        }
    }
}
