package org.primftpd.util;

import android.content.Context;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.primftpd.prefs.PrefsBean;
import org.slf4j.LoggerFactory;

import app.prefs.AppStorage;

/** Stands in for pRiMFTPd's ServicesStartStopUtil: runs Apache FtpServer with its root at the app's FTP folder. */
public final class ServicesStartStopUtil {
    private static FtpServer server;

    public static synchronized void startServers(Context context, PrefsBean prefs, KeyFingerprintProvider keys, Object unused) {
        if (server != null && !server.isStopped()) return;
        try {
            File root = AppStorage.getStorageDirectory("FTP", false);
            root.mkdirs();
            BaseUser user = new BaseUser();
            user.setName(prefs.userName);
            user.setPassword(prefs.password);
            user.setHomeDirectory(root.getAbsolutePath());
            user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
            PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
            users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
            UserManager userManager = users.createUserManager();
            userManager.save(user);

            ListenerFactory listener = new ListenerFactory();
            listener.setPort(prefs.port);
            FtpServerFactory factory = new FtpServerFactory();
            factory.addListener("default", listener.createListener());
            factory.setUserManager(userManager);
            server = factory.createServer();
            server.start();
        } catch (FtpException | RuntimeException e) {
            LoggerFactory.getLogger(ServicesStartStopUtil.class).error("FTP server start failed", e);
            server = null;
        }
    }

    public static synchronized void stopServers(Context context) {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static synchronized ServersRunning checkServicesRunning(Context context) {
        return new ServersRunning(server != null && !server.isStopped());
    }

    /** Which servers run; there is only the FTP one. */
    public static final class ServersRunning {
        private final boolean ftp;

        ServersRunning(boolean ftp) {
            this.ftp = ftp;
        }

        public boolean atLeastOneRunning() {
            return ftp;
        }
    }
}
