package org.jalvovia.simpleframework.transport;

import java.io.IOException;

/**
 * The <code>TransportException</code> class indicates an error occurring
 * on either a connection or a channel.
 * 
 */
public class TransportException extends IOException {
   
   /**
    * Constructor for the <code>TransportException</code> object. This
    * is used to create an IO exception with a specified detail message.
    * 
    * @param detail this is the detail message for this exception
    */
   public TransportException(String detail) {
      // No cause is attached; use the two-argument constructor to keep the root cause.
      super(detail);
   }
   
   /**
    * Beyond the local detail message this constructor accepts the
    * original root cause throwable. This is the exception caught 
    * at the time of the exception from another API.
    * 
    * @param detail represents a local detail message
    * @param cause original exception used in this exception
    */
  public TransportException(String detail, Throwable cause){
      super(detail);
      // The cause is set here, and Throwable allows initCause only once, so a later initCause on
      // this instance throws IllegalStateException.
      this.initCause(cause);
   }
  
}
