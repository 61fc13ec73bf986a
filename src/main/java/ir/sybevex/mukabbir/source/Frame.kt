package ir.sybevex.mukabbir.source

import android.graphics.Bitmap

/** A single captured frame, already rotated upright. */
class Frame(
    val bitmap: Bitmap,
    /** Timestamp in ms. */
    val tMs: Long,
)
