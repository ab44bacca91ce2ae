/*
 * Shows a preferences list where the user turns categories on or off, picks a country and sets
 * push notifications, then saves them to the user held by UPickManager. onCreateView builds a
 * ListView with a title header, a select-all row, a push footer and a country/confirm footer, then
 * requests categories. The response is parsed into the categories list, which SurveyAdapter shares
 * by reference and renders. The country comes back from SelectCountryDialogFragment through
 * onActivityResult. fromStart, read from the arguments, makes every category start activated and
 * turns saving into finishing the activity with RESULT_OK.
 */
package com.samsung.samsungupick.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.samsung.samsungupick.R;
import com.samsung.samsungupick.SurveyActivity;
import com.samsung.samsungupick.fragments.dialogs.SelectCountryDialogFragment;
import com.samsung.samsungupick.interfaces.APIListener;
import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.mobile.activities.RootActivityMobile;
import com.samsung.samsungupick.models.Category;
import com.samsung.samsungupick.models.Response;
import com.samsung.samsungupick.utilities.LogUtil;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyFragment extends Fragment {

    private ViewSwitcher viewSwitcher;
    private SurveyAdapter adapter;
    /**
     * One list is shared with SurveyAdapter and is cleared and refilled in place rather than
     * replaced, so the adapter, the select-all listener and the row listeners all keep seeing the
     * current categories.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private TextView countrySubLabel;
    private CheckBox selectAllCheckBox;
    private Switch pushSwitch;
    /**
     * This is false unless the arguments carry "fromStart", and it also picks the confirm button's
     * text.
     */
    private boolean fromStart;
    /**
     * This starts as the saved user's country and changes when a country is picked in the dialog.
     * When it is null, setSubLabel leaves the sublabel as the layout has it.
     */
    private String countryCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null && getArguments().containsKey("fromStart")) {
            fromStart = getArguments().getBoolean("fromStart");
        }

        countryCode = UPickManager.getInstance().getUser().getCountry();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Child 0 is displayed until categories arrive. If the request fails, child 0 stays
        // displayed and a toast says so.
        View v = inflater.inflate(R.layout.fragment_survey, null);
        viewSwitcher = (ViewSwitcher)v.findViewById(R.id.survey_view_switcher);
        viewSwitcher.setDisplayedChild(0);
        ListView surveyListView = (ListView)v.findViewById(R.id.survey_listview);
        surveyListView.setHeaderDividersEnabled(true);
        // ListView keeps header and footer rows outside the adapter, so SurveyAdapter's positions
        // start at 0 for the first category. Only the title header is not selectable.
        surveyListView.addHeaderView(getHeaderLabelView(), null, false);
        surveyListView.addHeaderView(getSelectAllHeaderView(), null, true);
        surveyListView.addFooterView(getPushView(), null, true);
        surveyListView.addFooterView(getFooterView(), null, true);
        adapter = new SurveyAdapter(categories);
        surveyListView.setAdapter(adapter);

        UPickManager.getInstance().getCategories(new APIListener() {
            @Override
            public void onSuccess(Response result) {
                // Clearing first keeps a repeated callback from adding each category twice.
                categories.clear();
                parseCategories(result);
                // This runs after parsing, since isAllSelected reads the freshly filled list. The
                // adapter refresh then draws the rows, and child 1 reveals the list.
                selectAllCheckBox.setChecked(isAllSelected());
                adapter.notifyDataSetChanged();
                viewSwitcher.setDisplayedChild(1);
            }

            @Override
            public void onFail(Response result) {
                Toast.makeText(UPickApplication.APPLICATION, R.string.toast_error_categories, Toast.LENGTH_LONG).show();
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SelectCountryDialogFragment calls this directly with RESULT_OK and an Intent holding the
        // chosen code under "code". Any other result code keeps the current country.
        if(resultCode == Activity.RESULT_OK) {
            countryCode = data.getStringExtra("code");
            setSubLabel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UPickManager.getInstance().getCategories(null);
    }

    private View getHeaderLabelView() {
        return getActivity().getLayoutInflater().inflate(R.layout.view_survey_header, null);
    }

    private View getPushView() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.view_survey_push, null);
        pushSwitch = (Switch)v.findViewById(R.id.survey_push_switch);
        pushSwitch.setChecked(UPickManager.getInstance().getUser().isPushEnabled());
        return v;
    }

    private View getSelectAllHeaderView() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.cell_survey, null);

        TextView label = (TextView)v.findViewById(R.id.survey_label_textview);
        label.setText(R.string.survey_select_all);
        label.setTextColor(getResources().getColor(R.color.font_main));

        selectAllCheckBox = (CheckBox)v.findViewById(R.id.survey_activated_checkbox);
        // This is a click listener rather than a checked-change listener, so the setChecked calls
        // from row toggles and from the categories callback only redraw this box and never switch
        // every category on or off.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Category category : categories) {
                    // Every category takes the box's new state. notifyDataSetChanged then rebinds
                    // the visible rows, and because getView detaches each row listener before
                    // setting its checkbox, the rebinding sends no per-row events.
                    category.setActivated(selectAllCheckBox.isChecked());
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Set again once the categories arrive, and by the row listeners after the user toggles a
        // row.
        selectAllCheckBox.setChecked(isAllSelected());

        return v;
    }

    private View getFooterView() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.view_survey_footer, null);
        ((TextView)v.findViewById(R.id.survey_label_textview)).setText(R.string.survey_select_country);
        countrySubLabel = (TextView)v.findViewById(R.id.survey_sublabel_textview);
        setSubLabel();

        // The dialog receives the current code under "key" to preselect it, and this fragment as
        // target with request code 0. Its choice returns through onActivityResult.
        v.findViewById(R.id.survey_footer_label_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectCountryDialogFragment dialogFragment = new SelectCountryDialogFragment();

                Bundle args = new Bundle();
                args.putString("key", countryCode);
                dialogFragment.setArguments(args);
                dialogFragment.setTargetFragment(SurveyFragment.this, 0);
                dialogFragment.show(getFragmentManager(), null);
            }
        });

        Button confirmButton = (Button)v.findViewById(R.id.survey_button);
        confirmButton.setText(fromStart ? R.string.button_show_offers : R.string.button_save);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ux")
                        .setAction("button_press")
                        .setLabel("save_button")
                        .build());

                // Saving goes ahead only when the sublabel shows non-empty text, which setSubLabel
                // sets to the country name found for countryCode. Otherwise the else branch shows
                // a toast and nothing is stored.
                if(countrySubLabel.getText().toString() != null && countrySubLabel.getText().toString().equals("") == false) {
                    UPickManager manager = UPickManager.getInstance();
                    // A copy, so the list this screen clears and refills is not the user's.
                    manager.setCategories(new ArrayList<>(categories));
                    // Set country and push
                    manager.getUser().setCountry(countryCode);
                    // Country and push flag are both set on the user before the single saveUser
                    // call, and subscribeToParse runs after the save.
                    manager.getUser().setPushEnabled(pushSwitch.isChecked());
                    manager.saveUser();

                    UPickApplication.APPLICATION.subscribeToParse();
                    // From the start flow, the host activity gets RESULT_OK and closes. Otherwise
                    // fireUp runs, then a SurveyActivity host closes and a RootActivityMobile host
                    // reboots; any other host stays as it is.
                    if(fromStart) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        UPickManager.getInstance().fireUp();
                        if(getActivity() instanceof SurveyActivity) {
                            getActivity().finish();
                        } else if(getActivity() instanceof RootActivityMobile) {
                            ((RootActivityMobile)getActivity()).reboot();
                        }
                    }

                } else {
                    // Please select your country toast
                    Toast.makeText(getActivity(), R.string.toast_survey_no_country, Toast.LENGTH_LONG).show();
                }
            }
        });

        return v;
    }

    /**
     * The countryCode and countries arrays are paired position by position: if codes[4] equals
     * countryCode, countries[4] is shown. The loop does not stop at a match, so a later equal code
     * wins. It needs countrySubLabel, which getFooterView assigns before its first call.
     */
    public void setSubLabel() {
        String country = null;

        String[] codes = getResources().getStringArray(R.array.countryCode);
        String[] countries = getResources().getStringArray(R.array.countries);

        for(int i = 0 ; i < codes.length ; i++) {
            if(codes[i].equals(countryCode)) {
                country = countries[i];
            }
        }

        // A null code matches nothing and skips this block. A code missing from the array leaves
        // country null, so the label is shown empty and the confirm check refuses to save.
        if(countryCode != null) {
            countrySubLabel.setVisibility(View.VISIBLE);
            countrySubLabel.setText(country);
        }
    }

    /**
     * This returns true for an empty list, so the select-all box starts checked while categories
     * are still loading.
     */
    private boolean isAllSelected() {
        for(Category category : categories) {
            if(category.isActivated() == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * It expects a JSON object whose "categories" array holds items with string "id" and "name"
     * fields, and appends one Category per item. Activation is matched to the user's saved
     * categories by position, not by id.
     */
    private void parseCategories(Response result) {
        try {
            JSONObject content = new JSONObject(result.getContent());
            JSONArray categoryList = content.getJSONArray("categories");
            ArrayList<Category> userCategories = UPickManager.getInstance().getUserCategories();
            for(int i = 0 ; i < categoryList.length() ; i++) {
                JSONObject item = categoryList.getJSONObject(i);
                Category category = new Category();
                try {
                    // The fallback is 1-based: the item at index 2 with id "abc" becomes 3.
                    category.setId(Integer.parseInt(item.getString("id")));
                } catch(NumberFormatException e) {
                    LogUtil.log(e);
                    // Non-numeric id, fall back to the position
                    category.setId(i + 1);
                }

                String serverName = item.getString("name");
                int identifier = 0;
                try {
                    // The character class splits at any single whitespace character, '+', '|' or
                    // '/', and the first part names a string resource: "Home/Garden" looks up
                    // survey_item_home.
                    String[] nameParts = serverName.split("[\\s+|/]");
                    if(nameParts.length > 0) {
                        identifier = getResources().getIdentifier("survey_item_" + nameParts[0].toLowerCase(), "string", getActivity().getPackageName());
                    }
                } catch(Exception e) {
                    LogUtil.log(e);
                }
                // getIdentifier returns 0 when no such resource exists, so the server's name is
                // shown as it came.
                String name = identifier == 0 ? item.getString("name") : getString(identifier);

                category.setLabel(name);
                // This reads as (saved category at the same index is activated) or fromStart. With
                // three saved categories, the item at index 4 is set activated here only when
                // fromStart.
                if(userCategories.size() > i && userCategories.get(i).isActivated() || fromStart) {
                    category.setActivated(true);
                }

                categories.add(category);
            }
        } catch(JSONException e) {
            // A JSONException, such as an item lacking "name", ends parsing; categories added
            // before it stay in the list.
            LogUtil.log(e);
        }
    }

    /**
     * Binds the shared categories list to cell_survey rows; every id is 0 and ids are not stable.
     */
    private class SurveyAdapter extends BaseAdapter {

        private ArrayList<Category> items;

        public SurveyAdapter(ArrayList<Category> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if(v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.cell_survey, null);
            }

            final Category item = items.get(position);

            final TextView label = (TextView)v.findViewById(R.id.survey_label_textview);
            CheckBox activated = (CheckBox)v.findViewById(R.id.survey_activated_checkbox);
            label.setText(item.getLabel());
            // Detach the listener of a recycled row before updating its state
            activated.setOnCheckedChangeListener(null);
            activated.setChecked(item.isActivated());
            label.setSelected(item.isActivated());

            activated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    UPickApplication.getGATracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ux")
                            .setAction("checkbox_press")
                            .setLabel(item.getLabel())
                            .setValue(isChecked ? 1L : 0L)
                            .build());
                    label.setSelected(isChecked);
                    categories.get(position).setActivated(isChecked);
                    // This keeps select-all in step: unchecking any row clears it, and checking
                    // the last unchecked row sets it.
                    selectAllCheckBox.setChecked(isAllSelected());
                }
            });

            return v;
        }
    }
}
