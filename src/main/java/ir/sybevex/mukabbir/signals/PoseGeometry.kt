package ir.sybevex.mukabbir.signals

/** A landmark is usable only when the model can see it confidently. */
const val MIN_VISIBILITY = 0.5f

private const val NOSE = 0
private const val LEFT_EAR = 7
private const val RIGHT_EAR = 8
internal const val LEFT_SHOULDER = 11
internal const val RIGHT_SHOULDER = 12
private const val LEFT_WRIST = 15
private const val RIGHT_WRIST = 16

/** Yaw readings with a larger magnitude are discarded as implausible. */
const val MAX_PLAUSIBLE_YAW = 1.5f

/** Ear separations at or below this are too small to compute a yaw from. */
private const val MIN_EAR_DISTANCE = 0.001f

/** Below this ear separation the confidence is reported as zero. */
const val MIN_TRUSTED_EAR_DISTANCE = 0.01f

/**
 * When no ear pair is seen, a shoulder width (as a fraction of the frame)
 * below this yields zero confidence.
 */
const val MIN_TRUSTED_SHOULDER_WIDTH = 0.035f

/**
 * Head and arm geometry read from one person's normalized landmarks, kept free
 * of the MediaPipe types.
 */
class PoseGeometry(
    /** Horizontal ear-to-ear distance; null when either ear is unseen. */
    val headScale: Float?,

    /** Nose height in frame fractions (0 = top); null when the nose is unseen. */
    val headY: Float?,

    /** Nose-over-mid-ear signed horizontal offset in ear-widths. */
    val headYaw: Float?,

    /** Ear-midpoint x in frame fractions. */
    val headX: Float?,
    val wristsAboveShoulders: Boolean?,

    /** Mean visibility of nose and shoulders; 0 when the head or torso scale is untrusted. */
    val confidence: Float,
)

fun poseGeometry(lms: List<Lm>): PoseGeometry {
    /**
     * An index past the list or a low visibility both read as unseen, so a short landmark list
     * yields nulls rather than throwing.
     */
    fun seen(i: Int) = lms.getOrNull(i)?.takeIf { it.visibility >= MIN_VISIBILITY }

    val leftEar = seen(LEFT_EAR)
    val rightEar = seen(RIGHT_EAR)
    val nose = seen(NOSE)
    val leftShoulder = seen(LEFT_SHOULDER)
    val rightShoulder = seen(RIGHT_SHOULDER)

    val headScale = if (leftEar != null && rightEar != null)
        kotlin.math.abs(leftEar.x - rightEar.x) else null

    val shoulderWidth = if (leftShoulder != null && rightShoulder != null)
        kotlin.math.abs(leftShoulder.x - rightShoulder.x) else null

    val earMidX = if (leftEar != null && rightEar != null)
        (leftEar.x + rightEar.x) / 2f else null

    /**
     * Yaw is the nose's offset from the ear midpoint in ear-widths; e.g. ears at x 0.40 and 0.50
     * with the nose at 0.48 give (0.48-0.45)/0.10 = 0.3. The ear-distance guard prevents dividing
     * by a near-zero width, and a magnitude over 1.5 becomes null.
     */
    val headYaw = if (nose != null && earMidX != null && headScale != null
        && headScale > MIN_EAR_DISTANCE
    ) {
        ((nose.x - earMidX) / headScale).takeIf { kotlin.math.abs(it) <= MAX_PLAUSIBLE_YAW }
    } else null

    val wristsAboveShoulders = if (
        leftShoulder != null && rightShoulder != null
    ) {
        val leftWrist = seen(LEFT_WRIST)
        val rightWrist = seen(RIGHT_WRIST)
        // Unseen wrists give null, not false, so callers can tell "not raised" from "unknown".
        if (leftWrist == null || rightWrist == null) null
        else {
            val shoulderMidY = (leftShoulder.y + rightShoulder.y) / 2f
            // y grows downward, so above means a strictly smaller y, and both wrists must qualify.
            leftWrist.y < shoulderMidY && rightWrist.y < shoulderMidY
        }
    } else {
        null
    }

    // Raw visibilities of nose and shoulders, seen or not (missing counts as 0).
    val visibilities = listOf(NOSE, LEFT_SHOULDER, RIGHT_SHOULDER)
        .map { lms.getOrNull(it)?.visibility ?: 0f }
    /**
     * Confidence always averages exactly three raw visibilities, even ones below MIN_VISIBILITY;
     * e.g. nose 0.9 and shoulders 0.8 and 0.4 give 0.7.
     */
    val confidence = when {
        // Without an ear pair, only a wide enough shoulder span is trusted.
        headScale == null -> {
            if (shoulderWidth != null && shoulderWidth >= MIN_TRUSTED_SHOULDER_WIDTH) {
                visibilities.average().toFloat()
            } else {
                0f
            }
        }
        // Ears between 0.001 and 0.01 apart can still yield a yaw, but the observation then
        // carries zero confidence.
        headScale < MIN_TRUSTED_EAR_DISTANCE -> 0f
        else -> visibilities.average().toFloat()
    }
    return PoseGeometry(
        headScale,
        nose?.y,
        headYaw,
        earMidX,
        wristsAboveShoulders,
        confidence,
    )
}

/** Mean Rec. 601 luma (0-255) over an ARGB_8888 pixel buffer. */
fun meanLuma(argb: IntArray): Float {
    // Returning 0 avoids the NaN that 0/0 would give.
    if (argb.isEmpty()) return 0f
    var total = 0.0
    for (px in argb) {
        // The alpha byte is ignored.
        val r = (px shr 16) and 0xff
        val g = (px shr 8) and 0xff
        val b = px and 0xff
        total += 0.299 * r + 0.587 * g + 0.114 * b
    }
    // The weights sum to 1, so an all-white buffer gives 255.
    return (total / argb.size).toFloat()
}
