/*
 * Single-method callback that returns a value for a tag object, given a PropertyInfo as context.
 */
package app.value;

import app.property.PropertyInfo;

public interface ValueProvider {

    Object getValue(Object tag, PropertyInfo contextData);
}
