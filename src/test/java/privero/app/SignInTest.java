package privero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.prefs.AppStorage;
import privero.app.api.ShootProof;

/** The sign-in screens; the WebView's part is played by calling the app's WebView clients. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        StandIns.start();
        AppStorage.putStringPref(R.string.shootproof_client_id, "client-1");
        AppStorage.putStringPref(R.string.shootproof_redirect_uri, "https://studio.example/callback");
    }

    @Test
    public void shootProofRedirectEndsTheScreenWithTheCode() throws Exception {
        ShootProofAuthActivity activity = Robolectric.setupActivity(ShootProofAuthActivity.class);
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        // the authorize page redirects to the redirect URI with the code
        String location = new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(shadow.getLastLoadedUrl()).build()).execute().header("Location");
        // True means the client took over this navigation instead of letting the WebView load it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, location));
        assertTrue(activity.isFinishing());
        String code = shadowOf(activity).getResultIntent().getStringExtra("code");
        // The code handed back is exactly the redirect's code query parameter.
        assertEquals(Uri.parse(location).getQueryParameter("code"), code);
        // MainActivity exchanges it with the same client id and redirect URI
        assertTrue(new ShootProof().auth(code));
        // A successful exchange leaves a non-empty access token in the preferences.
        assertFalse(AppStorage.getStringPref(R.string.shootproof_access_token).isEmpty());
    }

    @Test
    public void shootProofPagesBeforeTheRedirectStayInTheWebView() {
        ShootProofAuthActivity activity = Robolectric.setupActivity(ShootProofAuthActivity.class);
        WebView web = activity.findViewById(R.id.web_view);
        // The URL has code=1 but sits on the sign-in host rather than the stored redirect URI, so
        // the client returns false and the screen keeps running.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://auth.shootproof.com/login?next=x&code=1"));
        assertFalse(activity.isFinishing());
    }
}
