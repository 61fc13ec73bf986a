package ir.sybevex.mukabbir.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * A single persisted preference. [flow] falls back to [default] when the key is unset or the
 * store cannot be read.
 */
class Setting<T>(
    private val store: DataStore<Preferences>,
    internal val key: Preferences.Key<T>,
    val default: T,
) {
    val flow: Flow<T> = store.data
        .catch { exception ->
            if (exception is IOException) {
                // A read failure yields empty preferences, so every setting reports its default
                // instead of ending the flow.
                emit(emptyPreferences())
            } else {
                // Errors other than IOException still reach the collector.
                throw exception
            }
        }
        .map { it[key] ?: default }

    suspend fun set(value: T) {
        // Only this key is written; other keys in the store keep their values.
        store.edit { prefs -> prefs[key] = value }
    }
}
