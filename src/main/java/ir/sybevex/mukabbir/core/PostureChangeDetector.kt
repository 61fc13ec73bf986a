package ir.sybevex.mukabbir.core

import kotlin.math.abs

/**
 * True once any of [z1 hands overhead | z2 head-yaw vs a [baselineMs]-windowed median | z3 lateral head swing]
 * has been held for ≥[holdMs]; a signal clears the instant it lapses.
 */
class PostureChangeDetector(
    private val holdMs: Long = 300L,
    private val yawDelta: Float = 0.10f,
    private val swingDelta: Float = 0.25f,
    // Window of older yaw samples whose median is the yaw baseline.
    private val baselineMs: Long = 5000L,
    // Window of head-x samples used to measure a swing.
    private val swingWindowMs: Long = 1500L,
) {
    private var handsSince: Long? = null
    private var yawSince: Long? = null
    private var swingSince: Long? = null
    private val yawHistory = ArrayDeque<Pair<Long, Float>>()
    private val xHistory = ArrayDeque<Triple<Long, Float, Float?>>()

    fun update(
        tMs: Long, headYaw: Float?, headX: Float?, headWidth: Float?, wristsAbove: Boolean?, reliable: Boolean,
    ): Boolean {
        // An unreliable frame restarts every hold but keeps both histories.
        if (!reliable) {
            handsSince = null; yawSince = null; swingSince = null
            return false
        }
        if (headYaw != null) yawHistory.addLast(tMs to headYaw)
        if (headX != null) xHistory.addLast(Triple(tMs, headX, headWidth))
        // Yaw is kept for baselineMs+holdMs, so the baseline, which excludes the newest holdMs,
        // still spans baselineMs.
        while (yawHistory.isNotEmpty() && yawHistory.first().first < tMs - baselineMs - holdMs) {
            yawHistory.removeFirst()
        }
        while (xHistory.isNotEmpty() && xHistory.first().first < tMs - swingWindowMs) xHistory.removeFirst()

        val z1 = (wristsAbove == true)
        // For an even count this takes the upper median.
        val bSamples = yawHistory.filter { it.first <= tMs - holdMs }.map { it.second }.sorted()
        val z2 = headYaw != null && bSamples.isNotEmpty() &&
            abs(headYaw - bSamples[bSamples.size / 2]) > yawDelta

        // z3: lateral head swing = spread of head x over the swing window (outermost samples trimmed),
        // relative to the median head width.
        val xv = xHistory.map { it.second }.sorted()
        val bodyW = xHistory.mapNotNull { it.third }.filter { it > 0f }.sorted()
        // Dropping the extremes needs at least five samples. Example: 0.40,0.42,0.50,0.55,0.70
        // gives 0.55−0.42=0.13; with width 0.4 that is 0.325>0.25.
        val jump = if (xv.size >= 2) xv[xv.size - 2] - xv[1] else 0f
        val bw = if (bodyW.isNotEmpty()) bodyW[bodyW.size / 2] else null
        val z3 = xv.size >= 5 && bw != null && jump / bw > swingDelta

        handsSince = track(handsSince, z1, tMs)
        yawSince = track(yawSince, z2, tMs)
        swingSince = track(swingSince, z3, tMs)
        // Holds are timed per signal. Two signals alternating never add up.
        return listOf(handsSince, yawSince, swingSince).any { it != null && tMs - it >= holdMs }
    }

    private fun track(since: Long?, present: Boolean, tMs: Long): Long? = when {
        !present -> null
        since == null -> tMs
        else -> since
    }
}
