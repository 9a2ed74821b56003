package com.alnoVo.GameSpeed;

import java.math.BigDecimal;

/**
 * Exact decimal arithmetic on the speed scale's floats, so that steps of 0.1 add up to the
 * values the panels show (0.1 + 0.2 is 0.3, not 0.3000000xx).
 */
public class Arith {

    public static float add(float a, float b) {
        return decimal(a).add(decimal(b)).floatValue();
    }

    public static float sub(float a, float b) {
        return decimal(a).subtract(decimal(b)).floatValue();
    }

    public static float mul(float a, float b) {
        return decimal(a).multiply(decimal(b)).floatValue();
    }

    private static BigDecimal decimal(float f) {
        return new BigDecimal(Float.toString(f));
    }
}
