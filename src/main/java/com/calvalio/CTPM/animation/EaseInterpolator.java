/*
 * Adapts EaseCalculator to Android's Interpolator interface, so a view animation can follow any
 * EaseConst curve passed to the constructor.
 */
package com.calvalio.CTPM.animation;

import android.view.animation.Interpolator;

import com.calvalio.CTPM.conts.EaseConst;

import lombok.NonNull;

/**
 * Android Interpolator implementation using EaseConst for selection.
 */
public class EaseInterpolator implements Interpolator {
    private final EaseConst ease;

    public EaseInterpolator(@NonNull EaseConst ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        return EaseCalculator.interpolate(ease, input);
    }
}
