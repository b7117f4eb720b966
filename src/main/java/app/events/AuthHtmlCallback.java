/*
 * Receives the page HTML that SmugMugWebChromeClient extracts from the sign-in WebView once a page
 * finishes loading. When the text contains a token marker, it has the activity's api parse the
 * tokens. It then returns the four token values to the caller in a result Intent with code 1,
 * finishes the activity and stores the api's username as a preference.
 */
package app.events;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.ValueCallback;

import privero.app.R;
import privero.app.SmugMugAuthActivity;
import privero.app.utils.AppLog;
import app.prefs.AppStorage;

public final class AuthHtmlCallback implements ValueCallback {
    public final SmugMugWebChromeClient parent;

    public AuthHtmlCallback(SmugMugWebChromeClient parent) {
        this.parent = parent;
    }

    @Override
    public final void onReceiveValue(final Object s) {
        // The cast relies on evaluateJavascript delivering the script result as a String, which
        // arrives JSON-encoded, so the substring checks below still match plain words.
        final String html = ((String) s);

        // The two marker checks are independent rather than if/else, so HTML containing both
        // strings runs both blocks.
        if (html.contains("getAccessToken")) {
            parent.activity.api.extractAccessTokenSpecial(html);

            AppLog.logInfo(parent.activity.logTag, "Access token received");

            Intent returnIntent = new Intent(parent.activity, SmugMugAuthActivity.class);

            Bundle mBundle = new Bundle();
            mBundle.putString("access_token", parent.activity.api.access_token);
            mBundle.putString("access_token_secret", parent.activity.api.access_token_secret);
            mBundle.putString("req_token", parent.activity.api.req_token);
            mBundle.putString("req_token_secret", parent.activity.api.req_token_secret);

            returnIntent.putExtras(mBundle);
            // The extras are read from api only after the extraction call above has filled them.
            parent.activity.setResult(1, returnIntent);
            parent.activity.finish();

            // Store
            AppStorage.putStringPref(R.string.pref_sm_uname, parent.activity.api.username);
        }

        // This block mirrors the one above but parses with extractAccessToken and also calls
        // StoreWebURI on the api.
        if (html.contains("access_token")) {
            parent.activity.api.extractAccessToken(html);

            AppLog.logInfo(parent.activity.logTag, "Access token received");

            Intent returnIntent = new Intent(parent.activity, SmugMugAuthActivity.class);

            Bundle mBundle = new Bundle();
            mBundle.putString("access_token", parent.activity.api.access_token);
            mBundle.putString("access_token_secret", parent.activity.api.access_token_secret);
            mBundle.putString("req_token", parent.activity.api.req_token);
            mBundle.putString("req_token_secret", parent.activity.api.req_token_secret);

            returnIntent.putExtras(mBundle);
            parent.activity.setResult(1, returnIntent);
            parent.activity.finish();

            // Store
            AppStorage.putStringPref(R.string.pref_sm_uname, parent.activity.api.username);

            parent.activity.api.StoreWebURI();
        }
    }
}
