/*
 * Forwards the progress of each active-send value downstream, passing null for a null value; other
 * types fail the cast.
 */
package ir.sybevex.mukabbir.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SendProgressCollector(
    private val downstream: FlowCollector<SessionViewModel.DevProgress?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit((value as SessionViewModel.ActiveSend?)?.progress)
    }
}
