/*
 * Starts a video file frame source, handing each frame to onFrame and signalling the end through
 * onEnd.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.source.Frame
import ir.sybevex.mukabbir.source.VideoFileFrameSource

internal fun startFrameSource(
    source: VideoFileFrameSource,
    onFrame: (Frame) -> Unit,
    onEnd: () -> Unit,
) {
    source.start(onFrame, onEnd)
}
