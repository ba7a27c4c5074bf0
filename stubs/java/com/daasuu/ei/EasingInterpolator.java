// Stand-in for com.daasuu.ei.EasingInterpolator (not served here; ShineButton animates with it): an
// interpolator following one Ease curve.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case QUART_OUT:
                return 1f - (float) Math.pow(1f - input, 4);
            default:
                return input;
        }
    }
}
