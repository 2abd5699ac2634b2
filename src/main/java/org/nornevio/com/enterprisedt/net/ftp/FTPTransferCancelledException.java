package org.nornevio.com.enterprisedt.net.ftp;

/**
 * The transfer was cancelled by the client
 *
 */
public class FTPTransferCancelledException extends FTPException 
{
    
    public FTPTransferCancelledException()
    {
        // Fixed message; no reply code is recorded.
        super("Transfer was cancelled");
    }
}
