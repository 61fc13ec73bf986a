// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
// here serves; its pose model cannot be had either. Only the members PoseAnalyzer uses.
package com.google.mediapipe.tasks.vision.poselandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/** The landmarks of each person detected in a frame. */
class PoseLandmarkerResult internal constructor(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks
}
