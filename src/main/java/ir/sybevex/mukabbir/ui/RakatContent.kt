/*
 * Returns a composable that shows the current rakat while a session is active, and a picker for
 * the total rakat count otherwise. During a session it draws a single Persian digit with a native
 * Paint, scaled to the box height and centred in it. Otherwise it lists buttons for totals 2 to 4.
 * The selected total is highlighted, and a tap writes it back through the view model.
 */
package ir.sybevex.mukabbir.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.SessionSnapshot

internal fun rakatContent(
    sessionActive: Boolean,
    theme: DisplayTheme,
    snapshot: State<SessionSnapshot?>,
    context: Context,
    idle: Boolean,
    vm: SessionViewModel,
    totalRakat: State<Int?>
): @Composable () -> Unit = {
    if (sessionActive) {
        // Falls back to 1 until a snapshot with a state exists.
        val rakat = snapshot.value?.state?.rakat ?: 1
        // Extended Arabic-Indic (Persian) digit for the current rakat
        val digit = ('\u06F0' + rakat).toString()
        val accent = theme.accent
        // A single Paint is kept across recompositions. The draw block sets its size and colour on
        // every pass.
        val paint = remember {
            Paint().apply {
                isAntiAlias = true
                typeface = ResourcesCompat.getFont(context, R.font.vazirmatn_bold)
            }
        }
        Box(
            Modifier.fillMaxSize().drawBehind {
                // Measures at a reference size of 100 so the size can be scaled proportionally.
                // For example, with a glyph 70 px tall and a 400 px box: 400 × 100 × 0.55 / 70 ≈
                // 314.
                paint.textSize = 100f
                val rect = Rect()
                paint.getTextBounds(digit, 0, digit.length, rect)
                // Guards against dividing by a zero glyph height. In that case the digit is drawn
                // at the reference size.
                if (rect.height() > 0) {
                    // Scale the glyph so it fills 55% of the available height
                    paint.textSize = size.height * 100f * 0.55f / rect.height()
                    // Re-measures, because the bounds change with the new size and the placement
                    // below depends on them.
                    paint.getTextBounds(digit, 0, digit.length, rect)
                }
                paint.color = accent.toArgb()
                // Subtracting rect.left offsets the glyph's side bearing. The baseline is placed
                // so the middle of the bounds, where top is negative, lands on the box's vertical
                // centre.
                drawContext.canvas.nativeCanvas.drawText(
                    digit,
                    (size.width - rect.width()) / 2f - rect.left,
                    size.height / 2f - (rect.top + rect.bottom) / 2f,
                    paint
                )
            }
        )
    } else {
        Column(
            modifier = Modifier.padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.home_rakat),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
            // Offers totals 2, 3 and 4.
            for (count in 2 until 5) {
                // Marked selected when it matches the stored total. Enabled only when idle and a
                // total is already known.
                RakatButton(
                    count,
                    totalRakat.value == count,
                    idle && totalRakat.value != null
                ) {
                    vm.setTotalRakat(count)
                }
            }
        }
    }
}
