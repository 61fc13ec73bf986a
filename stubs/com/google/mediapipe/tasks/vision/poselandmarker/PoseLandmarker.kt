// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
// here serves; its pose model cannot be had either. Only the members PoseAnalyzer uses.
// Without the model it estimates nothing: every detection reports no person.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

/** Detects body pose landmarks of up to [PoseLandmarkerOptions] numPoses persons. */
class PoseLandmarker private constructor(private val options: PoseLandmarkerOptions) {

    class PoseLandmarkerOptions private constructor(
        internal val baseOptions: BaseOptions,
        internal val runningMode: RunningMode,
        internal val numPoses: Int,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numPoses = 1

            fun setBaseOptions(options: BaseOptions): Builder = apply { baseOptions = options }
            fun setRunningMode(mode: RunningMode): Builder = apply { runningMode = mode }
            fun setNumPoses(n: Int): Builder = apply { numPoses = n }
            fun build(): PoseLandmarkerOptions =
                PoseLandmarkerOptions(requireNotNull(baseOptions) { "base options" }, runningMode, numPoses)
        }

        companion object {
            fun builder(): Builder = Builder()
        }
    }

    /** No person is ever found: the result has no landmarks. */
    fun detect(image: MPImage): PoseLandmarkerResult = PoseLandmarkerResult(emptyList())

    /** As [detect]; [timestampMs] is the frame's time in a video. */
    fun detectForVideo(image: MPImage, timestampMs: Long): PoseLandmarkerResult = PoseLandmarkerResult(emptyList())

    fun close() {}

    companion object {
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions): PoseLandmarker =
            PoseLandmarker(options)
    }
}
