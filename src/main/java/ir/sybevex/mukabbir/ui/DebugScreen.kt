/*
 * Builds a debug screen that re-runs detection over recorded samples with user-tuned parameters,
 * then shows the result. Seven slider factors and a switch become one DebugParams. Whenever the
 * samples, the params or total change, a debounced LaunchedEffect calls replayDebug off the main
 * thread and stores the DebugResult. DebugGraph draws that result's points in three stacked bands,
 * with event markers over them. The same result's events are listed as text and can be shared as
 * CSV through eventsCsv.
 */
package ir.sybevex.mukabbir.ui

import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.PrayerEvent
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Bounds of every slider, so each default parameter can be scaled from half to one and a half
 * times its base value.
 */
private const val MAX_FACTOR = 1.5f
private const val MIN_FACTOR = 0.5f

private val LumaColor = Color(0xFF1E66F5)
private val BaselineColor = Color(0xFF7C7F93)
private val OccludedColor = Color(0x33000000)
private val HeadScaleColor = Color(0xFF40A02B)
private val HeadYawColor = Color(0xFFFE640B)
private val PostureColor = Color(0xFFD20F39)
private val EventColor = Color(0x889C27B0)

/**
 * Returns one header line and then one row per event, in list order. Locale.US keeps the decimal
 * point a dot, so a comma-decimal locale cannot add extra CSV columns. For example, tMs 12345
 * gives t_s "12.345". An empty list gives only the header.
 */
fun eventsCsv(events: List<PrayerEvent>): String {
    val builder = StringBuilder("event,t_ms,t_s,rakat\n")
    for (event in events) {
        builder.append(event.type.name).append(',').append(event.tMs).append(',')
            .append(String.format(Locale.US, "%.3f", event.tMs / 1000.0))
            .append(',').append(event.rakat).append('\n')
    }
    return builder.toString()
}

@Composable
fun DebugContent(vm: SessionViewModel, total: Int) {
    // Taken during composition because the export button's click lambda needs a Context to start
    // the chooser.
    val context = LocalContext.current
    val recording by vm.debugRecording.collectAsStateWithLifecycle()
    val samples = vm.debugSamples.collectAsStateWithLifecycle().value
    // Each slider holds a factor applied to the default detection parameter.
    var rukuScale by rememberSaveable { mutableStateOf(1f) }
    // These factors use rememberSaveable, so they survive activity recreation. The remembered
    // result below does not, and is rebuilt by the effect.
    var enterRatio by rememberSaveable { mutableStateOf(1f) }
    var exitRatio by rememberSaveable { mutableStateOf(1f) }
    var minDwell by rememberSaveable { mutableStateOf(1f) }
    var finalSit by rememberSaveable { mutableStateOf(1f) }
    var yawDelta by rememberSaveable { mutableStateOf(1f) }
    var swingDelta by rememberSaveable { mutableStateOf(1f) }
    var manualStart by rememberSaveable { mutableStateOf(true) }
    // Base value times factor. With factor 1, enter is 0.5 and exit is 0.65, which is the larger
    // of 0.65 and 0.55.
    val enter = enterRatio * 0.5f
    val params = DebugParams(
        rukuScaleRatio = rukuScale * 1.3f,
        enterRatio = enter,
        exitRatio = max(exitRatio * 0.65f, enter + 0.05f),
        minDwellMs = (1000L * minDwell).toLong(),
        finalSitMs = (20000L * finalSit).toLong(),
        yawDelta = yawDelta * 0.1f,
        swingDelta = swingDelta * 0.25f,
        manualStart = manualStart,
    )
    var result by remember { mutableStateOf<DebugResult?>(null) }
    // A change to any key cancels the running coroutine and starts a new one. A slider drag
    // therefore replays only after 150 ms without a further change. With no samples, result keeps
    // whatever it held before.
    LaunchedEffect(samples, params, total) {
        if (samples.isEmpty()) return@LaunchedEffect
        delay(150L)
        // The replay runs on Dispatchers.Default, and only its final value is written back to the
        // state.
        result = withContext(Dispatchers.Default) {
            replayDebug(samples, total, params)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = stringResource(R.string.debug_title),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = when {
                // A failure is checked before finished, so a recording that is both shows the
                // error text.
                recording.failed -> stringResource(R.string.debug_error)
                recording.finished -> stringResource(R.string.debug_done, recording.samples)
                else -> stringResource(R.string.debug_recording, recording.samples, secs(recording.lastTMs))
            },
        )
        Text(text = stringResource(R.string.debug_graph_title), style = MaterialTheme.typography.titleMedium)
        Legend()
        // The graph is drawn only when there is a result with at least one point. DebugGraph calls
        // first() and last() and would throw on an empty list.
        result?.takeIf { it.points.isNotEmpty() }?.let { DebugGraph(it) }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = stringResource(R.string.debug_manual_start), modifier = Modifier.weight(1f))
            Switch(
                checked = manualStart,
                onCheckedChange = { manualStart = it },
            )
        }

        Text(text = stringResource(R.string.debug_sliders_title), style = MaterialTheme.typography.titleMedium)
        ParamSlider(
            label = stringResource(R.string.param_ruku_scale),
            value = f2(params.rukuScaleRatio),
            factor = rukuScale,
            onFactorChange = { rukuScale = it },
        )
        ParamSlider(
            label = stringResource(R.string.param_enter_ratio),
            value = f2(params.enterRatio),
            factor = enterRatio,
            onFactorChange = { enterRatio = it },
        )
        ParamSlider(
            label = stringResource(R.string.param_exit_ratio),
            value = f2(params.exitRatio),
            factor = exitRatio,
            onFactorChange = { exitRatio = it },
        )
        ParamSlider(
            label = stringResource(R.string.param_min_dwell),
            value = params.minDwellMs.toString(),
            factor = minDwell,
            onFactorChange = { minDwell = it },
        )
        ParamSlider(
            label = stringResource(R.string.param_final_sit),
            value = params.finalSitMs.toString(),
            factor = finalSit,
            onFactorChange = { finalSit = it },
        )
        ParamSlider(
            label = stringResource(R.string.param_yaw_delta),
            value = f2(params.yawDelta),
            factor = yawDelta,
            onFactorChange = { yawDelta = it },
        )
        ParamSlider(
            label = stringResource(R.string.param_swing_delta),
            value = f2(params.swingDelta),
            factor = swingDelta,
            onFactorChange = { swingDelta = it },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Resets the seven factors to 1, which restores each base value. The manual-start
            // switch is left as it is.
            OutlinedButton(
                onClick = {
                    rukuScale = 1f
                    enterRatio = 1f
                    exitRatio = 1f
                    minDwell = 1f
                    finalSit = 1f
                    yawDelta = 1f
                    swingDelta = 1f
                },
            ) { Text(stringResource(R.string.debug_reset)) }
            // Saves the currently derived params, not the raw factors.
            OutlinedButton(onClick = { vm.saveDebugParams(params) }) {
                Text(stringResource(R.string.debug_save))
            }
        }

        // Lists and exports the events of the last replay, not live session events.
        val events = result?.events.orEmpty()
        Text(text = stringResource(R.string.debug_events_title), style = MaterialTheme.typography.titleMedium)
        if (events.isEmpty()) {
            Text(
                text = stringResource(R.string.events_none),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            events.forEach { event ->
                Text(
                    text = "${secs(event.tMs)}  ${
                        stringResource(
                            R.string.event_line,
                            stringResource(eventLabelRes(event.type)),
                            event.rakat
                        )
                    }",
                )
            }
        }
        // Shares the CSV as plain text through the system chooser. The button is disabled when
        // there are no events.
        OutlinedButton(
            onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "events.csv")
                    putExtra(Intent.EXTRA_TEXT, eventsCsv(events))
                }
                context.startActivity(Intent.createChooser(send, context.getString(R.string.debug_export_chooser)))
            },
            enabled = events.isNotEmpty(),
        ) { Text(stringResource(R.string.debug_export)) }
    }
}

/**
 * Milliseconds to seconds with one decimal. For example, 1240 gives "1.2".
 */
private fun secs(ms: Long): String = String.format(Locale.US, "%.1f", ms / 1000.0)

private fun f2(v: Float): String = String.format(Locale.US, "%.2f", v)

/**
 * The slider moves the raw factor, while the label shows the derived value passed in by the
 * caller.
 */
@Composable
private fun ParamSlider(
    label: String,
    value: String,
    factor: Float,
    onFactorChange: (Float) -> Unit,
) {
    Column {
        Text(text = "$label: $value")
        Slider(
            value = factor,
            onValueChange = onFactorChange,
            valueRange = MIN_FACTOR..MAX_FACTOR,
        )
    }
}

@Composable
private fun Legend() {
    val entries = listOf(
        R.string.legend_luma to LumaColor,
        R.string.legend_baseline to BaselineColor,
        R.string.legend_occluded to Color(0xFF555555),
        R.string.legend_head_scale to HeadScaleColor,
        R.string.legend_head_yaw to HeadYawColor,
        R.string.legend_posture to PostureColor,
    )
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Six entries split into two rows of three, with each label taking an equal weight of its
        // row's width.
        entries.chunked(3).forEach { colors ->
            Row(modifier = Modifier.fillMaxWidth()) {
                for ((resId, color) in colors) {
                    Text(
                        text = stringResource(resId),
                        modifier = Modifier.weight(1f),
                        color = color,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun DebugGraph(result: DebugResult) {
    val points = result.points
    Canvas(modifier = Modifier
        .fillMaxWidth()
        .height(260.dp)) {
        val w = size.width
        val h = size.height
        // The time axis runs from the first point to the last. Points are assumed to be in time
        // order.
        val start = points.first().tMs
        // Forcing end to at least start + 1 keeps x() from dividing by zero when all points share
        // one timestamp.
        val end = maxOf(points.last().tMs, start + 1)
        // Maps a time to a pixel column. With start 1000, end 5000 and w 400, t = 3000 gives 200.
        fun x(t: Long) = (t - start).toFloat() / (end - start) * w

        // Splits the canvas into bands. With h = 1000, luma takes 0 to 500, head takes 508 to 848,
        // and the posture strip takes 856 to 1000.
        val lumaHeight = 0.5f * h
        val headTop = lumaHeight + 8f
        val headHeight = h * 0.34f
        val strapTop = headTop + headHeight + 8f
        val strapHeight = h - strapTop

        // Shade runs of occluded frames in the luma band.
        var runStart = -1L
        for (i in points.indices) {
            val point = points[i]
            // A run opens at its first occluded point. The sentinel -1 means no run is open.
            if (point.occluded && runStart < 0) runStart = point.tMs
            val isRunEnd = point.occluded && (i == points.lastIndex)
            // A run closes at the first non-occluded point, whose time is the right edge, or at
            // the last point if that is still occluded.
            if (runStart >= 0 && (!point.occluded || isRunEnd)) {
                val left = x(runStart)
                val right = x(point.tMs)
                drawRect(
                    color = OccludedColor,
                    topLeft = Offset(left, 0f),
                    size = Size((right - left).coerceAtLeast(1f), lumaHeight),
                )
                runStart = -1
            }
        }

        // Luma and baseline share one scale from 0 to their common maximum. The 1e-6 floor avoids
        // a zero range in series when every value is 0.
        val lumaMax = points.maxOf { maxOf(it.luma, it.baseline) }.coerceAtLeast(1e-6f)
        series(points, ::x, { it.luma }, LumaColor, 0f, lumaHeight, 0f, lumaMax)
        series(points, ::x, { it.baseline }, BaselineColor, 0f, lumaHeight, 0f, lumaMax)

        listOf(
            { p: DebugPoint -> p.headScale } to HeadScaleColor,
            { p: DebugPoint -> p.headYaw } to HeadYawColor,
        ).forEach { (pick, color) ->
            val present = points.mapNotNull { pick(it) }
            if (present.isNotEmpty()) {
                val min = present.min()
                // A constant series gets a tiny range, which sets norm to 0 and draws the line
                // along the bottom of the head band.
                val max = maxOf(present.max(), min + 1e-6f)
                series(points, ::x, pick, color, headTop, headHeight, min, max)
            }
        }

        for (i in points.indices) {
            val point = points[i]
            if (!point.postureChange) continue
            val left = x(point.tMs)
            // A posture bar spans until the next point's time. The last point gets 2 pixels, and 2
            // is also the minimum width.
            val right = if (i < points.lastIndex) x(points[i + 1].tMs) else left + 2f
            drawRect(
                color = PostureColor,
                topLeft = Offset(left, strapTop),
                size = Size((right - left).coerceAtLeast(2f), strapHeight),
            )
        }

        result.events.forEach { event ->
            val xe = x(event.tMs.coerceIn(start, end))
            drawLine(EventColor, Offset(xe, 0f), Offset(xe, h), strokeWidth = 2f)
        }
    }
}

/**
 * Draws one value of the points as a polyline inside the band from top to top + height. Values at
 * or below low are placed at the bottom and values at or above high at the top.
 */
private fun DrawScope.series(
    points: List<DebugPoint>,
    x: (Long) -> Float,
    pick: (DebugPoint) -> Float?,
    color: Color,
    top: Float,
    height: Float,
    low: Float,
    high: Float,
) {
    val path = Path()
    var moving = false
    // The whole series is one Path with one drawPath call. Each null gap only starts a new
    // subpath.
    for (point in points) {
        val value = pick(point)
        // A missing value breaks the line; the next point starts a new segment.
        if (value == null) {
            moving = false
            continue
        }
        val norm = ((value - low) / (high - low)).coerceIn(0f, 1f)
        // Screen y grows downward, so the value is flipped. With low 0, high 2 and value 0.5, norm
        // is 0.25 and py is top + 0.75 × height.
        val py = top + height - norm * height
        if (!moving) {
            path.moveTo(x(point.tMs), py)
            moving = true
        } else {
            path.lineTo(x(point.tMs), py)
        }
    }
    drawPath(path, color, style = Stroke(width = 3f))
}
