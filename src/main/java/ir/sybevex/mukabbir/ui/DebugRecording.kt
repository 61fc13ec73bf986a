package ir.sybevex.mukabbir.ui

/** Progress of a debug recording. */
data class DebugRecording(
    val samples: Int = 0,
    val lastTMs: Long = 0,
    val finished: Boolean = false,
    val failed: Boolean = false,
)
