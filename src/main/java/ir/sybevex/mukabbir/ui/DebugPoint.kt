/*
 * Per-sample replay trace: luma, baseline, occlusion, head pose, posture change.
 */
package ir.sybevex.mukabbir.ui

class DebugPoint(
    val tMs: Long,
    val luma: Float,
    val baseline: Float,
    val occluded: Boolean,
    val headScale: Float?,
    val headYaw: Float?,
    val postureChange: Boolean,
)
