/*
 * Declares an empty abstract base type with no fields or methods.
 */
package app.accessory;

public abstract class BaseAccessory {
}
