package ir.sybevex.mukabbir.core

/**
 * Declaration order follows the posture sequence from IDLE to DONE.
 */
enum class Phase {
    IDLE,
    QIYAM,          // standing
    QUNUT,
    RUKU,           // bow
    QIYAM_AFTER_RUKU,
    SUJUD_1,        // first prostration
    JALSA,          // sitting between the two sujuds
    SUJUD_2,        // second prostration
    TASHAHHUD,      // sitting for tashahhud
    FINAL_TASHAHHUD,
    DONE
}
