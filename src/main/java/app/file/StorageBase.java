/*
 * Abstract base class that declares no fields and no behaviour.
 */
package app.file;

public abstract class StorageBase {

    public StorageBase() {
    }

}
