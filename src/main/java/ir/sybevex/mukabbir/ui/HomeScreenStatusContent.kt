/*
 * Shows a small centered status block: a fixed title in the theme's muted color and, below it, one
 * accent-colored line telling where the session stands. Snapshot and announcement are read as
 * Compose State inside invoke, so the block recomposes whenever either changes. sessionActive is a
 * plain value, so a change to it only shows once the caller recomposes with a new instance.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.Phase
import ir.sybevex.mukabbir.core.SessionSnapshot

internal class HomeScreenStatusContent(
    private val theme: DisplayTheme,
    private val sessionActive: Boolean,
    private val snapshot: State<SessionSnapshot?>,
    private val announcement: State<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(4.dp),
            verticalArrangement =
                Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.last_takbir_title),
                color = theme.muted,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
            )
            // The timeline is null when there is no snapshot or the snapshot holds none; the
            // branches below check for null before indexing into it.
            val timeline = snapshot.value?.timeline
            val accent = theme.accent
            // An announcement takes precedence; otherwise show the phase or the active segment.
            val text =
                if (!sessionActive) {
                    "—"
                } else {
                    // A non-null announcement wins even during QUNUT; the phase and timeline
                    // lookup runs only when it is null.
                    announcement.value
                        ?: run {
                            val phase =
                                snapshot.value
                                    ?.state
                                    ?.phase
                            // Order matters: QUNUT is checked first, so it shows even without a
                            // timeline. An index at or past the end means every segment is done (3
                            // segments, activeIndex 3 gives prayer done). A negative index falls
                            // back to start.
                            when {
                                phase == Phase.QUNUT -> stringResource(R.string.phase_qunut)
                                timeline == null -> stringResource(R.string.start)
                                timeline.activeIndex >= timeline.segments.size ->
                                    stringResource(R.string.ev_prayer_done)
                                // Only indices 0 to size-1 reach this branch, so the segment
                                // lookup stays in range.
                                timeline.activeIndex >= 0 ->
                                    timeline.segments[timeline.activeIndex].label
                                else -> stringResource(R.string.start)
                            }
                        }
                }
            Text(
                text = text,
                color = accent,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}
