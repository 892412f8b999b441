/*
 * Keeps one process-wide frame interval taken from the display refresh rate; volatile lets other
 * threads read the latest value.
 */
package local.codex.carlifeprobe;

/** Frame pacing for the projection, taken from the display's refresh rate. */
final class ProjectionPacing {
    /** Nanoseconds between two display refreshes; 60 Hz until configured. */
    static volatile long frameIntervalNanos = 1_000_000_000L / 60;

    private ProjectionPacing() {
    }

    /** A refresh rate of zero or less, as some head units report, keeps 60 Hz. */
    static void configure(float refreshRate) {
        // The division is done in float; for example 120 Hz gives 8,333,333 ns.
        frameIntervalNanos = (long) (1_000_000_000L / (refreshRate > 0f ? refreshRate : 60f));
    }
}
