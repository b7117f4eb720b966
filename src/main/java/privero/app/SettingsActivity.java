/*
 * Hosts a SettingsFragment and prepares its input. At creation it copies four local preferences
 * into the regular store and passes an import flag, an opened file path or a pending file-picker
 * result from the intent on to the fragment. A search field filters the settings through a
 * MultiTextWatcher. The options menu toggles that field and remembers its visibility in a local
 * flag. It also keeps the fragment's currentKey in savedFilter, so hiding the field clears the
 * filter and showing it brings the filter back.
 */
package privero.app;

import app.events.MultiTextWatcher;
import app.events.SettingsFragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.prefs.AppStorage;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    public String savedFilter = "";
    public SettingsFragment settingsFragment;

    @SuppressLint({"RestrictedApi", "VisibleForTests"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locally kept values are copied into the regular preference store before the fragment
        // is created and committed below.
        AppStorage.putStringPref(R.string.PREF_KEY_CONFIGURATION_PC_PASSIVE_IPV4, AppStorage.getLocalStringPref(R.string.PREF_KEY_CONFIGURATION_PC_PASSIVE_IPV4));
        AppStorage.putStringPref(R.string.PREF_KEY_CONFIGURATION_PC_PASSIVE_IPV6, AppStorage.getLocalStringPref(R.string.PREF_KEY_CONFIGURATION_PC_PASSIVE_IPV6));
        AppStorage.putStringPref(R.string.PREF_KEY_FTP_FILES, AppStorage.getLocalStringPref(R.string.PREF_KEY_FTP_FILES));
        AppStorage.putStringPref(R.string.PREF_KEY_UPLOADED_FILES_STORAGE, AppStorage.getLocalStringPref(R.string.PREF_KEY_UPLOADED_FILES_STORAGE));
        setContentView(R.layout.activity_settings);
        this.settingsFragment = new SettingsFragment();
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        // The flag is forwarded only when the extra exists, so the fragment's argument is absent
        // rather than false otherwise.
        if (intent != null && intent.hasExtra("import")) {
            bundle.putBoolean("import", intent.getBooleanExtra("import", false));
        }
        String action = intent.getAction();
        // A file opened in this app with ACTION_VIEW is passed on by path as "file_to_import", and
        // the full intent is kept in the static SettingsFragment.pendingIntent.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                String path = data.getPath();
                bundle.putString("file_to_import", path);
                SettingsFragment.pendingIntent = intent;
                // On Android 11 and later without all-files access, the app relaunches its
                // launcher task and ends the process with status 0, so nothing after this line
                // runs in that case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()));
                    Runtime.getRuntime().exit(0);
                }
            }
        }
        // The arguments must be set before the commit so the fragment has them when it is created.
        this.settingsFragment.setArguments(bundle);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(R.id.settings_container, this.settingsFragment, null);
        // The commit runs asynchronously on the main thread. The result hand-off below is posted
        // afterwards to the same looper, so it runs after this transaction.
        transaction.commit();
        // A settings file picked from the main screen's menu (10008 import, 10009 export) goes to the fragment's import or export.
        if (intent.hasExtra("result")) new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> settingsFragment.onActivityResult(intent.getIntExtra("result", 0), RESULT_OK, intent));
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setSubtitle("Version: " + AppStorage.getStringPref(R.string.versionName_key));
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        EditText editText = findViewById(R.id.search_key);
        editText.addTextChangedListener(new MultiTextWatcher(0, this));
        // The last shown or hidden state is restored from the local flag.
        if (AppStorage.getLocalBooleanPref(R.string.setting_search_key)) {
            editText.setVisibility(View.VISIBLE);
        } else {
            editText.setVisibility(View.GONE);
        }
    }

    @Override // android.app.Activity
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override // android.app.Activity
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Only the search menu item is handled here. Every item, including this one, still goes to
        // the superclass below.
        if (item.getItemId() == R.id.action_settings) {
            View editText = findViewById(R.id.search_key);
            if (editText.getVisibility() == View.VISIBLE) {
                editText.setVisibility(View.GONE);
                AppStorage.putLocalBooleanPref(R.string.setting_search_key, Boolean.FALSE);
                if (settingsFragment != null) {
                    // The current filter is kept in savedFilter, and selectKey("") clears it, so
                    // hiding the field shows all settings again.
                    savedFilter = settingsFragment.currentKey;
                    settingsFragment.selectKey("");
                }
            } else {
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                AppStorage.putLocalBooleanPref(R.string.setting_search_key, Boolean.TRUE);
                if (settingsFragment != null) {
                    // Restoring currentKey before selectKey reapplies the filter that was in place
                    // when the field was last hidden; on the first show this is the empty string.
                    settingsFragment.currentKey = savedFilter;
                    settingsFragment.selectKey(savedFilter);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
