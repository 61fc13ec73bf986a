package ir.sybevex.mukabbir.core

/**
 * Maps raw [Signals] to a [FramingState] the UI can render. Pure and stateless: it only
 * *reads* the signals.
 *
 * Only [guidedPhases] get guidance, which is Idle alone.
 *
 * ### Thresholds
 *
 * • **Distance.** When `headScale` is present and below [GOOD_HEAD_SCALE], the student is
 *   asked to move closer, before any vertical check.
 *
 * • **Vertical.** `headY` must sit inside [HEAD_Y_MIN]..[HEAD_Y_MAX]; outside it the phone
 *   is to be raised or lowered.
 *
 * • **Gating:** no guidance while the camera is occluded. Unless a person is found with
 *   confidence of at least [TRUST_CONFIDENCE], the answer is "get in frame".
 */
object FramingGuide {
    /** Phases that get guidance. */
    val guidedPhases: Set<Phase> = setOf(Phase.IDLE)

    /** Only act on the geometry when we actually saw someone, and trust the detector enough. */
    const val TRUST_CONFIDENCE = 0.5f

    /** Distance floor on `headScale`. Below it the student is asked to move closer. */
    const val GOOD_HEAD_SCALE = 0.020f

    /** Vertical zone: the head's Y must sit inside this band (normalized from top). */
    const val HEAD_Y_MIN = 0.15f
    /**
     * Keep both bounds strictly inside 0..1, since each side's margin is a divisor below. A Y
     * exactly on a bound is GOOD.
     */
    const val HEAD_Y_MAX = 0.85f
}

fun framingGuideOf(signals: Signals, phase: Phase): FramingState? {
    // Phases outside the guided set get no framing advice.
    if (phase !in FramingGuide.guidedPhases) return null
    // The occlusion notice owns the screen when the camera is blocked.
    if (signals.occluded) return null
    // Not a usable read → ask the student to get in frame.
    if (!signals.personFound || signals.confidence < FramingGuide.TRUST_CONFIDENCE) {
        // Confidence exactly at the threshold passes.
        return FramingState(FramingStatus.GET_IN_FRAME)
    }
    // A person but no head position: ask them to get in frame.
    val headY = signals.headY ?: return FramingState(FramingStatus.GET_IN_FRAME)
    // Distance takes precedence over the vertical checks when `headScale` is present.
    val scale = signals.headScale
    if (scale != null && scale < FramingGuide.GOOD_HEAD_SCALE) {
        // Severity grows as the head shrinks below the floor.
        val ratio = 1f - scale / FramingGuide.GOOD_HEAD_SCALE
        // For non-negative scale the ratio lies in (0, 1]: scale 0.015 gives 0.25, level 1; 0.005
        // gives 0.75, level 3.
        return FramingState(FramingStatus.MOVE_CLOSER, levelOf(ratio))
    }
    return when {
        // Head sits above the top bound (normalized Y smaller) → lower the phone.
        headY < FramingGuide.HEAD_Y_MIN -> {
            // 0 at the bound, 1 at the frame's top edge: headY 0.12 gives 0.2, level 1.
            val overshoot =
                (FramingGuide.HEAD_Y_MIN - headY) / FramingGuide.HEAD_Y_MIN
            FramingState(FramingStatus.LOWER_PHONE, levelOf(overshoot))
        }
        // Head sits below the bottom bound → raise the phone.
        headY > FramingGuide.HEAD_Y_MAX -> {
            // Bottom margin is 0.15: headY 0.88 gives 0.2, level 1; headY 1.0 gives 1, level 3.
            val overshoot =
                (headY - FramingGuide.HEAD_Y_MAX) / (1f - FramingGuide.HEAD_Y_MAX)
            FramingState(FramingStatus.RAISE_PHONE, levelOf(overshoot))
        }
        else -> FramingState(FramingStatus.GOOD)
    }
}

// Map a normalized overshoot into the 1..3 severity ramp.
private fun levelOf(overshoot: Float): Int = when {
    // Anything from 2/3 up, even past 1, maps to 3.
    overshoot < 1f / 3f -> 1
    overshoot < 2f / 3f -> 2
    else -> 3
}
