/*
 * Builds one row per Recipient and binds its country picker, number field and checkbox both ways:
 * values flow from the Recipient into the views, and listeners copy every change back. A row is
 * reused only when it is already tagged with the same Recipient object; otherwise a fresh row is
 * inflated, so no listener ever points at another recipient.
 */
package common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.hbb20.CountryCodePicker;

import java.util.ArrayList;

import privero.app.R;

/** Rows of the SMS recipients screen; edits in a row are written back into its Recipient. */
public final class RecipientAdapter extends ArrayAdapter<Recipient> {
    public ArrayList<Recipient> data;
    private final int layoutRes;

    public RecipientAdapter(Context context, int layoutRes, ArrayList<Recipient> data) {
        super(context, layoutRes, data);
        this.layoutRes = layoutRes;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Recipient recipient = data.get(position);
        // a row already bound to this recipient keeps its views (and the focus of its number field)
        if (convertView != null && convertView.getTag() == recipient) return convertView;
        View row = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        row.setTag(recipient);
        final CountryCodePicker picker = row.findViewById(R.id.country_picker);
        EditText number = row.findViewById(R.id.number);
        CheckBox selected = row.findViewById(R.id.selected);
        try {
            // "+43" becomes 43 for the picker. Text that is not a number, such as "", leaves the
            // picker's default country and copies that code back into the recipient.
            picker.setCountryForPhoneCode(Integer.parseInt(recipient.countryCode.replace("+", "").trim()));
        } catch (NumberFormatException e) {
            recipient.countryCode = picker.getSelectedCountryCodeWithPlus();
        }
        // Values are set before the listeners are attached, so filling the row does not write back
        // into the recipient.
        number.setText(recipient.nationalNumber);
        selected.setChecked(recipient.selected);
        picker.setOnCountryChangeListener(() -> recipient.countryCode = picker.getSelectedCountryCodeWithPlus());
        number.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { recipient.nationalNumber = s.toString(); }
        });
        selected.setOnCheckedChangeListener((box, checked) -> recipient.selected = checked);
        return row;
    }
}
