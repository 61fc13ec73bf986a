package ir.sybevex.mukabbir.signals

/**
 * What one video frame's pose estimation yielded for the tracked subject.
 */
data class PoseObservation(
    /** Whether a subject was picked among the detected persons. */
    val personFound: Boolean,
    /** Horizontal ear-to-ear distance as fraction of frame width; null when unseen. */
    val headScale: Float?,
    /** Nose height in frame fractions (0=top). */
    val headY: Float?,
    /** Nose-over-ear-midpoint signed offset in ear-widths. */
    val headYaw: Float?,
    /** Ear-midpoint x in frame fractions. */
    val headX: Float?,
    /** Both wrists above (y lower than) the mid shoulder line; null if unseen. */
    val wristsAboveShoulders: Boolean?,
    /** Mean nose/shoulder visibility, 0..1 (0 = treat observation as absent). */
    val confidence: Float,
)
