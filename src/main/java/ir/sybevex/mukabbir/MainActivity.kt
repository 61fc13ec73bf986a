/*
 * Hosts HomeScreen: it reads the display-theme id from the view model's settings as
 * lifecycle-aware state, maps it to a theme, and draws the screen in MukabbirTheme on a full-size
 * surface in that theme's colours, laid out right to left. The same SessionViewModel is passed to
 * HomeScreen and told when the activity pauses and resumes.
 */
package ir.sybevex.mukabbir

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.sybevex.mukabbir.settings.SettingsDefaults
import ir.sybevex.mukabbir.ui.HomeScreen
import ir.sybevex.mukabbir.ui.MukabbirTheme
import ir.sybevex.mukabbir.ui.SessionViewModel
import ir.sybevex.mukabbir.ui.displayTheme

/** The launcher: the home screen, right to left, in the saved display theme. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps one instance across configuration changes.
     */
    private val vm: SessionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The default is shown until the flow emits; collection stops while the activity is
            // below STARTED.
            val themeId by vm.settings.displayTheme.flow.collectAsStateWithLifecycle(SettingsDefaults.DISPLAY_THEME)
            val theme = displayTheme(themeId)
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                MukabbirTheme(theme) {
                    Surface(Modifier.fillMaxSize(), color = theme.background, contentColor = theme.text) {
                        HomeScreen(vm, this)
                    }
                }
            }
        }
    }

    // Leaving the app pauses the session and stops its sources; they start again on return.
    override fun onPause() {
        super.onPause()
        vm.onHostPause()
    }

    override fun onResume() {
        super.onResume()
        vm.onHostResume()
    }
}
