/*
 * Binds Offer items into list rows, inflating a phone or regular cell layout and keeping its child
 * views in a ViewHolder stored as the row's tag. The list's OfferType adds behavior. On phones,
 * highlight rows take their background from the theme of the first highlight offer. Favorite rows
 * show a star action: tapping it asks UPickManager to update the offer, fades the row out, then
 * removes the offer from favorites, refreshes the adapter and notifies the callback. The layout is
 * chosen only when a row is inflated, so setMobile must be called before the list first draws.
 */
package com.samsung.samsungupick.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.samsungupick.R;
import com.samsung.samsungupick.enums.Image;
import com.samsung.samsungupick.enums.OfferType;
import com.samsung.samsungupick.enums.Theme;
import com.samsung.samsungupick.interfaces.APIListener;
import com.samsung.samsungupick.interfaces.OnClickCallback;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.models.Offer;
import com.samsung.samsungupick.models.Response;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.ArrayList;
import java.util.List;

public class OfferAdapter extends ArrayAdapter<Offer> {

    private Context context;
    /**
     * Optional listener, told after a favorite row has faded and been removed; it gets a null view
     * and the row's position.
     */
    private OnClickCallback callback;
    /**
     * Fixed at construction; getView switches on it to add the highlight background or the
     * favorite star action.
     */
    private OfferType type;
    /**
     * Length in milliseconds of the removal fade, read from the platform's medium animation time.
     */
    private int animationDuration;
    /**
     * Chooses the phone cell layout and, for highlight lists, the themed background; false until
     * setMobile is called.
     */
    private boolean isMobile = false;

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    static class ViewHolder {
        ImageView image;
        TextView label;
        TextView sponsor;
        View action;
    }

    public OfferAdapter(Context context, int resource, List<Offer> objects, OfferType type) {
        super(context, resource, objects);
        this.context = context;
        this.type = type;
        animationDuration = context.getResources().getInteger(
                android.R.integer.config_mediumAnimTime);
    }

    /**
     * Only rows inflated after this call use the chosen layout.
     */
    public void setMobile(boolean isMobile) {
        this.isMobile = isMobile;
    }

    public void setCallback(OnClickCallback callback) {
        this.callback = callback;
    }

    /**
     * Reuses convertView when it is given, otherwise inflates and caches a new row; then applies
     * the setup for this type and binds the image, header and sponsor of the item at position.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View rowView = convertView;
        final Offer item = getItem(position);

        ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(
                    isMobile ? R.layout.cell_offer_mobile : R.layout.cell_offer, null);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) rowView.findViewById(R.id.cell_offer_imageview);
            viewHolder.label = (TextView) rowView.findViewById(R.id.cell_offer_label_textview);
            viewHolder.sponsor = (TextView) rowView.findViewById(R.id.cell_offer_sponsor_textview);
            viewHolder.action = rowView.findViewById(R.id.cell_offer_imageview_action_layout);

            // If device is like a phat TV
            // if flag, reduce size of images and text.
            if (UPickApplication.isDeviceLikeAPhatTV(context)) {
                RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) viewHolder.image
                        .getLayoutParams();
                // Shrinks the image to two thirds of its layout size; for example 300 by 180
                // pixels becomes 200 by 120, and the int cast truncates.
                imageLayoutParams.width = (int) (imageLayoutParams.width / 1.5);
                imageLayoutParams.height = (int) (imageLayoutParams.height / 1.5);
                viewHolder.image.setLayoutParams(imageLayoutParams);

                viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                viewHolder.sponsor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
    
        switch (type) {
            case HIGHLIGHTS:
                if (isMobile) {
                    ArrayList<Offer> propicks = UPickManager.getInstance().getHighlights();
                    // Testing isEmpty first keeps get(0) from running on an empty list. A LIGHT
                    // first highlight gives white rows, and any other case gives the gradient end
                    // color.
                    if (!propicks.isEmpty() && propicks.get(0).getTheme().equals(Theme.LIGHT)) {
                        rowView.setBackgroundColor(Color.WHITE);
                    } else {
                        rowView.setBackgroundColor(context.getResources().getColor(R.color.offer_gradient_end));
                    }
                }
                break;
            case FAVORITE:
                viewHolder.action.setVisibility(View.VISIBLE);
                // The row view rides on the action's tag, so the click handler can fade the whole
                // row rather than only the button.
                viewHolder.action.setTag(rowView);
                // A new listener is attached on each bind, so it refers to the item and position
                // this row now shows.
                viewHolder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final View parentView = (View) v.getTag();
                        UPickManager.getInstance().updateOffer(OfferType.FAVORITE, item,
                                new APIListener() {
                                    @Override
                                    public void onSuccess(Response result) {
                                        // already favorized, removing
                                        ObjectAnimator switchAnimation = ObjectAnimator.ofFloat(
                                                parentView, View.ALPHA, 0f);
                                        switchAnimation.setDuration(animationDuration);
                                        // Marks the row as transient so ListView does not recycle
                                        // it while the fade runs.
                                        parentView.setHasTransientState(true);
                                        switchAnimation.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Removal, refresh and callback wait until the fade
                                                // ends, so the row stays in place while it
                                                // disappears.
                                                UPickManager.getInstance().removeFromFavorites(item);
                                                OfferAdapter.this.notifyDataSetChanged();
                                                if (callback != null) {
                                                    callback.onClick(null, position);
                                                }

                                                // Opacity is restored and the transient flag cleared
                                                // because this view will be reused for another item.
                                                parentView.setAlpha(1);
                                                parentView.setHasTransientState(false);
                                            }
                                        });
                                        switchAnimation.start();
                                    }

                                    @Override
                                    public void onFail(Response result) {

                                    }
                                });
                    }
                });

                ImageView viewImageviewStar = (ImageView) viewHolder.action
                        .findViewById(R.id.cell_offer_imageview_action_favorite);
                viewImageviewStar.setVisibility(View.VISIBLE);
                // The star's selected state mirrors whether UPickManager currently counts this
                // item as a favorite.
                viewImageviewStar.setSelected(UPickManager.getInstance().isOfferFavorized(
                        item));
                break;

            // UPICK and HISTORY lists get no extra row setup.
            default:
                break;
        }

        // Sets data to Views
        item.loadImage(context, Image.LIST, viewHolder.image);
        viewHolder.label.setText(item.getHeader());
        viewHolder.sponsor.setText(item.getSponsor());

        return rowView;
    }

}
