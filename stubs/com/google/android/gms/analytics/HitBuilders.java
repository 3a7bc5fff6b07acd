// Stand-in for Google Analytics' HitBuilders (analytics can't run here): builds empty hits, since
// nothing is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static class ScreenViewBuilder {
        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
