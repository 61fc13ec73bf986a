package ir.sybevex.mukabbir.core

object AnnouncementPolicy {
    /**
     * Voice-assistant text for an event, or null if nothing should be spoken.
     * Qunut, rakat-complete and prayer-done events are silent.
     */
    fun textFor(type: EventType): String? = when (type) {
        // Keep this silent set identical to clipFor's, or voice and clip playback would disagree.
        EventType.QUNUT_START, EventType.QUNUT_END,
        EventType.RAKAT_COMPLETE, EventType.PRAYER_DONE -> null
        // TAKBIR_IHRAM gets the generic text here but its own clip in clipFor.
        EventType.RUKU_END -> "سمع الله لمن حمده"
        else -> "الله اکبر"
    }

    // Same silent events as textFor.
    fun clipFor(type: EventType): MukabbirClip? = when (type) {
        // Any EventType not listed here falls through to the generic TAKBIR clip.
        EventType.QUNUT_START, EventType.QUNUT_END,
        EventType.RAKAT_COMPLETE, EventType.PRAYER_DONE -> null
        EventType.TAKBIR_IHRAM -> MukabbirClip.TAKBIR_IHRAM
        EventType.RUKU_END -> MukabbirClip.SAMI_ALLAH
        else -> MukabbirClip.TAKBIR
    }
}
