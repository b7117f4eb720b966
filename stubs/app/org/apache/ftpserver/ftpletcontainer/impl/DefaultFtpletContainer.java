package org.apache.ftpserver.ftpletcontainer.impl;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletContext;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftpletcontainer.FtpletContainer;
import org.slf4j.LoggerFactory;

import app.prefs.AppStorage;

/**
 * Stands in for the app's patched copy of Apache FtpServer's DefaultFtpletContainer (ftpserver-core 1.2.0):
 * runs the ftplets like the library's class and keeps the upload state the app reads in static fields.
 */
public class DefaultFtpletContainer implements FtpletContainer {
    // preference copies, set by MainActivityTask's tick and MyApplication
    public static volatile boolean scanChange2_UseFTP;
    public static volatile boolean scanChange2_UseFTP_doinbackground;
    public static volatile boolean scanChange2_MonitorAdobeLightroom;
    public static volatile boolean scanChange2_MonitorAdobeRush;
    public static volatile boolean prefs_AllowPartialThumbnails;
    public static volatile boolean prefs_SuppressDuplicates;
    public static volatile int prefs_MoveDelay;
    public static volatile int prefs_RefreshDelay;
    // upload state: names being uploaded -> start time; finished names awaiting a media scan
    public static final Map<String, Date> syncMap = new ConcurrentHashMap<>();
    public static final Map<String, Date> syncMapMediaScan = new ConcurrentHashMap<>();
    public static volatile int refreshNeeded;
    public static volatile long refreshNeededMS;
    public static volatile boolean refreshNeededMenus;
    public static volatile String sLastIPInfo = "";

    private final Map<String, Ftplet> ftplets;

    public DefaultFtpletContainer() {
        this(new ConcurrentHashMap<String, Ftplet>());
    }

    public DefaultFtpletContainer(Map<String, Ftplet> ftplets) {
        this.ftplets = ftplets;
    }

    public synchronized Ftplet getFtplet(String name) {
        return name == null ? null : ftplets.get(name);
    }

    public synchronized Map<String, Ftplet> getFtplets() {
        return ftplets;
    }

    public synchronized void init(FtpletContext ftpletContext) throws FtpException {
        for (Ftplet ftplet : ftplets.values()) {
            ftplet.init(ftpletContext);
        }
    }

    public void destroy() {
        for (Ftplet ftplet : ftplets.values()) {
            try {
                ftplet.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
        sLastIPInfo = "Client: " + address(session.getClientAddress()) + "\nServer: " + address(session.getServerAddress());
        FtpletResult result = FtpletResult.DEFAULT;
        for (Ftplet ftplet : ftplets.values()) {
            result = orDefault(ftplet.onConnect(session));
            if (result != FtpletResult.DEFAULT) break;
        }
        return result;
    }

    public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
        FtpletResult result = FtpletResult.DEFAULT;
        for (Ftplet ftplet : ftplets.values()) {
            result = orDefault(ftplet.onDisconnect(session));
            if (result != FtpletResult.DEFAULT) break;
        }
        return result;
    }

    public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
        // a file being uploaded stays out of the grid until it is finished, unless partial files may show
        if (isUpload(request) && !prefs_AllowPartialThumbnails) {
            syncMap.put(new File(request.getArgument()).getName(), new Date());
        }
        FtpletResult result = FtpletResult.DEFAULT;
        for (Ftplet ftplet : ftplets.values()) {
            result = orDefault(ftplet.beforeCommand(session, request));
            if (result != FtpletResult.DEFAULT) break;
        }
        return result;
    }

    public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
        if (isUpload(request)) {
            uploadEnded(session, request, reply);
        }
        FtpletResult result = FtpletResult.DEFAULT;
        for (Ftplet ftplet : ftplets.values()) {
            result = orDefault(ftplet.afterCommand(session, request, reply));
            if (result != FtpletResult.DEFAULT) break;
        }
        return result;
    }

    private static void uploadEnded(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException {
        String name = new File(request.getArgument()).getName();
        syncMap.remove(name);
        if (reply == null || !reply.isPositive()) return;
        // in the background mode the server side moves the finished upload into Photos/ itself
        if (scanChange2_UseFTP_doinbackground) {
            File file = (File) session.getFileSystemView().getFile(request.getArgument()).getPhysicalFile();
            if (!file.renameTo(new File(AppStorage.getStorageDirectory("Photos", true), name))) {
                LoggerFactory.getLogger(DefaultFtpletContainer.class).error("could not move " + file);
            }
        }
        syncMapMediaScan.put(name, new Date());
        refreshNeededMS = System.currentTimeMillis();
        refreshNeeded = 11;
        refreshNeededMenus = true;
    }

    private static boolean isUpload(FtpRequest request) {
        String command = request.getCommand();
        return request.hasArgument() && ("STOR".equalsIgnoreCase(command) || "APPE".equalsIgnoreCase(command));
    }

    private static FtpletResult orDefault(FtpletResult result) {
        return result == null ? FtpletResult.DEFAULT : result;
    }

    private static String address(InetSocketAddress address) {
        return address == null ? "" : address.getAddress().getHostAddress() + ":" + address.getPort();
    }
}
