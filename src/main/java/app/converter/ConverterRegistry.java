/*
 * Builds twelve unit converters as anonymous UnitConverter subclasses and keeps them in an array
 * that findType searches by the type string resource id each one returns from getDefaultIndex.
 * Each converter overrides hooks that supply its reference unit id, its list of units, its type id
 * and two unit ids returned as label and hint ids. Most units are plain factor units, where
 * Unit.convert multiplies by the source factor and divides by the target factor. The mileage and
 * temperature units override convert with their own formulas, and the wind-speed converter
 * intercepts one unit in convertFormatted. The static extendedUnits flag, shared by every
 * registry, appends extra units to the distance, area, capacity and mass lists whenever their
 * createUnits runs.
 */
package app.converter;

import java.math.BigDecimal;

import org.dalvero.zipperplus.R;

public class ConverterRegistry {

    /**
     * Static, so one setting applies to every registry instance; it is read inside the distance,
     * area, capacity and mass createUnits bodies each time they run, not when the registry is
     * constructed.
     */
    static public boolean extendedUnits = false;

    /**
     * Filled by the constructor through initTypes; findType iterates it and reads getDefaultIndex
     * on each entry, so any null element placed here would make findType throw a
     * NullPointerException.
     */
    public UnitConverter[] types;

    /**
     * The converter fields below are instance fields with initializers, and Java runs all field
     * initializers before the constructor body, so every converter already exists when initTypes
     * copies them into the array.
     */
    public ConverterRegistry() {
        initTypes();
    }

    /**
     * @return all converter types, created on first call
     */
    private UnitConverter[] initTypes() {
        // Builds the array only once; a second call returns the same array instead of replacing
        // it.
        if (types == null) {
            // The array order is the order of the fields listed here, not the order in which they
            // are declared further down in the class.
            types = new UnitConverter[]{
                    distanceType,
                    areaType,
                    temperatureType,
                    massType,
                    capacityType,
                    velocityType,
                    windSpeedType,
                    pressureType,
                    powerType,
                    mileageType,
                    dataSizeType,
                    timeType };
        }
        // The return value is not used by the constructor, which relies on the field assignment
        // above.
        return types;
    }

    /**
     * @param type string resource id of the converter type
     * @return the matching converter, or null if none matches
     */
    public UnitConverter findType(int type) {
        // Linear search comparing the requested id with each converter's getDefaultIndex; for
        // example findType(R.string.converter_type_mass) stops at the fourth entry and returns
        // massType. If two converters returned the same id, the first one in array order would
        // win.
        for (int i = 0; i < types.length; i++) {
            if (type == types[i].getDefaultIndex()) {
                return types[i];
            }
        }
        // Reached for any id that no converter returns from getDefaultIndex, so callers must
        // handle a null result.
        return null;
    }

    /* ************************************* */
    /* * distance converter ***************** */
    /* ************************************* */
    final UnitConverter distanceType = new UnitConverter() {

        // The factors in createUnits are scaled so that centimetres are 1 and metres are 100;
        // Unit.convert only uses the ratio of the two factors, so any common scale gives the same
        // results.
        @Override
        protected int getReferenceUnitId() {
            return R.string.converter_unit_m;
        }

        @Override
        protected Unit[] createUnits() {
            // Worked example: 2 km to m is 2 × 100000 / 100 = 2000.000000, and 1 inch to cm is 1 ×
            // 2.54 / 1 = 2.540000, because Unit.convert always divides to six decimal places.
            Unit[] units = new Unit[] {
                    new Unit(R.string.converter_unit_mm, 0.1),
                    Unit.createUnit(R.string.converter_unit_cm),
                    new Unit(R.string.converter_unit_m, 100),
                    new Unit(R.string.converter_unit_km, 100000),
                    new Unit(R.string.converter_unit_inch, 2.54),
                    new Unit(R.string.converter_unit_foot, 30.48),
                    new Unit(R.string.converter_unit_mile, 160934.4),
                    new Unit(R.string.converter_unit_yard, 91.44)
            };

            // Inside this block the local array declared next shadows the static boolean of the
            // same name, so every later use of extendedUnits here refers to the array.
            if (extendedUnits) {
                // The new array has exactly five more slots than the base list, matching the five
                // assignments below; adding a unit means changing both the size and the
                // assignments, or the last slot stays null.
                Unit[] extendedUnits = new Unit[units.length + 5];
                for (int i = 0; i < units.length; i++) {
                    extendedUnits[i] = units[i];
                }

                // The extra units are appended after the base units, so the base units keep the
                // same positions whether or not the flag is set.
                extendedUnits[units.length] = new Unit(R.string.converter_unit_distance_ja, 30.30303);
                extendedUnits[units.length + 1] = new Unit(R.string.converter_unit_distance_gan, 181.818182);
                extendedUnits[units.length + 2] = new Unit(R.string.converter_unit_distance_jung, 10909.0909);
                extendedUnits[units.length + 3] = new Unit(R.string.converter_unit_distance_ri, 39272.7273);
                extendedUnits[units.length + 4] = new Unit(R.string.converter_unit_distance_heri, 185200.0);
                // The enlarged array replaces the base list only when the flag is true; otherwise
                // the eight base units are returned unchanged.
                units = extendedUnits;
            }
            return units;
        }

        @Override
        public int getDefaultIndex() {
            // This id is the key findType compares against, so it must differ from every other
            // converter's type id.
            return R.string.converter_type_distance;
        }

        @Override
        public int getLabelId() {
            // Both ids returned here and by getHintId must name units present in the list built by
            // createUnits for the pair to refer to real entries.
            return R.string.converter_unit_cm;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_m;
        }
    };

    /* ************************************* */
    /* * area converter ********************* */
    /* ************************************* */
    final UnitConverter areaType = new UnitConverter() {
        @Override
        protected int getReferenceUnitId() {
            // Square metres carry factor 1 here, so every area factor is the number of square
            // metres in one of that unit.
            return R.string.converter_unit_m2;
        }

        @Override
        protected Unit[] createUnits() {
            // Worked example: 1 km² to m² is 1 × 1000000 / 1 = 1000000.000000, and 1 ha to are is
            // 10000 / 100 = 100.000000. Very small factors such as 0.000001 reach BigDecimal
            // through String.valueOf as "1.0E-6", which the BigDecimal constructor parses
            // correctly.
            Unit[] units = new Unit[] {
                    new Unit(R.string.converter_unit_mm2, 0.000001),
                    new Unit(R.string.converter_unit_cm2, 0.0001),
                    Unit.createUnit(R.string.converter_unit_m2),
                    new Unit(R.string.converter_unit_km2, 1000000),
                    new Unit(R.string.converter_unit_mi2, 2.58998811034E06),
                    new Unit(R.string.converter_unit_yd2, 0.836127360001),
                    new Unit(R.string.converter_unit_ft2, 0.0929030400001),
                    new Unit(R.string.converter_unit_in2, 0.000645160000001),
                    new Unit(R.string.converter_unit_are, 100),
                    new Unit(R.string.converter_unit_ha, 10000),
                    new Unit(R.string.converter_unit_ac, 4046.85642)
            };

            // Same append pattern as the distance list, here with four extra units; inside this
            // block the name again refers to the local array, not the static flag.
            if (extendedUnits) {
                Unit[] extendedUnits = new Unit[units.length + 4];
                for (int i = 0; i < units.length; i++) {
                    extendedUnits[i] = units[i];
                }

                // The first extra unit lands at index 11, directly after the acre entry, so none
                // of the base indices change.
                extendedUnits[units.length] = new Unit(R.string.converter_unit_area_pyeong_bang_ja, 0.091827);
                extendedUnits[units.length + 1] = new Unit(R.string.converter_unit_area_pyeong, 3.305785);
                extendedUnits[units.length + 2] = new Unit(R.string.converter_unit_area_danbo, 991.735537);
                extendedUnits[units.length + 3] = new Unit(R.string.converter_unit_area_jungbo, 9917.35537);

                units = extendedUnits;
            }
            return units;
        }

        // Key used by findType for this converter.
        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_area;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_cm2;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_m2;
        }
    };

    /* ************************************* */
    /* * capacity converter ***************** */
    /* ************************************* */
    final UnitConverter capacityType = new UnitConverter() {
        // Cubic centimetres are the factor-1 unit, and millilitres also carry factor 1, so
        // converting between the two returns the value unchanged apart from scale.
        @Override
        protected int getReferenceUnitId() {
            return R.string.converter_unit_cm3;
        }

        @Override
        protected Unit[] createUnits() {
            // Worked example: 2 l to ml is 2 × 1000 / 1 = 2000.000000, and 1 m³ to l is 1000000 /
            // 1000 = 1000.000000.
            Unit[] units = new Unit[] {
                    Unit.createUnit(R.string.converter_unit_cm3),
                    new Unit(R.string.converter_unit_m3, 1000000),
                    new Unit(R.string.converter_unit_ft3, 28316.846592),
                    new Unit(R.string.converter_unit_in3, 16.387064),
                    new Unit(R.string.converter_unit_yd3, 764554.858),
                    new Unit(R.string.converter_unit_l, 1000),
                    new Unit(R.string.converter_unit_dl, 100),
                    new Unit(R.string.converter_unit_cl, 10),
                    new Unit(R.string.converter_unit_ml, 1),
                    new Unit(R.string.converter_unit_gal, 3785.411784),
                    new Unit(R.string.converter_unit_gal_uk, 4546.09),
                    new Unit(R.string.converter_unit_pt, 568.26125),
                    new Unit(R.string.converter_unit_floz, 28.4130625),
                    new Unit(R.string.converter_unit_bbl, 158900.0) };

            // Appends three extra units after the fourteen base units when the static flag is set;
            // the local array again shadows the flag's name.
            if (extendedUnits) {
                Unit[] extendedUnits = new Unit[units.length + 3];
                for (int i = 0; i < units.length; i++) {
                    extendedUnits[i] = units[i];
                }
                // Each extra factor here is ten times the one before it, so converting between
                // neighbouring extra units divides or multiplies by 10.
                extendedUnits[units.length] = new Unit(R.string.converter_unit_volume_hop, 180.39);
                extendedUnits[units.length + 1] = new Unit(R.string.converter_unit_volume_doe, 1803.9);
                extendedUnits[units.length + 2] = new Unit(R.string.converter_unit_volume_mal, 18039.0);
                units = extendedUnits;
            }
            return units;
        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_capacity;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_cm3;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_m3;
        }
    };

    /* ************************************* */
    /* * mass converter ********************* */
    /* ************************************* */
    final UnitConverter massType = new UnitConverter() {
        // Grams are the factor-1 unit, so every mass factor is grams per unit.
        @Override
        protected int getReferenceUnitId() {
            return R.string.converter_unit_g;
        }

        @Override
        protected Unit[] createUnits() {
            // Worked example: 1 kg to lb is 1 × 1000 / 453.59237 = 2.2046226…, rounded half up to
            // 2.204623.
            Unit[] units = new Unit[] {
                    new Unit(R.string.converter_unit_mg, 0.001),
                    Unit.createUnit(R.string.converter_unit_g),
                    new Unit(R.string.converter_unit_kg, 1000),
                    new Unit(R.string.converter_unit_lb, 453.59237),
                    new Unit(R.string.converter_unit_oz, 28.349523125),
                    new Unit(R.string.converter_unit_ton, 1000000),
                    new Unit(R.string.converter_unit_kton, 1000000000),
                    new Unit(R.string.converter_unit_gr, 0.064799)
            };

            // Appends four extra mass units after the eight base units when the static flag is
            // set, keeping the base positions fixed.
            if (extendedUnits) {
                Unit[] extendedUnits = new Unit[units.length + 4];
                for (int i = 0; i < units.length; i++) {
                    extendedUnits[i] = units[i];
                }
                // Each factor is in grams like the base list, so these units convert to and from
                // any base unit through the same factor ratio.
                extendedUnits[units.length] = new Unit(R.string.converter_unit_weight_don, 3.75);
                extendedUnits[units.length + 1] = new Unit(R.string.converter_unit_weight_nang, 37.5);
                extendedUnits[units.length + 2] = new Unit(R.string.converter_unit_weight_gun, 600);
                extendedUnits[units.length + 3] = new Unit(R.string.converter_unit_weight_kan, 3750);
                units = extendedUnits;
            }

            return units;
        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_mass;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_g;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_kg;
        }
    };

    /* ************************************* */
    /* * mileage converter ******************** */
    /* ************************************* */
    final UnitConverter mileageType = new UnitConverter() {
        @Override
        protected int getReferenceUnitId() {
            // Every mileage unit below has factor 1, so the factors carry no scale; the real
            // conversions live in the overridden convert methods.
            return R.string.converter_unit_l100km;
        }

        @Override
        protected Unit[] createUnits() {
            // Each unit converts to the other three with its own formula; a target not matched by
            // any branch, including the unit itself, falls back to Unit.convert, which with both
            // factors at 1 just rescales the value to six decimal places.
            return new Unit[] {
                    new Unit(R.string.converter_unit_l100km, 1) {
                        @Override
                        public BigDecimal convert(Unit target, String value) {

                            // Any zero value, such as "0" or "0.0", is caught here, before any
                            // division by the value. The result is 0 for every target, including
                            // the multiplying ones.
                            if (new BigDecimal(value).signum() == 0) {
                                return new BigDecimal("0");
                            } else if (target.getNameRes() == R.string.converter_unit_mpg) {
                                // The result is the constant divided by the value; for example 8
                                // l100km gives 282.4809363 / 8 = 35.3101170375, rounded half up to
                                // 35.310117.
                                return new BigDecimal("282.4809363").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
                            } else if (target.getNameRes() == R.string.converter_unit_mpg_us) {
                                return new BigDecimal("235.215").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
                            } else if (target.getNameRes() == R.string.converter_unit_kml) {
                                return new BigDecimal("100").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
                            } else {
                                // Example of the fallback: 7.5 converted to this same unit returns
                                // 7.500000.
                                return super.convert(target, value);
                            }
                        }
                    },
                    new Unit(R.string.converter_unit_mpg, 1) {

                        @Override
                        public BigDecimal convert(Unit target, String value) {

                            // Same zero guard as the first unit; without it the division to l100km
                            // would throw ArithmeticException for a zero value.
                            if (new BigDecimal(value).signum() == 0) {
                                return new BigDecimal("0");
                            } else if (target.getNameRes() == R.string.converter_unit_l100km) {
                                // The same constant is used in both directions, so converting this
                                // result back with the l100km unit returns close to the starting
                                // value.
                                return new BigDecimal("282.4809363").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
                            } else if (target.getNameRes() == R.string.converter_unit_kml) {
                                // Multiplication without a scale argument, so this result is not
                                // rounded and keeps the scale of the constant plus that of the
                                // input; 10 gives 3.54006189974530.
                                return new BigDecimal("0.35400618997453").multiply(new BigDecimal(value));
                            } else if (target.getNameRes() == R.string.converter_unit_mpg_us) {
                                // Multiplies first and divides last so that rounding to six places
                                // happens only once, at the end.
                                return new BigDecimal(value).multiply(new BigDecimal("235.215")).divide(new BigDecimal("282.4809363"), 6, BigDecimal.ROUND_HALF_UP);
                            } else {
                                return super.convert(target, value);
                            }
                        }
                    },
                    new Unit(R.string.converter_unit_mpg_us, 1) {
                        @Override
                        public BigDecimal convert(Unit target, String value) {

                            // Zero is returned before any division, so 0 maps to 0 for every
                            // target.
                            if (new BigDecimal(value).signum() == 0) {
                                return new BigDecimal("0");
                            } else if (target.getNameRes() == R.string.converter_unit_l100km) {
                                // Example: 10 gives 235.215 / 10 = 23.5215, returned as 23.521500.
                                return new BigDecimal("235.215").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
                            } else if (target.getNameRes() == R.string.converter_unit_kml) {
                                // Unrounded product like the other multiplying branches, so its
                                // scale follows the constant and the input.
                                return new BigDecimal("0.42514370749052").multiply(new BigDecimal(value));
                            } else if (target.getNameRes() == R.string.converter_unit_mpg) {
                                // Ratio of the two constants used elsewhere in this list,
                                // multiplied first and divided last with a single rounding to six
                                // places.
                                return new BigDecimal(value).multiply(new BigDecimal("282.4809363")).divide(new BigDecimal("235.215"), 6, BigDecimal.ROUND_HALF_UP);
                            } else {
                                return super.convert(target, value);
                            }
                        }
                    },
                    new Unit(R.string.converter_unit_kml, 1) {
                        @Override
                        public BigDecimal convert(Unit target, String value) {

                            // Zero guard again; for this unit the only division is the l100km
                            // branch.
                            if (new BigDecimal(value).signum() == 0) {
                                return new BigDecimal("0");
                            } else if (target.getNameRes() == R.string.converter_unit_l100km) {
                                // Example: 5 gives 100 / 5 = 20.000000, and the l100km unit's own
                                // kml branch returns the same value for 5, so the pair is
                                // symmetric.
                                return new BigDecimal("100").divide(new BigDecimal(value), 6, BigDecimal.ROUND_HALF_UP);
                            } else if (target.getNameRes() == R.string.converter_unit_mpg) {
                                // Unrounded product; for example 10 gives 28.248093630.
                                return new BigDecimal("2.824809363").multiply(new BigDecimal(value));
                            } else if (target.getNameRes() == R.string.converter_unit_mpg_us) {
                                return new BigDecimal("2.352145833").multiply(new BigDecimal(value));
                            } else {
                                return super.convert(target, value);
                            }
                        }
                    } };
        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_mileage;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_l100km;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_mpg;
        }
    };

    /* ************************************* */
    /* * pressure converter ****************** */
    /* ************************************* */
    final UnitConverter pressureType = new UnitConverter() {
        @Override
        protected int getReferenceUnitId() {
            // Bar is the factor-1 unit, so each pressure factor is bars per unit.
            return R.string.converter_unit_bar;
        }

        @Override
        protected Unit[] createUnits() {
            // Worked example: 100000 Pa to bar is 100000 × 1.0E-5 / 1 = 1.000000, and 1 atm to hPa
            // is 1.01325 / 0.001 = 1013.250000.
            return new Unit[] {
                    Unit.createUnit(R.string.converter_unit_bar),
                    new Unit(R.string.converter_unit_pa, 1e-05),
                    new Unit(R.string.converter_unit_hpa, 0.001),
                    new Unit(R.string.converter_unit_kpa, 0.01),
                    new Unit(R.string.converter_unit_mpa, 10.0),
                    new Unit(R.string.converter_unit_mws, 0.0980665),
                    new Unit(R.string.converter_unit_inws, 0.0024884),
                    new Unit(R.string.converter_unit_atm, 1.01325),
                    new Unit(R.string.converter_unit_dyne, 1e-06),
                    new Unit(R.string.converter_unit_mb, 0.001),
                    new Unit(R.string.converter_unit_kgf, 0.980665),
                    new Unit(R.string.converter_unit_psi, 0.068947),
                    new Unit(R.string.converter_unit_inchhg, 0.033864),
            };
        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_pressure;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_bar;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_pa;
        }
    };

    /* ************************************* */
    /* * temperature converter *************** */
    /* ************************************* */
    final UnitConverter temperatureType = new UnitConverter() {
        @Override
        protected int getReferenceUnitId() {
            return R.string.converter_unit_f;
        }

        @Override
        protected Unit[] createUnits() {
            // Every temperature unit has factor 1 and overrides convert, since these scales differ
            // by an offset as well as a ratio and a single factor cannot express that.
            return new Unit[] {
                    new Unit(R.string.converter_unit_f, 1) {
                        @Override
                        public BigDecimal convert(Unit target, String value) {

                            // The subtraction of 32 happens in double before the BigDecimal is
                            // built from its string form; worked example 212 gives 180.0 × 5 / 9 =
                            // 100.000000.
                            if (target.getNameRes() == R.string.converter_unit_c) {
                                return new BigDecimal(String.valueOf(Double.parseDouble(value) - 32))
                                        .multiply(new BigDecimal(String.valueOf(5)))
                                        .divide(new BigDecimal(String.valueOf(9)),
                                                6, BigDecimal.ROUND_HALF_UP);
                            } else if (target.getNameRes() == R.string.converter_unit_k) {
                                // Reuses the same six-place Celsius value and adds 273.15, so 212
                                // gives 373.150000.
                                return new BigDecimal(String.valueOf(Double.parseDouble(value) - 32))
                                        .multiply(new BigDecimal(String.valueOf(5)))
                                        .divide(new BigDecimal(String.valueOf(9)),
                                                6,
                                                BigDecimal.ROUND_HALF_UP)
                                        .add(new BigDecimal(String.valueOf(273.15)));
                            } else if (target.getNameRes() == R.string.converter_unit_rankin) {
                                // Goes through the Kelvin value and multiplies by 1.8 without
                                // rounding, so 212 gives 671.6700000.
                                return new BigDecimal(String.valueOf(Double.parseDouble(value) - 32))
                                        .multiply(new BigDecimal(String.valueOf(5)))
                                        .divide(new BigDecimal(String.valueOf(9)), 6, BigDecimal.ROUND_HALF_UP)
                                        .add(new BigDecimal(String.valueOf(273.15)))
                                        .multiply(new BigDecimal("1.8"));
                            } else {
                                // Reached when the target is this unit itself; with both factors
                                // at 1 the value comes back rescaled to six decimal places.
                                return super.convert(target, value);
                            }
                        }
                    },
                    new Unit(R.string.converter_unit_c, 1) {
                        @Override
                        public BigDecimal convert(Unit target, String value) {

                            // Multiplies by 9 and divides by 5 before adding 32, so only the
                            // division rounds; 100 gives 180.000000 + 32 = 212.000000.
                            if (target.getNameRes() == R.string.converter_unit_f) {
                                return new BigDecimal(value)
                                        .multiply(new BigDecimal(String.valueOf(9)))
                                        .divide(new BigDecimal(String.valueOf(5)),
                                                6,
                                                BigDecimal.ROUND_HALF_UP)
                                        .add(new BigDecimal(String.valueOf(32)));
                            }
                            else if (target.getNameRes() == R.string.converter_unit_k) {
                                // Pure addition with no rounding, so 25 gives 298.15 with the
                                // input's scale merged with that of 273.15.
                                return new BigDecimal(value).add(new BigDecimal(String.valueOf(273.15)));
                            } else if (target.getNameRes() == R.string.converter_unit_rankin) {
                                // Adds the offset first and then multiplies by 1.8 without
                                // rounding; 100 gives 373.15 × 1.8 = 671.670.
                                return new BigDecimal(value)
                                        .add(new BigDecimal(String.valueOf(273.15)))
                                        .multiply(new BigDecimal(String.valueOf("1.8")));
                            } else {
                                return super.convert(target, value);
                            }
                        }
                    },
                    new Unit(R.string.converter_unit_k, 1) {
                        @Override
                        public BigDecimal convert(Unit target, String value) {

                            if (target.getNameRes() == R.string.converter_unit_f) {
                                // The offset is subtracted in double before conversion, and
                                // nothing in this chain rounds, so the result keeps every digit of
                                // that double's string form.
                                return new BigDecimal(String.valueOf(Double.parseDouble(value) - 273.15)).multiply(new BigDecimal("1.8")).add(new BigDecimal(32));

                            } else if (target.getNameRes() == R.string.converter_unit_c) {
                                // Exact BigDecimal subtraction; 300 gives 26.85.
                                return new BigDecimal(value).subtract(new BigDecimal(String.valueOf(273.15)));

                            } else if (target.getNameRes() == R.string.converter_unit_rankin) {
                                // Kelvin and this scale share a zero point, so a plain
                                // multiplication by 1.8 is enough here.
                                return new BigDecimal(value).multiply(new BigDecimal("1.8"));
                            } else {
                                return super.convert(target, value);
                            }
                        }
                    },
                    new Unit(R.string.converter_unit_rankin, 1) {
                        @Override
                        public BigDecimal convert(Unit target, String value) {

                            // Worked trace: 671.67 divided by 1.8 is 373.150000, minus 273.15 is
                            // 100.000000, times 1.8 is 180.0000000, plus 32 gives 212.0000000.
                            if (target.getNameRes() == R.string.converter_unit_f) {
                                return new BigDecimal(value)
                                        .divide(new BigDecimal("1.8"), 6, BigDecimal.ROUND_HALF_UP)
                                        .subtract(new BigDecimal(String.valueOf(273.15)))
                                        .multiply(new BigDecimal("1.8"))
                                        .add(new BigDecimal(32));
                            } else if (target.getNameRes() == R.string.converter_unit_c) {
                                // Divides to six places first, then removes the offset; 671.67
                                // gives 100.000000.
                                return new BigDecimal(value)
                                        .divide(new BigDecimal("1.8"), 6, BigDecimal.ROUND_HALF_UP)
                                        .subtract(new BigDecimal(String.valueOf(273.15)));
                            } else if (target.getNameRes() == R.string.converter_unit_k) {
                                // Single division rounded to six places; 671.67 gives 373.150000.
                                return new BigDecimal(value).divide(new BigDecimal("1.8"), 6, BigDecimal.ROUND_HALF_UP);
                            } else {
                                return super.convert(target, value);
                            }
                        }
                    } };
        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_temperature;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_c;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_f;
        }
    };

    /* ************************************ */
    /* * velocity converter ***************** */
    /* ************************************ */
    final UnitConverter velocityType = new UnitConverter() {
        @Override
        protected int getReferenceUnitId() {
            // Kilometres per hour is the factor-1 unit, so each velocity factor is km/h per unit.
            return R.string.converter_unit_kmh;
        }

        @Override
        protected Unit[] createUnits() {
            // Worked example: 10 m/s to km/h is 10 × 3.6 / 1 = 36.000000, and 100 km/h to mph is
            // 100 / 1.609344 = 62.137119.
            return new Unit[] {
                    new Unit(R.string.converter_unit_ms, 3.6),
                    new Unit(R.string.converter_unit_mh, 0.001),
                    new Unit(R.string.converter_unit_kms, 3600),
                    Unit.createUnit(R.string.converter_unit_kmh),
                    new Unit(R.string.converter_unit_ins, 0.09143999992684),
                    new Unit(R.string.converter_unit_inh, 2.5399999e-05),
                    new Unit(R.string.converter_unit_fts, 1.09728),
                    new Unit(R.string.converter_unit_fth, 0.0003048),
                    new Unit(R.string.converter_unit_mps, 5793.6384),
                    new Unit(R.string.converter_unit_mph, 1.609344),
                    new Unit(R.string.converter_unit_kn, 1.852),
                    new Unit(R.string.converter_unit_mach, 1224.0),
            };
        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_velocity;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_kmh;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_mph;
        }
    };

    /* ************************************* */
    /* * windspeed converter ***************** */
    /* ************************************* */
    final UnitConverter windSpeedType = new UnitConverter() {
        // Overrides the formatted conversion so that every pair involving the bft unit is answered
        // by a new RangeTable, which returns the string directly; only pairs without that unit
        // reach the inherited method.
        @Override
        public String convertFormatted(int fromRid, int toRid, String value) {
            Double convertedValue;
            RangeTable table;
            // Parsed before any branch is chosen, so a non-numeric value throws
            // NumberFormatException even for pairs that would go to the inherited method.
            convertedValue = Double.parseDouble(value);
            // The third branch below also matches this pair, so removing this one would give the
            // same result through that branch.
            if (fromRid == R.string.converter_unit_kmh
                    && toRid == R.string.converter_unit_bft){
                table = new RangeTable();
                return (table.levelIndex(convertedValue));
            } else if(fromRid == R.string.converter_unit_bft){
                table = new RangeTable();
                return (table.rangeLabel(table.clampLevel(convertedValue)));
            } else if(toRid == R.string.converter_unit_bft){
                table = new RangeTable();
                return (table.levelIndex(convertedValue));
            }
            // Since every call with either id equal to the bft unit has already returned, the zero
            // factor of that unit never reaches this call.
            return super.convertFormatted(fromRid, toRid, value);
        }

        @Override
        protected int getReferenceUnitId() {
            return R.string.converter_unit_kmh;
        }

        @Override
        protected Unit[] createUnits() {
            // Only two units, so the sole pair the inherited conversion could handle is km/h to
            // itself.
            return new Unit[] {
                    Unit.createUnit(R.string.converter_unit_kmh),
                    new Unit(R.string.converter_unit_bft, 0),     // dummy unit type
            };
        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_windSpeed;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_kmh;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_bft;
        }
    };

    /* ************************************* */
    /* * dataSize converter ****************** */
    /* ************************************* */
    final UnitConverter dataSizeType = new UnitConverter() {
        @Override
        protected int getReferenceUnitId() {
            return R.string.converter_unit_bit;
        }

        @Override
        protected Unit[] createUnits() {
            // Bits are the factor-1 unit; the byte, kb and megabyte factors are exact int products
            // (1024 × 8 = 8192 and 128 × 65536 = 8388608), so 1 megabyte to kb gives 8388608 /
            // 8192 = 1024.000000.
            return new Unit[] {
                    Unit.createUnit(R.string.converter_unit_bit),
                    new Unit(R.string.converter_unit_byte, 8),
                    new Unit(R.string.converter_unit_kb, 1024 * 8),
                    new Unit(R.string.converter_unit_megabyte, 128 * 65536),
                    new Unit(R.string.converter_unit_gb, 8.5899E09),
                    new Unit(R.string.converter_unit_tb, 8.7961E12),
                    new Unit(R.string.converter_unit_pb, 9.0072E15),
                    new Unit(R.string.converter_unit_eb, 9.2234E18)
            };
        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_computer_data;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_megabyte;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_kb;
        }
    };

    /* ************************************ */
    /* * time converter ********************* */
    /* ************************************ */
    final UnitConverter timeType = new UnitConverter() {
        @Override
        protected int getReferenceUnitId() {
            return R.string.converter_unit_sec;
        }

        @Override
        protected Unit[] createUnits() {
            // Seconds are the factor-1 unit; the month factor equals 30 × 86400 and the year
            // factor 365 × 86400, so 1 year to days gives 31536000 / 86400 = 365.000000.
            return new Unit[] {
                    Unit.createUnit(R.string.converter_unit_sec),
                    new Unit(R.string.converter_unit_msec, 0.001),
                    new Unit(R.string.converter_unit_min, 60),
                    new Unit(R.string.converter_unit_hour, 3600),
                    new Unit(R.string.converter_unit_day, 86400),
                    new Unit(R.string.converter_unit_week, 604800),
                    new Unit(R.string.converter_unit_month, 2592000),
                    new Unit(R.string.converter_unit_year, 31536000)
            };
        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_time;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_min;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_hour;
        }
    };

    /* ******************************** */
    /* * power converter **************** */
    /* ******************************** */
    final UnitConverter powerType = new UnitConverter() {
        @Override
        protected int getReferenceUnitId() {
            // Watts are the factor-1 unit, so each power factor is watts per unit.
            return R.string.converter_unit_w;
        }

        @Override
        protected Unit[] createUnits() {
            // Worked example: 1 kW to W is 1000 / 1 = 1000.000000, and 1 kW to PS is 1000 /
            // 735.49875 = 1.359622.
            return new Unit[] {
                    Unit.createUnit(R.string.converter_unit_w),             // 와트(전력)
                    new Unit(R.string.converter_unit_ps, 735.49875),        // PS(전력)
                    new Unit(R.string.converter_unit_kw, 1000),             // kW(전력)
                    new Unit(R.string.converter_unit_mw, 1000000),          // MW(전력)
            };

        }

        @Override
        public int getDefaultIndex() {
            return R.string.converter_type_power;
        }

        @Override
        public int getLabelId() {
            return R.string.converter_unit_w;
        }

        @Override
        public int getHintId() {
            return R.string.converter_unit_ps;
        }
    };
}
