/*
 * Draws a two-segment toggle choosing camera or video as the source, inside a single-choice
 * segmented button row that the caller supplies. Only the useVideo flag decides the highlight.
 * Taps report the chosen value through onUseVideo, so the caller must recompose with the new value
 * for the highlight to change.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.sybevex.mukabbir.R

internal class VideoModeSegments(
    private val useVideo: Boolean,
    private val onUseVideo: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(rowScope: SingleChoiceSegmentedButtonRowScope) {
        // Camera sits at index 0 and is selected when useVideo is false, so the false case comes
        // first here.
        rowScope.SegmentedButton(
            selected = !useVideo,
            onClick = { onUseVideo(false) },
            shape =
                SegmentedButtonDefaults.itemShape(
                    index = 0,
                    count = 2,
                ),
            label = { Text(stringResource(R.string.source_camera)) },
        )
        // The two selected expressions negate each other, so one segment is always highlighted.
        rowScope.SegmentedButton(
            selected = useVideo,
            onClick = { onUseVideo(true) },
            shape =
                SegmentedButtonDefaults.itemShape(
                    index = 1,
                    count = 2,
                ),
            label = { Text(stringResource(R.string.source_video)) },
        )
    }
}
