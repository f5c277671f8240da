/*
 * Parses a dotted version string of three or four integer parts into major, minor, patch and
 * build, and prints it back. Any parse failure or out-of-range part leaves the object at -1.-1.-1
 * with build 0.
 */
package com.huawei.hwkitassistant.compatibility;

import java.util.Locale;
import java.util.regex.PatternSyntaxException;

public final class Version {
    /**
     * -1 marks a part that was not parsed; build defaults to 0, which means there is no fourth
     * part.
     */
    private int major = -1;
    private int minor = -1;
    private int patch = -1;
    private int build = 0;

    public Version(String ver) {
        if (ver != null) {
            try {
                String[] appNames = ver.split("\\.");
                if (appNames.length >= 3 && appNames.length <= 4) {
                    this.major = Integer.parseInt(appNames[0]);
                    this.minor = Integer.parseInt(appNames[1]);
                    this.patch = Integer.parseInt(appNames[2]);
                    if (appNames.length == 4) {
                        this.build = Integer.parseInt(appNames[3]);
                    }
                }
            } catch (NumberFormatException e) {
                // Reset is needed because earlier parts may already be assigned before a later
                // part fails, e.g. "1.x.3" sets major to 1 and then throws.
                this.reset();
            } catch (PatternSyntaxException e) {
                this.reset();
            }

            // Accepted ranges are minor and patch up to 99 and build up to 999, so "1.100.0"
            // resets to -1.-1.-1.
            if (this.minor > 99 || this.patch > 99 || this.build > 999) {
                this.reset();
            }

        }
    }

    private void reset() {
        this.major = -1;
        this.minor = -1;
        this.patch = -1;
        this.build = 0;
    }

    @Override
    public final String toString() {
        return this.build == 0 ? String.format(Locale.ENGLISH, "%d.%d.%d", this.major, this.minor, this.patch) : String.format(Locale.ENGLISH, "%d.%d.%d.%d", this.major, this.minor, this.patch, this.build);
    }
}
