package app.converter;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Hashtable;

/**
 * <p>A converter for units of a same dimension.</p>
 */
public abstract class UnitConverter {

    /** The units. */
    private final Unit[] units;

    /** The units by id. */
    private final Hashtable unitsById = new Hashtable();

    /** The default index. */
    public int defaultIndex;

    protected abstract Unit[] createUnits();

    /**
     * Instantiates a new unit converter.
     */
    public UnitConverter() {
        // Both abstract calls run inside the superclass constructor, before subclass fields are
        // assigned, so implementations must not read subclass instance state.
        defaultIndex = getDefaultIndex();
        units = createUnits();

        for (int i = 0; i < units.length; i++) {
            Unit unit = units[i];
            // Units are keyed by name resource; a repeated id replaces the earlier unit in the map
            // while both stay in the array.
            unitsById.put(unit.getNameRes(), unit);
        }

        // Checked once here so every later conversion can rely on the reference unit being
        // present.
        if (!unitsById.containsKey(getReferenceUnitId())) {
            throw new IllegalArgumentException("reference unit id could not be found in the units");
        }
    }

    /**
     * Convert.
     *
     * @param from the from
     * @param to the to
     * @param value the value
     * @return the big decimal
     */
    public BigDecimal convert(int from, int to, String value) {
        // The int argument is boxed to an Integer, matching the keys stored at construction.
        Unit fromUnit = (Unit) unitsById.get(from);
        if (fromUnit == null) {
            throw new IllegalArgumentException("unknown source unit : " + from);
        }

        Unit toUnit = (Unit) unitsById.get(to);
        if (toUnit == null) {
            throw new IllegalArgumentException("unknown target unit : " + to);
        }

        return fromUnit.convert(toUnit, value);
    }

    /**
     * Convert formatted.
     *
     * @param from the from
     * @param to the to
     * @param value the value
     * @return the string
     */
    public String convertFormatted(int from, int to, String value) {
        // Six decimals, rounded half up: 2.0000005 becomes 2.000001.
        BigDecimal res = convert(from, to, value).setScale(6, BigDecimal.ROUND_HALF_UP);
        // Any result smaller in magnitude than 0.0000005, negative ones included, reaches this
        // branch.
        if (res.doubleValue() == 0) {
            // Values that round to zero are shown as a plain 0
            return "0";
        } else {
            // Removes the trailing zeros added by the scale
            return res.stripTrailingZeros().toPlainString();
        }
    }

    /**
     * Gets the units ids.
     *
     * @return the units ids
     */
    public int[] getUnitIds() {
        int[] ids = new int[units.length];
        for (int i = 0; i < ids.length; i++) {
            // Same order as getUnitNames and indexOfUnitId, so one position selects the same unit
            // in all three.
            ids[i] = units[i].getNameRes();
        }
        return ids;
    }

    /**
     * Gets the unit names.
     *
     * @param context the context
     * @return the unit names
     */
    public String[] getUnitNames(Context context) {
        String[] names = new String[units.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) context.getText(units[i].getNameRes());
        }
        return names;
    }

    /**
     * Gets the label id.
     *
     * @return the label id
     */
    public abstract int getLabelId();

    /**
     * Gets the hint id.
     *
     * @return the hint id
     */
    public abstract int getHintId();

    /**
     * Index of unit id.
     *
     * @param unitId the unit id
     * @return the index, or -1 if not found
     */
    public int indexOfUnitId(int unitId) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].getNameRes() == unitId) {
                return i;
            }
        }
        // With repeated ids, the first matching position is returned.
        return -1;
    }

    /**
     * Gets the reference unit id.
     *
     * @return the reference unit id
     */
    protected abstract int getReferenceUnitId();

    /**
     * Gets the default index.
     *
     * @return the default index
     */
    public abstract int getDefaultIndex();
}
