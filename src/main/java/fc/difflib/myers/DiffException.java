/*
 * Checked exception, distinct from the same-named class in fc.difflib, built with or without a
 * detail message.
 */
package fc.difflib.myers;

public class DiffException extends Exception {

    public DiffException() {
        super();
    }

    public DiffException(String msg) {
        super(msg);
    }

}
