// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
// here serves; its pose model cannot be had either. Only the members PoseAnalyzer uses.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/** An image handed to a MediaPipe task. */
class MPImage internal constructor(internal val bitmap: Bitmap)
