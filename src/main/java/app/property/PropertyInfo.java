package app.property;

/**
 * The property a ValueProvider is asked about.
 */
public interface PropertyInfo {
}
