package ir.sybevex.mukabbir.core

import kotlin.collections.ArrayDeque

/**
 * Detects being obscured by darkness and a light change (room/brightness change) from
 * camera frame luma. After [maxOccludedMs] of darkness the baseline is reset so the tracker
 * can recover.
 */
class DarknessTracker(
    private val enterRatio: Float = 0.5f,
    private val exitRatio: Float = 0.65f,
    private val holdMs: Long = 400L,
    private val baselineWindowMs: Long = 20_000L,
    private val maxOccludedMs: Long = 60_000L,
    private val changeRatio: Float = 0.25f,
    private val changeHoldMs: Long = 300,
) {
    private class Sample(val tMs: Long, val luma: Float)

    /**
     * Holds only non-dark frames from the last baselineWindowMs. The baseline is their median.
     */
    private val samples = ArrayDeque<Sample>()
    var baseline = 0f
        private set
    private var dark = false
    private var darkSinceMs = 0L
    private var changed = false

    // Timer of first call, for the initial window.
    private var firstT = -1L

    // Moment luma rose above the exit threshold while in dark.
    private var exitSinceMs = -1L

    // Moment luma fell below the enter threshold; if it stays low for holdMs, we enter dark.
    private var pendingSinceMs = -1L

    // Moment luma left the change band; if it stays out for changeHoldMs, it counts as a light change.
    private var changePendingSinceMs = -1L

    var lightChanged = false
        private set

    /** Feeds one frame; returns whether the camera is currently occluded by darkness. */
    fun update(tMs: Long, luma: Float): Boolean {
        // Time since the previous frame.
        val lastT = lastT
        // On the first frame dt is 0, because lastT starts at -1.
        val dt = if (lastT < 0) 0L else tMs - lastT
        this.lastT = tMs

        if (firstT < 0) firstT = tMs
        // During the first 5 seconds we only build the baseline and never report dark.
        if (tMs - firstT < INIT_MS) {
            // Warm-up: the baseline and the change flag update, but dark and its pending timers
            // stay untouched.
            addSample(tMs, luma)
            updateChanged(tMs, luma, dt)
            return false
        }

        // This is the baseline before this frame. Dark frames are never added, so darkness cannot
        // pull it down.
        val baseline = baseline
        when (dark) {
            // Not dark: enter dark once luma stays below the enter threshold for holdMs;
            // otherwise keep feeding the baseline.
            false -> if (luma < enterRatio * baseline) {
                // Set once on the first low frame and kept while luma stays low.
                if (pendingSinceMs < 0L)
                    pendingSinceMs = tMs
                // Includes the preceding frame gap. With 100 ms frames and holdMs 400, the fourth
                // low frame (pending for 300 ms) already enters dark.
                if (tMs - pendingSinceMs + dt >= holdMs) {
                    dark = true
                    // Occlusion is timed from the first low frame, so maxOccludedMs counts from
                    // the onset.
                    darkSinceMs = pendingSinceMs
                    pendingSinceMs = -1L
                    exitSinceMs = -1L
                }
            } else {
                pendingSinceMs = -1L
                // Only frames outside darkness feed the baseline.
                addSample(tMs, luma)
            }
            true -> {
                // After this long in the dark, the current light is taken as the new normal.
                if (tMs - darkSinceMs >= maxOccludedMs) {
                    // Cleared first, so the new baseline is this single frame's luma.
                    samples.clear()
                    dark = false
                    exitSinceMs = -1L
                    addSample(tMs, luma)
                } else {
                    // Exit needs 0.65 of the baseline but entry needs below 0.5. The gap keeps the
                    // state from flapping near one threshold.
                    if (luma >= exitRatio * baseline) {
                        if (exitSinceMs < 0L)
                            exitSinceMs = tMs

                        // If luma was high for holdMs long, we are not in dark anymore
                        if (tMs - exitSinceMs + dt >= holdMs) {
                            dark = false
                            exitSinceMs = -1L
                            addSample(tMs, luma)
                        }
                    } else exitSinceMs = -1L
                }
            }
        }
        updateChanged(tMs, luma, dt)
        return dark
    }

    // Timestamp of the previous frame.
    private var lastT = -1L

    private fun updateChanged(tMs: Long, luma: Float, dt: Long) {
        // With no baseline yet (0), no band exists, so no change is reported.
        if (baseline > 0) {
            // A frame whose luma lies outside the changeRatio band around the baseline
            // starts (or continues) a pending change.
            if (luma < (1 - changeRatio) * baseline || luma > (1 + changeRatio) * baseline) {
                // Band example: baseline 100 and changeRatio 0.25 give 75..125. The same dt rule
                // as the dark hold applies.
                if (changePendingSinceMs < 0L)
                    changePendingSinceMs = tMs

                // Outside the band for changeHoldMs long: the light has changed.
                if (tMs - changePendingSinceMs + dt >= changeHoldMs)
                    changed = true
            } else {
                changePendingSinceMs = -1L
                // Clears at once on the first in-band frame, with no hold.
                changed = false
            }
        } else {
            changePendingSinceMs = -1L
            changed = false
        }

        lightChanged = changed
    }

    private fun addSample(tMs: Long, luma: Float) {
        samples.addLast(Sample(tMs, luma))

        // Sliding window of the last baselineWindowMs of samples; the baseline is their median luma.
        while (samples.first().tMs < tMs - baselineWindowMs)
            // The sample just added is always kept, so first() never runs on an empty deque.
            samples.removeFirst()

        val sorted = samples.map { it.luma }.sorted()
        val n = sorted.size
        // Even count example: lumas 10, 40, 20, 30 sort to 10, 20, 30, 40, giving a median of
        // (20+30)/2 = 25.
        baseline = if (n % 2 == 1) sorted[n / 2]
                   else (sorted[n / 2 - 1] + sorted[n / 2]) / 2f
    }

    private companion object {
        /** Length of the initial baseline-only window. */
        const val INIT_MS = 5000L
    }
}
