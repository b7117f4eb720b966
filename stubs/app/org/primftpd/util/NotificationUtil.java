package org.primftpd.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** Stands in for pRiMFTPd's NotificationUtil: the notification telling whether the FTP server runs. */
public final class NotificationUtil {
    private static final String CHANNEL = "ftp_server";
    private static final int ID = 7001;

    public static void createStartStopNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "FTP server", NotificationManager.IMPORTANCE_LOW));
        }
        boolean running = ServicesStartStopUtil.checkServicesRunning(context).atLeastOneRunning();
        manager.notify(ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("FTP server")
                .setContentText(running ? "FTP server running" : "FTP server stopped")
                .build());
    }
}
