/*
 * Callback for the scan-info dialog; fields hold sequence, extra info and mobile.
 */
package callbacks;

/**
 * Receives the fields of the scan-info dialog (ToastUtils.showScanInfo) and whether the user confirmed them.
 */
public interface ResultCallback {
    void showResult(String[] fields, boolean ok);
}
