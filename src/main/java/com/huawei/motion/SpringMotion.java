/*
 * Drives a value toward a target with a mass-spring-damper model. setTarget records the current
 * absolute position and velocity, stores the target in y0, and builds a Curve giving displacement
 * from that target over seconds since t0. createCurve picks the closed-form solution from the sign
 * of damping² − 4·mass·stiffness. Each curve computes a settle time into root when it is built.
 * The outer getters delegate to the current curve and read the SystemClock when given a negative
 * time. Curves are inner classes, so they read the outer mass, stiffness, damping and inherited
 * thresholds.
 */
package com.huawei.motion;

import android.os.SystemClock;

import java.math.BigDecimal;

public final class SpringMotion  extends DynamicModel {
    /**
     * Exactly 0.001; the quotient terminates, so BigDecimal.divide without a rounding mode does
     * not throw.
     */
    public static final float SECONDS_PER_MILLI = new BigDecimal("1").divide(new BigDecimal("1000")).floatValue();
    private float mass = 1.0F;
    private float stiffness = 800.0F;
    private float damping = 15.0F;
    /**
     * Null until setTarget, reset or restart builds one; while null, the getters return 0.
     */
    private Curve curve;

    /**
     * Holds displacement relative to the target, not absolute position. Subclasses must assign
     * their coefficients before calling computeSettleTime, because that method evaluates the
     * curve.
     */
    abstract class Curve {
        /**
         * Seventeen samples cover sixteen equal steps across [left, right], endpoints included.
         * findRoot fills them and bisect reads them, so bisect is only valid right after a fill
         * for the same interval.
         */
        private float[] samples;
        protected float position;
        protected float velocity;
        protected float acceleration;
        /**
         * Settle time in seconds: 0 when nothing was solved, −1 when iteration did not converge.
         */
        protected float root;

        protected abstract float positionAt(float t);

        protected abstract float velocityAt(float t);

        protected abstract float accelerationAt(float t);

        protected abstract float getPeakTime();

        protected abstract float getRoot();

        protected abstract void computeSettleTime();

        protected Curve() {
            this.position = 0.0F;
            this.velocity = 0.0F;
            this.acceleration = 0.0F;
            this.root = 0.0F;
            this.samples = new float[17];
        }

        /**
         * Newton's method on position. It looks for a time where |displacement| ≤ threshold,
         * starting from the guess x0, and stores the result in root.
         */
        protected final void solveRoot(float x0) {
            int i = 0;
            float f0;
            float f1;
            // A negative, infinite or NaN guess falls to the else branch and restarts from 0. For
            // example, an Overdamped curve with c1 = 0 gives log(0) = −∞ and so Tn = −∞.
            if (!(x0 < 0.0F) && !Float.isInfinite(x0) && !Float.isNaN(x0)) {
                // 位置已在阈值内时，先向 0 收缩初始估计
                int halvings = 0;
                // While the guess is already inside the band, halve it toward 0 so Newton starts
                // before the curve enters the band. For example, if the guess 0.4 is inside, 0.2
                // is inside and 0.1 is outside, iteration starts at 0.1.
                for (f0 = positionAt(x0); Math.abs(f0) < threshold - 0.0F; f0 = positionAt(x0)) {
                    halvings++;
                    if (!(halvings <= 999.0F)) {
                        break;
                    }
                    x0 = (x0 + 0.0F) / 2.0F;
                }
                // After 1000 halvings the guess is near 0 and is kept as the root.
                if (halvings > 999.0F) {
                    root = x0;
                    return;
                }
            } else {
                x0 = 0.0F;
            }
            f0 = positionAt(x0);
            f1 = velocityAt(x0);
            while (Math.abs(f0) > threshold - 0.0F) {
                i++;
                if (!(i <= 999.0F)) {
                    break;
                }
                // A step that goes negative or non-finite makes root 0. A run of 1000 steps
                // without reaching the band makes root the −1 sentinel.
                x0 = x0 - f0 / f1;
                if (x0 < 0.0F || Float.isNaN(x0) || Float.isInfinite(x0)) {
                    root = 0.0F;
                    return;
                }
                f0 = positionAt(x0);
                f1 = velocityAt(x0);
            }
            if (i > 999.0F) {
                root = -1.0F;
                return;
            }
            root = x0;
        }

        /**
         * Interpolates linearly rather than halving. Rising or falling is taken from the sign of
         * velocity at the interval midpoint. Dividing by 2 always terminates, so BigDecimal.divide
         * cannot throw here.
         */
        private float bisect(float y0, float left, float right) {
            int i;
            float delta = (right - left) / 16.0F;
            BigDecimal bde = new BigDecimal(right + left);
            boolean up = velocityAt(bde.divide(new
            BigDecimal("2")).floatValue()) > 0.0F;
            for (i = 1; i < 17; i++) {
                float sampleDiff = samples[i] - samples[i-1];
                // The first sample at or past y0 in the travel direction ends the search. A flat
                // segment returns its left edge.
                if ((up && samples[i] >= y0)) {
                    if (sampleDiff == 0.0F) {
                        return left + (i-1) * delta;
                    } else {
                        return left + (i-1 + (y0 - samples[i - 1]) / sampleDiff) * delta;
                    }
                } else if ((!up && samples[i] <= y0)) {
                    if (sampleDiff == 0.0F) {
                        return left + (i - 1) * delta;
                    } else {
                        // This is the same point as the rising formula. For example, with left 0,
                        // delta 0.1, y0 0.01, samples[2] 0.03 and samples[3] 0.005: 3 −
                        // (−0.005/−0.025) = 2.8, giving 0.28.
                        return left + (i - (samples[i] - y0) / sampleDiff) * delta;
                    }
                }
            }
            // Returns right when no sample crosses y0.
            return right;
        }

        /**
         * Returns a time within [left, right] near where the displacement enters the ±threshold
         * band, or −1 when refinement does not converge.
         */
        protected final float findRoot(float left, float right) {
            int i;float x;
            float y0;
            boolean found;
            float delta = (right - left) / 16.0F;
            for (i = 0; i < 17; i++) {
                samples[i] = positionAt(left + i * delta);
            }
            found = false;
            y0 = 0.0F;
            // The first pair whose product changes sign across +threshold or −threshold fixes y0.
            // When no pair crosses, left is returned unchanged.
            for (i = 1; i < 17; i++) {
                if ((samples[i - 1] - threshold) * (samples[i] - threshold) < 0.0F) {
                    found = true;
                    y0 = threshold;
                    break;
                }
                if ((samples[i - 1] + threshold) * (samples[i] + threshold) < 0.0F) {
                    found = true;
                    y0 = -threshold;
                    break;
                }
            }
            if (!found) {
                return left;
            }
            x = bisect(y0, left, right);
            // 在阈值内时继续缩小区间
            while (Math.abs(positionAt(x)) < threshold && !(right - x < 0.0625F)) {
                right = x;
                delta = (right - left) / 16.0F;
                for (int j = 0; j < 17; j++) {
                    samples[j] = positionAt(left + j * delta);
                }
                x = bisect(y0, left, right);
            }
            // Newton refinement toward zero displacement, stopping once |displacement| ≤
            // threshold. A zero slope stops it early and returns the current x. Reaching 999 steps
            // makes count 1000, so −1 is returned.
            float f0 = positionAt(x);
            float f1 = velocityAt(x);
            float count = 0.0F;
            while (Math.abs(f0) > threshold - 0.0F) {
                float next = 1.0F + count;
                if (!(count < 999.0F) || f1 == 0.0F) {
                    count = next;
                    break;
                }
                x -= f0 / f1;
                f0 = positionAt(x);
                f1 = velocityAt(x);
                count = next;
            }
            if (count <= 999.0F) {
                return x;
            }
            return -1.0F;
        }
    }

    /**
     * Reuses restart, so the curve restarts from the current position and velocity.
     */
    @Override
    public final DynamicModel solveFrom(float v) {
        return restart(v);
    }

    /**
     * Mass stays 1, stiffness is clamped to [1, 999] and damping to [1, 99]. No curve exists yet,
     * so positions read 0 until a target is set.
     */
    public SpringMotion(final float spring, final float damping, final float p0) {
        super.solveFrom(p0);
        mass = 1.0F;
        this.stiffness = Math.min(Math.max(1.0F,spring), 999.0F);
        this.damping = Math.min(Math.max(1.0F,damping), 99.0F);
        this.curve = null;
        x0 = 0;
        y0 = 0;
        v0 = 0;
        t0 = 0;
    }

    private Curve createCurve(final float x0, final float v0) {
        float damping = this.damping;
        float mass = this.mass;
        float spring = stiffness;
        // Discriminant of mass·r² + damping·r + stiffness = 0. With the defaults 15² − 4·1·800 =
        // −2975, so a spring starts underdamped. For example, stiffness 100 with damping 20 gives
        // 0, which is critical damping.
        float deltaRoot = damping * damping - 4.0F * mass * spring;
        if (deltaRoot == 0) {
            float ratioDR = -damping / (mass * 2);
            // Solves x(t) = (c1 + c2·t)·e^(βt) with β = −damping/(2·mass). At t = 0 this gives c1
            // = x0 and c2 = v0 − β·x0.
            return new CriticallyDamped(x0, v0 - ratioDR * x0, ratioDR);
        } else if (deltaRoot > 0) {
            float v1 = (float) ((-damping - Math.sqrt(damping * damping - 4.0F * mass * spring)) / (2.0F * mass));
            float v2 = (float) ((-damping + Math.sqrt(damping * damping - 4.0F * mass * spring)) / (2.0F * mass));
            // r1 < r2, and lambda1 is the e^(r2·t) coefficient fitted to x0 and v0. That is why
            // the arguments are passed in swapped order.
            float lambda1 = (v0 - v1 * x0) / (v2 - v1);
            float lambda2 = x0 - lambda1;
            return new Overdamped(lambda2, lambda1, v1, v2);
        } else {
            // Damped angular frequency. amp is the sine coefficient, chosen so the derivative at t
            // = 0 equals v0.
            float freq = (float) (Math.sqrt(4.0F * mass * spring - damping * damping) / (2.0F * mass));
            float amp = (v0 - (-damping / (mass * 2.0F)) * x0) / freq;
            return new Underdamped(x0, amp, freq, -damping / (2.0F * mass));
        }
    }

    @Override
    public final float positionAt(float seconds) {
        if (seconds < 0.0F) {
            // A negative time means "now": milliseconds elapsed since t0 are converted to seconds.
            seconds = (float) ((SystemClock.elapsedRealtime() - t0) / 1000.0);
        }
        // Adds the target because the curve stores only the offset from it.
        return curve != null ? y0 + curve.positionAt(seconds) : 0.0F;
    }

    @Override
    public final float velocityAt(float seconds) {
        if (seconds < 0.0F) {
            seconds = (float) ((SystemClock.elapsedRealtime() - t0) / 1000.0);
        }
        return curve != null ? curve.velocityAt(seconds) : 0.0F;
    }

    @Override
    public final float accelerationAt(float seconds) {
        if (seconds < 0.0F) {
            seconds = (float) ((SystemClock.elapsedRealtime() - t0) / 1000.0);
        }
        return curve != null ? curve.accelerationAt(seconds) : 0.0F;
    }

    public final SpringMotion setTarget(final float target, float velocity) {
        // The target and velocity are both clamped to ±99999.
        float y = Math.min(99999.0F, Math.max(-99999.0F, target));
        float _v0 = Math.min(99999.0F, Math.max(-99999.0F, velocity));
        long now = SystemClock.elapsedRealtime();
        // Nothing changes when the same target is requested with near-zero velocity.
        if (y == y0 && isWithin(_v0, 0.0F, threshold)) {
            return this;
        }
        float x0 = y0;
        if (curve != null) {
            // A near-zero requested velocity inherits the running curve's current velocity, so
            // retargeting mid-motion keeps momentum.
            if (isWithin(_v0, 0.0F, threshold)) {
                _v0 = curve.velocityAt((now - t0) / 1000.0F);
            }
            float vX = curve.positionAt((now - t0) / 1000.0F);
            if (isWithin(_v0, 0.0F, threshold)) {
                _v0 = 0.0F;
            }
            if (isWithin(vX, 0.0F, threshold)) {
                vX = 0.0F;
            }
            // Tiny offsets and velocities are snapped to 0 above. x0 is the absolute present
            // position; if it already sits at the new target and is at rest, no new curve is
            // built.
            x0 = vX + y0;
            if (isWithin(x0 - y, 0.0F, threshold) && isWithin(_v0, 0.0F, threshold)) {
                return this;
            }
        }
        y0 = y;
        this.x0 = x0;
        v0 = _v0;
        // The new curve starts from the offset to the new target, and t0 is stamped with the same
        // clock reading used for sampling.
        curve = createCurve(x0 - y0, _v0);
        t0 = now;
        return this;
    }

    @Override
    public final boolean isAtRest(float time) {
        float elapsed;
        if (time < 0.0F) {
            elapsed = (float) ((SystemClock.elapsedRealtime() - getStartTime()) / 1000.0);
        } else {
            elapsed = time;
        }
        // At rest means position within threshold of the target and velocity within threshold of
        // 0, both as open intervals.
        return isWithin(positionAt(elapsed), y0, threshold) && isWithin(velocityAt(elapsed), 0.0F, threshold);
    }

    public final SpringMotion reset() {
        float y0 = 0.0F;
        y0 = Math.min(y0, Math.max(y0, y0));
        t0 = SystemClock.elapsedRealtime();
        x0 = 0.0F;
        this.y0 = y0;
        v0 = 0.0F;
        // Settled never writes its cached fields, so they stay 0 from the Curve constructor.
        // Position reads as target 0 and velocity as 0.
        curve = new Settled();
        return this;
    }

    /**
     * Saves the spring parameters before super.solveFrom and re-clamps them after it, keeping them
     * within the constructor's ranges.
     */
    public final SpringMotion restart(final float velocity) {
        float oldMass = mass;
        float oldSpring = stiffness;
        float oldDamp = damping;
        super.solveFrom(velocity);
        mass = Math.min(Math.max(1.0F, oldMass), 1.0F);
        stiffness = Math.min(Math.max(1.0F, oldSpring), 999.0F);
        damping = Math.min(Math.max(1.0F, oldDamp), 99.0F);
        // Reads position and velocity from the old curve at the current clock; a null curve yields
        // 0. They must be read before curve is replaced.
        x0 = positionAt(-1);
        v0 = velocityAt(-1);
        curve = createCurve(x0 - y0, v0);
        t0 = SystemClock.elapsedRealtime();
        return this;
    }

    /**
     * 获取距离稳定锁需要的时间
     * @return 振荡后需要稳定所需的时间（ms）
     */
    @Override
    public final float getSettleTime() {
        // root is in seconds; the −1 sentinel is replaced by a 500 ms fallback.
        if (curve == null) {
            return 0.0F;
        }
        float root = curve.getRoot();
        if (Float.compare(root, -1.0F) == 0) {
            return 500.0F;
        }
        return (root * 1000.0F);
    }

    /**
     *获取弹性运动到达峰值时的位置
     */
    public final float getPeakTime() {
        // Each non-Settled curve returns the displacement at its turning point rather than a time;
        // Settled returns 0.
        if (curve != null) {
            return (curve.getPeakTime());
        } else {
            return 0.0F;
        }
    }

    /**
     * Bounds are strict, so an eps of 0 never matches.
     */
    private static boolean isWithin(float v0, float v1, float eps) {
        return v0 > v1 - eps && v0 < v1 + eps;
    }

    final class Settled extends  Curve {
        private Settled() {

        }

        /**
         * 获取位置（静止曲线不随时间变化）
         */
        @Override
        public final float positionAt(float time) {
            return position;
        }

        /**
         *获取速度（静止曲线不随时间变化）
         */
        @Override
        public final float velocityAt(float time) {
            return velocity;
        }

        /**
         *获取加速度（静止曲线不随时间变化）
         */
        @Override
        public final float accelerationAt(float time) {
            return acceleration;
        }

        /**
         * 稳定时间，静止曲线为0
         */
        @Override
        protected final float getRoot() {
            return 0.0F;
        }

        /**
         *静止曲线无需计算稳定时间
         */
        @Override
        protected final void computeSettleTime() {
        }

        /**
         *获取最大峰值
         */
        @Override
        protected final float getPeakTime() {
            return 0.0F;
        }
    }

    /**
     * Displacement is e^(alpha·t)·(c1·cos wt + c2·sin wt), with alpha negative.
     */
    final class Underdamped extends Curve {
        float c1;
        float c2;
        float w;
        float alpha;

        /**
         * 欠阻尼
         */
        Underdamped(float c1, float c2, float w, float alpha) {
            this.c1 = c1;
            this.c2 = c2;
            this.w = w;
            this.alpha = alpha;
            computeSettleTime();
        }

        /**
         *e^(alpha*t)*(c1*cos(w*t)+c2*sin(w*t))
         */
        @Override
        public final float positionAt(float t) {
            position = (float) Math.pow(Math.E, alpha * t) * (c1 * (float) Math.cos(w * t) + c2 * (float) Math.sin(w * t));
            return position;
        }

        /**
         *位置对时间的一阶导数
         */
        @Override
        public final float velocityAt(float t) {
            float k = (float) Math.pow(Math.E, alpha * t);
            float cosW = (float) Math.cos(w * t);
            float sinW = (float) Math.sin(w * t);
            velocity = (c2*w*cosW - w*c1*sinW)*k + alpha*k*(c2*sinW + c1*cosW);
            return velocity;
        }

        /**
         *位置对时间的二阶导数
         */
        @Override
        public final float accelerationAt(float t) {
            float k = (float) Math.pow(Math.E, alpha * t);
            float cosW = (float) Math.cos(w * t);
            float sinW = (float) Math.sin(w * t);
            // The second derivative: alpha²·k·A + 2·alpha·k·A′ − w²·k·A, where A is the bracket
            // and A′ its derivative without the exponential. The twice-added term supplies the
            // factor 2.
            acceleration = alpha*k*(c2*w*cosW - c1*w*sinW)
                    + (-c2*w*w*sinW - c1*w*w*cosW)*k
                    + alpha*alpha*k*(c2*sinW + c1*cosW)
                    + alpha*k*(c2*w*cosW - c1*w*sinW);
            return acceleration;
        }

        /**
         *计算弹性距离稳定所需的时间
         */
        @Override
        protected final void computeSettleTime() {
            float zeta = (float) Math.sqrt(
                    damping * damping / (4.0F*mass*stiffness));
            float omegaZero = (float) Math.sqrt(stiffness / mass);
            float omega = (float) Math.sqrt(1.0F-zeta*zeta) * omegaZero;
            // 6.2831855 is 2π, so period is the half-cycle π/omega, the spacing between successive
            // zero crossings.
            float period = 6.2831855F / omega / 2.0F;
            // atan(c2/c1) is NaN only when c1 and c2 are both 0, meaning zero offset and velocity,
            // so the curve needs no settle time.
            float Rn = (float) Math.atan(c2 / c1);
            if (Float.isNaN(Rn)) {
                root = 0.0F;
                return;
            }
            // Tn is a zero crossing of the bracket. Adding Rnp1 = atan(omega/(zeta·omegaZero))
            // moves Tnp1 to a zero of velocity, a turning point.
            float Tn = ((float) Math.acos(0.0) + Rn)%(float)Math.PI / w;
            float initialK = velocityAt(Tn);
            float Rnp1 = (float) Math.atan(omega / (zeta * omegaZero));
            float Tnp1 = ((float) Math.acos(0.0) + Rnp1 + Rn)%(float)Math.PI / omega;
            float Tnm1 = 0.0F;
            int iterations = 0;
            // The curve's speed at each zero crossing shrinks by e^(alpha·period) per half-cycle.
            // Marching whole half-cycles finds the first crossing slow enough, giving up after 999
            // steps.
            while (Math.abs(initialK) > velocityThreshold - 0.0F
                    && iterations++ < 999.0F) {
                Tn += period;
                initialK = velocityAt(Tn);
                Tnm1 += period;
                Tnp1 += period;
            }
            if (iterations >= 999.0F) {
                root = -1.0F;
                return;
            }
            // The relative order of the turning point and the crossing decides whether findRoot
            // scans the half-cycle after the turning point or before it. Any other order records
            // −1.
            if ((Tnm1 <= Tnp1 && Tnp1 < Tn) || Tnm1 == Tn) {
                root = findRoot(Tnp1, Tnp1+period);
            } else if (Tnm1 < Tn && Tn < Tnp1) {
                root = findRoot(Math.max(0.0F, Tnp1-period), Tnp1);
            } else {
                root = -1.0F;
            }
        }

        @Override
        protected final float getRoot() {
            return root;
        }

        /**
         *计算到达峰值时的位置
         */
        @Override
        protected final float getPeakTime() {
            // Zero parameters or an all-zero curve give 0 before the divisions below.
            if (damping == 0.0F || mass == 0.0F
                    || stiffness == 0.0F || (c1 == 0.0F && c2 == 0.0F)) {
                return 0.0F;
            }
            float zeta = (float) Math.sqrt(
                    damping * damping / (4.0F*mass*stiffness));
            float omegaZero = (float) Math.sqrt(stiffness / mass);
            float omega = (float) (omegaZero * Math.sqrt(1.0F-zeta*zeta));
            float Rn = (float) Math.atan(c2 / c1);
            float Rnp1 = (float) Math.atan(omega / (zeta * omegaZero));
            if (omega == 0.0F) {
                return 0.0F;
            }
            return positionAt((float) ((Math.acos(0.0) + Rnp1 + Rn) %
                    Math.PI / omega));
        }
    }

    /**
     * Displacement is c1·e^(r1·t) + c2·e^(r2·t) with r1 < r2 < 0, so there is no oscillation.
     */
    final class Overdamped extends Curve{
        float c1;
        float c2;
        float r1;
        float r2;

        Overdamped(float c1, float c2, float r1, float r2) {
            this.c1 = c1;
            this.c2 = c2;
            this.r1 = r1;
            this.r2 = r2;
            computeSettleTime();
        }

        @Override
        public final float positionAt(float t) {
            position = c1*(float)Math.pow(Math.E, r1*t) +
                    c2*(float)Math.pow(Math.E, r2*t);
            return position;
        }

        @Override
        public final float velocityAt(float t) {
            velocity = c1*r1*(float)Math.pow(Math.E, r1*t) +
                    c2*r2*(float)Math.pow(Math.E, r2*t);
            return velocity;
        }

        @Override
        public final float accelerationAt(float t) {
            acceleration = c1*r1*r1*(float)Math.pow(Math.E, r1*t) +
                    c2*r2*r2*(float)Math.pow(Math.E, r2*t);
            return acceleration;
        }

        @Override
        protected final void computeSettleTime() {
            // Nearly equal roots leave root at 0.
            if (Math.abs(r1 - r2) < 1.0e-6f) {
                return;
            }
            float p1 = (float) Math.log(Math.abs(c1*r1*r1));
            float p2 = (float) Math.log(Math.abs(-c2*r2*r2));
            // The time where the two acceleration terms are equal in magnitude: ln|c1·r1²| + r1·t
            // = ln|c2·r2²| + r2·t. It seeds solveRoot.
            float Tn = (p1-p2) / (r2-r1);
            solveRoot(Tn);
        }

        @Override
        protected final float getRoot() {
            return root;
        }

        @Override
        protected final float getPeakTime() {
            if (Math.abs(r1 - r2) < 1.0e-6f) {
                return 0.0F;
            }
            // Same balance on the velocity terms gives the turning-point time; a negative or
            // infinite result falls back to t = 0.
            float p1 = (float) Math.log(Math.abs(c1*r1));
            float p2 = (float) Math.log(Math.abs(-c2*r2));
            float Tn = (p1-p2) / (r2-r1);

            if (Tn < 0.0F || Float.isInfinite(Tn)) {
                Tn = 0.0F;
            }
            return positionAt(Tn);
        }
    }

    /**
     * Displacement is (c1 + c2·t)·e^(beta·t), from the repeated root beta.
     */
    final class CriticallyDamped extends Curve {
        float c1;
        float c2;
        float beta;

        CriticallyDamped(float c1, float c2, float beta) {
            this.c1 = c1;
            this.c2 = c2;
            this.beta = beta;
            computeSettleTime();
        }

        @Override
        public final float positionAt(float t) {
            position = (float) ((c1+c2*t) * Math.pow(Math.E, beta*t));

            return position;
        }

        @Override
        public final float velocityAt(float t) {
            float k = (float) Math.pow(Math.E, beta * t);
            velocity = (c1+c2*t)*beta*k+c2*k;
            return velocity;
        }

        @Override
        public final float accelerationAt(float t) {
            float k = (float) Math.pow(Math.E, beta * t);
            acceleration = beta*beta*(c1+t*c2)*k+c2*2.0F*beta*k;
            return acceleration;
        }

        @Override
        protected final void computeSettleTime() {
            // With c2 = 0 the curve is a pure exponential, and root stays 0.
            if (c2 != 0.0F && beta != 0.0F) {
                // Acceleration is zero where beta·(c1 + c2·t) + 2·c2 = 0. That inflection time
                // seeds solveRoot.
                float Tn = -(2.0F * c2 / beta + c1) / c2;
                solveRoot(Tn);
            }
        }

        @Override
        protected final float getRoot() {
            return root;
        }

        @Override
        protected final float getPeakTime() {
            if (c2 != 0.0F && beta != 0.0F) {
                // Velocity is zero where beta·(c1 + c2·t) + c2 = 0. Negative or infinite times are
                // replaced by 0 before the position is evaluated.
                float Tn = -(c2 / beta + c1) / c2;
                if (Tn < 0.0F || Float.isInfinite(Tn)) {
                    Tn = 0.0F;
                }

                return positionAt(Tn);
            } else {
                return 0.0F;
            }
        }
    }
}
