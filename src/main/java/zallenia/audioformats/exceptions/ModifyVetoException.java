/*
 * Checked exception type; it carries no message or fields of its own.
 */
package zallenia.audioformats.exceptions;

public class ModifyVetoException extends Exception {
}
