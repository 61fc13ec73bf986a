/*
 * Checks three things about settings and licensing. A value written through one SettingsRepository
 * must be read back through a new one. A Setting's flow falls back to its default only when the
 * read fails with IOException. The license manager that createLicenseManager returns under
 * Robolectric has no purchase support and stays NOT_SUBSCRIBED after subscribe and refresh. The
 * fallback test builds a DataStore whose reads and writes always throw the given exception.
 */
package ir.sybevex.mukabbir.settings

import android.app.Activity
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import ir.sybevex.mukabbir.billing.LicenseState
import ir.sybevex.mukabbir.billing.Plan
import ir.sybevex.mukabbir.billing.createLicenseManager
import ir.sybevex.mukabbir.billing.featureAllowed
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun savedSettingReadsBackThroughNewRepository() = runBlocking {
        // A new repository per call shows the value lives in the shared store, not in the
        // instance.
        SettingsRepository(app).totalRakat.set(2)
        assertEquals(2, SettingsRepository(app).totalRakat.flow.first())
    }

    /** A store whose every read fails with [error]. */
    private fun failingStore(error: Exception) = object : DataStore<Preferences> {
        // Throws on the first collection, so every read fails.
        override val data: Flow<Preferences> = flow { throw error }
        override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences) = throw error
    }

    @Test fun readFailureFallsBackToDefaultOnlyForIOException() = runBlocking {
        val key = intPreferencesKey("totalRakat")
        // An IOException read yields the default, 2.
        assertEquals(2, Setting(failingStore(IOException("disk")), key, 2).flow.first())
        // Any other exception must propagate. The inner runBlocking is needed because assertThrows
        // takes a plain, non-suspending lambda.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { Setting(failingStore(IllegalStateException("bug")), key, 2).flow.first() }
        }
        // Without Unit the test would return assertThrows' exception, but JUnit 4 needs test
        // methods that return void.
        Unit
    }

    @Test fun onlySubscribedAllowsAndWebLicenceNeverSubscribes() {
        // Of all license states, only SUBSCRIBED allows the feature.
        assertEquals(listOf(LicenseState.SUBSCRIBED), LicenseState.entries.filter { it.featureAllowed() })
        val manager = createLicenseManager(app)
        manager.start()
        assertFalse(manager.purchaseSupported)
        // The activity is fully set up because subscribe takes a real Activity.
        manager.subscribe(Robolectric.buildActivity(Activity::class.java).setup().get(), Plan.YEARLY)
        manager.refresh()
        assertEquals(LicenseState.NOT_SUBSCRIBED, manager.state.value)
        assertFalse(manager.state.value.featureAllowed())
    }
}
