/*
 * Maps a linear animation fraction t, normally 0 to 1, to an eased fraction for the curve named by
 * an EaseConst. interpolate picks the curve with a switch and either computes it inline or hands
 * it to a private helper for the power, back, bounce and elastic families. The in-out variants run
 * the in curve on the first half of t and the out curve on the second. Back and elastic curves
 * pass outside 0 to 1 along the way.
 */
package com.calvalio.CTPM.animation;

import com.calvalio.CTPM.conts.EaseConst;

import lombok.NonNull;

class EaseCalculator {
    public static float interpolate(@NonNull EaseConst ease, float t) {
        switch (ease) {
            case QUAD_IN: return powerIn(t, 2) ;
            case QUAD_OUT: return powerOut(t, 2) ;
            case QUAD_IN_OUT: return powerInOut(t, 2) ;
            case CUBIC_IN: return powerIn(t, 3) ;
            case CUBIC_OUT: return powerOut(t, 3) ;
            case CUBIC_IN_OUT: return powerInOut(t, 3) ;
            case QUART_IN: return powerIn(t, 4) ;
            case QUART_OUT: return powerOut(t, 4) ;
            case QUART_IN_OUT: return powerInOut(t, 4) ;
            case QUINT_IN: return powerIn(t, 5) ;
            case QUINT_OUT: return powerOut(t, 5) ;
            case QUINT_IN_OUT: return powerInOut(t, 5) ;
            case SINE_IN: return toFloat(1 - Math.cos((t * Math.PI) / 2));
            case SINE_OUT: return toFloat(Math.sin((t * Math.PI) / 2));
            // SINE_IN_OUT gives 0 at t=0, 0.5 at t=0.5 and 1 at t=1.
            case SINE_IN_OUT: return toFloat(-0.5 * (Math.cos(Math.PI * t) - 1));
            // BACK_IN dips below zero before rising: at t=0.5 it returns 0.25 * (1.35 - 1.7) =
            // -0.0875, and at t=1 it returns 1.
            case BACK_IN: return toFloat(t * t * (2.7 * t - 1.7));
            case BACK_OUT: return backOut(t);
            case BACK_IN_OUT: return backInOut(t, 1.7f);
            case CIRC_IN: return toFloat(-(Math.sqrt(1 - t * t) - 1));
            // t is shifted by -1 inside the expression, so this is sqrt(1 - (t - 1)^2), giving 0
            // at t=0 and 1 at t=1.
            case CIRC_OUT: return toFloat(Math.sqrt(1 - (t = t - 1) * t));
            case CIRC_IN_OUT:
                 // t is doubled first. Below 1 the in half is scaled into 0 to 0.5; otherwise t is
                 // shifted by -2 and the out half is scaled into 0.5 to 1.
                 if ((t *= 2) < 1) {
                     return toFloat(-0.5 * (Math.sqrt(1 - t * t) - 1));
                 } else {
                     return toFloat(0.5 * (Math.sqrt(1 - (t -= 2) * t) + 1));
                 }

            case BOUNCE_IN: return bounceIn(t);
            case BOUNCE_OUT: return bounceOut(t);
            case BOUNCE_IN_OUT:
                 // The first half runs bounceIn on doubled t, halved; the second runs bounceOut on
                 // the rescaled t and lifts it into 0.5 to 1.
                 if (t < 0.5f) {
                     return bounceIn(t * 2) * 0.5f;
                 } else {
                     return bounceOut(t * 2 - 1) * 0.5f + 0.5f;
                 }

            case ELASTIC_IN: return elasticIn(t, 1.0, 0.3);
            case ELASTIC_OUT: return elasticOut(t, 1.0, 0.3);
            case ELASTIC_IN_OUT: return elasticInOut(t, 1.0, 0.45);
        }

        // Any constant not matched above falls through and returns t unchanged, a linear curve.
        return t;
    }

    // FUNCTION helpers

    // Power

    private static float powerIn(float t, double power)
    {
         return (float) (Math.pow(t, power));
    }

    private static float powerOut(float t, double power)
    {
         return (float) (1 - Math.pow(1 - t, power));
    }

    private static float powerInOut(float t, double power)
    {
         // Example with power 2: t=0.25 doubles to 0.5 and returns 0.125, while t=0.75 doubles to
         // 1.5 and returns 1 - 0.5 * 0.5^2 = 0.875.
         if ((t *= 2) < 1) {
              return (float) (0.5 * Math.pow(t, power));
         } else  {
              return (float) (1 - 0.5 * Math.abs(Math.pow((2 - t), power)));
         }
    }

    // Back

    // Back ease-out with an overshoot of 1.7.
    private static float backOut(float t)
    {
         // At t=0.5 the shifted t is -0.5, giving (-1.35 + 1.7) * 0.25 + 1 = 1.0875, an overshoot
         // past 1 before settling at 1 when t=1.
         t = t - 1;
         return (float) ((t * 2.7 + 1.7) * (t * t) + 1);
    }

    private static float backInOut(float t, float s) {
        // The overshoot is scaled by 1.525, so the 1.7 passed in becomes 2.5925.
        s = (float) (s * 1.525);
        if ((t *= 2) < (1)) {
            return (float) (0.5 * (t * t * ((s + 1) * t - s)));
        } else {
            return (float) (0.5 * ((t -= 2) * t * ((s + 1) * t + s) + 2));
        }
    }

    // Bounce

    private static float bounceIn(float t) {
         return toFloat(1 - bounceOut(1 - t));
    }

    private static float bounceOut(float t) {
         // 7.5625 is 2.75 squared, so the first arc reaches exactly 1 at t = 1/2.75. The later
         // arcs are narrower parabolas lifted to 0.75, 0.9375 and 0.984375, and the last reaches 1
         // at t=1.
         double s = 7.5625;
         if (t < (1 / 2.75)) {
              return toFloat(s * t * t);
         } else if (t < (2 / 2.75)) {
              return toFloat(s * (t = (float) (t - 1.5 / 2.75)) * t + 0.75);
         } else if (t < (2.5 / 2.75)) {
              return toFloat(s * (t = (float) (t - 2.25 / 2.75)) * t + 0.9375);
         } else {
              return toFloat(s * (t = (float) (t - 2.625 / 2.75)) * t + 0.984375);
         }
    }

    // Elastic

    private static float elasticIn(float t, double amplitude, double period) {
         double a = amplitude, p = period;
         // With amplitude 1, asin(1) is pi/2, so the phase shift s is period/4, which is 0.075 for
         // the 0.3 period used here.
         double s = p / (2 * Math.PI) * Math.asin(1 / a);

         // Endpoints return t itself so the curve starts and ends exactly at 0 and 1.
         if (t == 0 || t == 1) {
              return toFloat(t);
         }

         return toFloat(-(a * Math.pow(2, 10 * (t -= 1)) * Math.sin(2 * Math.PI * (t - s) / p)));
    }

    private static float elasticOut(float t, double amplitude, double period) {
         double a = amplitude, p = period;
         double s = p / (2 * Math.PI) * Math.asin(1 / a);

         if (t == 0 || t == 1) {
              return toFloat(t);
         }

         return toFloat(a * Math.pow(2, -10 * t) * Math.sin(2 * Math.PI * (t - s) / p) + 1);
    }

    private static float elasticInOut(float t, double amplitude, double period) {
         double a = amplitude, p = period;
         double s = p / (2 * Math.PI) * Math.asin(1 / a);

         // After doubling, t is shifted by -1 in both halves, so the oscillation is largest around
         // the midpoint and shrinks toward each end; the 0.45 period passed in makes the waves
         // wider.
         if ((t *= 2) < 1) {
              return toFloat(-0.5 * (a * Math.pow(2, 10 * (t -= 1)) * Math.sin(2 * Math.PI * (t - s) / p)));
         } else {
              return toFloat(a * Math.pow(2, -10 * (t -= 1)) * Math.sin(2 * Math.PI * (t - s) / p) * 0.5 + 1);
         }

    }

    // Casts a double to float.

    private static float toFloat(double t) {
        return (float) t;
    }
}
