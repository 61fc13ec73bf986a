/*
 * Holds one display theme as a value: an id, name, DisplayStyle, dark flag and Compose colors.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, equality, hashing and copy cover every listed field.
 */
data class DisplayTheme(
    val id: Int,
    val name: String,
    val style: DisplayStyle,
    val dark: Boolean,
    val background: Color,
    val surface: Color,
    val container: Color,
    val text: Color,
    val muted: Color,
    val outline: Color,
    val accent: Color,
    val onAccent: Color,
    val camera: Color,
    val onCamera: Color,
)
