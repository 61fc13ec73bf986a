package ir.sybevex.mukabbir.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The session button's action. A running session stops on the second press, the first one
 * raising the end confirmation. Otherwise a camera session starts, once the camera permission is
 * granted; without it the request is remembered by nonce and the permission asked through
 * [launcher]. Nothing happens while a session is starting. [dragOffsetDelegate] is not read.
 */
internal fun runSessionAction(
    model: SessionViewModel,
    context: Context,
    owner: LifecycleOwner,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    dragOffset: MutableState<Float>,
    showEndConfirm: MutableState<Boolean>,
    startRequestNonce: MutableState<Int>,
    pendingStartRequest: MutableState<Int?>,
    dragOffsetDelegate: State<Float>
) {
    dragOffset.value = 0f
    when (model.mode.value) {
        RunMode.SESSION -> if (showEndConfirm.value) {
            showEndConfirm.value = false
            model.stopSession()
        } else {
            showEndConfirm.value = true
        }
        RunMode.STARTING -> Unit
        else -> if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // DataStore answers the saved camera side at once.
            val useFront = runBlocking { model.useFront.flow.first() }
            model.startSession(SourceChoice.Camera(useFront), owner)
        } else {
            startRequestNonce.value += 1
            pendingStartRequest.value = startRequestNonce.value
            launcher.launch(Manifest.permission.CAMERA)
        }
    }
}
