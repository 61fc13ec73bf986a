/*
 * Drives the machine through SessionPipeline with scripted postures, one Signals frame per 100 ms.
 * It compares the logged events, each as type, rak'a and the phase in the snapshot sent with it,
 * against expected sequences. Run owns the clock t, feeds the frames and records what the pipeline
 * reports. rakah builds one rak'a after its standing lead, and expected lists that rak'a's five
 * events after any lead events.
 */
package ir.sybevex.mukabbir.core

import ir.sybevex.mukabbir.core.PrayerMachineTest.P.BOW
import ir.sybevex.mukabbir.core.PrayerMachineTest.P.DARK
import ir.sybevex.mukabbir.core.PrayerMachineTest.P.HANDS
import ir.sybevex.mukabbir.core.PrayerMachineTest.P.SALAM
import ir.sybevex.mukabbir.core.PrayerMachineTest.P.SIT
import ir.sybevex.mukabbir.core.PrayerMachineTest.P.STAND
import ir.sybevex.mukabbir.signals.PoseObservation
import ir.sybevex.mukabbir.ui.DebugParams
import ir.sybevex.mukabbir.ui.DebugSample
import ir.sybevex.mukabbir.ui.replayDebug
import org.junit.Assert.assertEquals
import org.junit.Test

/** Scripted postures driven through SessionPipeline (and the debug replay) at 10 frames a second. */
class PrayerMachineTest {

    /** A scripted posture: head scale seen (standing reference 0.05), hands, posture change. */
    enum class P(val hs: Float?) { STAND(0.05f), HANDS(0.05f), BOW(0.08f), SIT(0.1f), SALAM(0.1f), DARK(null) }

    /**
     * log and events are declared before pipe, so they already exist if the pipeline, given this
     * as its only sink, calls back.
     */
    private class Run(config: MachineConfig) : EventSink {
        val log = mutableListOf<String>()
        val events = mutableListOf<PrayerEvent>()
        val pipe = SessionPipeline(config, listOf(this))
        var t = 0L

        override fun onEvents(events: List<PrayerEvent>, snapshot: SessionSnapshot) {
            this.events += events
            events.forEach { log += "${it.type} ${it.rakat} ${snapshot.state.phase}" }
        }

        /**
         * Each (posture, ms) pair becomes ms / 100 frames stamped t, t + 100, and so on, so HANDS
         * to 500 is five frames. DARK sends luma 10, occluded, not found and confidence 0, and
         * only SALAM sets postureChange.
         */
        fun play(script: List<Pair<P, Int>>) = script.forEach { (p, ms) ->
            repeat(ms / 100) {
                pipe.onSignals(Signals(t, if (p == DARK) 10f else 100f, p == DARK, p != DARK, 0.3f, p.hs,
                    p == HANDS, postureChange = p == SALAM, confidence = if (p == DARK) 0f else 0.9f))
                t += 100
            }
        }

        /**
         * single throws unless the type occurred exactly once, so this fits only scripts with one
         * event of that type.
         */
        fun at(type: EventType) = events.single { it.type == type }.tMs
    }

    /** One rak'a from its qiyam ([lead]) through the second sujud. */
    private fun rakah(vararg lead: Pair<P, Int>) =
        lead.toList() + listOf(BOW to 3000, STAND to 1000, DARK to 2000, SIT to 1500, DARK to 2000)

    private fun expected(r: Int, vararg lead: String) = lead.toList() + listOf(
        "RUKU_START $r RUKU", "RUKU_END $r QIYAM_AFTER_RUKU", "SUJUD_START $r SUJUD_1",
        "SUJUD_END_TO_JALSA $r JALSA", "SUJUD2_START $r SUJUD_2",
    )

    /**
     * Each rakah lasts 3000 + 1000 + 2000 + 1500 + 2000 = 9500 ms, so this script runs 1500 +
     * 11500 + 13000 + 4000 = 30000 ms. The second rak'a's raised hands go straight into the bow.
     */
    private val twoRakat = listOf(STAND to 1000, HANDS to 500) + rakah(STAND to 2000) +
        rakah(STAND to 1000, HANDS to 2500) + listOf(SIT to 3000, SALAM to 1000)

    private val twoRakatEvents = expected(1, "TAKBIR_IHRAM 1 QIYAM") +
        listOf("RAKAT_COMPLETE 1 QIYAM", "SUJUD2_END_TO_STAND 1 QIYAM") +
        expected(2, "QUNUT_START 2 QUNUT", "QUNUT_END 2 RUKU") +
        listOf("RAKAT_COMPLETE 2 FINAL_TASHAHHUD", "SUJUD2_END_TO_SIT 2 FINAL_TASHAHHUD", "PRAYER_DONE 2 DONE")

    @Test
    fun twoRakatPrayerWithQunutStraightIntoRuku() {
        val run = Run(MachineConfig(totalRakat = 2))
        run.play(twoRakat)
        assertEquals(twoRakatEvents, run.log)
        assertEquals(Phase.DONE, run.pipe.snapshot.state.phase)
    }

    @Test
    fun fourRakatPrayerWithQunutMiddleTashahhudAndSalam() {
        val run = Run(MachineConfig(totalRakat = 4))
        // Here the hands drop for 2.5 s before the bow, so qunut ends in QIYAM. The 2 s sit is the
        // middle tashahhud, and the next standing lead is the rise from it.
        run.play(listOf(STAND to 1000, HANDS to 500) + rakah(STAND to 2000) +
            rakah(STAND to 1000, HANDS to 2500, STAND to 2500) + listOf(SIT to 2000) +
            rakah(STAND to 2000) + rakah(STAND to 2000) + listOf(SIT to 3000, SALAM to 1000))
        assertEquals(
            expected(1, "TAKBIR_IHRAM 1 QIYAM") +
                listOf("RAKAT_COMPLETE 1 QIYAM", "SUJUD2_END_TO_STAND 1 QIYAM") +
                expected(2, "QUNUT_START 2 QUNUT", "QUNUT_END 2 QIYAM") +
                listOf("RAKAT_COMPLETE 2 TASHAHHUD", "SUJUD2_END_TO_SIT 2 TASHAHHUD", "STAND_FROM_TASHAHHUD 2 QIYAM") +
                expected(3) + listOf("RAKAT_COMPLETE 3 QIYAM", "SUJUD2_END_TO_STAND 3 QIYAM") +
                expected(4) + listOf(
                    "RAKAT_COMPLETE 4 FINAL_TASHAHHUD", "SUJUD2_END_TO_SIT 4 FINAL_TASHAHHUD", "PRAYER_DONE 4 DONE",
                ),
            run.log,
        )
        assertEquals(4, run.pipe.snapshot.state.rakat)
    }

    @Test
    fun shortDipIsNoRuku() {
        val run = Run(MachineConfig(totalRakat = 2))
        // The 1 s bow gives no RUKU_START, while the 3 s bows in rakah do.
        run.play(listOf(STAND to 1000, HANDS to 500, STAND to 1000, BOW to 1000, STAND to 2000))
        assertEquals(listOf("TAKBIR_IHRAM 1 QIYAM"), run.log)
        assertEquals(Phase.QIYAM, run.pipe.snapshot.state.phase)
    }

    @Test
    fun lightBeforeMinSujudEndsNoSujud() {
        val run = Run(MachineConfig(totalRakat = 2))
        // The sujud starts at t 7500, so the brief light falls at 8300 and the light that counts
        // at 10700.
        run.play(listOf(STAND to 1000, HANDS to 500, STAND to 2000, BOW to 3000, STAND to 1000,
            DARK to 800, SIT to 400, DARK to 2000, SIT to 500))
        // The light at 0.8 s is ignored; the sujud ends only when light returns at 3.2 s.
        assertEquals(3200, run.at(EventType.SUJUD_END_TO_JALSA) - run.at(EventType.SUJUD_START))
        assertEquals(Phase.JALSA, run.pipe.snapshot.state.phase)
    }

    /** Manual start, rak'a set to the last, one rak'a into the final sit (finalSitMs 5 s). */
    private fun toFinalSit(): Run = Run(MachineConfig(totalRakat = 2, finalSitMs = 5_000)).apply {
        // Commands at t 0 skip the takbir gesture and set the last rak'a, so one rakah leads into
        // the final sit.
        pipe.command(ManualCommand.Start, 0)
        pipe.command(ManualCommand.SetRakat(2), 0)
        play(rakah(STAND to 2000) + listOf(SIT to 2000))
        assertEquals(Phase.FINAL_TASHAHHUD, pipe.snapshot.state.phase)
    }

    @Test
    fun finalSitMsEndsPrayerWithoutSalam() {
        // The extra 4 s makes 6 s of sitting, which is past finalSitMs, so the timeout ends the
        // prayer.
        val run = toFinalSit().apply { play(listOf(SIT to 4000)) }
        assertEquals(listOf("SUJUD2_END_TO_SIT 2 FINAL_TASHAHHUD", "PRAYER_DONE 2 DONE"), run.log.takeLast(2))
        assertEquals(5_000, run.at(EventType.PRAYER_DONE) - run.at(EventType.SUJUD2_END_TO_SIT))
    }

    @Test
    fun pauseResumeDoesNotCountTheGap() {
        val run = toFinalSit()
        run.pipe.pause()
        run.t += 60_000
        val resumedAt = run.t
        // The expected time counts the final-sit timer from the resume, crediting neither the 60 s
        // gap nor the 2 s sat before the pause.
        run.pipe.resume(resumedAt)
        run.play(listOf(SIT to 6000))
        assertEquals(resumedAt + 5_000, run.at(EventType.PRAYER_DONE))
    }

    @Test
    fun finishFromAnyPhaseGivesDone() {
        val machine = PrayerMachine(MachineConfig(totalRakat = 4))
        for (phase in Phase.entries) {
            // Every phase, DONE included, gets rak'a 3 and Finish at t 42; only an already
            // finished prayer yields no event.
            val r = machine.apply(MachineState(phase, 3), ManualCommand.Finish, 42)
            val done = phase == Phase.DONE
            assertEquals(Phase.DONE, r.state.phase)
            assertEquals(if (done) emptyList<PrayerEvent>() else listOf(PrayerEvent(EventType.PRAYER_DONE, 42, 3)), r.events)
        }
    }

    @Test
    fun debugReplayYieldsTheEvents() {
        // Luma 100 lit, 10 dark (below half the baseline once the 5 s warm-up has passed).
        var t = 0L
        val samples = twoRakat.flatMap { (p, ms) ->
            List(ms / 100) {
                // SALAM shares the HANDS flag in this observation, whereas Run sends it as
                // postureChange.
                DebugSample(t, if (p == DARK) 10f else 100f, PoseObservation(p != DARK, p.hs, 0.3f, null, null,
                    p == HANDS || p == SALAM, if (p == DARK) 0f else 0.9f)).also { t += 100 }
            }
        }
        val result = replayDebug(samples, 2, DebugParams())
        val events = result.events.map { "${it.type} ${it.rakat}" }
        // substringBeforeLast drops the phase, so only type and rak'a are compared.
        assertEquals(twoRakatEvents.map { it.substringBeforeLast(' ') }, events)
    }
}
