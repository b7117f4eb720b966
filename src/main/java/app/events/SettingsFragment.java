/*
 * Builds and runs the app's settings screen. onCreatePreferences inflates the preference XML,
 * attaches a click or change listener to each preference, records every leaf preference's
 * visibility in originalStates and selects the lockable set. Later visibility changes are computed
 * from shared state: allPrefs, originalStates, lockablePrefs, hiddenPrefs and the "lock" switch,
 * used by setAllEnabled, buildStateMap and updateCategoryState. Settings leave and enter as a ZIP
 * archive: exportSettings packs the shared-preferences XML and up to four referenced files, and
 * importSettings unpacks an archive, overwrites the shared-preferences file and restarts the
 * process. onActivityResult receives picker results by request code and routes each one to import,
 * export, folder selection or an image copy.
 */
package app.events;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import actions.ClickAction;
import cleanup.ClearAllListener;
import listeners.ImportRunnable;
import listeners.LicenseStatusListener;
import locking.LockListener;
import app.messages.ToastUtils;
import storage.UriPathResolver;
import app.prefs.AppStorage;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import app.ui.ScrollTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.primftpd.util.ServicesStartStopUtil;

import privero.app.UploadService;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;
import privero.app.utils.LicenseDialog;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Prefix for the AppLog tags written from onActivityResult.
     */
    public final String TAG = "SettingsFragment";

    public final LicenseDialog licenseDialog = new LicenseDialog();
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the fragment. selectKey posts ScrollTask on it, and onCreatePreferences
     * posts a delayed ImportRunnable on it.
     */
    public final Handler handler = new Handler();
    /**
     * Preferences that are hidden while the "lock" switch is on. onCreatePreferences fills it only
     * once, from a fixed key list, and skips keys that the XML does not define.
     */
    public final ArrayList<Preference> lockablePrefs = new ArrayList<>();
    /**
     * The members of lockablePrefs that were already invisible when collectHiddenPrefs ran.
     * setAllEnabled never changes the visibility of these entries, so a lockable preference hidden
     * for another reason stays hidden after unlocking.
     */
    public final ArrayList<Preference> hiddenPrefs = new ArrayList<>();
    /**
     * Every leaf (non-group) preference of the screen, in XML order. It is filled only once, so
     * categories themselves are never in it. selectKey hides all of it and updateSummaries
     * rewrites every title in it.
     */
    public ArrayList<Preference> allPrefs = new ArrayList<>();
    /**
     * Visibility of each leaf preference as it stood after onCreatePreferences finished its
     * setVisible calls. buildStateMap uses it as the baseline for every state map.
     */
    public final HashMap<Preference, Boolean> originalStates = new HashMap<>();
    /**
     * Every PreferenceCategory at any depth, parents before their nested categories.
     */
    public ArrayList<PreferenceCategory> categories = new ArrayList<>();
    /**
     * The key most recently passed to selectKey. handleNavigation with direction 1 selects it
     * again.
     */
    public String currentKey = "";
    /**
     * Keys of preferences that have a hint. A key present here makes updateSummaries append the
     * marker suffix to that preference's title. The map is empty when the hints file cannot be
     * read.
     */
    public HashMap<String, String> hints = new HashMap<>();
    /**
     * First visible adapter position, saved by handleNavigation(2) just before it rebinds the
     * screen.
     */
    public int scrollPosition = 0;

    /**
     * Static, so it is shared by every instance. onActivityResult clears it when request 10008
     * returns, whatever the result code.
     */
    public static Intent pendingIntent;

    /**
     * Android recreates fragments through their public no-argument constructor, so this
     * constructor must stay.
     */
    public SettingsFragment () {
        super();
    }

    /**
     * Depth-first search that compares by identity (==) and returns the group that directly holds
     * child. For root > catA > X, calling it with X returns catA. It returns null when child is
     * not anywhere under parent.
     */
    public static PreferenceGroup findParentGroup(PreferenceGroup parent, Preference child) {
        for (int i = 0; i < parent.getPreferenceCount(); i++) {
            Preference pref = parent.getPreference(i);
            if (pref == child) {
                return parent;
            }
            if (pref instanceof PreferenceGroup) {
                PreferenceGroup parentFound = findParentGroup((PreferenceGroup) pref, child);
                if (parentFound != null) {
                    return parentFound;
                }
            }
        }

        return null;
    }

    /**
     * Maps an adapter-style position to a preference. Only visible preferences are counted, in
     * pre-order, and a group takes its own position before its children. The counter lives in a
     * one-element array so that nested calls advance the same count; callers pass {0}. For
     * example, take root [A (visible category) holding B and C] with target 2: A is 0, B is 1 and
     * C is 2, so C is returned. The children of an invisible group are never counted.
     */
    public static Preference findPreferenceByPosition(PreferenceGroup group, int targetPosition, int[] currentPosition) {
        if (group == null) {
            return null;
        }

        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference.isVisible()) {
                if (currentPosition[0] == targetPosition) {
                    return preference;
                }
                currentPosition[0]++;

                // Recursively search sub-preferences if this preference is a group
                if (preference instanceof PreferenceGroup) {
                    Preference result = findPreferenceByPosition((PreferenceGroup) preference, targetPosition, currentPosition);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects categories at every nesting level; a category holding another category contributes
     * both. A PreferenceScreen is descended into but is not itself added.
     */
    public static ArrayList<PreferenceCategory> getAllCategories(PreferenceGroup group) {
        ArrayList<PreferenceCategory> categories = new ArrayList<>();

        for (int i = 0; i < group.getPreferenceCount(); i++) {

            Preference pref = group.getPreference(i);
            if (pref instanceof PreferenceCategory) {
                categories.add((PreferenceCategory) pref);
            }

            if (pref instanceof PreferenceGroup) {
                categories.addAll(getAllCategories((PreferenceGroup) pref));
            }
        }

        return categories;
    }

    /**
     * Returns leaves only. Groups are replaced by their contents, so neither allPrefs nor
     * originalStates ever contains a category.
     */
    public static ArrayList<Preference> getAllPreferences(PreferenceGroup group) {
        ArrayList<Preference> preferences = new ArrayList<>();

        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                preferences.addAll(getAllPreferences((PreferenceGroup) pref));
            } else {
                preferences.add(pref);
            }

        }

        return preferences;
    }

    /**
     * Sets the category itself and its direct children to the same flag. Grandchildren are left
     * untouched, and a null category, as from a findPreference miss, is ignored.
     */
    public static void putCategoryValues(PreferenceCategory category, HashMap<Preference, Boolean> states, boolean enabled) {
        if (category != null) {
            states.put(category, enabled);
            int count = category.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference preference = category.getPreference(i);
                if (preference != null) {
                    states.put(preference, enabled);
                }
            }
        }
    }

    /**
     * Reads a Java-serialized HashMap. A missing or unreadable file, or an unknown class, is
     * printed and yields an empty map, so a screen without hints still builds.
     */
    public static HashMap<String, String> loadHints(String fileName) {
        HashMap<String, String> hints = new HashMap<>();
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fileName))) {
            hints = (HashMap<String, String>) ois.readObject();

        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return hints;
    }

    /**
     * Looks through the adapter rows for the first row whose key equals targetKey. It posts the
     * scroll rather than running it, so the scroll happens after any pending layout pass, and a
     * key that is not found scrolls nowhere. Any exception switches to a fallback:
     * scrollToPreference when there is no list view, otherwise ScrollTask in mode 0 run on the
     * spot.
     */
    public final void scrollToKey(String targetKey) {
        try {
            final RecyclerView recyclerView = getListView();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            int position = -1;

            if (adapter instanceof PreferenceGroupAdapter) {
                PreferenceGroupAdapter preferenceAdapter = (PreferenceGroupAdapter) adapter;
                int itemCount = preferenceAdapter.getItemCount();

                for (int i = 0; i < itemCount; i++) {
                    Preference preference = preferenceAdapter.getItem(i);
                    if(preference == null)
                        continue;
                    if (targetKey.equals(preference.getKey())) {
                        position = i;
                        break;
                    }
                }

                if (position != -1) {
                    recyclerView.post(new ScrollToPositionRunnable(recyclerView, position));
                }
            }
        } catch (Exception e) {

            ScrollTask scrollTask = new ScrollTask(this, targetKey, 0);
            if (getListView() == null) {
                scrollToPreference(targetKey);
            } else {
                scrollTask.run();
            }
        }
    }

    /**
     * Applies visibility to the direct children of one category. Disabling hides every child.
     * Enabling hides lockable children while "lock" is checked; every other child is shown only
     * when buildStateMap marks it true, and a child marked false keeps whatever visibility it
     * already has.
     */
    public final void updateCategoryState(PreferenceCategory category, boolean enabled) {
        TwoStatePreference lock = findPreference("lock");
        HashMap<Preference, Boolean> states = buildStateMap();
        int count = category.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference preference = category.getPreference(i);
            if (preference != null) {
                if (enabled) {
                    if (lock.isChecked() && lockablePrefs.contains(preference)) {
                        preference.setVisible(false);
                    } else if (!lock.isChecked() && lockablePrefs.contains(preference)) {
                        boolean isChecked = states.get(preference);
                        if (isChecked) {
                            preference.setVisible(true);
                        }
                    } else {
                        boolean isChecked = states.get(preference);
                        if (isChecked) {
                            preference.setVisible(true);
                        }
                    }
                } else {
                    preference.setVisible(false);

                }
            }
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The hints are loaded before the screen is built, so updateSummaries can mark the titles
        // further down.
        String hintsPath = new File(AppStorage.getStorageDirectory("Hints", false), "Hints.bin").getPath();
        hints = loadHints(hintsPath);

        // Copies the values of three string preferences into three other string preferences before
        // the XML is inflated.
        AppStorage.putStringPref(2131755301, AppStorage.getStringPref(2131755300));
        AppStorage.putStringPref(2131755299, AppStorage.getStringPref(2131755298));
        AppStorage.putStringPref(2131755303, AppStorage.getStringPref(2131755302));

        PreferenceScreen parent;
        // Same guard and inflation steps as setPreferencesFromResource. The whole XML is inflated,
        // then rootKey picks a nested PreferenceScreen, and a key that names anything else throws.
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = getPreferenceManager().inflateFromResource(getContext(), privero.app.R.xml.root_preferences, null);

        if (rootKey == null) {
            parent = preferenceScreen;
        } else {
            Preference preference = preferenceScreen.findPreference(rootKey);
            if (preference instanceof PreferenceScreen) {
                parent = (PreferenceScreen) preference;
            } else {
                throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
            }
        }
        setPreferenceScreen(parent);

        // The license fields exist twice, a top copy and a bottom copy. Each email and key field
        // gets a listener that also receives the opposite copy and licenseID_Full, so an edit on
        // either side can update the other side and the ID row.
        Preference licenseID_Full = findPreference("prefs_PixID_New");

        Preference licenseStatusTop = findPreference("prefs_LicStatus");
        Preference licenseStatusBottom = findPreference("prefs_LicStatus_Bottom");
        EditTextPreference licenseEMailTop = findPreference("prefs_PixEMail");
        EditTextPreference licenseKeyTop = findPreference("prefs_PixKey");
        EditTextPreference licenseEMailBottom = findPreference("prefs_PixEMail_Bottom");
        EditTextPreference licenseKeyBottom = findPreference("prefs_PixKey_Bottom");

        licenseEMailTop.setOnPreferenceChangeListener(new SummaryPreferenceChangeListener(this, licenseEMailBottom, licenseID_Full, 0));

        licenseKeyTop.setOnPreferenceChangeListener(new SummaryPreferenceChangeListener(this, licenseKeyBottom, licenseID_Full, 1));

        // Both ID rows show the string preference 2131755300 as their summary. The bottom row,
        // like both status rows, forwards clicks through PreferenceActionListener with its own
        // index.
        licenseID_Full.setSummary(AppStorage.getStringPref(2131755300));
        licenseID_Full.setOnPreferenceClickListener(new LicenseStatusListener(this, licenseEMailTop, licenseKeyTop, licenseStatusTop, licenseStatusBottom));

        Preference licenseID_Bottom = findPreference("prefs_PixID_Bottom");
        licenseID_Bottom.setSummary(AppStorage.getStringPref(2131755300));
        licenseID_Bottom.setOnPreferenceClickListener(new PreferenceActionListener(0, licenseID_Full));

        licenseStatusTop.setSummary(AppStorage.getLocalStringPref(2131755127));
        licenseStatusTop.setOnPreferenceClickListener(new PreferenceActionListener(1, licenseID_Full));

        licenseStatusBottom.setSummary(AppStorage.getLocalStringPref(2131755127));
        licenseStatusBottom.setOnPreferenceClickListener(new PreferenceActionListener(2, licenseID_Full));

        licenseEMailBottom.setOnPreferenceChangeListener(new LicenseMirrorListener(licenseEMailTop, licenseID_Full, 1));

        licenseKeyBottom.setOnPreferenceChangeListener(new LicenseMirrorListener(licenseKeyTop, licenseID_Full, 0));

        Preference subscriptionDetails = findPreference("prefs_Subscription");

        String id = "";
        try {
            id = "S: " + "false";
        } catch (Exception e) {

        }
        subscriptionDetails.setSummary(id);
        subscriptionDetails.setOnPreferenceClickListener(new SettingsHandler(this, 0));

        Preference catLicense = findPreference("catLicense");
        Preference catLicense_Bottom = findPreference("catLicense_Bottom");

        // A case-insensitive "ok" license status shows the bottom license category and hides the
        // top one; any other status does the reverse. buildStateMap repeats this rule, so the two
        // places must match.
        String status = AppStorage.getLocalStringPref(2131755127);
        if (status.equalsIgnoreCase("ok")) {
            catLicense.setVisible(false);
            catLicense_Bottom.setVisible(true);
        } else {
            catLicense.setVisible(true);
            catLicense_Bottom.setVisible(false);
        }

        // Every SettingsHandler receives an action code, 0 to 23 across this method, and each code
        // marks one distinct action. A new action needs an unused code.
        Preference importPref = findPreference("prefs_Import");
        importPref.setOnPreferenceClickListener(new SettingsHandler(this, 1));
        Preference exportPref = findPreference("prefs_Export");
        exportPref.setOnPreferenceClickListener(new SettingsHandler(this, 2));

        Preference importServerPref = findPreference("prefs_ImportServer");
        importServerPref.setOnPreferenceClickListener(new SettingsHandler(this, 3));
        Preference deleteServerPref = findPreference("prefs_DeleteServer");
        deleteServerPref.setOnPreferenceClickListener(new SettingsHandler(this, 4));
        Preference exportServerPref = findPreference("prefs_ExportServer");
        exportServerPref.setOnPreferenceClickListener(new SettingsHandler(this, 5));

        Preference downloadHints = findPreference("prefs_DownloadHints");
        downloadHints.setOnPreferenceClickListener(new SettingsHandler(this, 6));
        Preference uploadHints = findPreference("prefs_UploadHints");
        uploadHints.setOnPreferenceClickListener(new SettingsHandler(this, 7));

        Preference emptyTrash = findPreference("EmptyTrash");
        emptyTrash.setOnPreferenceClickListener(new SettingsHandler(this, 8));

        Preference catDebug = findPreference("prefs_Debug");
        catDebug.setOnPreferenceClickListener(new ClickAction(this, catDebug, 15, false));

        // Seven debug-related categories are shown only when boolean preference 2131755243 is
        // true. Because this happens before the snapshot below, originalStates records the
        // visibility that results.
        findPreference("prefs_DebugCatShootProof").setVisible(AppStorage.getBooleanPref(2131755243));

        findPreference("prefs_DebugCatPixQR").setVisible(AppStorage.getBooleanPref(2131755243));
        findPreference("prefs_DebugCatMessageBird").setVisible(AppStorage.getBooleanPref(2131755243));
        findPreference("prefs_DebugCatSmugMug").setVisible(AppStorage.getBooleanPref(2131755243));
        findPreference("catGalleryType").setVisible(AppStorage.getBooleanPref(2131755243));
        findPreference("catTransferNow").setVisible(AppStorage.getBooleanPref(2131755243));
        findPreference("catShootProof").setVisible(AppStorage.getBooleanPref(2131755243));

        Preference setLogDir = findPreference("prefs_Log");
        setLogDir.setOnPreferenceClickListener(new SettingsHandler(this, 9));
        Preference setWebGalleryDir = findPreference("prefs_ShootProof_PathToPhotos");
        setWebGalleryDir.setOnPreferenceClickListener(new SettingsHandler(this, 10));
        setWebGalleryDir.setSummary(AppStorage.getStringPref(2131755336));

        Preference setWatermarkPathPref = findPreference("prefs_PathToWatermark");
        setWatermarkPathPref.setOnPreferenceClickListener(new SettingsHandler(this, 11));
        setWatermarkPathPref.setSummary(AppStorage.getStringPref(2131755293));

        Preference setWatermark2ndPathPref = findPreference("prefs_PathToWatermark2nd");
        setWatermark2ndPathPref.setOnPreferenceClickListener(new SettingsHandler(this, 12));
        setWatermark2ndPathPref.setSummary(AppStorage.getStringPref(2131755294));

        Preference setBrandingPathPref = findPreference("prefs_PathToBranding");
        setBrandingPathPref.setOnPreferenceClickListener(new SettingsHandler(this, 13));
        setBrandingPathPref.setSummary(AppStorage.getStringPref(2131755292));

        Preference setLogPathPref = findPreference("prefs_LogPath");
        setLogPathPref.setOnPreferenceClickListener(new SettingsHandler(this, 14));
        setLogPathPref.setSummary(AppStorage.getStringPref(2131755277));

        Preference showOpensourcePref = findPreference("prefs_opensource");
        showOpensourcePref.setOnPreferenceClickListener(new SettingsHandler(this, 15));
        Preference showHelpPref = findPreference("prefs_help");
        showHelpPref.setOnPreferenceClickListener(new SettingsHandler(this, 16));

        EditTextPreference messageBirdSenderPref = findPreference("prefs_MessageBird_Sender");
        messageBirdSenderPref.setOnPreferenceChangeListener(new SettingsHandler(this, 17));

        EditTextPreference messageBirdTextPref = findPreference("prefs_MessageBird_Text");
        messageBirdTextPref.setOnPreferenceChangeListener(new ClickAction(this, messageBirdTextPref, 16, false));

        EditTextPreference shootProofServerPref = findPreference("prefs_ShootProof_GalleryName");
        shootProofServerPref.setOnPreferenceChangeListener(new SettingsHandler(this, 18));

        EditTextPreference shootProofPasswordPref = findPreference("prefs_ShootProof_PasswordManual");
        shootProofPasswordPref.setOnPreferenceChangeListener(new SettingsHandler(this, 19));

        SwitchPreferenceCompat shootProofFirstImagePref = findPreference("prefs_ShootProof_FirstImageAsCover");
        shootProofFirstImagePref.setOnPreferenceChangeListener(new SettingsHandler(this, 20));

        SwitchPreferenceCompat shootProofUserImagePref = findPreference("prefs_ShootProof_UserSetAsCover");
        shootProofUserImagePref.setOnPreferenceChangeListener(new SettingsHandler(this, 21));

        ListPreference offlineModePref = findPreference("prefs_OfflineMode");
        offlineModePref.setOnPreferenceChangeListener(new SettingsHandler(this, 22));


        // The SMS switch, email switch and share-mode list share one listener type, told apart by
        // the index 0, 1 or 2, and all three get offlineModePref.
        SwitchPreferenceCompat smsActivePref = findPreference("prefs_Active_SMS");
        smsActivePref.setOnPreferenceChangeListener(new ShareModeChangeListener(this, offlineModePref, 0));
        SwitchPreferenceCompat emailActivePref = findPreference("prefs_Active_EMail");
        emailActivePref.setOnPreferenceChangeListener(new ShareModeChangeListener(this, offlineModePref, 1));

        ListPreference shareModePref = findPreference("prefs_ShareMode");
        shareModePref.setOnPreferenceChangeListener(new ShareModeChangeListener(this, offlineModePref, 2));
        String value = shareModePref.getValue();
        // Applies the stored share mode without relinking. The screen is still being built, so
        // there is nothing to rebind yet.
        applyShareMode(value,false);

        Preference clearAllPref = findPreference("ClearAll");
        // The listener gets references to the three path preferences, not only the fragment.
        ClearAllListener clearAllListener = new ClearAllListener();
        clearAllListener.fragment = this;
        clearAllListener.watermarkPref = setWatermarkPathPref;
        clearAllListener.watermark2ndPref = setWatermark2ndPathPref;
        clearAllListener.brandingPref = setBrandingPathPref;
        clearAllPref.setOnPreferenceClickListener(clearAllListener);

        findPreference("ClearPhotos").setOnPreferenceClickListener(new SettingsHandler(this, 23));

        SwitchPreferenceCompat lockPref = findPreference("lock");
        EditTextPreference lockPWPref = findPreference("lockPW");
        lockPref.setOnPreferenceClickListener(new LockListener(this, lockPref, lockPWPref, 5, false));

        setupPickerListener("prefs_LicensePurpose");
        setupPickerListener("prefs_ForeignEMail");
        setupPickerListener("prefs_ForeignUID");

        // The snapshot is taken only on the first pass, guarded by the size check, and only after
        // every setVisible call above. originalStates therefore holds the visibility these calls
        // chose, for leaves only.
        if (allPrefs.size() == 0) {
            allPrefs = getAllPreferences(getPreferenceScreen());
            categories = getAllCategories(getPreferenceScreen());
            for (Preference preference : allPrefs) {
                originalStates.put(preference, preference.isVisible());
            }
        }
        // This must run after allPrefs is filled; on the first pass it would otherwise loop over
        // an empty list.
        updateSummaries();
        // Built only once. Keys the XML does not contain are skipped silently, so the list can be
        // shorter than the key list.
        if (lockablePrefs.size() == 0) {
            ArrayList<String> keys = new ArrayList<>();
            keys.add("catGalleryType");
            keys.add("prefs_LicensePurpose");
            keys.add("prefs_ForeignEMail");
            keys.add("prefs_ForeignUID");
            keys.add("prefs_SmugMug_ApiKey");
            keys.add("prefs_SmugMug_ApiKeySecret");
            keys.add("prefs_Import");
            keys.add("prefs_Export");
            keys.add("catTransferNow");
            keys.add("catShootProof");
            keys.add("catDebug");
            keys.add("prefs_DebugCatShootProof");
            keys.add("prefs_DebugCatPixQR");
            keys.add("prefs_DebugCatMessageBird");
            keys.add("prefs_DebugCatSmugMug");
            keys.add("catHints");

            for (String item : keys) {
                Preference preference = findPreference(item);
                if (preference != null) {
                    lockablePrefs.add(preference);
                }
            }
        }
        // hiddenPrefs must be collected before setAllEnabled runs. If catGalleryType was hidden
        // because 2131755243 is false, it lands in hiddenPrefs and is not revealed when the screen
        // is unlocked.
        collectHiddenPrefs();
        // A checked "lock" switch hides every lockable preference that is not in hiddenPrefs; an
        // unchecked one shows them.
        setAllEnabled(!lockPref.isChecked());

        // The arguments can request an import. "import" = true triggers a click on the
        // server-import preference (SettingsHandler 3). A non-empty "file_to_import" schedules
        // ImportRunnable on the handler 250 ms later instead of running it inside
        // onCreatePreferences.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getBoolean("import", false)) {
                importServerPref.performClick();
            }
            String fileName = bundle.getString("file_to_import", "");
            if (!fileName.equalsIgnoreCase("")) {
                handler.postDelayed(new ImportRunnable(this, bundle, 2, false), 250);
            }
        }
    }

    /**
     * Fills the set only when it is empty. That is why setAllEnabled(false) clears it first: each
     * lock then re-reads the current visibility.
     */
    public final void collectHiddenPrefs() {
        if (hiddenPrefs.size() == 0) {
            for (Preference preference : lockablePrefs) {
                if (!preference.isVisible()) {
                    hiddenPrefs.add(preference);
                }
            }
        }
    }

    /**
     * Runs in three stages: unpack the archive into the Settings folder, copy the extracted
     * prefs.xml over the app's default shared-preferences file, then stop services and restart the
     * app.
     */
    public final void importSettings(InputStream inputStream) throws IOException, InterruptedException {
        String path = AppStorage.getStorageDirectory("Settings", false).getPath();
        byte[] buffer = new byte[4096];
        try {
            // The trailing separator is needed because entry names are appended to this path by
            // plain string concatenation.
            if (!path.endsWith(File.separator)) {
                path = path + File.separator;
            }
            File directory = new File(path);
            if (!directory.isDirectory()) {
                directory.mkdirs();
            }
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream, 4096));
            try {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File file = new File(path + entry.getName());
                    // Skip entries that would be written outside the settings folder
                    if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                        continue;
                    }
                    File parentFile = file.getParentFile();
                    if (parentFile != null && !parentFile.isDirectory()) {
                        parentFile.mkdirs();
                    }
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, false), 4096);
                    try {
                        int count;
                        while ((count = zis.read(buffer, 0, 4096)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        zis.closeEntry();
                    } finally {
                        bos.flush();
                        bos.close();
                    }
                }
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            AppLog.logError("ZIP", "Unzip exception", e);
        }

        // If the archive held no prefs.xml, FileInputStream throws FileNotFoundException out of
        // this method, and onActivityResult shows the "not imported" toast.
        File importFile = new File(AppStorage.getStorageDirectory("Settings", false).getPath(), "prefs.xml");
        FileInputStream fis = new FileInputStream(importFile);
        try {
            // The shared-preferences file is overwritten on disk directly. The copy already loaded
            // in memory still holds the old values, which is why the process restarts below.
            File sharedPrefsFile =
                    new File(getActivity().getDataDir(),
                            "shared_prefs/" + getActivity().getBaseContext().getPackageName() + "_preferences.xml");
            OutputStream outputStream = new FileOutputStream(sharedPrefsFile);
            byte[] copyBuffer = new byte[1024];
            int length;
            while ((length = fis.read(copyBuffer)) > 0) {
                outputStream.write(copyBuffer, 0, length);
            }
            fis.close();
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        fis.close();
        // The extracted prefs.xml is removed once it has been copied. The other extracted files
        // stay in the Settings folder.
        FileUtils.deleteFile(importFile, true);

        // Deletes the Settings files accepted by LabelFileFilter(1), which matches the "Labels
        // cleared" toast.
        File[] files = AppStorage.getStorageDirectory("Settings", false).listFiles(new LabelFileFilter(1));
        for (File file : files) {
            FileUtils.deleteFile(file, false);
        }

        ToastUtils.show(getView().getContext(), "Labels cleared");
        Context baseContext = getActivity().getBaseContext();
        ToastUtils.show(getView().getContext(), "Settings imported");

        // Before the restart, any running UploadTask is cancelled, UploadService is marked as not
        // running, and the servers are stopped through ServicesStartStopUtil.
        UploadTask uploadTask = UploadService.uploadTask;
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        UploadService.running = false;
        ServicesStartStopUtil.stopServers(baseContext);
        ToastUtils.show(getView().getContext(), "Services stopped");
        ToastUtils.show(getView().getContext(), "Restart");

        // Restart the app so the imported preferences are loaded, once the toasts have shown
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            baseContext.startActivity(Intent.makeRestartActivityTask(baseContext.getPackageManager()
                    .getLaunchIntentForPackage(baseContext.getPackageName()).getComponent()));
            // exit(0) ends the current process right after the restart intent is sent, so the new
            // task starts fresh and reads the replaced preferences file.
            Runtime.getRuntime().exit(0);
        }, 8500L);
        ToastUtils.show(getView(), "Settings imported", false);
    }

    /**
     * Runs just before exportSettings (request 10009). It saves the current values of several
     * string and boolean preferences to the local store, then overwrites them, so the exported
     * file holds "NA", empty strings and fixed booleans in their place. exportSettings copies the
     * saved values back afterwards.
     */
    public final void initDefaults() {
        AppStorage.putLocalStringPref(2131755300, AppStorage.getStringPref(2131755300));
        AppStorage.putLocalStringPref(2131755302, AppStorage.getStringPref(2131755302));
        AppStorage.putLocalStringPref(2131755298, AppStorage.getStringPref(2131755298));
        AppStorage.putLocalStringPref(2131755297, AppStorage.getStringPref(2131755297));
        AppStorage.putLocalStringPref(2131755255, AppStorage.getStringPref(2131755255));
        AppStorage.putLocalStringPref(2131755256, AppStorage.getStringPref(2131755256));
        AppStorage.putLocalBooleanPref(2131755296, AppStorage.getBooleanPref(2131755296));
        AppStorage.putLocalBooleanPref(2131755266, AppStorage.getBooleanPref(2131755266));
        AppStorage.putLocalBooleanPref(2131755394, AppStorage.getBooleanPref(2131755394));

        AppStorage.putLocalStringPref(2131755395, AppStorage.getStringPref(2131755395));

        // When boolean preference 2131755394 is false, it is switched on and 2131755395 is given a
        // fixed string before export, and the user sees an auto-lock toast.
        if (!AppStorage.getBooleanPref(2131755394)) {
            AppStorage.putBooleanPref(2131755394, Boolean.TRUE);
            AppStorage.putStringPref(2131755395, "c21f969b5f03d33d43e04f8f136e7682");
            ToastUtils.show(getView(), "Settings auto locked ...", false);
        }

        AppStorage.putStringPref(2131755300, "NA");
        AppStorage.putStringPref(2131755302, "NA");
        AppStorage.putStringPref(2131755298, "NA");
        AppStorage.putStringPref(2131755297, "NA");

        AppStorage.putStringPref(2131755255, "");
        AppStorage.putStringPref(2131755256, "");

        AppStorage.putStringPref(2131755421, "");
        AppStorage.putStringPref(2131755419, "");
        AppStorage.putStringPref(2131755420, "");

        AppStorage.putBooleanPref(2131755296, Boolean.FALSE);
        AppStorage.putBooleanPref(2131755266, Boolean.TRUE);
    }

    /**
     * Computes the visibility each preference should have, without applying it. Leaves start from
     * originalStates. The direct children of the debug-related categories follow the prefs_Debug
     * switch, and the license categories follow the license status. A null category from a missing
     * key is ignored.
     */
    public final HashMap<Preference, Boolean> buildStateMap() {

        SwitchPreferenceCompat lock = findPreference("lock");
        HashMap<Preference, Boolean> states = new HashMap<>();
        for (Preference pref : allPrefs) {
            states.put(pref, pref.isVisible());
        }
        // This loop runs second, so each leaf's entry ends up with the value from originalStates.
        for (Preference pref : allPrefs) {
            states.put(pref, originalStates.get(pref));
        }
        SwitchPreferenceCompat catDebug = findPreference("prefs_Debug");
        PreferenceCategory cat = findPreference("prefs_DebugCatShootProof");
        putCategoryValues(cat, states, catDebug.isChecked());
        cat = findPreference("prefs_DebugCatPixQR");
        putCategoryValues(cat, states, catDebug.isChecked());
        cat = findPreference("prefs_DebugCatMessageBird");
        putCategoryValues(cat, states, catDebug.isChecked());
        cat = findPreference("prefs_DebugCatSmugMug");
        putCategoryValues(cat, states, catDebug.isChecked());

        cat = findPreference("catGalleryType");
        putCategoryValues(cat, states, catDebug.isChecked());
        cat = findPreference("catTransferNow");
        putCategoryValues(cat, states, catDebug.isChecked());
        cat = findPreference("catShootProof");
        putCategoryValues(cat, states, catDebug.isChecked());

        // The four share switches are marked visible only for a mode other than "0", "1" or "2",
        // the same case in which applyShareMode shows them. For example, mode "3" sets all four to
        // true, and mode "1" sets them to false.
        boolean resetSharing = false;

        ListPreference shareModePref = findPreference("prefs_ShareMode");
        String value = shareModePref.getValue();
        if (value.equalsIgnoreCase("0")) {
            resetSharing = false;
        } else if (value.equalsIgnoreCase("1")) {
            resetSharing = false;
        } else if (value.equalsIgnoreCase("2")) {
            resetSharing = false;
        } else {
            resetSharing = true;
        }

        SwitchPreferenceCompat smsPref = findPreference("prefs_Active_SMS");
        SwitchPreferenceCompat smsMultiRecvPref = findPreference("prefs_Active_SMS_Multi");
        SwitchPreferenceCompat emailPref = findPreference("prefs_Active_EMail");
        SwitchPreferenceCompat qrPref = findPreference("prefs_Active_QRCode");
        states.put(smsPref, resetSharing);
        states.put(smsMultiRecvPref, resetSharing);
        states.put(emailPref, resetSharing);
        states.put(qrPref, resetSharing);

        PreferenceCategory catLicense = findPreference("catLicense");
        PreferenceCategory catLicense_Bottom = findPreference("catLicense_Bottom");
        String status = AppStorage.getLocalStringPref(2131755127);
        if (status.equalsIgnoreCase("ok")) {
            putCategoryValues(catLicense, states, false);
            putCategoryValues(catLicense_Bottom, states, true);
        } else {
            putCategoryValues(catLicense, states, true);
            putCategoryValues(catLicense_Bottom, states, false);
        }
        return states;
    }

    /**
     * direction 0 posts PreferenceRunnable mode 0 for the preference, and does nothing when the
     * preference is null. direction 1 selects currentKey again. direction 2 rebinds the whole
     * screen. Any other value does nothing.
     */
    public final void handleNavigation(int direction, Preference preference) {
        if (direction == 0) {
            if (preference != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new PreferenceRunnable(this, preference, 0));
            }
        } else if (direction == 1) {
            selectKey(currentKey);
        } else if (direction == 2) {

            PreferenceScreen oldPrefScreen = getPreferenceScreen();
            if (oldPrefScreen != null) {
                RecyclerView list = getListView();
                if (list != null) {
                    if (list.getLayoutManager() != null && (list.getLayoutManager() instanceof LinearLayoutManager)) {
                        scrollPosition = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
                    }
                }
                // PreferenceManager ignores a setPreferences call with the screen it already
                // holds. Setting null first forces the adapter to be rebuilt from the current
                // visibility.
                setPreferenceScreen(null);
                setPreferenceScreen(oldPrefScreen);
                // The follow-up work is posted, so it runs after the rebind: PreferenceRunnable
                // mode 1 when a preference was given, otherwise DeferredTask 0.
                if (preference != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new PreferenceRunnable(this, preference, 1));
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post (new DeferredTask (0, this));
                }
            }
        }
    }

    /**
     * Copies the shared-preferences file to Settings/prefs.xml, then zips it into os together with
     * each file named by string preferences 2131755335, 2131755293, 2131755294 and 2131755292 that
     * exists as a regular file. The order of the four is fixed.
     */
    public final void exportSettings(OutputStream os) throws IOException {

        InputStream inputStream = null;
        String exportFilePath = new File (AppStorage.getStorageDirectory("Settings", false), "prefs.xml").getPath();
        File exportFile = new File (exportFilePath);
        FileOutputStream fos = new FileOutputStream (exportFile);

        try {
            File sharedPrefsFile =
                    new File(getActivity().getDataDir(),
                            "shared_prefs/" + getActivity().getBaseContext().getPackageName() + "_preferences.xml");
            inputStream = new FileInputStream(sharedPrefsFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            inputStream.close();
            fos.close();

        } catch (Exception E) {
            E.printStackTrace();
        }

        ArrayList<File> inputFiles =  new ArrayList<> ();
        inputFiles.add (exportFile);
        String logDirExt = AppStorage.getStringPref(2131755335);
        File logFile = new File(logDirExt);
        if(logFile.isFile()){
            inputFiles.add(logFile);
        }

        String conf = AppStorage.getStringPref(2131755293);
        logFile = new File(conf);
        if(logFile.isFile()){
            inputFiles.add(logFile);
        }

        conf = AppStorage.getStringPref(2131755294);
        logFile = new File(conf);
        if(logFile.isFile()){
            inputFiles.add(logFile);
        }

        conf = AppStorage.getStringPref(2131755292);
        logFile = new File(conf);
        if(logFile.isFile()){
            inputFiles.add(logFile);
        }

        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream (os));

        try {
            byte[] buffer = new byte[4096];
            for (File file : inputFiles) {

                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi, buffer.length);
                String path = file.getAbsolutePath();

                try {

                    // An entry is named after the last path segment only, so the archive is flat.
                    // Two files with the same name would make ZipOutputStream throw a
                    // duplicate-entry ZipException. The image copies made in onActivityResult use
                    // three different names.
                    ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
                    zos.putNextEntry(entry);

                    int count;
                    while ((count = origin.read(buffer, 0, buffer.length)) != -1) {
                        zos.write(buffer, 0, count);
                    }


                } finally {

                    origin.close();

                }

            }
        } finally {
            // Closing the ZipOutputStream also closes the BufferedOutputStream and the stream
            // passed in, so the caller must not write to os afterwards.
            zos.close();
        }

        // After the archive is written, the values initDefaults replaced are written back from
        // their local copies. The temporary prefs.xml is then deleted.
        AppStorage.putStringPref(2131755300, AppStorage.getLocalStringPref(2131755300));
        AppStorage.putStringPref(2131755302, AppStorage.getLocalStringPref(2131755302));
        AppStorage.putStringPref(2131755298, AppStorage.getLocalStringPref(2131755298));
        AppStorage.putStringPref(2131755297, AppStorage.getLocalStringPref(2131755297));
        AppStorage.putStringPref(2131755255, AppStorage.getLocalStringPref(2131755255));
        AppStorage.putStringPref(2131755256, AppStorage.getLocalStringPref(2131755256));
        AppStorage.putLocalBooleanPref(2131755394, AppStorage.getBooleanPref(2131755394));
        AppStorage.putLocalStringPref(2131755395, AppStorage.getStringPref(2131755395));
        if (AppStorage.getLocalBooleanPref(2131755394)) {
            AppStorage.putBooleanPref(2131755394, AppStorage.getLocalBooleanPref(2131755394));
            AppStorage.putStringPref(2131755395, AppStorage.getLocalStringPref(2131755395));
        }
        AppStorage.putBooleanPref(2131755296, AppStorage.getLocalBooleanPref(2131755296));
        AppStorage.putBooleanPref(2131755266, AppStorage.getLocalBooleanPref(2131755266));

        FileUtils.deleteFile(exportFile, true);

    }

    public final void checkShareMode(String value) {

        SwitchPreferenceCompat smsActivePref = findPreference("prefs_Active_SMS");
        SwitchPreferenceCompat emailActivePref = findPreference("prefs_Active_EMail");

        // Only evaluates the share mode, no state is changed
        if (!value.equalsIgnoreCase("1")) {
            value.equalsIgnoreCase("2");
        }
    }

    /**
     * Hides all four share switches, then sets their checked state by mode: "0" keeps only SMS on,
     * "1" keeps only QR, and "2" keeps SMS and QR. Any other mode makes all four visible and
     * leaves their checked states as they are. All four are cleared first, so only the listed
     * switches stay on.
     */
    public final void applyShareMode(String value, boolean clearAndRelinkAll) {
        SwitchPreferenceCompat smsActivePref = findPreference("prefs_Active_SMS");
        SwitchPreferenceCompat smsActiveMultiPref = findPreference("prefs_Active_SMS_Multi");
        SwitchPreferenceCompat emailActivePref = findPreference("prefs_Active_EMail");
        SwitchPreferenceCompat qrActivePref = findPreference("prefs_Active_QRCode");
        smsActivePref.setVisible(false);
        smsActiveMultiPref.setVisible(false);
        emailActivePref.setVisible(false);
        qrActivePref.setVisible(false);
        if (value.equalsIgnoreCase("0")) {
            smsActivePref.setChecked(false);
            smsActiveMultiPref.setChecked(false);
            emailActivePref.setChecked(false);
            qrActivePref.setChecked(false);
            // setChecked on a TwoStatePreference also persists the value, so the mode's choice
            // reaches the stored preferences and not only the UI.
            smsActivePref.setChecked(true);
        } else if (value.equalsIgnoreCase("1")) {
            smsActivePref.setChecked(false);
            smsActiveMultiPref.setChecked(false);
            emailActivePref.setChecked(false);
            qrActivePref.setChecked(false);
            qrActivePref.setChecked(true);

        } else if (value.equalsIgnoreCase("2")) {
            smsActivePref.setChecked(false);
            smsActiveMultiPref.setChecked(false);
            emailActivePref.setChecked(false);
            qrActivePref.setChecked(false);
            smsActivePref.setChecked(true);
            qrActivePref.setChecked(true);
        } else {
            smsActivePref.setVisible(true);
            smsActiveMultiPref.setVisible(true);
            emailActivePref.setVisible(true);
            qrActivePref.setVisible(true);
        }
        ListPreference shareModePref = findPreference("prefs_ShareMode");

        // A relink rebinds the screen through handleNavigation(2), so the changed visibility
        // appears, and it passes the share-mode preference to the follow-up runnable.
        if (clearAndRelinkAll) {
            handleNavigation(2, shareModePref);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10008) {

            pendingIntent = null;

            if (resultCode == Activity.RESULT_OK) {

                try {

                    ContentResolver contentResolver = getActivity().getContentResolver();
                    // A null data Intent or URI fails inside the try and ends in the error toast.
                    // Nothing is imported in that case.
                    InputStream inputStream = contentResolver.openInputStream(data.getData());

                    importSettings (inputStream);

                } catch (Exception e) {
                    ToastUtils.show(getView(), "Error: settings not imported!", false);
                }

            }
        } else if (requestCode == 10009) {

            if (resultCode == Activity.RESULT_OK) {

                try {

                    // initDefaults must run before the export so the archive holds the placeholder
                    // values. If opening the stream fails, those placeholders remain in the stored
                    // preferences.
                    initDefaults();

                    ContentResolver contentResolver = getActivity().getContentResolver();
                    OutputStream outputStream = contentResolver.openOutputStream(data.getData());
                    exportSettings (outputStream);

                } catch (Exception e) {
                    ToastUtils.show(getView(), "Error: settings not exported!", false);
                }
            }

        } else if (requestCode == 10004) {

            if (resultCode == Activity.RESULT_OK) {

                try {

                    Uri currentUri = data.getData();
                    String uriAsString = UriPathResolver.getPath(getActivity(), currentUri);
                    String path = AppStorage.resolveDocumentFilePath(uriAsString);

                    // Every persisted URI grant is released first, whichever picker took it, so
                    // afterwards only the newly picked folder holds a read/write grant. Picking
                    // the gallery folder therefore also drops the log folder's grant, and picking
                    // the log folder drops the gallery folder's grant.
                    for (UriPermission persistedUri : getActivity().getContentResolver().getPersistedUriPermissions())
                        getActivity().getContentResolver().releasePersistableUriPermission(persistedUri.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


                    getActivity().getContentResolver().takePersistableUriPermission(currentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    String canonicalPath = new File(path).getCanonicalPath();

                    // Both forms are stored: the canonical file path, also shown as the summary,
                    // and the original content URI string.
                    AppStorage.putStringPref(2131755336, canonicalPath);
                    AppStorage.putStringPref(2131755337, currentUri.toString());

                    Preference setWebGalleryDir = findPreference("prefs_ShootProof_PathToPhotos");
                    setWebGalleryDir.setSummary(canonicalPath);

                    AppLog.logInfo(TAG + "+onActivityResult", "prefs_ShootProof_PathToPhotos: canonical =" + canonicalPath + " path" + path);

                } catch (Exception e) {

                    AppLog.logError(TAG + "+onActivityResult", "SAF, error while adding", e);
                    ToastUtils.show(getView(), "Exception, path not accessible", false);
                }

            } else {

                AppLog.logError(TAG + "+onActivityResult", "SAF, error picking folder: " + resultCode, null);
                ToastUtils.show(getView(), "Exception, no path selected", false);

            }

        }else if (requestCode == 10010) {

            if (resultCode == Activity.RESULT_OK) {

                try {

                    Uri currentUri = data.getData();

                    // The File is used only for its name. The picked image is copied into the
                    // Settings folder under that fixed name, replacing any earlier copy, and that
                    // path is stored and shown.
                    File file = new File("Watermark.png");

                    ContentResolver contentResolver = getActivity().getContentResolver();
                    InputStream inputStream = contentResolver.openInputStream(currentUri);
                    File image = new File(AppStorage.getStorageDirectory("Settings", false), file.getName());

                    FileOutputStream outputStream = new FileOutputStream(image);

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                    inputStream.close();

                    Preference setWatermarkPathPref = findPreference("prefs_PathToWatermark");
                    AppStorage.putStringPref(2131755293, image.getPath());
                    setWatermarkPathPref.setSummary(AppStorage.getStringPref(2131755293));
                    ToastUtils.show(getView(), "Watermark imported", false);

                } catch (Exception e) {
                    ToastUtils.show(getView(), "Error: Watermark not imported!", false);
                }
            }
        }else if (requestCode == 10011) {

            if (resultCode == Activity.RESULT_OK) {

                try {

                    Uri currentUri = data.getData();

                    // Same steps as the first watermark, with the file name Watermark2nd.png and
                    // string preference 2131755294.
                    File file = new File("Watermark2nd.png");

                    ContentResolver contentResolver = getActivity().getContentResolver();
                    InputStream inputStream = contentResolver.openInputStream(currentUri);
                    File image = new File(AppStorage.getStorageDirectory("Settings", false), file.getName());

                    FileOutputStream outputStream = new FileOutputStream(image);

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                    inputStream.close();

                    Preference setWatermarkPathPref = findPreference("prefs_PathToWatermark2nd");
                    AppStorage.putStringPref(2131755294, image.getPath());
                    setWatermarkPathPref.setSummary(AppStorage.getStringPref(2131755294));
                    ToastUtils.show(getView(), "Watermark2nd imported", false);

                } catch (Exception e) {
                    ToastUtils.show(getView(), "Error: Watermark2nd not imported!", false);
                }
            }
        }  else if (requestCode == 10012) {

            if (resultCode == Activity.RESULT_OK) {

                try {

                    Uri currentUri = data.getData();

                    // Same steps again, with the file name Branding.png and string preference
                    // 2131755292.
                    File file = new File("Branding.png");

                    ContentResolver contentResolver = getActivity().getContentResolver();
                    InputStream inputStream = contentResolver.openInputStream(currentUri);
                    File image = new File(AppStorage.getStorageDirectory("Settings", false), file.getName());

                    FileOutputStream outputStream = new FileOutputStream(image);

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                    inputStream.close();

                    Preference setBrandingdPathPref = findPreference("prefs_PathToBranding");
                    AppStorage.putStringPref(2131755292, image.getPath());
                    setBrandingdPathPref.setSummary(AppStorage.getStringPref(2131755292));
                    ToastUtils.show(getView(), "Branding imported", false);

                } catch (Exception e) {
                    ToastUtils.show(getView(), "Error: Branding not imported!", false);
                }
            }
        }
        else if (requestCode != 10005 && requestCode == 10003) {

            if (resultCode == Activity.RESULT_OK) {

                try {

                    Uri currentUri = data.getData();

                    String uriAsString = UriPathResolver.getPath(getActivity(), currentUri);
                    AppStorage.resolveDocumentFilePath(uriAsString);

                    for (UriPermission persistedUri : getActivity().getContentResolver().getPersistedUriPermissions())
                        getActivity().getContentResolver().releasePersistableUriPermission(persistedUri.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    getActivity().getContentResolver().takePersistableUriPermission(currentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Unlike the gallery folder, the log folder is stored as a URI string.
                    // AppLog.openLogFile then opens the log in that folder.
                    AppStorage.putStringPref(2131755277, currentUri.toString());

                    AppLog.openLogFile("log folder selected (settings)",Uri.parse(AppStorage.getStringPref(2131755277)), getActivity().getBaseContext());


                } catch (Exception e) {

                    AppLog.logError(TAG + "+onActivityResult", "SAF, error while adding", e);
                    ToastUtils.show(getView(), "Exception, path not accessible", false);
                }

            } else {

                AppLog.logError(TAG + "+onActivityResult", "SAF, error picking folder: " + resultCode, null);
                ToastUtils.show(getView(), "Exception, no path selected", false);

            }

        }

    }

    @Override
    public final void onResume() {

        super.onResume();
        RecyclerView recyclerView = getListView();

        if (recyclerView != null) {
            // The list view exists only once the view is created, so the listener is attached here
            // and not in onCreatePreferences. A null list view simply skips it.
            RecyclerChildAttachListener attachListener = new RecyclerChildAttachListener(this, recyclerView);
            recyclerView.addOnChildAttachStateChangeListener(attachListener);
        }
    }

    /**
     * Locking (enabled == false) first re-collects hiddenPrefs from the current visibility.
     * Unlocking reuses that set. For example, if catDebug was invisible when the screen was
     * locked, it stays invisible after unlocking.
     */
    public final void setAllEnabled(boolean enabled) {
        if (!enabled) {
            hiddenPrefs.clear();
            collectHiddenPrefs();
        }
        for (Preference preference : lockablePrefs) {
            if (!hiddenPrefs.contains(preference)) {
                preference.setVisible(enabled);
            }
        }
    }

    /**
     * The marker suffix is removed before it is added again, so repeated calls never double it. A
     * title "T" with a hint becomes "T" plus the marker, and a title without a hint loses any
     * marker it had.
     */
    public final void updateSummaries() {
        for (Preference preference : allPrefs) {
            if (hints.containsKey(preference.getKey())) {
                String label = "";
                String summary = preference.getTitle().toString();
                label = summary.replace(" \uD83D\uDCA1", "");
                label += " \uD83D\uDCA1";
                preference.setTitle(label);
            } else {
                String summary = preference.getTitle().toString();
                summary = summary.replace(" \uD83D\uDCA1", "");
                preference.setTitle(summary);
            }
        }
    }

    /**
     * A key missing from the XML is logged and left without a listener, not treated as an error.
     */
    public final void setupPickerListener(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new ClickAction(key, preference, 17));
        } else {
            AppLog.logInfo("PreferenceHandler", "Preference with key " + key + " not found.");
        }
    }

    /**
     * Records the key, hides every leaf preference, and then posts ScrollTask mode 1. The task
     * therefore runs only after this call returns and the hide has been applied. Exceptions while
     * reading the list position are ignored.
     */
    public final void selectKey(String key) {
        currentKey = key;

        try {
            RecyclerView recyclerView = getListView();
            if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter instanceof PreferenceGroupAdapter) {
                    PreferenceGroupAdapter preferenceAdapter = (PreferenceGroupAdapter) adapter;
                    if (firstVisiblePosition != -1) {
                        preferenceAdapter.getItem(firstVisiblePosition);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        for (Preference preference : allPrefs) {
            preference.setVisible(false);
        }

        ScrollTask scrollTask = new ScrollTask(this, key, 1);
        handler.post(scrollTask);
    }

    /**
     * Returns true as soon as a direct child is visible. A null category gives false. When the
     * category itself is in lockablePrefs and "lock" is checked, every child is skipped, so the
     * result is false.
     */
    public final boolean hasEnabledPreference(PreferenceCategory category) {
        if (category == null) {
            return false;
        }
        TwoStatePreference lock = findPreference("lock");
        int count = category.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            if (lockablePrefs.contains(category)) {
                if (lock.isChecked()) {
                    continue;
                }
            }

            Preference preference = category.getPreference(i);

            if (preference != null && preference.isVisible()) {
                return true;
            }
        }
        return false;
    }
}
