package ir.sybevex.mukabbir.ui

// Stops the session's display server.
private fun stopDisplay(s: SessionViewModel.Session) = s.display.stop()
