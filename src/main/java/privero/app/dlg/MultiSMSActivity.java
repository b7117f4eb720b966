/*
 * Lets the user edit a list of mobile numbers and choose which are selected, and stores both as
 * comma-separated strings in app preferences. onCreate reads the stored numbers and the selected
 * subset, splits each full number into a country code and a national part with an off-screen
 * CountryCodePicker, and gives the Recipient list to a static RecipientAdapter that the list view
 * shows. The add menu item appends an empty Recipient. Done and back both go through
 * onBackPressed, which joins the numbers again, writes both preferences and finishes.
 */
package privero.app.dlg;

import common.RecipientClickListener;
import common.ToolbarClickListener;
import common.Recipient;
import common.RecipientAdapter;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.prefs.AppStorage;

import com.hbb20.CountryCodePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import privero.app.R;
import privero.app.utils.AppLog;

public class MultiSMSActivity extends AppCompatActivity {

    /**
     * Static, so the adapter from the latest onCreate can be reached without an activity
     * reference; its data is the same list object as recipients.
     */
    public static RecipientAdapter recipientAdapter;
    /**
     * Raw list of Recipient objects; onBackPressed casts it to ArrayList<Recipient>.
     */
    public ArrayList recipients;
    public ListView listView;
    public EditText numberInput;
    public CountryCodePicker countryPicker;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_sms);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new ToolbarClickListener(0));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Mobile / SMS");
        AppLog.logDebug("MultiSMS","setTitle: " + "Mobile / SMS");
        actionBar.setSubtitle("Enter mobile numbers");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        this.listView = findViewById(R.id.list);
        this.recipients = new ArrayList();
        // The EditText and the picker are never added to the layout. They only parse stored full
        // numbers into a code and a national part.
        this.numberInput = new EditText(this);
        this.countryPicker = new CountryCodePicker(this);
        this.countryPicker.registerCarrierNumberEditText(numberInput);

        String str_mobileNumbers = AppStorage.getStringPref(R.string.storedMobileNumbers);
        String str_mobileNumbers_selected = AppStorage.getStringPref(R.string.pref_storedMobileNumbers_selected);
        // A comma means several numbers. A single stored number has no comma and takes the else
        // branch, and an empty string adds no recipients.
        if (str_mobileNumbers.contains(",")){
            String[] split = str_mobileNumbers.split(",");
            // Selected numbers become map keys, so each stored number is checked by exact string
            // match; a number not in the map counts as unselected.
            Map<String, Boolean> map_selected = new HashMap<>();
            String[] selected = str_mobileNumbers_selected.split(",");
            for (String selectedNumber:selected){
                map_selected.put(selectedNumber,true);
            }
            for (String a_mobile: split) {

                countryPicker.setFullNumber(a_mobile);
                // The national part is the full number with the detected "+code" removed, e.g.
                // "+491701234567" with picker code "+49" gives "1701234567".
                recipients.add(new Recipient(countryPicker.getFullNumberWithPlus().replace(countryPicker.getSelectedCountryCodeWithPlus(), ""),countryPicker.getSelectedCountryCodeWithPlus(),map_selected.getOrDefault(a_mobile,false).booleanValue()));
            }
        } else if (!str_mobileNumbers.equalsIgnoreCase("")) {
            countryPicker.setFullNumber(str_mobileNumbers);
            // A lone number is selected only when the selected preference equals it, ignoring
            // case.
            recipients.add(new Recipient(countryPicker.getFullNumberWithPlus().replace(countryPicker.getSelectedCountryCodeWithPlus(), ""), countryPicker.getSelectedCountryCodeWithPlus(),str_mobileNumbers.equalsIgnoreCase(str_mobileNumbers_selected)));
        }

            recipientAdapter = new RecipientAdapter(this, R.layout.item_recipient, this.recipients);
            recipientAdapter.data = this.recipients;

            this.listView.setAdapter(recipientAdapter);
            this.listView.setOnItemClickListener(new RecipientClickListener());

    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.multi_sms, menu);
        return true;
    }

    @Override
    public final void onBackPressed() {
        // Both strings start empty. Each kept number is appended with a trailing comma, which
        // trimCommas strips at the end.
        String numbers = "";
        String selectedNumbers = numbers;
        for (Recipient recipient: (ArrayList<Recipient>) recipients) {
            StringBuilder sb = new StringBuilder();
            sb.append(recipient.countryCode);
            sb.append(recipient.nationalNumber);
            String trim = sb.toString().trim();
            // Entries shorter than five characters are dropped from both strings, e.g. a new row
            // holding only "+49".
            if (trim.length() >= 5) {
                numbers = numbers + trim + ",";
                if (recipient.selected) {
                    selectedNumbers = selectedNumbers + trim + ",";
                }
            }
        }

        numbers = trimCommas(numbers);
        selectedNumbers = trimCommas(selectedNumbers);
        AppStorage.putStringPref(R.string.storedMobileNumbers, numbers);
        AppStorage.putStringPref(R.string.pref_storedMobileNumbers_selected, selectedNumbers);
        finish();
    }
    /**
     * Strips leading and trailing commas only, e.g. ",a,b," becomes "a,b". An empty string or one
     * made only of commas returns "".
     */
    public static String trimCommas(String str) {
        int length = str.length();
        int i = 0;
        while (str.substring(i, length).startsWith(",")) {
            i++;
        }
        while (str.substring(i, length).endsWith(",")) {
            length--;
        }
        return str.substring(i, length);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.action_add_recipient) {
            // The new row has an empty national number, the default country from preferences and
            // is unselected; notifyDataSetChanged makes the list show it.
            recipients.add(new Recipient("", AppStorage.getStringPref(R.string.pref_phoneDefaultCountry),false));
            recipientAdapter.notifyDataSetChanged();
            return true;
        } else if (itemId == R.id.action_done) {
            // Done saves and finishes exactly as the back button does.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
