package org.primftpd.prefs;

/** Stands in for pRiMFTPd's PrefsBean: the FTP server settings LoadPrefsUtil reads. */
public final class PrefsBean {
    public final String userName;
    public final String password;
    public final int port;

    public PrefsBean(String userName, String password, int port) {
        this.userName = userName;
        this.password = password;
        this.port = port;
    }
}
