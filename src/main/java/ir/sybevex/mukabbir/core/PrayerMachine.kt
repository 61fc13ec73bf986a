package ir.sybevex.mukabbir.core

/**
 * The prayer state machine: folds one frame's [Signals] (or a [ManualCommand]) into the next
 * [MachineState] and the events it raised. Pure: every step returns a copy and keeps nothing else.
 *
 * The phone stands at the place of prostration, facing the imam: standing, the head is seen small
 * (`headScale`); a bow brings it nearer (scale up by `rukuScaleRatio` against the standing
 * reference, back below `rukuExitRatio` upright); in sujud it covers the camera (`occluded`);
 * raised hands mark the takbir and the qunut, a posture change in the final sit the salam.
 *
 * Every time anchor is a state field, so [rebasedAt] can drop a paused gap. Events carry the
 * step's time and the rak'a they happen in (the rak'a before the step).
 */
class PrayerMachine(private val config: MachineConfig) {

    fun initialState(): MachineState = MachineState(Phase.IDLE, rakat = 1)

    fun step(state: MachineState, s: Signals): StepResult {
        val t = s.tMs
        // Pose values count only from a reliable, unoccluded read; null = nothing known this frame.
        val reliable = !s.occluded && s.personFound && s.confidence >= config.minConfidence
        val hs = if (reliable) s.headScale else null
        val ratio = state.standRef?.let { ref -> hs?.takeIf { ref > 0f }?.div(ref) }
        val hands = if (reliable) s.wristsAboveShoulders else null
        val bowed = ratio?.let { it >= config.rukuScaleRatio }
        val st = state.sampled(hs, ratio)
        val el = t - st.phaseSinceMs
        // Sujud ends when light is back after minSujudMs, or when the watchdog gives up waiting.
        val risen = (!s.occluded && el >= config.minSujudMs) || el >= config.maxSujudMs

        return when (st.phase) {
            Phase.IDLE -> st.cond(hands, t).let {
                if (held(it.condSinceMs, hands, t, config.takbirDwellMs)) {
                    moved(it, Phase.QIYAM, t, 1, EventType.TAKBIR_IHRAM)
                } else stay(it)
            }
            Phase.QIYAM -> {
                // A bow counts only once standing was seen in this qiyam: rising from a sujud
                // passes through sitting, whose head is as near as a bow's.
                val upright = ratio != null && ratio < config.rukuExitRatio
                val stoodMs = if (st.notSitSinceMs < 0 && upright) t else st.notSitSinceMs
                val bow = bowed?.let { it && stoodMs >= 0 }
                val n = st.copy(notSitSinceMs = stoodMs).cond(bow, t)
                    .let { if (st.rakat == 2) it.qunut(hands, t) else it }
                when {
                    held(n.condSinceMs, bow, t, config.rukuDwellMs) ->
                        moved(n.copy(refLocked = true), Phase.RUKU, t, n.rakat, EventType.RUKU_START)
                    n.rakat == 2 && held(n.qunutCondSinceMs, hands, t, config.qunutDwellMs) ->
                        moved(n, Phase.QUNUT, t, n.rakat, EventType.QUNUT_START)
                    else -> stay(n)
                }
            }
            Phase.QUNUT -> {
                // Hands down (not merely unseen) for postureGraceMs ends the qunut.
                val down = when (hands) {
                    false -> if (st.qunutFalseSinceMs < 0) t else st.qunutFalseSinceMs
                    true -> -1L
                    null -> st.qunutFalseSinceMs
                }
                val n = st.qunutRuku(bowed, t).copy(qunutFalseSinceMs = down)
                when {
                    // A bow straight from the qunut ends it and starts the ruku.
                    held(n.qunutRukuCondSinceMs, bowed, t, config.rukuDwellMs) -> moved(
                        n.copy(refLocked = true), Phase.RUKU, t, n.rakat,
                        EventType.QUNUT_END, EventType.RUKU_START,
                    )
                    down >= 0 && t - down >= config.postureGraceMs ->
                        moved(n, Phase.QIYAM, t, n.rakat, EventType.QUNUT_END)
                    else -> stay(n)
                }
            }
            // Upright again after at least minDwellMs of ruku; maxRukuMs is the watchdog.
            Phase.RUKU ->
                if ((ratio != null && ratio < config.rukuExitRatio && el >= config.minDwellMs) ||
                    el >= config.maxRukuMs
                ) moved(st, Phase.QIYAM_AFTER_RUKU, t, st.rakat, EventType.RUKU_END) else stay(st)
            Phase.QIYAM_AFTER_RUKU ->
                if (s.occluded) moved(st, Phase.SUJUD_1, t, st.rakat, EventType.SUJUD_START) else stay(st)
            Phase.SUJUD_1 ->
                if (risen) moved(st, Phase.JALSA, t, st.rakat, EventType.SUJUD_END_TO_JALSA) else stay(st)
            Phase.JALSA ->
                if (s.occluded && el >= config.minJalsaMs) {
                    moved(st, Phase.SUJUD_2, t, st.rakat, EventType.SUJUD2_START)
                } else stay(st)
            Phase.SUJUD_2 -> if (risen) rakatDone(st, t) else stay(st)
            Phase.TASHAHHUD -> {
                // Standing is seen again when the head is back at its standing scale for minDwellMs.
                val standing = ratio?.let { it < config.rukuExitRatio }
                val n = st.cond(standing, t)
                if (el >= config.minTashahhudMs && held(n.condSinceMs, standing, t, config.minDwellMs)) {
                    moved(n, Phase.QIYAM, t, n.rakat + 1, EventType.STAND_FROM_TASHAHHUD)
                } else stay(n)
            }
            Phase.FINAL_TASHAHHUD -> {
                // The salam (a posture change) is timed only after minTashahhudMs of sitting.
                val salam = when {
                    !s.postureChange || el < config.minTashahhudMs -> -1L
                    st.salamSinceMs < 0 -> t
                    else -> st.salamSinceMs
                }
                if ((salam >= 0 && t - salam >= config.salamDwellMs) || el >= config.finalSitMs) {
                    moved(st, Phase.DONE, t, st.rakat, EventType.PRAYER_DONE)
                } else stay(st.copy(salamSinceMs = salam))
            }
            Phase.DONE -> stay(st)
        }
    }

    fun apply(state: MachineState, cmd: ManualCommand, tMs: Long): StepResult = when {
        state.phase == Phase.DONE -> stay(state)
        // Start begins the prayer as the takbir does.
        cmd == ManualCommand.Start ->
            if (state.phase == Phase.IDLE) moved(state, Phase.QIYAM, tMs, 1, EventType.TAKBIR_IHRAM) else stay(state)
        cmd is ManualCommand.SetRakat ->
            if (cmd.n in 1..config.totalRakat) stay(state.copy(rakat = cmd.n)) else stay(state)
        // Finish, from any phase.
        else -> moved(state, Phase.DONE, tMs, state.rakat, EventType.PRAYER_DONE)
    }

    /**
     * Leaving the second sujud ends the rak'a: the last one goes to the final tashahhud, the
     * second of a 3- or 4-rak'a prayer to the middle tashahhud, any other to the next qiyam.
     */
    private fun rakatDone(st: MachineState, t: Long): StepResult = when {
        st.rakat >= config.totalRakat -> moved(
            st, Phase.FINAL_TASHAHHUD, t, st.rakat, EventType.RAKAT_COMPLETE, EventType.SUJUD2_END_TO_SIT,
        )
        st.rakat == 2 -> moved(
            st, Phase.TASHAHHUD, t, st.rakat, EventType.RAKAT_COMPLETE, EventType.SUJUD2_END_TO_SIT,
        )
        else -> moved(
            st, Phase.QIYAM, t, st.rakat + 1, EventType.RAKAT_COMPLETE, EventType.SUJUD2_END_TO_STAND,
        )
    }

    /**
     * The standing reference: median of the last [REF_SAMPLES] head scales seen in IDLE, or in
     * QIYAM while not bowed, until the first ruku locks it.
     */
    private fun MachineState.sampled(hs: Float?, ratio: Float?): MachineState {
        val standing = phase == Phase.IDLE ||
            (phase == Phase.QIYAM && (ratio == null || ratio < config.rukuExitRatio))
        if (refLocked || hs == null || !standing) return this
        val samples = (refSamples + hs).takeLast(REF_SAMPLES)
        return copy(refSamples = samples, standRef = samples.sorted()[samples.size / 2])
    }

    // The three hold timers; each *StartMs is set together with its *SinceMs guard.
    private fun MachineState.cond(c: Boolean?, t: Long) = hold(condSinceMs, condLastTrueMs, c, t)
        .let { (since, last) -> copy(condSinceMs = since, condStartMs = since, condLastTrueMs = last) }

    private fun MachineState.qunut(c: Boolean?, t: Long) = hold(qunutCondSinceMs, qunutLastTrueMs, c, t)
        .let { (since, last) -> copy(qunutCondSinceMs = since, qunutCondStartMs = since, qunutLastTrueMs = last) }

    private fun MachineState.qunutRuku(c: Boolean?, t: Long) =
        hold(qunutRukuCondSinceMs, qunutRukuLastTrueMs, c, t).let { (since, last) ->
            copy(qunutRukuCondSinceMs = since, qunutRukuCondStartMs = since, qunutRukuLastTrueMs = last)
        }

    /**
     * Advances a hold timer (since, last true time): a true frame starts or extends it, a false
     * frame clears it, an unknown (null) frame keeps it while the gap stays within holdGapMs.
     */
    private fun hold(since: Long, last: Long, c: Boolean?, t: Long): Pair<Long, Long> {
        val live = since >= 0 && t - last <= config.holdGapMs
        return when (c) {
            true -> (if (live) since else t) to t
            false -> -1L to -1L
            null -> if (live) since to last else -1L to -1L
        }
    }

    /** A hold counts once the condition is true now and has held for [dwellMs]. */
    private fun held(since: Long, c: Boolean?, t: Long, dwellMs: Long) = c == true && since >= 0 && t - since >= dwellMs

    private fun stay(st: MachineState) = StepResult(st, emptyList())

    /**
     * Enters [phase] at [t] in [rakat]: the phase clock restarts, every hold timer clears, and the
     * events carry the rak'a the step happened in.
     */
    private fun moved(st: MachineState, phase: Phase, t: Long, rakat: Int, vararg types: EventType) = StepResult(
        st.copy(
            phase = phase, rakat = rakat, phaseSinceMs = t,
            condSinceMs = -1L, condStartMs = -1L, condLastTrueMs = -1L,
            qunutCondSinceMs = -1L, qunutCondStartMs = -1L, qunutLastTrueMs = -1L, qunutFalseSinceMs = -1L,
            qunutRukuCondSinceMs = -1L, qunutRukuCondStartMs = -1L, qunutRukuLastTrueMs = -1L,
            notSitSinceMs = -1L, salamSinceMs = -1L,
        ),
        types.map { PrayerEvent(it, t, st.rakat) },
    )

    private companion object {
        /** Head-scale samples behind the standing reference. */
        const val REF_SAMPLES = 15
    }
}
