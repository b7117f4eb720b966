/*
 * Drives the SmugMug sign-in WebView. While a page loads it shows the progress dialog. When
 * loading reaches 100 it dismisses the dialog and runs a script that returns the document's HTML,
 * which goes to AuthHtmlCallback. That callback reaches the activity through this object.
 */
package app.events;

import android.app.ProgressDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import privero.app.SmugMugAuthActivity;

public final class SmugMugWebChromeClient extends WebChromeClient {
    public final SmugMugAuthActivity activity;
    public final ProgressDialog dialog;
    public final WebView webView;

    public SmugMugWebChromeClient(SmugMugAuthActivity activity, ProgressDialog dialog, WebView webView) {
        this.activity = activity;
        this.dialog = dialog;
        this.webView = webView;
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        if (progress < 100) dialog.show();
        // This runs for each page that reaches 100, so every page the sign-in flow visits is
        // checked for tokens.
        if (progress == 100) {
            dialog.dismiss();
            // Obtain site HTML
            webView.evaluateJavascript(
                "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                new AuthHtmlCallback(this));
        }
    }
}
