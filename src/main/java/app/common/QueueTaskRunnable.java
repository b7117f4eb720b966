/*
 * Runs the QR dialog's deferred step: it saves the QR image first for priority-pre QR modes, then
 * queues the activity's pending task if the upload service is bound.
 */
package app.common;

import app.events.DialogShowListener;
import privero.app.UploadService;

/** The QR dialog's deferred step (8): with a bound service the shown task is queued at once, as the Queue button does otherwise. */
public final class QueueTaskRunnable implements Runnable {
    public final int code;
    public final DialogShowListener owner;

    public QueueTaskRunnable(int code, DialogShowListener owner) {
        this.code = code;
        this.owner = owner;
    }

    @Override
    public void run() {
        // Only QR modes whose name starts with QRPriorityPre save the image, and they do it before
        // queueing.
        if (owner.qrMode.startsWith("QRPriorityPre")) {
            owner.activity.saveQrImage(owner.view, owner.date, owner.dateFormat);
        }
        // With no bound service, nothing is queued here.
        if (owner.activity.uploadService != null) {
            UploadService.enqueue(owner.activity.pendingStoredTask);
        }
    }
}
