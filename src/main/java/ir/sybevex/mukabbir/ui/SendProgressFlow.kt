/*
 * Wraps a source flow so collecting it yields each active-send item's progress, routing values
 * through SendProgressCollector.
 */
package ir.sybevex.mukabbir.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SendProgressFlow(
    private val source: Flow<Any?>,
) : Flow<SessionViewModel.DevProgress?> {
    override suspend fun collect(collector: FlowCollector<SessionViewModel.DevProgress?>) {
        source.collect(SendProgressCollector(collector))
    }
}
