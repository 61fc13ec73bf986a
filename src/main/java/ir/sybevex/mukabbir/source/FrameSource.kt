package ir.sybevex.mukabbir.source

/** Supplies frames to the detection pipeline. */
interface FrameSource {
    /**
     * Begins emitting frames to [onFrame]. [onEnd] fires when the source is exhausted
     * (e.g. end of a video file). [onFrame] may be invoked from any thread the implementation
     * chooses.
     */
    fun start(onFrame: (Frame) -> Unit, onEnd: () -> Unit)

    /**
     * Stops emitting frames and releases the underlying resources. Safe to call more than once,
     * before [start], or after the source has already ended on its own.
     */
    fun stop()
}
