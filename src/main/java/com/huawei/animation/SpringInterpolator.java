/*
 * Spring-driven Interpolator: each constructor builds a SpringMotion, resets it, gives it a target
 * and start velocity, and installs it as the model. getInterpolation then samples that spring at
 * the progress scaled by the spring's settle time. The no-argument form uses stiffness 800,
 * damping 15 and the base class settle threshold, heading to target 1 from velocity 0. An input of
 * exactly 1 returns 1, so the animation ends on its final value.
 */
package com.huawei.animation;

import android.util.Log;

import com.huawei.motion.AnimationSettings;
import com.huawei.motion.SpringMotion;

public final class SpringInterpolator extends PhysicsInterpolator<SpringInterpolator> {
    public SpringInterpolator() {
        this(new AnimationSettings());
    }

    public SpringInterpolator(float stiffness, float damping, float target, float velocity) {
        this(new AnimationSettings(), stiffness, damping, target, velocity);
    }

    private SpringInterpolator(AnimationSettings settings) {
        super(settings);
        // getSettleThreshold can be used here because super(settings) has already set
        // minVisibleChange.
        SpringMotion springMotion = new SpringMotion(800, 15, getSettleThreshold());
        springMotion.restart(Math.abs(1.0f) * SpringMotion.SECONDS_PER_MILLI);
        springMotion.reset();
        springMotion.setTarget(1.0f, 0.0f);
        setModel(springMotion);
    }

    private SpringInterpolator(AnimationSettings settings, float stiffness, float damping, float target, float velocity) {
        super(settings);
        // This form passes a fixed 0.0015 threshold rather than the base class settle threshold.
        SpringMotion springMotion = new SpringMotion(stiffness, damping, 0.0015f);
        springMotion.reset();
        springMotion.setTarget(target, velocity);
        setModel(springMotion);
    }

    @Override
    public final float getInterpolation(float input) {
        super.getInterpolation(input);
        if (Float.compare(input, 1.0f) == 0) {
            return 1.0f;
        }
        float duration = getDuration();
        // Uses the same time scale as the base class: progress times settle time, divided by 1000.
        float currentPosition = (input * duration) / 1000.0f;
        float value = getModel().positionAt(currentPosition);
        // The rest check only produces a log entry; it does not change the returned value.
        if (getModel().isAtRest(currentPosition)) {
            StringBuilder stringBuilder = new StringBuilder("done at");
            stringBuilder.append(currentPosition);
            Log.i("SpringInterpolator", stringBuilder.toString());
        }
        // This is the signed offset from current to target position. It is the divisor below.
        float targetPosition = getModel().getTargetPosition() - getModel().getCurrentPosition();
        float divisor = targetPosition + (getModel() instanceof SpringMotion ? Math.abs(((SpringMotion) getModel()).getPeakTime()) : 0.0f);
        // When the offset is under 1e-5 in magnitude the inner conditional yields a non-null boxed
        // 1, which selects (value + divisor) / divisor, with the spring's absolute peak time added
        // in; otherwise the position is divided by the signed offset, so value 0.5 with offset 1
        // gives 0.5.
        return (Math.abs(targetPosition) < 1.0E-5f ? 1 : null) != null ? (value + divisor) / divisor : value / targetPosition;
    }
}
