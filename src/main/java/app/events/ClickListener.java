package app.events;

import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.hbb20.CountryCodePicker;

import java.util.ArrayList;

import countrycode.CountryDialogHolder;
import countrycode.CountryItem;

/**
 * Mode 0 toggles selection of a pager picture. Mode 1 applies a country chosen in the country
 * dialog.
 */
public final class ClickListener implements View.OnClickListener {
    public final Object holder;
    public final int position;
    public final int mode;

    public ClickListener(GalleryPagerAdapter holder, ImageView imageView, int position) {
        mode=0;
        this.holder = holder;
        this.position = position;
    }

    public ClickListener(CountryDialogHolder holder, int position) {
        this.mode = 1;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                GalleryFragment fragment = ((GalleryPagerAdapter) this.holder).fragment;
                int position = this.position;
                // A missing key counts as false, so the first tap selects the picture.
                if (fragment.selectionState.selectedStates.containsKey(position) && (Boolean) fragment.selectionState.selectedStates.get(position)) {
                    fragment.selectionState.selectedStates.put(position, Boolean.FALSE);
                } else {
                    fragment.selectionState.selectedStates.put(position, Boolean.TRUE);
                }
                // The snapshot is taken after the toggle, so it records the new selection.
                fragment.selectionState.snapshotSelection("fullscreen");
                if (!fragment.selectionState.selectedStates.containsKey(position)) {
                    fragment.selectionState.selectedStates.put(position, fragment.selectedFlag);
                    return;
                }
                return;
            default:
                CountryDialogHolder countryDialogHolder = CountryDialogHolder.class.cast(this.holder);
                ArrayList countries = countryDialogHolder.countries;
                int i = this.position;
                // An out-of-range position or a null list leaves the country unchanged.
                if (countries != null && countries.size() > i) {
                    CountryCodePicker picker = countryDialogHolder.picker;
                    CountryItem country = (CountryItem) countryDialogHolder.countries.get(i);
                    CountryCodePicker ccp = picker.u;
                    // The code is saved only when ccp.M is true. apply() writes asynchronously, so
                    // the value may not be on disk yet when this returns.
                    if(ccp.M) {
                        String code = country.code;
                        String preferenceFileName = ccp.b;
                        SharedPreferences.Editor editor = ccp.e.getSharedPreferences(preferenceFileName, 0).edit();
                        editor.putString(ccp.U, code);
                        editor.apply();
                    }
                    picker.setSelectedCountry(country);
                }
                // The keyboard is hidden and the dialog dismissed only for a non-null view and an
                // existing non-null country. Otherwise the dialog stays open.
                if (view != null) {
                    ArrayList countries2 = countryDialogHolder.countries;
                    if (countries2 != null && countries2.size() > i && countryDialogHolder.countries.get(i) != null) {
                        ((InputMethodManager) countryDialogHolder.context.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        countryDialogHolder.dialog.dismiss();
                        return;
                    }
                    return;
                }
        }
    }
}
