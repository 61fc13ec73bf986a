// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
// here serves; its pose model cannot be had either. Only the members PoseAnalyzer uses.
package com.google.mediapipe.tasks.core

/** Where a task runs its model. */
enum class Delegate { CPU, GPU }
