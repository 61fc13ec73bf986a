/*
 * Test helpers that read what the app shows. screenTexts gathers each distinct non-blank text and
 * content description from the unmerged Compose semantics tree. saveScreenshot takes the attached
 * root views and their layout params from the window manager singleton by reflection and paints
 * them in list order onto one bitmap, so later windows cover earlier ones, and writes it as PNG.
 */
package ir.sybevex.mukabbir

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File

/** The texts and content descriptions on screen, dialogs and sheets included. */
fun screenTexts(rule: ComposeTestRule): List<String> =
    rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
        .filter { it.isNotBlank() }
        .distinct()

/** Draws every window (the activity, then dialogs and sheets placed by their gravity) into one PNG. */
@Suppress("UNCHECKED_CAST")
fun saveScreenshot(file: File) {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    fun field(name: String) = global.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(global)
    // Both lists are copied and paired by index: params[i] is read as the layout of views[i].
    val views = ArrayList(field("mViews") as List<View>)
    val params = ArrayList(field("mParams") as List<WindowManager.LayoutParams>)
    // The canvas takes the largest width and height among the windows; with no window attached,
    // maxOf throws.
    val width = views.maxOf { it.width }
    val height = views.maxOf { it.height }
    val shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(shot)
    views.forEachIndexed { i, view ->
        if (view.width == 0 || view.height == 0) return@forEachIndexed
        val p = params[i]
        // The first window is never dimmed; a later dimming window darkens everything drawn so
        // far, e.g. dimAmount 0.6 gives alpha 153.
        if (i > 0 && p.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
            canvas.drawColor(Color.argb((p.dimAmount * 255).toInt(), 0, 0, 0))
        }
        // Resolving START and END against the view's layout direction places right-to-left windows
        // correctly.
        val gravity = Gravity.getAbsoluteGravity(p.gravity, view.layoutDirection)
        val x = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT -> 0
            Gravity.RIGHT -> width - view.width
            else -> (width - view.width) / 2
        }
        // A 400 px bottom sheet on a 1760 px canvas gets y 1360; centre or no vertical gravity
        // gives (1760 - 400) / 2 = 680.
        val y = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> 0
            Gravity.BOTTOM -> height - view.height
            else -> (height - view.height) / 2
        }
        // save and restore keep one window's offset from shifting the next.
        canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        view.draw(canvas)
        canvas.restore()
    }
    file.parentFile?.mkdirs()
    file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
