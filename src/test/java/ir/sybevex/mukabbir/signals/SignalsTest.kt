/*
 * The tests feed poseGeometry 17-landmark lists built by lms, call meanLuma on packed ARGB ints,
 * and step SignalExtractor.combine through time with a luma value and an observe callback.
 * Counting those callbacks shows when pose work is skipped.
 */
package ir.sybevex.mukabbir.signals

import ir.sybevex.mukabbir.core.DarknessTracker
import ir.sybevex.mukabbir.core.PostureChangeDetector
import ir.sybevex.mukabbir.core.Signals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Pose geometry, frame luma and how SignalExtractor joins darkness, pose and posture. */
class SignalsTest {

    /**
     * Visibility 0.9 counts as seen; the 0.4 and 0.3 used below are treated as unseen.
     */
    private fun lm(x: Float, y: Float = 0.5f, v: Float = 0.9f) = Lm(x, y, v)

    /** 17 landmarks (nose 0, ears 7/8, shoulders 11/12, wrists 15/16); the rest unseen. */
    private fun lms(vararg seen: Pair<Int, Lm>) = seen.toMap().let { m -> List(17) { m[it] ?: Lm(0.5f, 0.5f, 0f) } }

    @Test fun yawFromNoseOverEarMidpoint() {
        val ears = arrayOf(7 to lm(0.40f), 8 to lm(0.50f))
        // Ears at 0.40 and 0.50 give midpoint 0.45 and width 0.10. The nose at 0.48 is 0.03 off,
        // so yaw is 0.03 / 0.10 = 0.3. headX is the ear midpoint and headY the nose's y.
        val g = poseGeometry(lms(0 to lm(0.48f, 0.3f), *ears))
        assertEquals(0.3f, g.headYaw!!, 1e-4f)
        assertEquals(0.45f, g.headX!!, 1e-6f)
        assertEquals(0.3f, g.headY)
        // Two ear-widths off is implausible; an unseen ear gives no yaw.
        assertNull(poseGeometry(lms(0 to lm(0.65f), *ears)).headYaw)
        assertNull(poseGeometry(lms(0 to lm(0.48f), 7 to lm(0.40f), 8 to lm(0.50f, v = 0.4f))).headYaw)
    }

    @Test fun wristsAboveIsNullWhenUnseenAndStrict() {
        val sh = arrayOf(11 to lm(0.4f, 0.5f), 12 to lm(0.6f, 0.5f))
        // Shoulders sit at y 0.5; a smaller y is higher in the frame.
        fun above(vararg w: Pair<Int, Lm>) = poseGeometry(lms(*sh, *w)).wristsAboveShoulders
        assertNull(above())
        assertNull(above(15 to lm(0.4f, 0.2f), 16 to lm(0.6f, 0.2f, v = 0.3f)))
        // Seen wrists without shoulders give null.
        assertNull(poseGeometry(lms(15 to lm(0.4f, 0.2f), 16 to lm(0.6f, 0.2f))).wristsAboveShoulders)
        assertEquals(true, above(15 to lm(0.4f, 0.2f), 16 to lm(0.6f, 0.2f)))
        // A single wrist below the shoulders makes the answer false.
        assertEquals(false, above(15 to lm(0.4f, 0.2f), 16 to lm(0.6f, 0.6f)))
        // Wrists level with the shoulders are not above, so the comparison is strict.
        assertEquals(false, above(15 to lm(0.4f, 0.5f), 16 to lm(0.6f, 0.5f)))
    }

    @Test fun confidenceRules() {
        val nose = 0 to lm(0.5f)
        fun conf(vararg l: Pair<Int, Lm>) = poseGeometry(lms(nose, *l)).confidence
        // Raw visibilities of nose and both shoulders, even an unseen shoulder's.
        assertEquals(0.7f, conf(11 to lm(0.4f, v = 0.8f), 12 to lm(0.6f, v = 0.4f), 7 to lm(0.45f), 8 to lm(0.55f)), 1e-5f)
        // No ears: a wide shoulder span is trusted, a narrow one is not.
        assertEquals(0.8f, conf(11 to lm(0.4f, v = 0.8f), 12 to lm(0.6f, v = 0.7f)), 1e-5f)
        // A shoulder span of 0.03 is too narrow to trust.
        assertEquals(0f, conf(11 to lm(0.49f), 12 to lm(0.52f)))
        // Ears too close are untrusted even with wide shoulders.
        assertEquals(0f, conf(11 to lm(0.4f), 12 to lm(0.6f), 7 to lm(0.5f), 8 to lm(0.505f)))
        // A one-landmark list yields nulls and 0 rather than an index error.
        val short = poseGeometry(listOf(lm(0.5f)))
        assertEquals(listOf(null, null, null, 0f), listOf(short.headScale, short.headYaw, short.wristsAboveShoulders, short.confidence))
    }

    @Test fun meanLumaWeightsAndIgnoresAlpha() {
        // An empty array gives 0 rather than NaN.
        assertEquals(0f, meanLuma(IntArray(0)))
        // Zero alpha still yields 255, so alpha is ignored.
        assertEquals(255f, meanLuma(intArrayOf(0x00FFFFFF)), 1e-3f)
        // Pure red and pure blue average to (0.299 + 0.114) × 255 / 2.
        assertEquals((0.299f + 0.114f) * 255 / 2, meanLuma(intArrayOf(0xFFFF0000.toInt(), 0xFF0000FF.toInt())), 1e-3f)
    }

    /**
     * A found person with confidence 0.9 and every pose field set.
     */
    private val seen = PoseObservation(true, 0.05f, 0.3f, 0f, 0.5f, true, 0.9f)

    private fun extractor() = SignalExtractor(DarknessTracker(), PostureChangeDetector(), null)

    @Test fun noPoseDuringDip() {
        val x = extractor()
        var calls = 0
        val observe = { calls++; seen }
        (0L until 6000L step 100).forEach { x.combine(it, 100f, observe) }
        calls = 0
        // Drops luma to 10 for one second.
        val dip = (6000L until 7000L step 100).map { x.combine(it, 10f, observe) }
        // Observed only until the dip is reported (6300); then every pose signal falls back.
        assertEquals(3, calls)
        // The 6200 frame, the last one observed, still reports a posture change.
        assertEquals(true, dip[2].postureChange)
        for (s in dip.drop(3)) assertEquals(Signals(s.tMs, 10f, true, false, null, null, null, false, 0f, true), s)
    }

    @Test fun postureNeedsAFoundPersonAtReliableConfidence() {
        fun firstChange(obs: PoseObservation): Long? {
            val x = extractor()
            // Returns the time of the first frame in the first second that reports a posture
            // change, or null.
            return (0L until 1000L step 100).firstOrNull { x.combine(it, 100f) { obs }.postureChange }
        }
        // Confidence 0.5 is enough and gives a change at 300 ms; 0.49 never does, and neither does
        // an observation with no person.
        assertEquals(300L, firstChange(seen.copy(confidence = 0.5f)))
        assertNull(firstChange(seen.copy(confidence = 0.49f)))
        assertNull(firstChange(seen.copy(personFound = false)))
    }
}
