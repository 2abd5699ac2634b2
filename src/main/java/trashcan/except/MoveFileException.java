/*
 * Unchecked exception for a failed file move that stores a reason and the path involved alongside
 * the message; ALREADY_EXIST is the only reason defined.
 */
package trashcan.except;

public class MoveFileException extends RuntimeException {
    /** Type */
    public enum Reason {
        ALREADY_EXIST,
    }

    private Reason type;
    private String path;

    public MoveFileException(Reason type, String msg, String path) {
        super(msg);
        this.type = type;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Reason getType() {
        return type;
    }
}
