/*
 * Converts lengths, and areas or volumes of those lengths, between seven metric and imperial
 * units. Each constant implements one to* method per unit, giving a value in that unit from a
 * value in itself, and convert on the target unit delegates to the source unit's matching to*
 * method. Every factor is raised to the power argument, so one table covers length, area and
 * volume. getUnitString supplies the short label shown for each unit.
 */
package com.meldenex.carwrapper.android.utils;

public enum SizeUnit {
    /**
     * Divides by how many millimetres make one target unit, raised to power; toInch(254, 1) = 254
     * / 25.4 = 10.
     */
    MILLIMETER {
        @Override
        public double convert(double value, SizeUnit from, int power) {
            // The receiver is the target: MILLIMETER.convert(3, INCH) calls INCH.toMillimeter(3,
            // 1) = 3 × 25.4 = 76.2.
            return from.toMillimeter(value, power);
        }

        @Override
        public double toMillimeter(double value, int power) {
            return value;
        }

        @Override
        public double toCentimeter(double value, int power) {
            return value / Math.pow(10, power);
        }

        @Override
        public double toInch(double value, int power) {
            return value / Math.pow(25.4, power);
        }

        @Override
        public double toFoot(double value, int power) {
            return value / Math.pow(304.8, power);
        }

        @Override
        public double toMeter(double value, int power) {
            return value / Math.pow(1000, power);
        }

        @Override
        public double toKilometer(double value, int power) {
            return value / Math.pow(1E06, power);
        }

        @Override
        public double toMile(double value, int power) {
            return value / Math.pow(1.609344E06, power);
        }
    },
    /**
     * With power 2 factors act on areas: toMillimeter(5, 2) = 5 × 10² = 500 square millimetres.
     */
    CENTIMETER {
        @Override
        public double convert(double value, SizeUnit from, int power) {
            return from.toCentimeter(value, power);
        }

        @Override
        public double toMillimeter(double value, int power) {
            return value * Math.pow(10, power);
        }

        @Override
        public double toCentimeter(double value, int power) {
            return value;
        }

        @Override
        public double toInch(double value, int power) {
            return value / Math.pow(2.54, power);
        }

        @Override
        public double toFoot(double value, int power) {
            return value / Math.pow(30.48, power);
        }

        @Override
        public double toMeter(double value, int power) {
            return value / Math.pow(100, power);
        }

        @Override
        public double toKilometer(double value, int power) {
            return value / Math.pow(100000.0, power);
        }

        @Override
        public double toMile(double value, int power) {
            // One mile is 160934.4 cm, so toMile(160934.4, 1) = 1.
            return value / Math.pow(160934.4, power);
        }
    },
    /**
     * Mixes multiplying (millimetre to kilometre) and dividing (foot, mile) by the size relation;
     * toMeter(10, 1) = 10 × 0.0254 = 0.254.
     */
    INCH {
        @Override
        public double convert(double value, SizeUnit from, int power) {
            return from.toInch(value, power);
        }

        @Override
        public double toMillimeter(double value, int power) {
            return value * Math.pow(25.4, power);
        }

        @Override
        public double toCentimeter(double value, int power) {
            return value * Math.pow(2.54, power);
        }

        @Override
        public double toInch(double value, int power) {
            return value;
        }

        @Override
        public double toFoot(double value, int power) {
            // Twelve inches per foot: toFoot(24, 1) = 2.
            return value / Math.pow(12, power);
        }

        @Override
        public double toMeter(double value, int power) {
            return value * Math.pow(0.0254, power);
        }

        @Override
        public double toKilometer(double value, int power) {
            return value * Math.pow(2.54e-05, power);
        }

        @Override
        public double toMile(double value, int power) {
            return value / Math.pow(63360.0, power);
        }
    },
    /**
     * toMile(5280, 1) = 1, and toMeter(10, 1) = 3.048.
     */
    FOOT {
        @Override
        public double convert(double value, SizeUnit from, int power) {
            return from.toFoot(value, power);
        }

        @Override
        public double toMillimeter(double value, int power) {
            return value * Math.pow(304.8, power);
        }

        @Override
        public double toCentimeter(double value, int power) {
            return value * Math.pow(30.48, power);
        }

        @Override
        public double toInch(double value, int power) {
            return value * Math.pow(12, power);
        }

        @Override
        public double toFoot(double value, int power) {
            return value;
        }

        @Override
        public double toMeter(double value, int power) {
            return value * Math.pow(0.3048, power);
        }

        @Override
        public double toKilometer(double value, int power) {
            return value * Math.pow(0.0003048, power);
        }

        @Override
        public double toMile(double value, int power) {
            return value / Math.pow(5280, power);
        }
    },
    /**
     * Divides by the metre size of imperial units; toInch(1, 1) = 1 / 0.0254 ≈ 39.37.
     */
    METER {
        @Override
        public double convert(double value, SizeUnit from, int power) {
            return from.toMeter(value, power);
        }

        @Override
        public double toMillimeter(double value, int power) {
            return value * Math.pow(1000, power);
        }

        @Override
        public double toCentimeter(double value, int power) {
            return value * Math.pow(100, power);
        }

        @Override
        public double toInch(double value, int power) {
            return value / Math.pow(0.0254, power);
        }

        @Override
        public double toFoot(double value, int power) {
            return value / Math.pow(0.3048, power);
        }

        @Override
        public double toMeter(double value, int power) {
            return value;
        }

        @Override
        public double toKilometer(double value, int power) {
            return value / Math.pow(1000, power);
        }

        @Override
        public double toMile(double value, int power) {
            return value / Math.pow(1609.344, power);
        }
    },
    /**
     * toMile(1.609344, 1) = 1; with power 2, toMeter(1, 2) = 1,000,000 square metres.
     */
    KILOMETER {
        @Override
        public double convert(double value, SizeUnit from, int power) {
            return from.toKilometer(value, power);
        }

        @Override
        public double toMillimeter(double value, int power) {
            return value * Math.pow(1E06, power);
        }

        @Override
        public double toCentimeter(double value, int power) {
            return value * Math.pow(100000.0, power);
        }

        @Override
        public double toInch(double value, int power) {
            return value / Math.pow(2.54e-05, power);
        }

        @Override
        public double toFoot(double value, int power) {
            return value / Math.pow(0.0003048, power);
        }

        @Override
        public double toMeter(double value, int power) {
            return value * Math.pow(1000, power);
        }

        @Override
        public double toKilometer(double value, int power) {
            return value;
        }

        @Override
        public double toMile(double value, int power) {
            return value / Math.pow(1.609344, power);
        }
    },
    /**
     * Multiplies by one mile's size in each unit; toFoot(0.5, 1) = 2640.
     */
    MILE {
        @Override
        public double convert(double value, SizeUnit from, int power) {
            return from.toMile(value, power);
        }

        @Override
        public double toMillimeter(double value, int power) {
            return value * Math.pow(1.609344E06, power);
        }

        @Override
        public double toCentimeter(double value, int power) {
            return value * Math.pow(160934.4, power);
        }

        @Override
        public double toInch(double value, int power) {
            return value * Math.pow(63360.0, power);
        }

        @Override
        public double toFoot(double value, int power) {
            return value * Math.pow(5280, power);
        }

        @Override
        public double toMeter(double value, int power) {
            return value * Math.pow(1609.344, power);
        }

        @Override
        public double toKilometer(double value, int power) {
            return value * Math.pow(1.609344, power);
        }

        @Override
        public double toMile(double value, int power) {
            return value;
        }
    };

    /**
     * The one-argument overloads fix power at 1, for plain lengths.
     */
    public double toMillimeter(double value) {
        return toMillimeter(value, 1);
    }

    public double toCentimeter(double value) {
        return toCentimeter(value, 1);
    }

    public double toInch(double value) {
        return toInch(value, 1);
    }

    public double toFoot(double value) {
        return toFoot(value, 1);
    }

    public double toMeter(double value) {
        return toMeter(value, 1);
    }

    public double toKilometer(double value) {
        return toKilometer(value, 1);
    }

    public double toMile(double value) {
        return toMile(value, 1);
    }

    /**
     * Length form of convert; METER.convert(2, FOOT) = 2 × 0.3048 = 0.6096.
     */
    public double convert(double value, SizeUnit from) {
        return convert(value, from, 1);
    }

    /**
     * Power is the exponent of the unit, applied through Math.pow to the factor only: 2 for area,
     * 3 for volume, so METER.convert(1, FOOT, 2) = 0.3048² = 0.09290304; power 0 returns the value
     * unchanged.
     */
    public abstract double convert(double fromSize, SizeUnit from, int power);

    public abstract double toMillimeter(double value, int power);

    public abstract double toCentimeter(double value, int power);

    public abstract double toInch(double value, int power);

    public abstract double toFoot(double value, int power);

    public abstract double toMeter(double value, int power);

    public abstract double toKilometer(double value, int power);

    public abstract double toMile(double value, int power);

    /**
     * Labels are returned as written, including the capitalised Km and Mi.
     */
    public String getUnitString() {
        switch (this) {
            case MILLIMETER:
                return "mm";
            case CENTIMETER:
                return "cm";
            case INCH:
                return "in";
            case FOOT:
                return "ft";
            case METER:
                return "m";
            case KILOMETER:
                return "Km";
            case MILE:
                return "Mi";
        }
        // Reached only by a constant with no case above; each of the seven now has one.
        throw new RuntimeException("Unsupported size unit: " + this);
    }
}
