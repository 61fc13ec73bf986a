// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
// here serves; its pose model cannot be had either. Only the members PoseAnalyzer uses.
package com.google.mediapipe.tasks.vision.core

/** How a vision task receives its frames. */
enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
