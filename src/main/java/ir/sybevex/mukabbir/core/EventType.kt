/*
 * Event kinds that AnnouncementPolicy maps to spoken text and a MukabbirClip.
 */
package ir.sybevex.mukabbir.core

enum class EventType {
    TAKBIR_IHRAM,
    QUNUT_START,   // no speech
    QUNUT_END,     // no speech
    RUKU_START,
    RUKU_END,
    SUJUD_START,
    SUJUD_END_TO_JALSA,
    SUJUD2_START,
    SUJUD2_END_TO_STAND,
    SUJUD2_END_TO_SIT,
    STAND_FROM_TASHAHHUD,
    /**
     * Silent like the qunut events: AnnouncementPolicy gives no text or clip for this one or
     * PRAYER_DONE.
     */
    RAKAT_COMPLETE,
    PRAYER_DONE,
}
