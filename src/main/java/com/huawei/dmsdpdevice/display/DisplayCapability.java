/*
 * Plain data holder for a display's name, density, width and height, with a readable toString for
 * logging.
 */
package com.huawei.dmsdpdevice.display;

import java.math.BigDecimal;

public final class DisplayCapability {
    /**
     * name
     */
    public String name = "display1";

    /**
     * density
     */
    public float density = 160;

    /**
     * width
     */
    public int width;

    /**
     * height
     */
    public int height;

    /**
     * DisplayCapability
     */
    public DisplayCapability() {
    }

    /**
     * DisplayCapability
     *
     * @param density
     * @param width
     * @param height
     */
    public DisplayCapability(float density, int width, int height) {
        // name is not set here and keeps its default.
        this.density = density;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // BigDecimal.valueOf widens density to double and prints it with Double.toString, so the
        // default 160 shows as 160.0 and 1.5 as 1.5; name is not printed.
        return "DisplayCapability" + "[" + "density =" +
                BigDecimal.valueOf(density) +
                ",width =" + this.width +
                ",height = " + this.height + "]";
    }
}
