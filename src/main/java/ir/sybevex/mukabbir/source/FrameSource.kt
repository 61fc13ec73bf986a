package ir.sybevex.mukabbir.source

import android.graphics.Bitmap
import android.graphics.Matrix

/** Supplies frames to the detection pipeline. */
interface FrameSource {
    /**
     * Begins emitting frames to [onFrame]. [onEnd] fires when the source is exhausted
     * (e.g. end of a video file). [onFrame] may be invoked from any thread the implementation
     * chooses.
     */
    fun start(onFrame: (Frame) -> Unit, onEnd: () -> Unit)

    /**
     * Stops emitting frames and releases the underlying resources. Safe to call more than once,
     * before [start], or after the source has already ended on its own.
     */
    fun stop()
}

/** Normalize to [0,359] so any incoming value (negative, >360, ...) is safe to switch on. */
fun normalizeRotation(degrees: Int): Int = ((degrees % 360) + 360) % 360

/**
 * Rotates [src] so it is upright, returning an ARGB_8888 bitmap. [rotationDegrees] is the
 * frame's rotation (CameraX ImageProxy.imageInfo.rotationDegrees, MediaMetadataRetriever's
 * METADATA_KEY_VIDEO_ROTATION, or any other source). Convert YUV frames (e.g. ImageProxy) via
 * ImageProxy.toBitmap() before calling. [src] is recycled whenever a new bitmap replaces it.
 */
fun uprightArgb(src: Bitmap, rotationDegrees: Int): Bitmap {
    var bmp = src
    // For example, -90 becomes 270 and 450 becomes 90.
    val rotation = normalizeRotation(rotationDegrees)
    if (rotation != 0) {
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        // Filtered so the rotated bitmap stays smooth.
        val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        // The identity check keeps src alive if createBitmap returned the same object.
        if (rotated !== src) src.recycle()
        bmp = rotated
    }
    // Normalize other configs to ARGB_8888; if copy() returns null, keep the upright bitmap as is.
    if (bmp.config != Bitmap.Config.ARGB_8888) {
        // copy can return null, for example when memory runs short.
        val argb = bmp.copy(Bitmap.Config.ARGB_8888, false)
        if (argb != null) {
            if (argb !== bmp) bmp.recycle()
            bmp = argb
        }
    }
    return bmp
}
