/*
 * Holds the fallback values for the persisted preferences; SettingsRepository passes each one as
 * the default of the Setting with the matching key.
 */
package ir.sybevex.mukabbir.settings

object SettingsDefaults {
    const val TOTAL_RAKAT = 4
    const val MUTED = false

    const val RUKU_SCALE_RATIO = 1.30f
    const val RUKU_EXIT_RATIO = 1.15f
    const val RUKU_HY_DELTA = 0.015f
    const val ENTER_RATIO = 0.5f
    const val EXIT_RATIO = 0.65f
    /**
     * Durations are Long in milliseconds, matching the long preference keys they back.
     */
    const val MIN_DWELL_MS = 1_000L
    const val FINAL_SIT_MS = 20_000L

    const val YAW_DELTA = 0.10f
    const val SWING_DELTA = 0.25f

    const val DISPLAY_PORT = 6236
    const val USE_FRONT = true
    const val USE_VIDEO = false
    const val RECORD_ENABLED = true
    const val DISPLAY_THEME = 11
}
