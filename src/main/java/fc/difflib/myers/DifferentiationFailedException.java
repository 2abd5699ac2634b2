package fc.difflib.myers;

/**
 * Extends the myers DiffException, so handlers for fc.difflib.DiffException do not catch it.
 */
public class DifferentiationFailedException extends DiffException {

    /**
     * Constructs an empty DifferentiationFailedException.
     */
    public DifferentiationFailedException() {
        super();
    }

	/**
	 * Constructs a differentiation failed exception with the given message.
	 * @param message the error message
	 */
    public DifferentiationFailedException(String message) {
        super(message);
    }

}
