/*
 * Builds a session recorder from the view model's application object.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.record.SessionRecorder

internal fun createRecorder(viewModel: SessionViewModel): SessionRecorder =
    SessionRecorder.create(viewModel.app)
