@file:JvmName("SettingsRepositoryKt")

package ir.sybevex.mukabbir.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * A top-level delegate, so every caller shares one store for this file.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "mukabbir_settings")
