package zallenia.audioformats.exceptions;

/**
 * Thrown when unable to write file
 */
public class CannotWriteException extends Exception {
}
