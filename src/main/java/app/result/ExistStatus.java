/*
 * Four result codes: two kinds of existing, then success and failure.
 */
package app.result;

public enum ExistStatus {
    EXIST, EXIST_OTG, SUCCESS, FAILURE
}
