/*
 * Stops the recorder and returns its recording, or null if stop throws or yields nothing.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.record.SessionRecorder
import ir.sybevex.mukabbir.record.SessionRecording

internal fun stopRecorder(recorder: SessionRecorder): SessionRecording? =
    runCatching { recorder.stop() }.getOrNull()
