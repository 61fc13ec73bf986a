/*
 * Drives MainActivity through the Compose test rule under Robolectric native graphics, on a fixed
 * 400x880 dp xhdpi screen. Each test clicks the UI, then reads SettingsRepository flows to check
 * what was saved. setUp writes known values first. The helpers wait for the main looper to go
 * idle. shot saves screenshots under target/screenshots, and two tests decode them to compare
 * pixels with theme colours. The timeline test swaps the activity's content for a lone
 * TimelineView.
 */
package ir.sybevex.mukabbir.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ir.sybevex.mukabbir.MainActivity
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.Phase
import ir.sybevex.mukabbir.core.SegmentKind
import ir.sybevex.mukabbir.core.TimelineLayout
import ir.sybevex.mukabbir.core.TimelineSnapshot
import ir.sybevex.mukabbir.saveScreenshot
import ir.sybevex.mukabbir.settings.Setting
import ir.sybevex.mukabbir.settings.SettingsRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The home screen's jobs driven through MainActivity: consent, rak'a count, settings, theme, uploads, the timeline's boxes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h880dp-xhdpi")
@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    /**
     * The rule launches the activity before setUp runs, so rule.activity is ready there.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var settings: SettingsRepository

    // The settings store is one per process, so each test starts from known values.
    @Before fun setUp() = runBlocking {
        settings = SettingsRepository(rule.activity)
        // With consent already asked, the consent dialog stays away in every test except the
        // first-run one.
        settings.logConsentAsked.set(true)
        settings.recordEnabled.set(true)
        settings.totalRakat.set(4)
        settings.useFront.set(true)
        // Theme 11 is the theme whose accent the timeline test expects.
        settings.displayTheme.set(11)
    }

    /**
     * Reads a setting's current value by taking the first emission of its flow.
     */
    private fun <T> saved(s: SettingsRepository.() -> Setting<T>): T = runBlocking { settings.s().flow.first() }
    // Clicks reach the view model through the main looper, which waitUntil alone does not run.
    private fun until(done: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); done() }
    private fun text(id: Int) = rule.activity.getString(id)
    /**
     * Waits for idle, writes the screenshot to that file and returns the file.
     */
    private fun shot(name: String) = File("target/screenshots/$name.png").also { rule.waitForIdle(); saveScreenshot(it) }

    @Test fun firstRunConsentIsAskedOnceAndSaved() {
        // Clearing both flags makes the consent dialog show on screen.
        runBlocking { settings.logConsent.set(false); settings.logConsentAsked.set(false) }
        rule.waitUntilAtLeastOneExists(hasText(text(R.string.log_consent_title)))
        shot("home-consent")
        rule.onNodeWithText(text(R.string.log_consent_auto)).performClick()
        rule.onNodeWithText(text(R.string.log_consent_yes)).performClick()
        // After these two clicks, consent must be marked asked, auto-recording turned off and the
        // consent itself saved as true.
        until { saved { logConsentAsked } && !saved { recordEnabled } }
        assertEquals(true, saved { logConsent })
        rule.onNodeWithText(text(R.string.log_consent_title)).assertDoesNotExist()
    }

    @Test fun rakatCountIsSavedAndPlanned() {
        // The button is found by its content description, formatted with the count 2.
        val two = hasContentDescription(rule.activity.getString(R.string.rakat_count, 2))
        // Waits until the button exists and is enabled before clicking it.
        rule.waitUntilAtLeastOneExists(two and isEnabled())
        rule.onNode(two).performClick()
        until { saved { totalRakat } == 2 }
        // With two rak'as the timeline holds a second qiyam but no third.
        rule.onNodeWithContentDescription("قیام ۲").assertExists()
        rule.onNodeWithContentDescription("قیام ۳").assertDoesNotExist()
    }

    @Test fun settingsSheetSavesSourceSideAndAutoRecord() {
        rule.onNodeWithContentDescription(text(R.string.settings_title)).performClick()
        shot("settings-sheet")
        rule.onNodeWithText(text(R.string.camera_back)).performClick()
        rule.onNodeWithText(text(R.string.record_auto)).performClick()
        // Picking the back camera and the auto-record item saves useFront and recordEnabled as
        // false.
        until { !saved { useFront } && !saved { recordEnabled } }
        rule.onNodeWithText(text(R.string.source_video)).performClick()
        // Choosing the video source reveals the pick-video button.
        rule.onNodeWithText(text(R.string.video_pick)).assertIsDisplayed()
    }

    @Test fun themePickerShowsAllThemesAndAppliesTheChoice() {
        rule.onNodeWithContentDescription(text(R.string.display_theme)).performClick()
        shot("theme-picker")
        val grid = rule.onNode(hasScrollToIndexAction())
        // Scrolling to every theme by name shows that each one in displayThemes is reachable in
        // the grid.
        displayThemes.forEach { grid.performScrollToNode(hasText(it.name)) }
        val chosen = displayTheme(30)
        grid.performScrollToNode(hasText(chosen.name))
        shot("theme-picker-dark")
        rule.onNodeWithText(chosen.name).performClick()
        until { saved { displayTheme } == 30 }
        // Recreating the activity makes the new one apply the theme from the store.
        rule.activityRule.scenario.recreate()
        // Pixel (4, 4), near the top-left corner, is expected to show the theme's background.
        val pixel = BitmapFactory.decodeFile(shot("home-theme-30").path).getPixel(4, 4)
        assertEquals(chosen.background.toArgb(), pixel)
    }

    @Test fun uploadsSheetOpensEmpty() {
        val noLabel = SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        // onNode demands exactly one match, so the uploads toggle must be the only toggleable
        // without a content description.
        rule.onNode(isToggleable() and noLabel).performClick()
        rule.onNodeWithText(text(R.string.uploads_empty)).assertIsDisplayed()
        shot("uploads-sheet")
    }

    @Test fun firstSujudLightsOnlyTheLeftHalfOfItsBox() {
        // Uses the two-rak'a layout and the index of its first SUJUD segment.
        val segments = TimelineLayout.segments(2)
        val sujud = segments.indexOfFirst { it.kind == SegmentKind.SUJUD }
        rule.runOnUiThread { rule.activity.setContent { TimelineView(TimelineSnapshot(segments, sujud, 0L), 1, Phase.SUJUD_1) } }
        val box = rule.onNodeWithContentDescription(rule.activity.getString(R.string.prayer_current_step, segments[sujud].label))
            .fetchSemanticsNode().boundsInWindow
        val shot = BitmapFactory.decodeFile(shot("timeline-first-sujud").path)
        // Samples a quarter of the width in from each side, a quarter of the height down. Only the
        // left sample may be the accent colour.
        val lit = listOf(box.left + box.width / 4, box.right - box.width / 4)
            .map { shot.getPixel(it.toInt(), (box.top + box.height / 4).toInt()) == displayTheme(11).accent.toArgb() }
        assertEquals(listOf(true, false), lit)
    }
}
