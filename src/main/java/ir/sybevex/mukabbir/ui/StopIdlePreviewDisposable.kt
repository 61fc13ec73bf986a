/*
 * Stops the view model's idle preview when the owning effect leaves composition.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.runtime.DisposableEffectResult

class StopIdlePreviewDisposable(
    private val viewModel: SessionViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopIdlePreview()
    }
}
