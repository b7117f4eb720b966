/*
 * Runs a SmugMug sign-in inside a WebView. After clearing cache, history and cookies, it sets up a
 * SmugMug API object from the stored key and secret and from the debug, logging and multipart
 * preferences. It then asks that object for the authorization URL and loads it, with an
 * AuthWebViewClient and a SmugMugWebChromeClient that gets the progress dialog and the WebView. An
 * empty URL is taken to mean the API settings are wrong, and a blocking error dialog is shown.
 */
package privero.app;

import app.ui.ClickActionListener;

import app.events.AuthWebViewClient;
import app.events.SmugMugWebChromeClient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.prefs.AppStorage;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import privero.app.api.SmugMug;
import privero.app.utils.AppLog;

public class SmugMugAuthActivity extends AppCompatActivity {
    public final String logTag = "SmugMugAuthActivity";

    public final SmugMug api = new SmugMug();

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        String message;
        super.onCreate(savedInstanceState);
        setContentView(2131492898);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setSubtitle("Authenticate with SmugMug");
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        WebView webView = findViewById(R.id.web_view);
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Loading Data...");
        progress.setCancelable(false);
        webView.requestFocus();
        @SuppressLint({"SetJavaScriptEnabled"}) WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(true);
        // A failure while clearing is only logged, and the flow goes on to build and load the URL.
        try {
            webView.clearCache(true);
            webView.clearHistory();
            message = "Using clearCookies code for API >=22";
            AppLog.logDebug(logTag, message);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } catch (Exception e) {
            AppLog.logError(logTag, "clearCookies failed", e);
        }

        // The API object is configured here, before getAuthURL is called below.
        api.setApiKey(AppStorage.getStringPref(R.string.smugmug_api_key));
        api.setApiKeySecret(AppStorage.getStringPref(R.string.smugmug_api_secret));
        // The boolean preferences become 1 or 0 in the API's int flags: true gives 1, false gives
        // 0.
        api.prefs_debug = AppStorage.getBooleanPref(R.string.debug_key) ? 1 : 0;
        api.prefs_log = AppStorage.getBooleanPref(R.string.logging_key) ? 1 : 0;
        api.prefs_multi = AppStorage.getIntPref(R.string.multipart_key);

        webView.setWebViewClient(new AuthWebViewClient(this, webView, 1));
        webView.setWebChromeClient(new SmugMugWebChromeClient(this, progress, webView));

        String authURL = api.getAuthURL();
        message = "Loading URL: " + authURL;
        AppLog.logInfo(logTag, message);
        webView.loadUrl(authURL);

        // The empty check runs after loadUrl, so the error dialog appears over the WebView.
        if (authURL.equalsIgnoreCase("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("Please check API settings\n\nPixQR [" + AppStorage.getStringPref(2131755384) + " (" + AppStorage.getStringPref(2131755383) + ")]");
            builder.setPositiveButton("OK", new ClickActionListener(6, this));
            // With cancel turned off, the dialog can be closed only through its OK button and the
            // listener attached to it.
            builder.setCancelable(false);
            builder.show();
        }
    }
}
