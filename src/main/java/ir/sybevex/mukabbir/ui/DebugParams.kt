package ir.sybevex.mukabbir.ui

/** Tunable signal + event parameters, replayed against a fixed recording. */
data class DebugParams(
    val rukuScaleRatio: Float = 1.3f,
    val enterRatio: Float = 0.5f,
    val exitRatio: Float = 0.65f,
    val minDwellMs: Long = 1_000,
    val finalSitMs: Long = 20_000,
    val yawDelta: Float = 0.10f,
    val swingDelta: Float = 0.25f,
    val manualStart: Boolean = true,
)
