package ir.sybevex.mukabbir.core

/**
 * Everything the state machine remembers between frames. It is a plain immutable data object; each update
 * produces a new instance through [copy].
 */
data class MachineState(
    val phase: Phase,
    val rakat: Int,

    // Timestamp of entry into the current phase.
    internal val phaseSinceMs: Long = 0L,

    // -- generic timing accumulators --
    internal val condSinceMs: Long = -1L,        // -1 = not currently timing the condition
    internal val condStartMs: Long = -1L,        // set together with condSinceMs
    internal val condLastTrueMs: Long = -1L,     // last time the condition was true while timing
    internal val occSinceMs: Long = -1L,         // -1 = not currently timing an obstruction episode
    internal val lostSinceMs: Long = -1L,        // -1 = not currently timing a missing-face episode

    // -- Takbir --
    internal val seenPerson: Boolean = false,
    internal val standRef: Float? = null,        // standing reference value
    internal val refLocked: Boolean = false,     // true once standRef has been locked
    internal val refSamples: List<Float> = emptyList(), // samples collected for the reference
    internal val sawLight: Boolean = true,
    internal val sujudBlipSeen: Boolean = false,

    // -- last seen posture values --
    internal val lastSeenHy: Float? = null,
    internal val lastSeenHs: Float? = null,
    internal val hsRecent: List<Pair<Long, Float>> = emptyList(), // recent (timestamp, hs) samples

    // -- Ruku --
    internal val sitY: Float? = null,
    internal val rukuRef: Float? = null,
    internal val rukHyStart: Float? = null,      // hy when ruku started
    internal val rukHyStartMs: Long = -1L,
    internal val lastLockedRef: Float? = null,   // reference carried over from the previous lock

    // -- cover / not-sitting timers --
    internal val coverSinceMs: Long = -1L,
    internal val coverIsDark: Boolean = true,
    internal val notSitSinceMs: Long = -1L,

    // -- Qunut dwell --
    internal val qunutCondSinceMs: Long = -1L,
    internal val qunutCondStartMs: Long = -1L,
    internal val qunutLastTrueMs: Long = -1L,
    internal val qunutFalseSinceMs: Long = -1L,

    // -- Qunut to ruku dwell --
    internal val qunutRukuCondSinceMs: Long = -1L,
    internal val qunutRukuCondStartMs: Long = -1L,
    internal val qunutRukuLastTrueMs: Long = -1L,

    // -- Salam end-detection --
    internal val salamSinceMs: Long = -1L,       // Salam dwell timer; -1 = not timing.
    internal val salamWristFirstMs: Long = -1L,  // -1 = no wrist seen yet.
    internal val salamWristLastMs: Long = -1L,
    internal val salamWristCount: Int = 0,
    internal val salamWristRunMs: Long = -1L,

    // -- loss / resynchronisation --
    internal val lossNoCoverSinceMs: Long = -1L,
    internal val desynced: Boolean = false,
    internal val reacquireSinceMs: Long = -1L,
    internal val stallSinceMs: Long = -1L,

    // -- cues and reminders --
    internal val lastCueMs: Long = -1L,
    internal val lastReminderMs: Long = -1L,
    internal val reminderCount: Int = 0,
)
