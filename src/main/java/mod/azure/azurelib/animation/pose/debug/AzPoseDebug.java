/*
 * Pose debugging: while enabled, modifiers report each frame's figures to the current tracker, which
 * keeps the latest report of each modifier id for the caller to read.
 */
package mod.azure.azurelib.animation.pose.debug;

import java.util.HashMap;
import java.util.Map;

public final class AzPoseDebug {

    private static volatile boolean enabled;
    private static final Tracker CURRENT = new Tracker();

    private AzPoseDebug() {}

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        AzPoseDebug.enabled = enabled;
    }

    public static Tracker current() {
        return CURRENT;
    }

    /** Latest figures of each spring, by modifier id. */
    public static final class Tracker {
        private final Map<String, Spring> springs = new HashMap<>();

        public void spring(
                String id,
                float shift,
                float maxSpeed,
                float maxLag,
                float deltaTicks,
                boolean reset,
                boolean finite,
                int groundClamps,
                int colliderPushes,
                int heldByGround,
                int particles,
                float maxAimDegrees,
                int coherentAxisUses,
                int clampedDeflections
        ) {
            springs.put(id, new Spring(id, shift, maxSpeed, maxLag, deltaTicks, reset, finite, groundClamps,
                    colliderPushes, heldByGround, particles, maxAimDegrees, coherentAxisUses, clampedDeflections));
        }

        /** The last report of that spring, or null when it has not reported. */
        public Spring spring(String id) {
            return springs.get(id);
        }
    }

    /** One frame's figures of a spring. */
    public record Spring(
            String id,
            float shift,
            float maxSpeed,
            float maxLag,
            float deltaTicks,
            boolean reset,
            boolean finite,
            int groundClamps,
            int colliderPushes,
            int heldByGround,
            int particles,
            float maxAimDegrees,
            int coherentAxisUses,
            int clampedDeflections
    ) {}
}
