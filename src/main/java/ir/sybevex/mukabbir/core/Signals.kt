/*
 * Holds one timestamped sample of measured inputs: brightness, occlusion, person presence, head
 * position and scale, wrist pose and confidence.
 */
package ir.sybevex.mukabbir.core

/**
 * The head and wrist fields are nullable, while postureChange and lightChanged default to false
 * when omitted.
 */
data class Signals(
    val tMs: Long,
    val luma: Float,
    val occluded: Boolean,
    val personFound: Boolean,
    val headY: Float?,
    val headScale: Float?,
    val wristsAboveShoulders: Boolean?,
    val postureChange: Boolean = false,
    val confidence: Float,
    val lightChanged: Boolean = false,
)
