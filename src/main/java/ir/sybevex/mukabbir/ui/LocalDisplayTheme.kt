package ir.sybevex.mukabbir.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import ir.sybevex.mukabbir.settings.SettingsDefaults

/**
 * The display theme the screens draw with. Outside [MukabbirTheme] it is theme 11, the same
 * fallback as displayTheme.
 */
val LocalDisplayTheme: ProvidableCompositionLocal<DisplayTheme> = staticCompositionLocalOf { displayTheme(SettingsDefaults.DISPLAY_THEME) }

/**
 * Provides [theme] to the screens and a Material colour scheme taken from it, light or dark by
 * [DisplayTheme.dark], so Material components (buttons, sheets, dialogs, checkboxes) match it.
 */
@Composable
fun MukabbirTheme(theme: DisplayTheme, content: @Composable () -> Unit) {
    // The error colours come from Material's light or dark defaults; the rest from the theme.
    val colors = with(theme) {
        (if (dark) darkColorScheme() else lightColorScheme()).copy(
            primary = accent, onPrimary = onAccent,
            primaryContainer = container, onPrimaryContainer = text,
            secondary = accent, onSecondary = onAccent,
            secondaryContainer = container, onSecondaryContainer = text,
            tertiary = accent, onTertiary = onAccent,
            background = background, onBackground = text,
            surface = surface, onSurface = text,
            surfaceVariant = container, onSurfaceVariant = muted,
            surfaceTint = accent,
            outline = outline, outlineVariant = outline,
            surfaceContainerLowest = surface, surfaceContainerLow = surface,
            surfaceContainer = surface, surfaceContainerHigh = surface,
            surfaceContainerHighest = container,
        )
    }
    CompositionLocalProvider(LocalDisplayTheme provides theme) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
