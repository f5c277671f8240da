/*
 * Checks that SpringInterpolator maps an input fraction from 0 to 1 onto a spring curve that
 * starts near 0 and settles at 1. It is tested once with default parameters and once with four
 * explicit ones. The checks allow overshoot above 1 up to 1.2.
 */
package com.huawei.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpringInterpolatorTest {
    @Test
    public void defaultSpringRunsFromZeroToOne() {
        SpringInterpolator interpolator = new SpringInterpolator();
        assertEquals(0f, interpolator.getInterpolation(0f), 1e-3f);
        // The end value is checked with zero tolerance, so the curve must land exactly on 1 at
        // input 1.
        assertEquals(1f, interpolator.getInterpolation(1f), 0f);
        assertTrue(interpolator.getDuration() > 0);
        float half = interpolator.getInterpolation(0.5f);
        // At half the time the spring is already past the midpoint. The 1.2 upper bound leaves
        // room for an overshoot.
        assertTrue("value at 0.5 was " + half, half > 0.5f && half < 1.2f);
        float late = interpolator.getInterpolation(0.95f);
        // Near the end the curve is within 0.05 of its final value 1.
        assertEquals(1f, late, 0.05f);
    }

    @Test
    public void springToAnotherTargetIsScaledToOne() {
        // With these four parameters the curve is still scaled so it runs from 0 to 1, whatever
        // end value they set.
        SpringInterpolator interpolator = new SpringInterpolator(228f, 30f, 10f, 0f);
        assertEquals(0f, interpolator.getInterpolation(0f), 1e-3f);
        float quarter = interpolator.getInterpolation(0.25f);
        assertTrue("value at 0.25 was " + quarter, quarter > 0f && quarter < 1.2f);
        assertEquals(1f, interpolator.getInterpolation(0.99f), 0.05f);
    }
}
