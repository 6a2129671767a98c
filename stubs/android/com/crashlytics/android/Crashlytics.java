// Stand-in for the Crashlytics SDK's Crashlytics kit: built and handed to Fabric.with; reports
// nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The crash-reporting kit; only holds whether it was built disabled.
 */
public class Crashlytics extends Kit {

    private final boolean disabled;

    private Crashlytics(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Builds a {@link Crashlytics} kit.
     */
    public static class Builder {

        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(disabled);
        }
    }
}
