/*
 * Checked exception that specializes DiffException from this package and adds no members.
 */
package fc.difflib;

public class PatchFailedException extends DiffException {

}
