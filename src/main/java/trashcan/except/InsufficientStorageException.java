/*
 * Unchecked exception carrying only a message, signalling too little free storage.
 */
package trashcan.except;

public class InsufficientStorageException extends RuntimeException { public InsufficientStorageException(String msg) { super(msg); } }
