/*
 * Stops the session's display without touching its frame source.
 */
package ir.sybevex.mukabbir.ui

internal fun stopSessionDisplay(session: SessionViewModel.Session) {
    session.display.stop()
}
