package ir.sybevex.mukabbir.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.sybevex.mukabbir.R

/** A 24x24 icon of one black path; Icon tints it. */
private fun icon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black), pathBuilder = shape)
        .build()

/** A circle as two half arcs. */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx - r, cy)
    arcToRelative(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, dx1 = 2 * r, dy1 = 0f)
    arcToRelative(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, dx1 = -2 * r, dy1 = 0f)
    close()
}

/** Display themes: a plain disc. */
val paletteIcon: ImageVector = icon("Palette") { circle(12f, 12f, 10f) }

/** Downloads: a plain triangle pointing down. */
val DownloadIcon: ImageVector = icon("Download") {
    moveTo(4f, 6f)
    horizontalLineTo(20f)
    lineTo(12f, 19f)
    close()
}

/** Filled square, the stop of a running send. */
private val stopIcon: ImageVector = icon("Stop") {
    moveTo(6f, 6f)
    horizontalLineTo(18f)
    verticalLineTo(18f)
    horizontalLineTo(6f)
    close()
}

/**
 * Icon of an uploads action, its content description the string [labelRes]: stop is a square,
 * delete a trash can in the error colour, send an arrow. Any other label shows as its word.
 */
@Composable
fun UploadActionIcon(labelRes: Int, size: Dp) {
    val label = stringResource(labelRes)
    val accent = LocalDisplayTheme.current.accent
    val modifier = Modifier.size(size)
    when (labelRes) {
        R.string.uploads_stop -> Icon(stopIcon, label, modifier, tint = accent)
        R.string.uploads_delete -> Icon(Icons.Filled.Delete, label, modifier, tint = MaterialTheme.colorScheme.error)
        R.string.uploads_send -> Icon(Icons.AutoMirrored.Filled.Send, label, modifier, tint = accent)
        else -> Text(label, color = accent, style = MaterialTheme.typography.labelSmall)
    }
}
