/*
 * Result codes for folder creation: not writable, not created, or success.
 */
package app.result;

public enum FolderCreateResult {
    NOT_WRITABLE,
    NOT_CREATED,
    SUCCESS
}
