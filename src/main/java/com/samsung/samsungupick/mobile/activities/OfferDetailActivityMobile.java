/*
 * Shows the details of one offer on mobile. onCreate makes the action bar icon act as a back
 * button. On first creation only, it decodes the "offer" JSON extra into an Offer and passes it
 * with all extras to replaceFragment. replaceFragment chooses the highlight fragment for top-level
 * highlight offers and the detail fragment otherwise, and gives it the extras as arguments.
 */
package com.samsung.samsungupick.mobile.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.samsung.samsungupick.R;
import com.samsung.samsungupick.fragments.OfferDetailFragment;
import com.samsung.samsungupick.fragments.OfferHighlightFragment;
import com.samsung.samsungupick.managers.ResourceManager;
import com.samsung.samsungupick.models.Offer;

/**
 * The activity OfferDetailActivityMobile is an Activity driven View.
 * It should provide detailed information/feedback for a user selected offer.
 * This activity is only used on mobile.
 */
public class OfferDetailActivityMobile extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_view);

        ActionBar actionBar = getActionBar();
        // The left-arrow drawable plus an enabled home button makes the icon look and act like a
        // back button; onOptionsItemSelected turns its press into onBackPressed.
        actionBar.setIcon(R.drawable.widget_arrow_left_selector);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Only add fragment once at creation
        if (savedInstanceState == null) {
            // Get data from intent and fill in view
            Bundle extras = getIntent().getExtras();

            // Requires the launching intent to carry extras with an "offer" JSON string, such as
            // those RootActivityMobile forwards when it receives an offer.
            Offer offer = ResourceManager.fromJson(extras.getString("offer"), Offer.class);

            replaceFragment(offer, extras);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private void replaceFragment(Offer offer, Bundle extras) {
        // Writes the offer back as JSON under the same "offer" key, so the fragment reads it from
        // its arguments together with every other extra the intent carried.
        extras.putString("offer", ResourceManager.toJson(offer));

        // Both conditions must hold: a HIGHLIGHTS offer whose parentId is set, i.e. a child offer,
        // still goes to OfferDetailFragment, as does any non-highlight offer.
        if (offer.isHighlight() && offer.getParentId() == null) {
            OfferHighlightFragment fragment = new OfferHighlightFragment();
            fragment.setArguments(extras);

            getFragmentManager().beginTransaction().replace(R.id.view_content, fragment).commit();

        } else {
            OfferDetailFragment fragment = new OfferDetailFragment();
            fragment.setArguments(extras);

            getFragmentManager().beginTransaction().add(R.id.view_content, fragment).commit();
        }
    }
}
