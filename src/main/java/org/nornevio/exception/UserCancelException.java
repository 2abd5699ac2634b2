package org.nornevio.exception;

import ftp.ServerReply;

import org.nornevio.com.enterprisedt.net.ftp.FTPException;

/**
 * Exception indicating that the user cancelled the operation 
 *
 */
public class UserCancelException extends FTPException
{

    /**
     * Constructor
     */
    protected    UserCancelException()
    {
    	// The cast picks the ServerReply constructor; a bare null would be ambiguous between it
    	// and the String constructor.
    	super((ServerReply)null);
    }
}
