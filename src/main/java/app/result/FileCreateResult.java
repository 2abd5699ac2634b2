/*
 * Result codes for creating a file or folder, including a rejected name.
 */
package app.result;

public enum FileCreateResult {
    FILE_ALREADY_EXISTS,
    FILE_CREATION_SUCCESS,
    FOLDER_CREATION_SUCCESS,
    INVALID_FILE_NAME
}
