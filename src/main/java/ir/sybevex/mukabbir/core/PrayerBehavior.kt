/*
 * All values are milliseconds; ruku and sujud have both bounds, the rest only minimums.
 */
package ir.sybevex.mukabbir.core

/** Duration bounds for the held postures. */
object PrayerBehavior {
    const val MIN_JALSA_MS = 1200L
    const val MAX_RUKU_MS = 20_000L
    const val MIN_RUKU_MS = 1000L
    const val MAX_SUJUD_MS = 30_000L
    const val MIN_SUJUD_MS = 1500L
    const val MIN_TASHAHHUD_MS = 1500L
    const val MIN_QUNUT_MS = 2000L
}
