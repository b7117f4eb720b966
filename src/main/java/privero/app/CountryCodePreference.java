/*
 * A preference row that shows a country-code picker and stores the selected dialing code as a
 * string preference.
 */
package privero.app;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.hbb20.CountryCodePicker;

public class CountryCodePreference extends Preference {

    public CountryCodePreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setLayoutResource(R.layout.country_code_preference);
    }

    /** Shows the stored default country and stores the one picked, as "+41" (how the SMS recipients read it). */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        CountryCodePicker picker = (CountryCodePicker) holder.findViewById(R.id.ccp_default_country);
        String code = getPersistedString("");
        // A value such as "+41" sets the picker by parsing "41" to 41; an empty or unset value is
        // skipped and the picker keeps its own default.
        if (code.startsWith("+")) {
            picker.setCountryForPhoneCode(Integer.parseInt(code.substring(1)));
        }
        picker.setOnCountryChangeListener(() -> persistString(picker.getSelectedCountryCodeWithPlus()));
    }
}
