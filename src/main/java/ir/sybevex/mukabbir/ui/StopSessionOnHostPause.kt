/*
 * Stops and clears the session's frame source, then stops its display.
 */
package ir.sybevex.mukabbir.ui

internal fun stopSessionOnHostPause(session: SessionViewModel.Session) {
    session.frameSource?.stop()
    session.frameSource = null
    session.display.stop()
}
