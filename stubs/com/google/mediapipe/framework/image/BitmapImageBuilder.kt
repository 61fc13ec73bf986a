// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
// here serves; its pose model cannot be had either. Only the members PoseAnalyzer uses.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/** Wraps a [Bitmap] as an [MPImage]. */
class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
