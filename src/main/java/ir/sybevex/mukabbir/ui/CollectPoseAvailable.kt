package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.signals.PoseAnalyzer

// Mirrors the analyzer's pose availability into the view model's state.
internal suspend fun collectPoseAvailable(pose: PoseAnalyzer, model: SessionViewModel) {
    // Suspends until the flow completes; each emitted value overwrites the previous state.
    pose.poseAvailable.collect { model._poseAvailable.value = it }
}
