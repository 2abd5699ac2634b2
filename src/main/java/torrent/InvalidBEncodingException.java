/*
 * An IOException subtype that only passes its message to the parent constructor.
 */
package torrent;

import java.io.IOException;

public class InvalidBEncodingException extends IOException {

    public InvalidBEncodingException(String msg) {
        super(msg);
    }
}
