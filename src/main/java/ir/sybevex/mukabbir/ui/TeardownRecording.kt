package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.record.SessionRecording

internal fun teardownRecording(session: SessionViewModel.Session, model: SessionViewModel) {
    // Stop capture before finalizing the recorder.
    session.frameSource?.stop()
    // Nulling both fields means a second call skips stopping the source and recorder.
    session.frameSource = null
    session.recorder?.let { own ->
        session.recorder = null
        // A failing stop() is swallowed so pose and display are still released below.
        val recording: SessionRecording? = try {
            own.stop()
        } catch (e: Throwable) {
            null
        }
        // Nothing is offered when stop() threw or returned null.
        if (recording != null) model.offerDone(recording)
    }
    session.pose.close()
    session.display.stop()
}
