/*
 * Runs the ShootProof OAuth2 authorization-code sign-in in an embedded WebView. It first clears
 * the WebView cache, history and all cookies so that no earlier session is reused. Then it
 * attaches an AuthWebViewClient and a ProgressChromeClient that drives a non-cancelable progress
 * dialog. Finally it loads the authorization URL built from the stored client id and redirect URI.
 */
package privero.app;

import app.events.AuthWebViewClient;
import app.events.ProgressChromeClient;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.prefs.AppStorage;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import privero.app.utils.AppLog;

public class ShootProofAuthActivity extends AppCompatActivity {
    public final String logTag = "ShootProofAuthActivity";

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        String message;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoot_proof_auth);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setSubtitle("Authenticate with ShootProof");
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
        // A failure while clearing is only logged, and the sign-in page still loads afterwards.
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
        webView.setWebViewClient(new AuthWebViewClient(this, webView, 0));
        webView.setWebChromeClient(new ProgressChromeClient(progress));
        String redirectUri = AppStorage.getStringPref(R.string.shootproof_redirect_uri);
        try {
            redirectUri = URLEncoder.encode(redirectUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.logError(logTag, "UnsupportedEncodingException", e);
        }
        // The client id goes into the URL unencoded. The scopes are joined with "+", which reads
        // as a space in a form-encoded query, and they request studio, event, album, photo, order,
        // cover-photo and deauthorize permissions.
        String authRequestURL = "https://auth.shootproof.com/oauth2/authorization/new?response_type=code&client_id=" + AppStorage.getStringPref(R.string.shootproof_client_id) + "&redirect_uri=" + redirectUri + "&scope=sp.studio.info+sp.event.get_list+sp.event.create+sp.event.photo_exists+sp.event.get_photos+sp.album.get_list+sp.album.create+sp.album.get_photos+sp.photo.upload+sp.photo.delete+sp.order.get_list+sp.order.get_details+sp.auth.deauthorize+sp.event.set_access_level+sp.cover_photo.set+sp.cover_photo.delete";
        message = "Loading URL: " + authRequestURL;
        AppLog.logInfo(logTag, message);
        webView.loadUrl(authRequestURL);
    }
}
