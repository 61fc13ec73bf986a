package ir.sybevex.mukabbir.ui

import android.os.SystemClock
import ir.sybevex.mukabbir.core.ManualCommand
import ir.sybevex.mukabbir.core.Phase
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

// Asks a running pipeline to finish, waits up to 3 s for it to reach DONE, then tears the session down.
internal suspend fun stopSession(
    phase: Phase,
    session: SessionViewModel.Session,
    model: SessionViewModel,
) {
    // Pipelines already IDLE or DONE get no Finish command and no wait.
    if (phase != Phase.IDLE && phase != Phase.DONE) {
        synchronized(session.pipeline) { session.pipeline.command(ManualCommand.Finish, session.nowMs()) }
        val deadline = SystemClock.elapsedRealtime() + 3_000L
        // Polls every 100 ms, reading phase under the pipeline lock; after 3 s, teardown proceeds
        // regardless.
        while (SystemClock.elapsedRealtime() < deadline) {
            val p = synchronized(session.pipeline) { session.pipeline.snapshot.state.phase }
            if (p == Phase.DONE) break
            delay(100)
        }
    }
    // Bail out if another session replaced this one while waiting.
    if (model.session !== session) return
    model.session = null
    // Mode resets before teardown waits for the ops lock.
    model._mode.value = RunMode.IDLE
    // Teardown runs under the ops mutex.
    model.ops.withLock {
        model.teardown(session)
    }
}
