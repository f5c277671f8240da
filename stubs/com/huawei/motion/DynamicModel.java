// Stand-in for the vendor motion library's DynamicModel (not on Maven Central): the base of a
// physical model that gives position, velocity and acceleration at a time after its start.
package com.huawei.motion;

public abstract class DynamicModel {
    /** Start position, target position and start velocity. */
    protected float x0;
    protected float y0;
    protected float v0;
    /** Position and velocity differences below which the model counts as at rest. */
    protected float threshold;
    protected float velocityThreshold;
    /** Start time, SystemClock.elapsedRealtime() in ms. */
    protected long t0;

    /**
     * Sets the value threshold; the velocity threshold follows it with the usual factor 62.5.
     */
    public DynamicModel solveFrom(float valueThreshold) {
        threshold = valueThreshold;
        velocityThreshold = valueThreshold * 62.5f;
        return this;
    }

    public long getStartTime() {
        return t0;
    }

    public float getCurrentPosition() {
        return x0;
    }

    public float getTargetPosition() {
        return y0;
    }

    public abstract float positionAt(float seconds);

    public abstract float velocityAt(float seconds);

    public abstract float accelerationAt(float seconds);

    public abstract boolean isAtRest(float seconds);

    /** Time in ms until the model is at rest. */
    public abstract float getSettleTime();
}
