package org.test.flashtest.viewer.text.de.java2html.properties;

import org.test.flashtest.viewer.text.de.java2html.util.IllegalConfigurationException;

/**
 * An exception thrown when an illegal property value has been set for a configuration.
 */
public class IllegalPropertyValueException extends IllegalConfigurationException {

    /**
     * Same as passing null for validValues, so the message lists no valid values.
     */
    public IllegalPropertyValueException(String propertyName, String propertyValue) {
        super(buildMessage(propertyName, propertyValue, null));
    }

    /**
     * @param propertyName  The name of the property the associated value was illegal.
     * @param propertyValue The illegal value that leaded to the exception.
     * @param validValues   An Array of valid values if such exists (may be null).
     */
    public IllegalPropertyValueException(String propertyName, String propertyValue, String[] validValues) {
        super(buildMessage(propertyName, propertyValue, validValues));
    }

    /**
     * Builds the exception text. A null or empty validValues adds nothing after the property name.
     * Otherwise each value is quoted and joined with ", ", e.g. {"a","b"} gives "'a', 'b'".
     */
    private static String buildMessage(String propertyName, String propertyValue, String[] validValues) {
        StringBuilder buffer = new StringBuilder("Illegal property value '" + propertyValue + "' for property '" + propertyName + "'");
        if (validValues != null && validValues.length > 0) {
            buffer.append("Valid values are: ");
            for (int i = 0; i < validValues.length; i++) {
                buffer.append("'" + validValues[i] + "'");
                // No separator after the last value.
                if (i < validValues.length - 1) {
                    buffer.append(", ");
                }
            }
        }

        return buffer.toString();
    }

}
