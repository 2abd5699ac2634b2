package app.converter;

import java.math.BigDecimal;

public class Unit {
    private final int nameRes;
    private final double factor;

    public Unit(int nameRes, double factor) {
        this.nameRes = nameRes;
        this.factor = factor;
    }

    public static Unit createUnit(int nameRes) {
        return new Unit(nameRes, 1.0);
    }

    /**
     * calculates target:this
     *
     * @param target unit to convert into
     * @param val value in this unit
     * @return val scaled by this unit's factor over the target's factor
     */
    public BigDecimal convert(Unit target, String val) {
        // Factors go through String.valueOf, so BigDecimal gets the short decimal text rather than
        // the double's binary expansion. The result is rounded to six places, and a target factor
        // of 0 throws ArithmeticException.
        return new BigDecimal(val)
                .multiply(new BigDecimal(String.valueOf(this.factor)))
                .divide(new BigDecimal(String.valueOf(target.factor)), 6, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * @return the nameRes
     */
    public int getNameRes() {
        return nameRes;
    }
}
