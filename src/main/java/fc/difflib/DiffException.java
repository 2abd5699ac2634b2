/*
 * Checked exception with no members of its own, which PatchFailedException extends.
 */
package fc.difflib;

public class DiffException extends Exception {

}
