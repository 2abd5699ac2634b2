package app.replace;

import com.enterprisedt.net.ftp.FTPTransferType;

/**
 * Transfer settings of the FTP client: files move as bytes, unchanged.
 */
public final class HostResolver {
    public static final FTPTransferType DEFAULT_TRANSFER_MODE = FTPTransferType.BINARY;

    private HostResolver() {
    }
}
