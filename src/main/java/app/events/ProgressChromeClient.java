/*
 * Ties a ProgressDialog to WebView loading: it is shown on any progress update below 100 and
 * dismissed once progress reports 100.
 */
package app.events;

import android.app.ProgressDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ProgressChromeClient extends WebChromeClient {
    public final ProgressDialog progressDialog;

    public ProgressChromeClient(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        if (progress < 100) progressDialog.show();
        if (progress == 100) progressDialog.dismiss();
    }
}
