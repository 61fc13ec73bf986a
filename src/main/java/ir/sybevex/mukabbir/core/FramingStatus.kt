package ir.sybevex.mukabbir.core

/**
 * Live framing advice, produced by [framingGuideOf] from [Signals].
 *
 * Only Idle gets guidance at all ([FramingGuide.guidedPhases]).
 */
enum class FramingStatus {
    GOOD,          // framed — nothing to correct
    GET_IN_FRAME,  // no usable person read or no head position this tick
    RAISE_PHONE,   // head sits below the bottom bound
    LOWER_PHONE,   // head sits above the top bound
    /**
     * Checked before the vertical bounds, so a far head never gets raise or lower advice.
     */
    MOVE_CLOSER,   // head too small in the frame
}
