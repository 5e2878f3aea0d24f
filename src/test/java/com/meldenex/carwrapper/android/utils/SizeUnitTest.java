package com.meldenex.carwrapper.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SizeUnitTest {

    @Test
    public void knownLengthsAreaAndVolume() {
        assertEquals(0.9290304, SizeUnit.FOOT.toMeter(10, 2), 1e-9);
        assertEquals(1.609344, SizeUnit.MILE.toKilometer(1), 1e-12);
        assertEquals(1_000_000, SizeUnit.METER.toCentimeter(1, 3), 1e-6);
        assertEquals(12, SizeUnit.INCH.convert(1, SizeUnit.FOOT, 1), 1e-12);
    }

    @Test
    public void everyPairConvertsThereAndBack() {
        for (SizeUnit from : SizeUnit.values()) {
            for (SizeUnit to : SizeUnit.values()) {
                for (int power = 1; power <= 3; power++) {
                    double there = to.convert(7.5, from, power);
                    assertEquals(from + "->" + to + "^" + power, 7.5, from.convert(there, to, power), 1e-9);
                }
            }
        }
    }

    @Test
    public void unitsCodesAndChoice() {
        for (Units units : Units.values()) {
            assertEquals(units, Units.fromCode(units.getCode()));
        }
        assertEquals("mi", Units.IMPERIAL.getEither("km", "mi"));
        assertEquals("km", Units.METRIC.getEither("km", "mi"));
        assertThrows(IllegalArgumentException.class, () -> Units.fromCode(2));
    }
}
