package ir.sybevex.mukabbir.core

import kotlin.ranges.coerceAtLeast

/**
 * Accumulates the session into a forward-only progress timeline.
 *
 * The completed count is the high-water mark of the furthest state reached, so a resume or a long
 * pause can never shrink it, while the current-phase dwell is measured against tMs, which [skip]
 * can shift forward.
 */
internal class TimelineTracker(private val totalRakat: Int) {
    private val segments = TimelineLayout.segments(totalRakat)
    /**
     * -1 means no timeline node has been reached yet.
     */
    private var maxIndex = -1
    private var enteredAtMs = 0L

    fun skip(ms: Long) {
        // Negative skips are ignored, so the start of the dwell only moves forward. For example,
        // entering at 1000 and then skip(500) gives a dwell of 500 at tMs 2000.
        enteredAtMs += ms.coerceAtLeast(0)
    }

    fun update(state: MachineState, tMs: Long): TimelineSnapshot {
        val i = TimelineLayout.indexOf(state.phase, state.rakat, totalRakat)
        // Only a strict increase counts: revisiting the same node is not progress, and first
        // arrival at the furthest node starts its measured dwell.
        if (i != null && i > maxIndex) {
            maxIndex = i
            enteredAtMs = tMs
        }
        return when {
            maxIndex < 0 -> TimelineSnapshot(segments, -1, 0L)
            // An index past the last segment counts as completion and reports no dwell.
            maxIndex >= segments.size -> TimelineSnapshot(segments, segments.size, 0L)
            else -> TimelineSnapshot(segments, maxIndex, (tMs - enteredAtMs).coerceAtLeast(0L))
        }
    }
}
