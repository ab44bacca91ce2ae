/*
 * Drives the phone offer detail screen: each test opens an offer by passing it as JSON, then
 * checks its texts, colours, code label, favorite star, redeem flow, terms dialog or the highlight
 * variant. Favorite and history changes are checked twice, first on screen through toasts and the
 * star state, then against the server after fireUp fetches again. Pages opened outside the app are
 * read back from host.outside in the order they were started, so indexes there count redeems
 * within one test.
 */
package com.samsung.samsungupick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.samsung.samsungupick.fragments.OfferHighlightFragment;
import com.samsung.samsungupick.fragments.dialogs.ExternalDialogFragment;
import com.samsung.samsungupick.fragments.dialogs.TermsDialogFragment;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.OfferDetailActivityMobile;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.utilities.UPickApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferDetailTest {

    /**
     * Starts the detail on top of whatever screen is on top now and settles before returning, so
     * later lookups find its views filled.
     */
    private static Activity open(Host host, Offer offer) {
        Activity detail = host.start(new Intent(host.top(), OfferDetailActivityMobile.class)
                .putExtra("offer", ResourceManager.toJson(offer)));
        host.settle(300, 3000);
        return detail;
    }

    /**
     * Looks the id up among the fetched offers; an id not found there falls back to the first
     * highlight instead of null, and throws if there are no highlights either.
     */
    private static Offer offer(String id) {
        for (Offer offer : UPickManager.getInstance().getOffers()) {
            if (offer.getId().equals(id)) {
                return offer;
            }
        }
        return UPickManager.getInstance().getHighlights().get(0);
    }

    /**
     * Throws if the view is missing or is not a TextView, which fails the test at the lookup
     * rather than at the assertion.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first attached fragment of the given type, or null when none is showing; a type
     * that is not a DialogFragment would make the cast throw.
     */
    private static DialogFragment dialog(Activity activity, Class<?> type) {
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void detailShowsTheOfferAndItsStarSavesAndRemovesItOnTheServer() throws Exception {
        Host host = Fresh.started();
        Activity detail = open(host, offer("101"));
        assertEquals("Coffee for two", text(detail, R.id.offer_detail_header_textview));
        assertEquals("Two cups for the price of one. Valid until 2027-06-30.", text(detail, R.id.offer_detail_body_textview));
        assertEquals("BEAN2", text(detail, R.id.offer_detail_code_data_textview));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.offer_detail_code_label_textview).getVisibility());

        // The star view is fetched once and checked after both clicks, so each click must toggle
        // this same view rather than replace it.
        View star = detail.findViewById(R.id.offer_detail_favorite_imageview);
        detail.findViewById(R.id.offer_detail_favorite_layout).performClick();
        host.settle(300, 3000);
        assertEquals(detail.getString(R.string.toast_favorite_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(star.isSelected());
        // fireUp fetches again, so the count below reflects what the server kept, not just the
        // local toggle.
        UPickManager.getInstance().fireUp();
        host.settle(300, 3000);
        assertEquals(1, UPickManager.getInstance().getFavorites().size());

        detail.findViewById(R.id.offer_detail_favorite_layout).performClick();
        host.settle(300, 3000);
        assertEquals(detail.getString(R.string.toast_favorite_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(star.isSelected());
        UPickManager.getInstance().fireUp();
        host.settle(300, 3000);
        assertTrue(UPickManager.getInstance().getFavorites().isEmpty());

        // Home in the action bar must finish the detail screen.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void anOfferWithoutCodeHidesTheLabelAndALightOfferTakesLightColours() throws Exception {
        Host host = Fresh.started();
        Activity noCode = open(host, offer("104"));
        // With no code the label is removed from layout with GONE, not just left visible and
        // blank.
        assertEquals(View.GONE, noCode.findViewById(R.id.offer_detail_code_label_textview).getVisibility());
        Activity light = open(host, offer("103"));
        assertEquals(light.getColor(R.color.font_dark),
                ((TextView) light.findViewById(R.id.offer_detail_header_textview)).getCurrentTextColor());
        // The image's parent stands in for the fragment root, whose background a light offer sets
        // to plain white.
        View fragmentRoot = ((View) light.findViewById(R.id.offer_detail_image).getParent());
        assertEquals(Color.WHITE, ((ColorDrawable) fragmentRoot.getBackground()).getColor());
        // The code label must take a colour other than white, or it would vanish on the white
        // background.
        assertNotEquals(Color.WHITE, ((TextView) light.findViewById(R.id.offer_detail_code_label_textview)).getCurrentTextColor());
    }

    @Test
    public void redeemCopiesTheCodeAsksOnceThenClaimsAndOpensThePage() throws Exception {
        Host host = Fresh.started();
        Activity detail = open(host, offer("101"));
        // The first redeem copies the code to the clipboard and shows the dialog about leaving the
        // app.
        detail.findViewById(R.id.offer_detail_redeem_button).performClick();
        host.settle(300, 3000);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("BEAN2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AlertDialog external = (AlertDialog) dialog(detail, ExternalDialogFragment.class).getDialog();
        // After the neutral button, showExternalDialog turns false, which is how the screen asks
        // only once.
        external.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle(300, 3000);
        assertFalse(UPickApplication.APPLICATION.showExternalDialog());
        assertEquals(detail.getString(R.string.toast_history_claimed), ShadowToast.getTextOfLatestToast());
        assertTrue(UPickManager.getInstance().offerExistInHistory(offer("101")));
        // The page opened outside the app carries the copied code in its query.
        assertEquals("http://bean.example/offer?code=BEAN2", host.outside.get(0).getDataString());

        // Redeeming an already claimed offer toasts that it is in history yet still opens the
        // page, so outside grows to two entries.
        detail.findViewById(R.id.offer_detail_redeem_button).performClick();
        host.settle(300, 3000);
        assertEquals(detail.getString(R.string.toast_error_history_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, host.outside.size());

        // Offer 102's page is expected as a plain short link with no code added, and it is the
        // third page opened in this test.
        Activity tiny = open(host, offer("102"));
        tiny.findViewById(R.id.offer_detail_redeem_button).performClick();
        host.settle(300, 3000);
        assertEquals("http://tinyurl.com/soundshop20", host.outside.get(2).getDataString());
    }

    @Test
    public void termsLinkShowsTheTermsWhoseButtonRedeems() throws Exception {
        Host host = Fresh.started();
        Activity detail = open(host, offer("103"));
        // The terms link opens a dialog whose text includes the offer's terms.
        detail.findViewById(R.id.offer_detail_terms_textview).performClick();
        host.settle(300, 3000);
        AlertDialog terms = (AlertDialog) dialog(detail, TermsDialogFragment.class).getDialog();
        assertTrue(Host.texts(terms.getWindow().getDecorView()).contains("Booking needed."));
        // The positive button redeems just like the redeem button: it claims the offer into
        // history and opens the page with the code.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300, 3000);
        assertTrue(UPickManager.getInstance().offerExistInHistory(offer("103")));
        assertEquals("http://calmspa.example/book?code=CALM50", host.outside.get(0).getDataString());
    }

    @Test
    public void aTopLevelHighlightOpensTheHighlightScreen() throws Exception {
        Host host = Fresh.started();
        Activity detail = open(host, offer("200"));
        // A top-level highlight opened through the detail activity is shown by placing the
        // highlight fragment in view_content instead of the offer detail.
        assertTrue(detail.getFragmentManager().findFragmentById(R.id.view_content) instanceof OfferHighlightFragment);
    }
}
