// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
// here serves; its pose model cannot be had either. Only the members PoseAnalyzer uses.
package com.google.mediapipe.tasks.core

/** The model asset and delegate a task is built with. */
class BaseOptions private constructor(
    internal val modelAssetPath: String?,
    internal val delegate: Delegate,
) {
    class Builder internal constructor() {
        private var modelAssetPath: String? = null
        private var delegate = Delegate.CPU

        fun setModelAssetPath(path: String): Builder = apply { modelAssetPath = path }
        fun setDelegate(delegate: Delegate): Builder = apply { this.delegate = delegate }
        fun build(): BaseOptions = BaseOptions(modelAssetPath, delegate)
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
