package privero.app;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class CountryCodePreference extends Preference {

    public CountryCodePreference(Context context, AttributeSet attrs) {
        // Passing 0 as defStyleAttr skips the theme's default preference style.
        super(context, attrs, 0);
        setLayoutResource(R.layout.country_code_preference);
    }
}
