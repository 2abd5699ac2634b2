package org.nornevio.com.enterprisedt.net.ftp;

import ftp.ServerReply;

/**
 * Encapsulator for an FTPException
 *
 */
public class FTPException extends Exception
{
    /** reply code (for server messages) - -1 if unknown */
    private int replyCode = -1;

    /**
     * Constructor for FTPException
     * @param msg String message describing the exception
     */
    public FTPException(String msg) 
    {
        // Built from text alone, so replyCode stays -1.
        super(msg);
    }

    /**
     * Returns a string representation of this object; useful for testing and debugging.
     *
     * @return  a string representation of this object.
     */
    public String toString() 
    {
        StringBuilder sb = new StringBuilder(this.getClass().getName()); 
        sb.append(": "); 
        // The code is printed only when known and positive. Example: "FTPException: 550 No such
        // file" versus "FTPException: No such file".
        if(replyCode > 0) sb.append(replyCode).append(" ");
        sb.append(getMessage());
        return sb.toString(); 
    }
    
    /**
     * Constructor for FTPException.  Saves the error text and the error code.
     * @param reply valid reply object from the server
     */
    public FTPException(ServerReply reply) 
    {
        super(reply.getText());
        try
        {
            replyCode = Integer.parseInt(reply.getCode());
        }
        catch(NumberFormatException e)  // something bad if parsing throws an exception
        {
            // A reply code that is not numeric is kept as unknown (-1), not thrown.
            replyCode = -1;
        }
    }
    
}
