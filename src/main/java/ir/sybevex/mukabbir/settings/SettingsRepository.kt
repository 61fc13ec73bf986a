package ir.sybevex.mukabbir.settings

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * All settings share one store. The key names are what gets persisted, so renaming a key loses its
 * saved value and it reverts to the default.
 */
class SettingsRepository(context: Context) {
    /**
     * The application context is used so the store does not hold on to an activity passed in by a
     * caller.
     */
    private val store = context.applicationContext.settingsStore

    /**
     * A key keeps its name and value type together. Reusing a name with another type would not
     * match values already saved.
     */
    val totalRakat = Setting(store, PreferencesKeys.intKey("totalRakat"), SettingsDefaults.TOTAL_RAKAT)
    val muted = Setting(store, PreferencesKeys.booleanKey("muted"), SettingsDefaults.MUTED)

    val rukuScaleRatio = Setting(store, PreferencesKeys.floatKey("rukuScaleRatio"), SettingsDefaults.RUKU_SCALE_RATIO)
    val rukuExitRatio = Setting(store, PreferencesKeys.floatKey("rukuExitRatio"), SettingsDefaults.RUKU_EXIT_RATIO)
    val rukuHyDelta = Setting(store, PreferencesKeys.floatKey("rukuHyDelta"), SettingsDefaults.RUKU_HY_DELTA)
    val enterRatio = Setting(store, PreferencesKeys.floatKey("enterRatio"), SettingsDefaults.ENTER_RATIO)
    val exitRatio = Setting(store, PreferencesKeys.floatKey("exitRatio"), SettingsDefaults.EXIT_RATIO)
    val minDwellMs = Setting(store, PreferencesKeys.longKey("minDwellMs"), SettingsDefaults.MIN_DWELL_MS)
    val finalSitMs = Setting(store, PreferencesKeys.longKey("finalSitMs"), SettingsDefaults.FINAL_SIT_MS)

    val yawDelta = Setting(store, PreferencesKeys.floatKey("yawDelta"), SettingsDefaults.YAW_DELTA)
    val swingDelta = Setting(store, PreferencesKeys.floatKey("swingDelta"), SettingsDefaults.SWING_DELTA)

    val displayPort = Setting(store, PreferencesKeys.intKey("displayPort"), SettingsDefaults.DISPLAY_PORT)
    val useFront = Setting(store, PreferencesKeys.booleanKey("useFront"), SettingsDefaults.USE_FRONT)
    val useVideo = Setting(store, PreferencesKeys.booleanKey("useVideo"), SettingsDefaults.USE_VIDEO)
    val recordEnabled = Setting(store, PreferencesKeys.booleanKey("recordEnabled"), SettingsDefaults.RECORD_ENABLED)
    val displayTheme = Setting(store, PreferencesKeys.intKey("displayTheme"), SettingsDefaults.DISPLAY_THEME)

    val logConsentAsked = Setting(store, PreferencesKeys.booleanKey("logConsentAsked"), false)
    val logConsent = Setting(store, PreferencesKeys.booleanKey("logConsent"), true)

    val devSendZip = Setting(store, PreferencesKeys.stringKey("devSendZip"), "")
    val devSendNext = Setting(store, PreferencesKeys.intKey("devSendNext"), 0)
}
