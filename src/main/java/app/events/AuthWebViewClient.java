/*
 * Keeps sign-in navigation inside the WebView and, in mode 0, catches the redirect back to the
 * configured ShootProof URI. The authorization code found there is returned to the caller as the
 * activity's result.
 */
package app.events;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.AppStorage;
import privero.app.R;

/** Keeps the sign-in pages in the WebView; mode 0 (ShootProof) returns the code of the redirect and finishes. */
public final class AuthWebViewClient extends WebViewClient {
    public final AppCompatActivity activity;
    public final WebView webView;
    public final int mode;

    public AuthWebViewClient(AppCompatActivity activity, WebView webView, int mode) {
        this.activity = activity;
        this.webView = webView;
        this.mode = mode;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The redirect URI is read on each navigation, so a changed setting applies at once.
        String redirectUri = AppStorage.getStringPref(R.string.shootproof_redirect_uri);
        // An empty setting turns the capture off, because every URL starts with an empty prefix.
        if (mode == 0 && !redirectUri.isEmpty() && url.startsWith(redirectUri)) {
            String code = Uri.parse(url).getQueryParameter("code");
            // A redirect without a code parameter is loaded like any other page.
            if (code != null) {
                activity.setResult(AppCompatActivity.RESULT_OK, new Intent().putExtra("code", code));
                activity.finish();
                // Returning true stops the WebView from loading the redirect URL itself.
                return true;
            }
        }
        // False lets the WebView load every other URL, and every URL in other modes.
        return false;
    }
}
