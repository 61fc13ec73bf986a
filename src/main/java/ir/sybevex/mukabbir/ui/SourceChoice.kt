package ir.sybevex.mukabbir.ui

import android.net.Uri

/** What kind of source to run. */
sealed interface SourceChoice {
    /** Live camera, front or back. */
    data class Camera(val useFront: Boolean) : SourceChoice
    /** A video at the given [uri]. */
    data class Video(val uri: Uri) : SourceChoice
}
