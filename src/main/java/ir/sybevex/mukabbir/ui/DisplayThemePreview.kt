package ir.sybevex.mukabbir.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.SegmentKind

/**
 * One tile of the theme grid: a sample in [theme]'s own colours (its background with a qiyam
 * chip and an accent swatch, rounded by its style) above its name. The name and the selection
 * check use the [selected] theme's colours, like the tile around them, so they stay readable.
 */
@Composable
internal fun DisplayThemePreview(
    theme: DisplayTheme,
    art: PostureArt,
    isSelected: Boolean,
    selected: DisplayTheme,
) {
    // Capped at 12 like the timeline chips, so large radii still fit the small sample.
    val shape = RoundedCornerShape(theme.style.radius.coerceAtMost(12).dp)
    val posture = theme.postureColor(SegmentKind.QIYAM)
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(shape)
                .background(theme.background)
                .border(1.dp, theme.outline, shape)
                .padding(6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A done-looking chip: 20% posture colour over the surface, the figure washed in it.
            Canvas(
                Modifier
                    .size(width = 40.dp, height = 44.dp)
                    .clip(shape)
                    .background(posture.copy(alpha = 0.20f).compositeOver(theme.surface))
                    .border(1.dp, theme.outline, shape)
                    .padding(3.dp)
            ) {
                drawArt(art.qiyam, 1f, wash = posture)
            }
            Box(Modifier.size(28.dp).clip(shape).background(theme.accent))
        }
        Row(
            Modifier.fillMaxWidth().heightIn(min = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                theme.name,
                Modifier.weight(1f),
                color = selected.text,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (isSelected) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = stringResource(R.string.display_theme_selected),
                    modifier = Modifier.size(18.dp),
                    tint = selected.accent,
                )
            }
        }
    }
}
