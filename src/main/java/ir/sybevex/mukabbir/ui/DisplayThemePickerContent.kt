/*
 * Shows a titled, scrollable grid of display-theme tiles inside a column so the user can pick one.
 * Each tile is compared with `selected` by id, acts as a radio button, and passes its theme to
 * `onSelect` when tapped. The caller keeps the selection and must pass the new value back before
 * the highlight moves.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ir.sybevex.mukabbir.R

@Composable
internal fun ColumnScope.DisplayThemePickerContent(
    selected: DisplayTheme,
    onSelect: (DisplayTheme) -> Unit,
    art: PostureArt,
) {
    Text(
        text = stringResource(R.string.display_theme),
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
    )

    // Adaptive cells fit as many columns of at least 120dp as the width allows. A 400dp width
    // leaves 376dp after padding, which fits three columns with 8dp gaps. The height cap of 72% of
    // the screen (576dp on an 800dp screen) makes the grid scroll rather than grow.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 120.dp),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.72f).dp),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys by id keep each tile's state tied to its theme. Selection also matches by id, not
        // object equality.
        items(displayThemes, key = { it.id }) { theme ->
            val isSelected = theme.id == selected.id
            val shape = MaterialTheme.shapes.small
            // Clipping before `selectable` keeps the ripple inside the rounded shape. Border and
            // surface colors come from the selected theme, so every tile is framed in the active
            // theme.
            Surface(
                modifier = Modifier
                    .clip(shape)
                    .selectable(
                        selected = isSelected,
                        onClick = { onSelect(theme) },
                        role = Role.RadioButton,
                    )
                    .border(
                        width = if (isSelected) 2.dp else 1.dp,
                        color = if (isSelected) selected.accent else selected.outline,
                        shape = shape,
                    ),
                shape = shape,
                color = selected.surface,
            ) {
                // The preview gets both its own theme and the active one.
                DisplayThemePreview(theme, art, isSelected, selected)
            }
        }
    }
}
