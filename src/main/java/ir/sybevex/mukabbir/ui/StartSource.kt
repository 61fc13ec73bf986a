/*
 * Forwards to the source's start with the frame and end callbacks it receives.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.source.Frame
import ir.sybevex.mukabbir.source.FrameSource

internal fun startSource(
    src: FrameSource,
    deliver: (Frame) -> Unit,
    onEnd: () -> Unit,
) = src.start(deliver, onEnd)
