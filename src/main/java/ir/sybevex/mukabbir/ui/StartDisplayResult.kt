package ir.sybevex.mukabbir.ui

import android.util.Log
import ir.sybevex.mukabbir.display.displayUrl

// When the display server fails to start, surface a result instead of a thrown exception.
internal fun startDisplayResult(s: SessionViewModel.Session): Result<String?> =
    try {
        // Only IllegalStateException becomes a failure; any other exception still propagates to
        // the caller.
        val bind = s.display.start(s.port)
        Result.success(displayUrl(bind))
    } catch (e: IllegalStateException) {
        Log.w("SessionViewModel", "Display server failed", e)
        Result.failure(e)
    }
