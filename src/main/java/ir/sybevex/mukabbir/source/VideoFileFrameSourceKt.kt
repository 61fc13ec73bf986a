@file:JvmName("VideoFileFrameSourceKt")

package ir.sybevex.mukabbir.source

// Rotation decision learned from an earlier clip, reused when a clip's dimensions are ambiguous.
@Volatile internal var learnedApply: Boolean? = null

/**
 * Decide whether to rotate a decoded frame, given the clip's [rotationDegrees] tag and the actual
 * decoded bitmap size vs the encoded size in [metaW]×[metaH]. Returns a pair where
 * `first` is the rotate decision and `second` is the new [learned] state (null = unchanged).
 * Resolves 90°/270° ambiguity by comparing actual decoded bitmap size to the encoded size;
 * otherwise falls back to [learned], or no rotation if nothing was learned. Pure.
 */
fun decideApplyRotation(
    rotationDegrees: Int, bmpW: Int, bmpH: Int, metaW: Int, metaH: Int, learned: Boolean?,
): Pair<Boolean, Boolean?> {
    // Any multiple of 360 becomes 0, and -270 becomes 90.
    val rotation = normalizeRotation(rotationDegrees)
    if (rotation == 0) return false to null
    if (rotation == 90 || rotation == 270) {
        // Only use dimension semantics when the tag encodes a real orientation change:
        // 90/270 with square metadata cannot distinguish "rotate" from "already upright".
        if (metaW > 0 && metaH > 0 && metaW != metaH) {
            // Both dimensions differ, so the decoded bitmap either matches metaW×metaH
            // (still needs rotating) or metaH×metaW (already rotated).
            if (bmpW == metaH && bmpH == metaW) return false to false
            // A decoded size equal to the metadata size means the pixels are still unrotated, so
            // learn "rotate".
            if (bmpW == metaW && bmpH == metaH) return true to true
        }
        // For square metadata or unknown sizes, use prior knowledge.
        return (learned ?: false) to null
    }
    // Every other angle, including 180, is rotated only when an earlier clip learned true.
    return (learned ?: false) to null
}
