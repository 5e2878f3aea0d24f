/*
 * Checks unit conversions against known factors, plus the Units choice helper and its rejection of
 * an unknown code.
 */
package com.meldenex.carwrapper.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SizeUnitTest {

    @Test
    public void knownLengthsAreaAndVolume() {
        // The last argument is the power. For example, 10 square feet times 0.09290304 is
        // 0.9290304 square metres, and one cubic metre is a million cubic centimetres.
        assertEquals(0.9290304, SizeUnit.FOOT.toMeter(10, 2), 1e-9);
        assertEquals(1.609344, SizeUnit.MILE.toKilometer(1), 1e-12);
        assertEquals(1_000_000, SizeUnit.METER.toCentimeter(1, 3), 1e-6);
        // convert turns 1 foot, the argument's unit, into the receiver's unit, inches, giving 12.
        assertEquals(12, SizeUnit.INCH.convert(1, SizeUnit.FOOT, 1), 1e-12);
    }

    @Test
    public void unitsChoiceAndAnUnknownCode() {
        assertEquals("mi", Units.IMPERIAL.getEither("km", "mi"));
        assertEquals("km", Units.METRIC.getEither("km", "mi"));
        assertThrows(IllegalArgumentException.class, () -> Units.fromCode(2));
    }
}
