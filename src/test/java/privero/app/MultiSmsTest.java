/*
 * Drives MultiSMSActivity from numbers preset in AppStorage and checks what it writes back. Each
 * test stores a comma-separated number list and the selected numbers, then starts the activity. It
 * then uses menu items, row clicks or back, and finally reads the same two preferences again. The
 * default country written in setUp is what a newly added row starts with. The last test checks
 * that the toolbar texts contrast with its background.
 */
package privero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import com.hbb20.CountryCodePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppStorage;
import common.Recipient;
import privero.app.dlg.MultiSMSActivity;

/** The SMS recipients screen: the stored numbers, a new recipient, the saved list and selection. */
@RunWith(RobolectricTestRunner.class)
public class MultiSmsTest {
    /**
     * Runs before every test, so each added row starts with +41 whatever an earlier test stored.
     */
    @Before
    public void setUp() {
        AppStorage.putStringPref(R.string.pref_phoneDefaultCountry, "+41");
    }

    /**
     * Both values are full numbers with their plus sign, joined by commas; the activity turns each
     * number into a Recipient row when it is created.
     */
    private void store(String numbers, String selected) {
        AppStorage.putStringPref(R.string.storedMobileNumbers, numbers);
        AppStorage.putStringPref(R.string.pref_storedMobileNumbers_selected, selected);
    }

    @Test
    public void listsAddsWithTheDefaultCountryAndSavesOnDone() {
        store("+4915112345678,+41791234567", "+41791234567");
        MultiSMSActivity activity = Robolectric.setupActivity(MultiSMSActivity.class);
        ListView list = activity.findViewById(R.id.list);
        // +4915112345678 is split into country code +49 and national number 15112345678. It is not
        // in the selected value, so this row starts unselected, while the second number's row
        // starts selected.
        Recipient first = (Recipient) list.getItemAtPosition(0);
        assertEquals("+49", first.countryCode);
        assertEquals("15112345678", first.nationalNumber);
        assertFalse(first.selected);
        assertTrue(((Recipient) list.getItemAtPosition(1)).selected);

        shadowOf(activity).clickMenuItem(R.id.action_add_recipient);
        // The added row is not a child view until the shadow populates the list, so getChildAt(2)
        // would be null without this call.
        shadowOf(list).populateItems();
        View row = list.getChildAt(2);
        assertEquals("+41", ((CountryCodePicker) row.findViewById(R.id.country_picker)).getSelectedCountryCodeWithPlus());
        ((EditText) row.findViewById(R.id.number)).setText("787654321");
        // a tap on a row selects or deselects it
        list.performItemClick(row, 2, 2);
        // Row 1 started selected, so this click deselects it; after both clicks only the new
        // number is selected, which the stored selection below confirms.
        list.performItemClick(list.getChildAt(1), 1, 1);

        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertTrue(activity.isFinishing());
        // The new row is appended after the existing numbers in order, with the picker's +41 put
        // in front of 787654321.
        assertEquals("+4915112345678,+41791234567,+41787654321", AppStorage.getStringPref(R.string.storedMobileNumbers));
        assertEquals("+41787654321", AppStorage.getStringPref(R.string.pref_storedMobileNumbers_selected));
    }

    @Test
    public void backSavesAndDropsABlankRow() {
        store("+41791234567", "+41791234567");
        MultiSMSActivity activity = Robolectric.setupActivity(MultiSMSActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_add_recipient);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("+41791234567", AppStorage.getStringPref(R.string.storedMobileNumbers));
        assertEquals("+41791234567", AppStorage.getStringPref(R.string.pref_storedMobileNumbers_selected));
    }

    @Test
    public void toolbarTextsAndItemsAreReadable() {
        MultiSMSActivity activity = Robolectric.setupActivity(MultiSMSActivity.class);
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int background = ((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor();
        ArrayList<android.view.View> texts = new ArrayList<>();
        toolbar.findViewsWithText(texts, "Mobile / SMS", View.FIND_VIEWS_WITH_TEXT);
        toolbar.findViewsWithText(texts, "Enter mobile numbers", View.FIND_VIEWS_WITH_TEXT);
        toolbar.findViewsWithText(texts, "Add recipient", View.FIND_VIEWS_WITH_TEXT);
        toolbar.findViewsWithText(texts, "Done", View.FIND_VIEWS_WITH_TEXT);
        // Each of the four texts must be found exactly once; a missing or duplicated view changes
        // this count.
        assertEquals(4, texts.size());
        // MainScreenJobsTest.difference must exceed 200 between each text colour and the toolbar's
        // background colour.
        for (View text : texts) assertTrue(MainScreenJobsTest.difference(((android.widget.TextView) text).getCurrentTextColor(), background) > 200);
    }
}
