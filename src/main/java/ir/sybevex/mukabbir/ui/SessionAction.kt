/*
 * Wraps runSessionAction in a no-argument callback that forwards the model, context, lifecycle
 * owner, activity result launcher and shared UI states. Because the state holders are passed
 * rather than their values, each invocation works with whatever they hold at that moment.
 */
package ir.sybevex.mukabbir.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

internal fun sessionAction(
    model: SessionViewModel,
    context: Context,
    owner: LifecycleOwner,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    dragOffset: MutableState<Float>,
    showEndConfirm: MutableState<Boolean>,
    startRequestNonce: MutableState<Int>,
    pendingStartRequest: MutableState<Int?>,
    dragOffsetDelegate: State<Float>
): () -> Unit = {
    runSessionAction(
        model,
        context,
        owner,
        launcher,
        dragOffset,
        showEndConfirm,
        startRequestNonce,
        pendingStartRequest,
        dragOffsetDelegate
    )
}
