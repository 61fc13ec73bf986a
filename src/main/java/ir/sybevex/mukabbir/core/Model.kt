package ir.sybevex.mukabbir.core

/**
 * phaseSinceMs is rebased even when unset. Each *StartMs follows its *SinceMs guard, so it is set
 * exactly when that anchor is. Cue, reminder and stall tracking restart from zero.
 */
fun MachineState.rebasedAt(nowMs: Long): MachineState = copy(
    // Moves every running time anchor to nowMs so the paused interval is not counted as elapsed;
    // anchors that are unset (-1) stay unset.
    phaseSinceMs = nowMs,
    condSinceMs = if (condSinceMs >= 0) nowMs else -1,
    condStartMs = if (condSinceMs >= 0) nowMs else -1,
    occSinceMs = if (occSinceMs >= 0) nowMs else -1,
    lostSinceMs = if (lostSinceMs >= 0) nowMs else -1,
    coverSinceMs = if (coverSinceMs >= 0) nowMs else -1,
    notSitSinceMs = if (notSitSinceMs >= 0) nowMs else -1,
    qunutCondSinceMs = if (qunutCondSinceMs >= 0) nowMs else -1,
    qunutCondStartMs = if (qunutCondSinceMs >= 0) nowMs else -1,
    qunutFalseSinceMs = if (qunutFalseSinceMs >= 0) nowMs else -1,
    qunutRukuCondSinceMs = if (qunutRukuCondSinceMs >= 0) nowMs else -1,
    qunutRukuCondStartMs = if (qunutRukuCondSinceMs >= 0) nowMs else -1,
    salamSinceMs = if (salamSinceMs >= 0) nowMs else -1,
    lastCueMs = -1L,
    lastReminderMs = -1L,
    reminderCount = 0,
    stallSinceMs = -1L
)
