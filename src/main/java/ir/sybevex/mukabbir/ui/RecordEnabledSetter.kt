/*
 * Hands out the view model's record-enabled setter as a Boolean callback.
 */
package ir.sybevex.mukabbir.ui

internal fun recordEnabledSetter(
    viewModel: SessionViewModel
): (Boolean) -> Unit = viewModel::setRecordEnabled
