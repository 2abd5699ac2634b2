package app.converter;

public abstract class NumberInput {

    /**
     * used as decimal separator
     */
    public static char decimalSeparator = ',';

    /**
     *
     * @param number a fraction such as "3/4"
     * @return the parts of the string split at '/'
     */
    public static String[] splitFraction(String number) {
        return number.split("/");
    }

    /**
     *
     * @param number
     * @return true if the string contains at most 9 digits
     */
    public static boolean isShortNumber(String number) {
        int count=0;
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i))) {
                count += 1;
            }
        }
        // Counts digits anywhere in the string, ignoring sign, separator and slash, so "-1,5/3"
        // counts 3.
        return count < 10;
    }

    /**
     *
     * @param number
     * @return true if the input string contains a '/' character
     */
    public static boolean containsSlash(String number) {
        return number.indexOf('/') != -1;
    }

    /**
     *
     * @param number
     * @return true if the first character is a minus symbol
     */
    public static boolean isNegative(String number) {
        return 1 <= number.length() && (number.charAt(0) == '-');
    }

    /**
     *
     * @param number
     * @return true if the input string is zero. ("0,00000" returns false as
     *         well as "-0")
     */
    public static boolean isZero(String number) {
        return number.length() == 1 && number.charAt(0) == '0';
    }

    /**
     * Fractional numbers can be entered by separating the numerator and
     * denominator by a slash.
     *
     * @param number
     * @return corresponding full number representation of given (fractional)
     *         number
     */
    public static String normalize(String number) {
        // Empty input throws StringIndexOutOfBoundsException here. A trailing separator is dropped
        // first, so "3," becomes "3". This check must run before the replace below turns the
        // separator into '.'.
        if (number.charAt(number.length()-1) == decimalSeparator) {
            number = number.substring(0, number.length()-1);
        }
        number = number.replace(decimalSeparator, '.');
        if (containsSlash(number)) {
            String[] array = splitFraction(number);
            double enumerator;
            double denominator;
            // split drops trailing empty strings, so "3/" yields one part and becomes 3 / 1. A
            // leading slash leaves an empty numerator, which throws NumberFormatException. Parts
            // after the second are ignored.
            if (array.length == 1) {
                enumerator = Double.parseDouble(array[0]);
                denominator = 1;
            } else {
                enumerator = Double.parseDouble(array[0]);
                denominator = Double.parseDouble(array[1]);
            }
            // Double.toString can give exponent form: "1/10000" gives "1.0E-4", and "1/0" gives
            // "Infinity".
            return Double.toString(enumerator / denominator);
        } else {
            return number;
        }
    }

    /**
     * Sets the character used as decimal separator.
     *
     * @param ds Decimal separator sign
     */
    public static void setDecimalSeparator(char ds) {
        decimalSeparator = ds;
    }
}
