package ir.sybevex.mukabbir.ui

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable

/**
 * Modal sheet with the theme grid. It opens fully expanded, since the grid already takes most of
 * the screen height.
 */
@Composable
fun DisplayThemePicker(
    selected: DisplayTheme,
    onDismiss: () -> Unit,
    onSelect: (DisplayTheme) -> Unit,
) {
    val art = rememberPostureArt()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        DisplayThemePickerContent(selected, onSelect, art)
    }
}
