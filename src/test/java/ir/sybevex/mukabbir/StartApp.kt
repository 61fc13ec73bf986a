package ir.sybevex.mukabbir

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app with Robolectric as its host. It launches the manifest's launcher
 * activity, lets it draw, prints the texts on screen and saves a screenshot of the whole window.
 * Usage: StartApp <screenshot folder>
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(SHOTS, args.firstOrNull() ?: "target/screenshots")
        val result = JUnitCore.runClasses(AppLaunch::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    const val SHOTS = "mukabbir.screenshots"
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h880dp-xhdpi")
class AppLaunch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(intent).use {
            compose.waitForIdle()
            screenTexts(compose).forEach(::println)
            val shot = File(System.getProperty(StartApp.SHOTS, "target/screenshots"), "home.png")
            saveScreenshot(shot)
            println("screenshot: ${shot.absolutePath}")
        }
    }
}
