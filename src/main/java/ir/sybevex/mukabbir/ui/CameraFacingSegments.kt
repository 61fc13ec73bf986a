/*
 * Draws a two-segment toggle between the front and back camera inside a single-choice segmented
 * button row that the caller supplies. The useFront flag alone decides which segment is
 * highlighted. Each tap only reports the chosen value through onUseFront, so the caller must
 * recompose with a new flag for the highlight to move.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.sybevex.mukabbir.R

internal class CameraFacingSegments(
    private val useFront: Boolean,
    private val onUseFront: (Boolean) -> Unit,
) {
    /**
     * SegmentedButton is an extension on the row scope, so the scope is passed in and invoke must
     * be called from inside the row's content.
     */
    @Composable
    operator fun invoke(rowScope: SingleChoiceSegmentedButtonRowScope) {
        // Front is index 0 of 2, so it gets the leading end shape.
        rowScope.SegmentedButton(
            selected = useFront,
            onClick = { onUseFront(true) },
            shape =
                SegmentedButtonDefaults.itemShape(
                    index = 0,
                    count = 2,
                ),
            label = { Text(stringResource(R.string.camera_front)) },
        )
        // Back uses the negated flag, so exactly one segment is selected at a time.
        rowScope.SegmentedButton(
            selected = !useFront,
            onClick = { onUseFront(false) },
            shape =
                SegmentedButtonDefaults.itemShape(
                    index = 1,
                    count = 2,
                ),
            label = { Text(stringResource(R.string.camera_back)) },
        )
    }
}
