package ir.sybevex.mukabbir.core

/**
 * Folds pose [Signals] and manual commands through the [PrayerMachine], then rebuilds and fans
 * out a [SessionSnapshot] to every registered [EventSink].
 */
class SessionPipeline(private val config: MachineConfig, private val sinks: List<EventSink>) {

    private val machine = PrayerMachine(config)
    private val tracker = TimelineTracker(config.totalRakat)
    private var state: MachineState = machine.initialState()
    private var lastText = ""
    private var paused = false
    private var lastT = 0L

    var snapshot: SessionSnapshot = SessionSnapshot(state, tracker.update(state, 0L), lastText, 0L)
        private set

    /**
     * Time of the last tick forwarded to the sinks; [Long.MIN_VALUE] lets the first tick through.
     * Ticks without events are throttled to one per [TICK_MS]; events always go out immediately.
     */
    private var lastTickMs = Long.MIN_VALUE

    /** Fold one frame's signals through the machine and publish. */
    fun onSignals(s: Signals) {
        // Dropped frames leave lastT untouched, so resume measures the gap from the last published
        // frame.
        if (paused || state.phase == Phase.DONE) return
        publish(machine.step(state, s), s.tMs)
    }

    /** Apply a manual command and publish. */
    fun command(cmd: ManualCommand, tMs: Long) {
        if (paused || state.phase == Phase.DONE) return
        publish(machine.apply(state, cmd, tMs), tMs)
    }

    fun pause() { paused = true }

    /**
     * Resume from a pause at [nowMs], rebasing the state's time anchors to it so the paused
     * interval is not counted as elapsed.
     */
    fun resume(nowMs: Long) {
        if (!paused) return
        paused = false
        state = state.rebasedAt(nowMs)
        // The tracker skips the same gap that rebasedAt removes from the state.
        tracker.skip(nowMs - lastT)
        // Sinks are not notified here. They see the resumed state on the next publish.
        snapshot = snapshot.copy(state = state)
    }

    private fun publish(result: StepResult, tMs: Long) {
        state = result.state
        lastT = tMs
        // When several events carry text, the last one wins. Text persists through frames without
        // any.
        for (e in result.events) AnnouncementPolicy.textFor(e.type)?.let { lastText = it }
        snapshot = SessionSnapshot(result.state, tracker.update(result.state, tMs), lastText, tMs)
        val tickDue = result.events.isNotEmpty() || lastTickMs == Long.MIN_VALUE ||
            tMs - lastTickMs >= TICK_MS
        if (tickDue) lastTickMs = tMs
        // Within each sink, onEvents always precedes onTick.
        for (sink in sinks) {
            if (result.events.isNotEmpty()) sink.onEvents(result.events, snapshot)
            if (tickDue) sink.onTick(snapshot)
        }
    }

    private companion object {
        /** Minimum interval between ticks forwarded to the sinks when no events fired. */
        const val TICK_MS = 1_000L
    }
}
