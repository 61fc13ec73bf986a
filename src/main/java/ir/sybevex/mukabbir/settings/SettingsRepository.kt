/*
 * Exposes every app preference as a Setting backed by one shared DataStore file, pairing a key
 * name and type with a default value. Readers collect a setting's flow, which yields the stored
 * value or the default. Writers call its suspend set, which writes only that key. Because all
 * settings share one store, each one sees the same file.
 */
package ir.sybevex.mukabbir.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

class SettingsRepository(context: Context) {
    /**
     * Going through the single delegate on the application context keeps one DataStore per file in
     * the process, which DataStore requires.
     */
    private val store = context.applicationContext.settingsStore

    /**
     * These key strings are what is stored on disk, so renaming one leaves old values unread and
     * the setting falls back to its default.
     */
    val totalRakat = Setting(store, intPreferencesKey("totalRakat"), SettingsDefaults.TOTAL_RAKAT)
    val muted = Setting(store, booleanPreferencesKey("muted"), SettingsDefaults.MUTED)

    val rukuScaleRatio = Setting(store, floatPreferencesKey("rukuScaleRatio"), SettingsDefaults.RUKU_SCALE_RATIO)
    val rukuExitRatio = Setting(store, floatPreferencesKey("rukuExitRatio"), SettingsDefaults.RUKU_EXIT_RATIO)
    val rukuHyDelta = Setting(store, floatPreferencesKey("rukuHyDelta"), SettingsDefaults.RUKU_HY_DELTA)
    val enterRatio = Setting(store, floatPreferencesKey("enterRatio"), SettingsDefaults.ENTER_RATIO)
    val exitRatio = Setting(store, floatPreferencesKey("exitRatio"), SettingsDefaults.EXIT_RATIO)
    /**
     * The key's type fixes T, so a long key needs a Long default such as 1_000L.
     */
    val minDwellMs = Setting(store, longPreferencesKey("minDwellMs"), SettingsDefaults.MIN_DWELL_MS)
    val finalSitMs = Setting(store, longPreferencesKey("finalSitMs"), SettingsDefaults.FINAL_SIT_MS)

    val yawDelta = Setting(store, floatPreferencesKey("yawDelta"), SettingsDefaults.YAW_DELTA)
    val swingDelta = Setting(store, floatPreferencesKey("swingDelta"), SettingsDefaults.SWING_DELTA)

    val displayPort = Setting(store, intPreferencesKey("displayPort"), SettingsDefaults.DISPLAY_PORT)
    val useFront = Setting(store, booleanPreferencesKey("useFront"), SettingsDefaults.USE_FRONT)
    val useVideo = Setting(store, booleanPreferencesKey("useVideo"), SettingsDefaults.USE_VIDEO)
    val recordEnabled = Setting(store, booleanPreferencesKey("recordEnabled"), SettingsDefaults.RECORD_ENABLED)
    val displayTheme = Setting(store, intPreferencesKey("displayTheme"), SettingsDefaults.DISPLAY_THEME)

    /**
     * These defaults are written inline rather than taken from SettingsDefaults.
     */
    val logConsentAsked = Setting(store, booleanPreferencesKey("logConsentAsked"), false)
    val logConsent = Setting(store, booleanPreferencesKey("logConsent"), true)

    val devSendZip = Setting(store, stringPreferencesKey("devSendZip"), "")
    val devSendNext = Setting(store, intPreferencesKey("devSendNext"), 0)
}

/**
 * The delegate creates the store lazily, once per process; changing the file name would start from
 * empty preferences.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "mukabbir_settings")
