/*
 * Pins the timeline and the pipeline's publishing. TimelineLayout lays out segments for a rak'a
 * count and maps a phase and rak'a to an index. TimelineTracker turns states over time into an
 * active index and dwell, and fillOf gives each segment's fill. Further tests check the order and
 * throttling of sink calls, what pause and a finished prayer drop, the silent events, and
 * DisplayState's JSON.
 */
package ir.sybevex.mukabbir.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Timeline layout and progress, the session pipeline's publishing, announcements and the display JSON. */
class TimelineAndPipelineTest {

    @Test fun segmentsPerRakatCount() {
        // Each rak'a adds QIYAM, RUKU and SUJUD, and TAKBIR, FINAL_TASHAHHUD and SALAM come once
        // with rak'a 0. A TASHAHHUD follows rak'a 2 only when more follow, so 2 gives 9 segments
        // and 4 gives 16.
        assertEquals(
            "TAKBIR0 QIYAM1 RUKU1 SUJUD1 QIYAM2 RUKU2 SUJUD2 TASHAHHUD0 QIYAM3 RUKU3 SUJUD3 FINAL_TASHAHHUD0 SALAM0",
            TimelineLayout.segments(3).joinToString(" ") { "${it.kind}${it.rakat}" },
        )
        assertEquals(listOf(9, 16), listOf(2, 4).map { TimelineLayout.segments(it).size })
        assertTrue(TimelineLayout.segments(2).none { it.kind == SegmentKind.TASHAHHUD })
    }

    @Test fun indexOfMapsPhasesOntoSegments() {
        // For 4 rak'a, rak'a 1 and 2 take 1..3 and 4..6, the TASHAHHUD is 7, and rak'a 3 and 4
        // shift to 8..13. DONE maps to 16, one past the last, and QUNUT, QIYAM_AFTER_RUKU and
        // JALSA share their rak'a's QIYAM, RUKU and SUJUD.
        val l = TimelineLayout
        assertNull(l.indexOf(Phase.IDLE, 1, 4))
        assertEquals(16, l.indexOf(Phase.DONE, 4, 4))
        assertEquals(4, l.indexOf(Phase.QUNUT, 2, 4))
        assertEquals(5, l.indexOf(Phase.QIYAM_AFTER_RUKU, 2, 4))
        assertEquals(6, l.indexOf(Phase.JALSA, 2, 4))
        assertEquals(7, l.indexOf(Phase.TASHAHHUD, 2, 4))
        assertEquals(8, l.indexOf(Phase.QIYAM, 3, 4))
        assertEquals(14, l.indexOf(Phase.FINAL_TASHAHHUD, 4, 4))
        // No segment: a mid tashahhud in a 2-rak'a prayer, a rak'a past the total.
        assertNull(l.indexOf(Phase.TASHAHHUD, 2, 2))
        assertNull(l.indexOf(Phase.QIYAM, 5, 4))
    }

    @Test fun trackerProgressIsForwardOnlyAndSkipShiftsDwell() {
        val tr = TimelineTracker(2)
        fun at(p: Phase, t: Long) = tr.update(MachineState(p, 1), t).let { it.activeIndex to it.activeElapsedMs }
        assertEquals(-1 to 0L, at(Phase.IDLE, 0))
        at(Phase.QIYAM, 1000)
        // Index 2 is rak'a 1's RUKU; the later QIYAM and IDLE do not move it back, and its dwell
        // keeps growing.
        assertEquals(2 to 0L, at(Phase.RUKU, 2000))
        assertEquals(2 to 1000L, at(Phase.QIYAM, 3000))
        assertEquals(2 to 2000L, at(Phase.IDLE, 4000))
        // At 5000 the dwell would be 3000 ms. The expected 2500 is that less the 500 skip, so the
        // negative skip leaves it unchanged.
        tr.skip(500)
        tr.skip(-5000)
        // The same node again is not progress: its dwell keeps counting from the first arrival.
        assertEquals(2 to 2500L, at(Phase.RUKU, 5000))
        assertEquals(9 to 0L, at(Phase.DONE, 6000))
    }

    @Test fun fillOfSegments() {
        val segs = TimelineLayout.segments(2)
        val s = TimelineSnapshot(segs, 1, 15_000)
        // Earlier segments read full, later and out-of-range ones 0, and the active one 0.5 after
        // 15 s; at 40 s the fill is capped at 0.95.
        assertEquals(listOf(0f, 1f, 0.5f, 0f, 0f), listOf(-1, 0, 1, 2, 9).map(s::fillOf))
        assertEquals(0.95f, TimelineSnapshot(segs, 1, 40_000).fillOf(1))
        assertTrue(segs.indices.all { TimelineSnapshot(segs, segs.size, 0).fillOf(it) == 1f })
    }

    private class Sink(val name: String, val log: MutableList<String>) : EventSink {
        override fun onEvents(events: List<PrayerEvent>, snapshot: SessionSnapshot) {
            log += "$name E ${events.map { it.type }} ${snapshot.tMs}"
        }
        override fun onTick(snapshot: SessionSnapshot) { log += "$name T ${snapshot.tMs}" }
    }

    private fun idle(t: Long) = Signals(t, 100f, false, false, null, null, null, confidence = 0f)

    @Test fun pipelineThrottlesTicksAndSendsEventsFirst() {
        val log = mutableListOf<String>()
        val p = SessionPipeline(MachineConfig(2), listOf(Sink("a", log), Sink("b", log)))
        (0L..2500L step 100).forEach { p.onSignals(idle(it)) }
        p.command(ManualCommand.Start, 2550)
        (2600L..3600L step 100).forEach { p.onSignals(idle(it)) }
        // Ticks go out at most once per 1000 ms of frame time. After the Start's events at 2550,
        // each sink gets its events and then a tick, one sink after the other. The next tick waits
        // for 3600, the first frame 1000 ms past 2550.
        assertEquals(
            listOf(
                "a T 0", "b T 0", "a T 1000", "b T 1000", "a T 2000", "b T 2000",
                "a E [TAKBIR_IHRAM] 2550", "a T 2550", "b E [TAKBIR_IHRAM] 2550", "b T 2550",
                "a T 3600", "b T 3600",
            ),
            log,
        )
    }

    @Test fun pipelinePauseDropsFramesAndDoneStops() {
        val log = mutableListOf<String>()
        val p = SessionPipeline(MachineConfig(2), listOf(Sink("a", log)))
        p.command(ManualCommand.Start, 0)
        p.pause()
        p.onSignals(idle(5000))
        p.command(ManualCommand.Finish, 5000)
        // While paused, the frame and the Finish at 5000 change nothing.
        assertEquals(Phase.QIYAM to 0L, p.snapshot.state.phase to p.snapshot.tMs)
        p.resume(6000)
        // Resume notifies nobody, and the paused gap is not counted as dwell.
        assertEquals(listOf("a E [TAKBIR_IHRAM] 0", "a T 0"), log)
        p.onSignals(idle(6100))
        assertEquals(100L, p.snapshot.timeline.activeElapsedMs)
        p.command(ManualCommand.Finish, 6200)
        assertEquals(Phase.DONE, p.snapshot.state.phase)
        // The silent PRAYER_DONE keeps the last spoken text.
        assertEquals("الله اکبر", p.snapshot.lastTakbirText)
        log.clear()
        // Once DONE, frames and commands notify no sink, and tMs stays at the Finish time.
        p.onSignals(idle(9000))
        p.command(ManualCommand.Start, 9000)
        assertEquals(emptyList<String>(), log)
        assertEquals(6200L, p.snapshot.tMs)
    }

    @Test fun silentSetSameForTextAndClip() {
        val silent = EventType.entries.filter { AnnouncementPolicy.textFor(it) == null }
        assertEquals(listOf(EventType.QUNUT_START, EventType.QUNUT_END, EventType.RAKAT_COMPLETE, EventType.PRAYER_DONE), silent)
        assertEquals(silent, EventType.entries.filter { AnnouncementPolicy.clipFor(it) == null })
    }

    @Test fun displayJsonEscapesAndKeepsFieldOrder() {
        val json = DisplayState(
            "QIYAM", "قیام", 1, 2, "a\"b\\c\nd\re\tf\u0001", 5, 1, 10, listOf("تکبیر" to 3000L, "x" to 1L),
        ).toJson()
        assertEquals(
            """{"phase":"QIYAM","phaseLabel":"قیام","rakat":1,"totalRakat":2,"lastTakbirText":"a\"b\\c\nd\re\tf\u0001",""" +
                """"tMs":5,"activeIndex":1,"activeElapsedMs":10,"timeline":[{"label":"تکبیر","expectedMs":3000},""" +
                """{"label":"x","expectedMs":1}]}""",
            json,
        )
    }
}
