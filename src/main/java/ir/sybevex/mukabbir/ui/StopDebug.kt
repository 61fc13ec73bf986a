/*
 * Stops the frame source, then closes the pose analyzer, skipping either if null.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.signals.PoseAnalyzer
import ir.sybevex.mukabbir.source.FrameSource

internal fun stopDebug(src: FrameSource?, pose: PoseAnalyzer?) {
    src?.stop()
    pose?.close()
}
