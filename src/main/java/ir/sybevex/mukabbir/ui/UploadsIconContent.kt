/*
 * Builds a composable that draws the download vector as a 28 dp icon in the theme accent. The
 * uploads title string is its accessibility description.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.sybevex.mukabbir.R

internal fun uploadsIconContent(
    theme: DisplayTheme
): @Composable () -> Unit = {
    Icon(
        imageVector = DownloadIcon,
        contentDescription = stringResource(R.string.uploads_title),
        modifier = Modifier.size(28.dp),
        tint = theme.accent
    )
}
