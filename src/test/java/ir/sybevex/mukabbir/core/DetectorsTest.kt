package ir.sybevex.mukabbir.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Per-frame detectors of the core: darkness, posture change, subject lock, framing advice (100 ms frames). */
class DetectorsTest {

    private fun DarknessTracker.feed(from: Long, to: Long, luma: Float) =
        (from until to step 100).map { update(it, luma) }

    @Test fun darknessWarmUpNeverDarkThenHoldBeforeDark() {
        val d = DarknessTracker()
        // The first 5 s never report dark, even 2 s of darkness.
        assertTrue((d.feed(0, 3000, 100f) + d.feed(3000, 5000, 10f) + d.feed(5000, 6000, 100f)).none { it })
        // Below half the baseline: dark once the low run (plus the frame gap) reaches holdMs.
        assertEquals(listOf(false, false, false, true), d.feed(6000, 6400, 10f))
    }

    @Test fun darknessExitNeedsExitRatioHeld() {
        val d = DarknessTracker()
        d.feed(0, 6000, 100f)
        assertTrue(d.feed(6000, 7000, 10f).last())
        // 60 lies between enter (50) and exit (65): stays dark, and after an exit it does not re-enter.
        assertTrue(d.feed(7000, 9000, 60f).all { it })
        assertEquals(listOf(true, true, true, false), d.feed(9000, 9400, 70f))
        assertTrue(d.feed(9400, 11_000, 60f).none { it })
        assertEquals(100f, d.baseline)
    }

    @Test fun darknessResetsBaselineAfterMaxOccluded() {
        val d = DarknessTracker(maxOccludedMs = 2000)
        d.feed(0, 5000, 100f)
        val dark = d.feed(5000, 7100, 10f)
        // Dark from 5300; timed from the onset at 5000, so 7000 takes the dark light as the new normal.
        assertTrue(dark.subList(3, 20).all { it })
        assertEquals(false, dark.last())
        assertEquals(10f, d.baseline)
        assertTrue(d.feed(7100, 9000, 10f).none { it })
    }

    @Test fun lightChangeAfterChangeHoldAndClearsAtOnce() {
        val d = DarknessTracker()
        d.feed(0, 1000, 100f)
        // 130 lies outside the 75..125 band; flagged after changeHoldMs, cleared by one in-band frame.
        val flags = (1000L until 1400L step 100).map { d.update(it, 130f); d.lightChanged }
        assertEquals(listOf(false, false, true, true), flags)
        d.update(1400, 110f)
        assertEquals(false, d.lightChanged)
    }

    private fun PostureChangeDetector.at(
        t: Long, yaw: Float? = 0f, x: Float? = null, hands: Boolean = false, reliable: Boolean = true,
    ) = update(t, yaw, x, 0.4f, hands, reliable)

    @Test fun postureEachSignalNeedsItsHold() {
        // Hands up, yaw off the baseline, head swinging 0.3/0.7 (a swing needs five samples: onset 1400).
        val signals = listOf<PostureChangeDetector.(Long) -> Boolean>(
            { at(it, hands = true) },
            { at(it, yaw = 0.3f) },
            { at(it, x = if (it / 100 % 2 == 0L) 0.3f else 0.7f) },
        )
        val firsts = signals.map { signal ->
            val p = PostureChangeDetector()
            (0L until 1000L step 100).forEach { p.at(it) }
            (1000L until 3000L step 100).first { p.signal(it) }
        }
        assertEquals(listOf(1300L, 1300L, 1700L), firsts)
    }

    @Test fun alternatingPostureSignalsNeverAddUp() {
        val p = PostureChangeDetector()
        (0L until 1000L step 100).forEach { p.at(it) }
        // 200 ms of hands, then 200 ms of yaw, over and over.
        val alt = (1000L until 3000L step 100).map { if ((it - 1000) / 200 % 2 == 0L) p.at(it, hands = true) else p.at(it, yaw = 0.3f) }
        assertTrue(alt.none { it })
        assertEquals(listOf(false, false, false, true), (3000L until 3400L step 100).map { p.at(it, hands = true) })
    }

    @Test fun unreliableFrameRestartsHolds() {
        val p = PostureChangeDetector()
        (0L..200L step 100).forEach { p.at(it, hands = true) }
        assertEquals(false, p.at(300, hands = true, reliable = false))
        assertEquals(listOf(false, false, false, true), (400L..700L step 100).map { p.at(it, hands = true) })
        assertEquals(false, p.at(800, hands = true, reliable = false))
    }

    private val a = PersonCandidate(0, 0.3f, 0.5f)
    private val stranger = PersonCandidate(1, 0.3f, 0.9f)

    private fun SubjectTracker.run(from: Long, to: Long, vararg c: PersonCandidate) =
        (from until to step 100).map { pick(c.toList(), it) }

    @Test fun pickMainPersonScoresWidthCentreAndPrevious() {
        val centre = PersonCandidate(0, 0.4f, 0.5f)
        val edge = PersonCandidate(1, 0.45f, 0.9f)
        assertEquals(centre, pickMainPerson(listOf(edge, centre)))
        assertEquals(edge, pickMainPerson(listOf(centre, edge), previousCenterX = 0.85f))
        assertNull(pickMainPerson(emptyList()))
    }

    @Test fun subjectCommitsAfterCommitMsOfContinuousFrames() {
        val t = SubjectTracker()
        val first = t.run(0, 2100, a)
        assertTrue(first.dropLast(1).all { it == null })
        assertEquals(a, first.last())

        // A gap over gapMs restarts the wait: 3000 would otherwise commit.
        val g = SubjectTracker()
        g.run(0, 1500, a)
        assertNull(g.pick(listOf(a), 3000))
        assertTrue(g.run(3100, 5000, a).all { it == null })
        assertEquals(a, g.pick(listOf(a), 5000))
    }

    @Test fun lockKeptThroughStrangerAndLostAfterLostMs() {
        val t = SubjectTracker()
        t.run(0, 2100, a)
        // A wider stranger near the lock does not take it; the locked person, drifted, is kept.
        val drifted = a.copy(centerX = 0.52f)
        assertEquals(drifted, t.pick(listOf(PersonCandidate(2, 0.6f, 0.6f), drifted), 2100))
        // Stranger alone: lock held until 5 s unmatched (7100), then the stranger commits 2 s later.
        assertTrue(t.run(2200, 9100, stranger).all { it == null })
        assertEquals(stranger, t.pick(listOf(stranger), 9100))
    }

    @Test fun gapsDoNotAdvanceLostTimer() {
        val t = SubjectTracker()
        t.run(0, 2100, a)
        assertTrue((1..10).all { t.pick(listOf(stranger), 2000L + it * 1500) == null })
        assertEquals(a, t.pick(listOf(a), 17_100))
    }

    private fun sig(y: Float? = 0.5f, scale: Float? = 0.05f, conf: Float = 0.9f, found: Boolean = true, occluded: Boolean = false) =
        Signals(0, 100f, occluded, found, y, scale, null, confidence = conf)

    @Test fun framingGatedToIdleUsableReads() {
        assertNull(framingGuideOf(sig(), Phase.QIYAM))
        assertNull(framingGuideOf(sig(occluded = true), Phase.IDLE))
        val getIn = FramingState(FramingStatus.GET_IN_FRAME)
        for (s in listOf(sig(found = false), sig(conf = 0.49f), sig(y = null))) assertEquals(getIn, framingGuideOf(s, Phase.IDLE))
        assertEquals(FramingState(FramingStatus.GOOD), framingGuideOf(sig(conf = 0.5f), Phase.IDLE))
    }

    @Test fun framingCloserBeforeVerticalAndLevels() {
        val cases = listOf(
            sig(y = 0.05f, scale = 0.015f) to FramingState(FramingStatus.MOVE_CLOSER, 1),
            sig(scale = 0.01f) to FramingState(FramingStatus.MOVE_CLOSER, 2),
            sig(scale = 0.005f) to FramingState(FramingStatus.MOVE_CLOSER, 3),
            sig(scale = 0.02f) to FramingState(FramingStatus.GOOD),
            sig(y = 0.12f, scale = null) to FramingState(FramingStatus.LOWER_PHONE, 1),
            sig(y = 0.07f) to FramingState(FramingStatus.LOWER_PHONE, 2),
            sig(y = 0f) to FramingState(FramingStatus.LOWER_PHONE, 3),
            sig(y = 0.88f) to FramingState(FramingStatus.RAISE_PHONE, 1),
            sig(y = 0.93f) to FramingState(FramingStatus.RAISE_PHONE, 2),
            sig(y = 1f) to FramingState(FramingStatus.RAISE_PHONE, 3),
            sig(y = 0.15f) to FramingState(FramingStatus.GOOD),
            sig(y = 0.85f) to FramingState(FramingStatus.GOOD),
        )
        for ((s, want) in cases) assertEquals("$s", want, framingGuideOf(s, Phase.IDLE))
    }
}
