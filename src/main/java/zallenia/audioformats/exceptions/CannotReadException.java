package zallenia.audioformats.exceptions;

/**
 * Thrown when unable to read file
 */
public class CannotReadException extends Exception {
}
