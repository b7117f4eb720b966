package org.primftpd.util;

/** Stands in for pRiMFTPd's KeyFingerprintProvider (SFTP host keys); the FTP-only server needs none. */
public final class KeyFingerprintProvider {
}
