package ir.sybevex.mukabbir.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the view's keep-screen-on flag when the effect leaves composition.
 */
class KeepScreenOnDisposable(
    private val view: View,
) : DisposableEffectResult {
    /**
     * Clears the flag unconditionally, even if another owner still wants the screen kept on.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
