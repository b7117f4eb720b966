package privero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import app.prefs.AppStorage;

/** The SmugMug sign-in screen; the WebView's part is played by calling the app's WebChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class SmugMugSignInTest {
    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @Test
    public void returnsTheTokensOfTheFinalPage() throws Exception {
        AppStorage.putStringPref(R.string.smugmug_api_key, "key");
        AppStorage.putStringPref(R.string.smugmug_api_secret, "secret");
        // The key and secret are stored before the activity is created, because the screen starts
        // loading as soon as it is set up.
        SmugMugAuthActivity activity = Robolectric.setupActivity(SmugMugAuthActivity.class);
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        // the backend's auth_url, signed in at once by the stand-in, ends on the page with the tokens
        String page = new OkHttpClient().newCall(new Request.Builder().url(shadow.getLastLoadedUrl()).build()).execute().body().string();
        // Progress 100 is the page-finished signal; the shadow records the script evaluated in
        // response, so its callback can be answered on the next line.
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        // the script's result: the html element's markup, JSON-quoted
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(new Gson().toJson(page));
        assertTrue(activity.isFinishing());
        // The screen's result code is 1, not Activity.RESULT_OK, which is -1.
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Each extra must equal the exact quoted value that follows its key in the page's JSON.
        assertTrue(page.contains("\"oauth_token\":\"" + result.getStringExtra("access_token") + "\""));
        assertTrue(page.contains("\"oauth_token_secret\":\"" + result.getStringExtra("access_token_secret") + "\""));
        assertFalse(result.getStringExtra("req_token").isEmpty());
        // The user name is written to the preferences as well as returned in the intent.
        assertEquals("photographer", AppStorage.getStringPref(R.string.pref_sm_uname));
    }

    @Test
    public void withoutAnAuthUrlTheDialogsOkEndsTheScreen() {
        // No key or secret is stored in this test, so the screen opens the settings dialog instead
        // of loading a page.
        SmugMugAuthActivity activity = Robolectric.setupActivity(SmugMugAuthActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Please check API settings"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handling is delivered through a message on the main looper, so the looper
        // is drained before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
