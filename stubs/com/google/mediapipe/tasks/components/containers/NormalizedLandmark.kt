// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
// here serves; its pose model cannot be had either. Only the members PoseAnalyzer uses.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

/** One body landmark in frame fractions (0..1), with its visibility when known. */
class NormalizedLandmark(
    private val x: Float,
    private val y: Float,
    private val visibility: Optional<Float>,
) {
    fun x(): Float = x
    fun y(): Float = y
    fun visibility(): Optional<Float> = visibility
}
