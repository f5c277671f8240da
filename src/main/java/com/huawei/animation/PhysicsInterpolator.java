/*
 * Adapts a DynamicModel to Android's Interpolator: the model installed through setModel maps
 * animation progress to a position, and getInterpolation scales that position by the distance
 * between the model's current and target positions. Subclasses build and install the model in
 * their constructors, so setModel must run before any interpolation or duration call, or model is
 * still null. The self-referencing type parameter T lets setModel return the concrete subclass for
 * chaining.
 */
package com.huawei.animation;

import android.view.animation.Interpolator;

import com.huawei.motion.AnimationSettings;
import com.huawei.motion.DynamicModel;
import com.huawei.motion.FloatValueHolder;

import java.math.BigDecimal;

public abstract class PhysicsInterpolator<T extends PhysicsInterpolator<T>> implements Interpolator {
    /**
     * Each threshold is one divided by a divisor, computed through BigDecimal and then narrowed to
     * float; for example, 1/256 gives 0.00390625.
     */
    public static final float VALUE_THRESHOLD_LARGE = new BigDecimal(1.0).divide(new BigDecimal("10")).floatValue();
    public static final float VALUE_THRESHOLD_MEDIUM = new BigDecimal(1.0).divide(new BigDecimal("256")).floatValue();
    public static final float VALUE_THRESHOLD_SMALL = new BigDecimal(1.0).divide(new BigDecimal("500")).floatValue();
    public static final float VALUE_THRESHOLD_TINY = new BigDecimal(1.0).divide(new BigDecimal("1000")).floatValue();
    float maxValue = Float.MAX_VALUE;
    float minValue = -Float.MAX_VALUE;
    final FloatValueHolder valueHolder;
    private ValueListener listener;
    private float minVisibleChange;
    private long duration = 300;
    private DynamicModel model = null;

    PhysicsInterpolator(AnimationSettings animationSettings) {
        valueHolder = new FloatValueHolder("FloatValueHolder") {
        };
        minVisibleChange = VALUE_THRESHOLD_TINY;
    }

    public final T setModel(DynamicModel dynamicModel) {
        model = dynamicModel;
        return (T)this;
    }

    public final <T extends DynamicModel> T getModel() {
        return (T)model;
    }

    /**
     * With minVisibleChange at VALUE_THRESHOLD_TINY (0.001), this returns 0.00075.
     */
    final float getSettleThreshold() {
        return minVisibleChange * 0.75f;
    }

    @Override
    public float getInterpolation(float input) {
        // The 0..1 progress is multiplied by the settle time and divided by 1000, so a settle time
        // of 500 at input 0.5 samples the model at 0.25.
        float time = (input * model.getSettleTime()) / 1000;
        float value = model.positionAt(time);
        if (listener != null) {
            model.velocityAt(time);
            model.accelerationAt(time);
        }
        // Equal current and target positions give a distance of zero, so 0 is returned instead of
        // dividing; otherwise a position of 0.3 over a distance of 0.6 gives 0.5.
        return getDistanceToTarget() == 0 ? 0 : value / getDistanceToTarget();
    }

    private float getDistanceToTarget() {
        return Math.abs(model.getCurrentPosition() - model.getTargetPosition());
    }

    public final float getDuration() {
        return model.getSettleTime();
    }

    public interface ValueListener {

    }
}
