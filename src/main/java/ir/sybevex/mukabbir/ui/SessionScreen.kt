/*
 * Builds the session screen's pieces in Compose: a camera preview with a live framing overlay, a
 * column of control buttons, and a details column with notices, the monitor address and actions
 * for a finished recording. Each composable reads SessionViewModel state flows through
 * collectAsStateWithLifecycle and sends taps back as view-model calls, so the screen itself keeps
 * only remembered bitmaps and permission launchers. SessionCamera passes the frame's pixel size to
 * FramingMask, which repeats the image's fit-center layout so the guide sits over the picture.
 * Saving a recording always goes through rememberSaveZipAction, and single files are shared
 * through FileProvider URIs.
 */
package ir.sybevex.mukabbir.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.billing.Plan
import ir.sybevex.mukabbir.core.EventType
import ir.sybevex.mukabbir.core.FramingState
import ir.sybevex.mukabbir.core.FramingStatus
import ir.sybevex.mukabbir.display.qrBitmap
import ir.sybevex.mukabbir.record.LogExport
import ir.sybevex.mukabbir.record.SessionRecording
import java.io.File

/**
 * Guide colors chosen in FramingMask: green only for FramingStatus.GOOD, red for every status that
 * still needs correcting.
 */
private val FramingGood = Color(0xFF4ADE80)
private val FramingBad = Color(0xFFF87171)

/** Label resource for each prayer event. */
fun eventLabelRes(type: EventType): Int = when (type) {
    // Because the when is used as an expression, it must cover every EventType, so a new event
    // type will not compile until it gets a label here.
    EventType.TAKBIR_IHRAM -> R.string.ev_takbir_ihram
    EventType.QUNUT_START -> R.string.ev_qunut_start
    EventType.QUNUT_END -> R.string.ev_qunut_end
    EventType.RUKU_START -> R.string.ev_ruku_start
    EventType.RUKU_END -> R.string.ev_ruku_end
    EventType.SUJUD_START -> R.string.ev_sujud_start
    EventType.SUJUD_END_TO_JALSA -> R.string.ev_sujud_end_to_jalsa
    EventType.SUJUD2_START -> R.string.ev_sujud2_start
    EventType.SUJUD2_END_TO_STAND -> R.string.ev_sujud2_end_to_stand
    EventType.SUJUD2_END_TO_SIT -> R.string.ev_sujud2_end_to_sit
    EventType.STAND_FROM_TASHAHHUD -> R.string.ev_stand_from_tashahhud
    EventType.RAKAT_COMPLETE -> R.string.ev_rakat_complete
    EventType.PRAYER_DONE -> R.string.ev_prayer_done
}

/** Corrective hint for the live framing guide (null when well framed). */
private fun framingHintRes(status: FramingStatus): Int? = when (status) {
    // GOOD maps to null so FramingMask draws no hint text; each other status has its own hint
    // string, and the when must stay exhaustive like eventLabelRes.
    FramingStatus.GOOD -> null
    FramingStatus.GET_IN_FRAME -> R.string.framing_get_in_frame
    FramingStatus.RAISE_PHONE -> R.string.framing_raise_phone
    FramingStatus.LOWER_PHONE -> R.string.framing_lower_phone
    FramingStatus.MOVE_CLOSER -> R.string.framing_move_closer
}

/**
 * The camera preview with the framing guide. Only the image is mirrored via
 * `graphicsLayer`; the framing guide is drawn unmirrored on top.
 */
@Composable
fun SessionCamera(vm: SessionViewModel, mirror: Boolean, modifier: Modifier = Modifier) {
    // Latest preview bitmap, or null before the first frame arrives, which selects the placeholder
    // branch below.
    val frame by vm.preview.collectAsStateWithLifecycle()
    // Mirrored only when requested and the feed itself asks for it.
    val shouldMirror = mirror && vm.previewMirrored.collectAsStateWithLifecycle().value
    // A null framing state makes FramingMask draw nothing, so the overlay appears only once
    // analysis reports a status.
    val framing by vm.framing.collectAsStateWithLifecycle()
    // Display theme for the current composition; its accent, camera and onCamera colors feed both
    // the background tint and drawCameraGuide.
    val dt = LocalDisplayTheme.current
    // The clip keeps the mirrored image and the framing overlay inside the rounded shape at a
    // fixed 172dp height.
    Box(
        modifier = modifier
            .height(172.dp)
            .clip(MaterialTheme.shapes.large)
            .background(
                // Faint accent tint over the camera background.
                Brush.verticalGradient(
                    listOf(dt.accent.copy(alpha = 0.25f).compositeOver(dt.camera), dt.camera),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Copied into a local so the null check smart-casts; a delegated property cannot be
        // smart-cast.
        val bmp = frame
        if (bmp != null) {
            // remember(bmp) converts only when a new Bitmap object arrives. Image's default fit
            // scaling centers the bitmap, which FramingMask repeats, and scaleX -1 flips it about
            // the layer's center.
            Image(
                bitmap = remember(bmp) { bmp.asImageBitmap() },
                contentDescription = stringResource(R.string.camera_preview),
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { scaleX = if (shouldMirror) -1f else 1f },
            )
            // Drawn above the image, outside its mirroring layer.
            FramingMask(framing, bmp.width, bmp.height, Modifier.matchParentSize())
        } else {
            // No frame yet: show the theme's camera guide.
            Canvas(modifier = Modifier.matchParentSize()) { drawCameraGuide(dt) }
            // Caption shown only in the placeholder state, pinned to the bottom edge over the
            // guide drawing.
            Text(
                stringResource(R.string.camera_preview),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(5.dp),
                color = dt.onCamera,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Rule-of-thirds grid and a centered focus frame, colored by the active theme. */
fun DrawScope.drawCameraGuide(theme: DisplayTheme) {
    // Grid lines use the theme's onCamera color at 24% alpha so they stay faint over the camera
    // background.
    val grid = theme.onCamera.copy(alpha = 0.24f)
    // Rule-of-thirds lines.
    for (i in 1..2) {
        // i runs 1 and 2, so a 300-pixel-wide canvas gets vertical lines at x = 100 and 200, and
        // two horizontal lines split the height the same way, giving nine cells.
        val x = size.width * i / 3f
        val y = size.height * i / 3f
        drawLine(grid, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
        drawLine(grid, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
    }
    // Focus frame in the center; heritage and jewel styles get rounder corners.
    val focus = if (theme.style == DisplayStyle.NEON) theme.accent else theme.onCamera.copy(alpha = 0.6f)
    // Corner radius scales with canvas height: on a 400×200 canvas the frame sits at (100, 50),
    // measures 200×100 and has radius 32 when round, 8 otherwise.
    val round = theme.style == DisplayStyle.HERITAGE || theme.style == DisplayStyle.JEWEL
    drawRoundRect(
        color = focus,
        topLeft = Offset(size.width * 0.25f, size.height * 0.25f),
        size = Size(size.width * 0.5f, size.height * 0.5f),
        cornerRadius = CornerRadius(size.height * if (round) 0.16f else 0.04f),
        style = Stroke(1.dp.toPx()),
    )
}

/** Session controls: sound, monitor and recording. */
@Composable
fun SessionControls(vm: SessionViewModel, enabled: Boolean, modifier: Modifier = Modifier) {
    // Each toggle below passes the negation of the collected value, so a tap always flips the
    // current state held by the view model.
    val muted by vm.muted.collectAsStateWithLifecycle()
    val monitorOn by vm.monitorOn.collectAsStateWithLifecycle()
    val recordEnabled by vm.recordEnabled.collectAsStateWithLifecycle()
    val recording by vm.recording.collectAsStateWithLifecycle()
    val recordingDone by vm.recordingDone.collectAsStateWithLifecycle()
    val recordCancelled by vm.recordCancelled.collectAsStateWithLifecycle()
    val zipSaving by vm.zipSaving.collectAsStateWithLifecycle()

    // When enabled is false the sound and monitor buttons are disabled and show their plain
    // labels, whatever muted or monitorOn hold.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The label reads "Unmute" only while enabled and muted.
        FooterButton(
            label = stringResource(
                if (muted && enabled) R.string.sound_unmute else R.string.sound_short,
            ),
            onClick = { vm.setMuted(!muted) },
            enabled = enabled,
        )
        // Label reads the stop form only while enabled and the monitor is on.
        FooterButton(
            label = stringResource(
                if (enabled && monitorOn) R.string.monitor_stop_short else R.string.monitor_short,
            ),
            onClick = { vm.setMonitor(!monitorOn) },
            enabled = enabled,
        )
        // The when takes the first matching case: running recording shows stop, a finished
        // recording without a zip shows save, a disabled recorder shows start, and an enabled one
        // not yet cancelled shows the cancel action; otherwise no record button appears.
        if (enabled) {
            when {
                recording -> FooterButton(
                    label = stringResource(R.string.record_stop),
                    onClick = { vm.setRecording(false) },
                )

                // A finished recording that has not been saved as a zip yet.
                recordingDone != null && recordingDone?.zip == null -> FooterButton(
                    label = stringResource(R.string.record_save_short),
                    onClick = rememberSaveZipAction(vm),
                    // Disabled while a save is running.
                    enabled = !zipSaving,
                )

                // Reached only when nothing is recording and no unsaved result is pending.
                !recordEnabled -> FooterButton(
                    label = stringResource(R.string.record_short),
                    onClick = { vm.setRecording(true) },
                )

                // Recording is enabled but not running: allow cancelling it.
                !recordCancelled -> FooterButton(
                    label = stringResource(R.string.record_stop),
                    onClick = vm::cancelAutoRecord,
                )
            }
        }
    }

    // Placed outside the Column so the license dialog shows whenever licensePrompt is true, even
    // while the controls are disabled.
    if (vm.licensePrompt.collectAsStateWithLifecycle().value) LicenseDialog(vm)
}

/** License prompt: one buy button per plan where purchase is supported, otherwise the web text. */
@Composable
private fun LicenseDialog(vm: SessionViewModel) {
    // Dismissing by tapping outside and pressing the later button both call dismissLicensePrompt,
    // so they end the prompt the same way.
    AlertDialog(
        onDismissRequest = vm::dismissLicensePrompt,
        confirmButton = { TextButton(onClick = vm::dismissLicensePrompt) { Text(stringResource(R.string.license_later)) } },
        title = { Text(stringResource(R.string.license_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (vm.licensePurchaseSupported) {
                    // Billing needs the hosting Activity.
                    val context = LocalContext.current
                    Text(stringResource(R.string.license_text))
                    // Each button starts a purchase for its own plan through the view model,
                    // passing the composition's context as the Activity.
                    OutlinedButton(
                        onClick = { vm.subscribe(context as Activity, Plan.MONTHLY) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.license_plan_monthly)) }
                    OutlinedButton(
                        onClick = { vm.subscribe(context as Activity, Plan.YEARLY) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.license_plan_yearly)) }
                } else {
                    Text(stringResource(R.string.license_text_web))
                }
            }
        },
    )
}

/**
 * Click action that saves the recording zip, first asking for storage write
 * permission when [LogExport] reports that it is needed.
 */
@Composable
fun rememberSaveZipAction(vm: SessionViewModel): () -> Unit {
    // Read at composition so the returned lambda can check the permission at click time.
    val context = LocalContext.current
    // Saves whether or not the permission was granted.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { vm.saveRecordingZip() }
    // The check runs on each tap, not at composition, so a permission granted in the meantime
    // skips the request.
    return {
        if (LogExport.needsPermission(context)) {
            // The launcher's result callback calls saveRecordingZip after the user answers, so the
            // save starts whether or not access was granted.
            launcher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            vm.saveRecordingZip()
        }
    }
}

/** Session messages, monitor address and finished-recording actions. */
@Composable
fun SessionDetails(vm: SessionViewModel) {
    // All flags come from the view model; this composable only decides which notices and cards to
    // show from them.
    val poseAvailable by vm.poseAvailable.collectAsStateWithLifecycle()
    val videoEnded by vm.videoEnded.collectAsStateWithLifecycle()
    val monitorOn by vm.monitorOn.collectAsStateWithLifecycle()
    val monitorUrl by vm.monitorUrl.collectAsStateWithLifecycle()
    val monitorError by vm.monitorError.collectAsStateWithLifecycle()
    val recording by vm.recording.collectAsStateWithLifecycle()
    val recordError by vm.recordError.collectAsStateWithLifecycle()
    val recordingDone by vm.recordingDone.collectAsStateWithLifecycle()
    val zipSaving by vm.zipSaving.collectAsStateWithLifecycle()
    val zipSaveFailed by vm.zipSaveFailed.collectAsStateWithLifecycle()

    // Items stack in a fixed order: pose warning, video end, monitor info, record error, active
    // recording, then the finished-recording card.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!poseAvailable) {
            Notice(stringResource(R.string.pose_limited))
        }
        if (videoEnded) {
            Notice(stringResource(R.string.video_ended))
        }
        if (monitorOn) {
            MonitorInfo(url = monitorUrl, error = monitorError)
        }
        if (recordError) {
            Notice(stringResource(R.string.record_failed))
        }
        if (recording) {
            Info(stringResource(R.string.recording_active))
        }
        // The finished-recording card shows only while a result exists and no new recording is
        // running.
        recordingDone?.takeIf { !recording }?.let { done ->
            val zip = done.zip
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Created before the branches so the permission launcher is registered while
                    // the card is on screen, although only the last branch uses it.
                    val saveZip = rememberSaveZipAction(vm)
                    val context = LocalContext.current
                    // The title tells apart a recording already saved as a zip from one still
                    // unsaved.
                    Text(
                        stringResource(
                            if (zip != null) R.string.record_done_title
                            else R.string.record_done_unsaved,
                        ),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Four states follow: zip saved, with a line telling whether publishing
                    // succeeded (published non-null); save in progress; save failed; and not yet
                    // saved.
                    if (zip != null) {
                        Text(
                            text = stringResource(
                                if (done.published != null) R.string.record_saved_downloads
                                else R.string.record_publish_failed,
                            ),
                            color = if (done.published != null) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (zipSaving) {
                        // Saving in progress; the recording can still be discarded.
                        Text(
                            stringResource(R.string.record_zip_saving),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Discarding stays available while the zip is still being written.
                        OutlinedButton(onClick = { vm.deleteRecording() }) {
                            Text(stringResource(R.string.record_discard))
                        }
                    } else if (zipSaveFailed) {
                        // Saving the zip failed: offer to share the files directly.
                        Text(
                            stringResource(R.string.record_send_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // After a failed zip save the main video and the CSV can each be sent on
                        // their own through the system share sheet.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { shareFile(context, done.video, "video/mp4") }) {
                                Text(stringResource(R.string.record_send_video))
                            }
                            OutlinedButton(onClick = { shareFile(context, done.csv, "text/csv") }) {
                                Text(stringResource(R.string.record_send_csv))
                            }
                        }
                        // One share button per extra video part.
                        if (done.extraVideos.isNotEmpty()) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Extra parts are labeled from 2 because the main video counts as
                                // part 1, so the first extra (i = 0) reads as part 2.
                                done.extraVideos.forEachIndexed { i, part ->
                                    OutlinedButton(onClick = { shareFile(context, part, "video/mp4") }) {
                                        Text(stringResource(R.string.record_send_video_part, i + 2))
                                    }
                                }
                            }
                        }
                    } else {
                        Text(
                            stringResource(R.string.record_save_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Uses the same permission-aware save action as the save button in
                            // SessionControls.
                            OutlinedButton(onClick = saveZip) {
                                Text(stringResource(R.string.record_save_confirm))
                            }
                            OutlinedButton(onClick = { vm.deleteRecording() }) {
                                Text(stringResource(R.string.record_discard))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Warning card in error-container colors, used for limits and failures.
 */
@Composable
private fun Notice(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Text(
            text,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

/**
 * Neutral status card in secondary-container colors, used for the active-recording line.
 */
@Composable
private fun Info(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Text(
            text,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

/**
 * Live framing guide: a rectangle matching the camera image's aspect (sized to
 * the same fit-center rect the preview uses) plus arrows and a hint when the
 * framing needs correcting. Turns green when the status is GOOD.
 */
@Composable
private fun FramingMask(
    state: FramingState?,
    imageWidth: Int,
    imageHeight: Int,
    modifier: Modifier = Modifier,
) {
    // Without a state nothing is drawn, not even the hint.
    if (state == null) return
    val color = if (state.status == FramingStatus.GOOD) FramingGood else FramingBad
    val hint = framingHintRes(state.status)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        BoxWithConstraints(modifier = Modifier.matchParentSize()) {
            val viewW = constraints.maxWidth.toFloat()
            val viewH = constraints.maxHeight.toFloat()
            // Fit-center scale in pixels: a 300×172 view over a 640×480 image gives scale =
            // min(0.469, 0.358) = 0.358, so w ≈ 229.3 and h = 172, the same rect the preview image
            // fills.
            val scale = minOf(viewW / imageWidth, viewH / imageHeight)
            val w = imageWidth * scale
            val h = imageHeight * scale

            Canvas(modifier = Modifier.matchParentSize()) {
                // Centering offsets; in the example above l ≈ 35.3 and t = 0, so the guide matches
                // the image's side bars.
                val l = (viewW - w) / 2f
                val t = (viewH - h) / 2f
                // Translating lets every shape below use coordinates relative to the image's
                // top-left corner.
                translate(l, t) {
                    // Guide rectangle over the image area.
                    drawRoundRect(
                        color = color,
                        topLeft = Offset.Zero,
                        size = Size(w, h),
                        cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
                        style = Stroke(width = 3.dp.toPx()),
                    )
                    // Arrow geometry scales with the image rect: arrowHalf is a quarter of its
                    // width and arrowY 24% of its height.
                    val cx = w / 2f
                    val cy = h / 2f
                    val arrowHalf = w * 0.25f
                    val arrowY = h * 0.24f
                    when (state.status) {
                        // state.level sets how many chevrons are stacked, so a larger level shows
                        // more arrows.
                        FramingStatus.RAISE_PHONE -> chevrons(cx, cy, arrowHalf, arrowY, up = true, count = state.level, color = color)
                        FramingStatus.LOWER_PHONE -> chevrons(cx, cy, arrowHalf, arrowY, up = false, count = state.level, color = color)
                        FramingStatus.MOVE_CLOSER -> outwardArrows(cx, cy, arrowHalf, color)
                        else -> Unit
                    }
                }
            }
        }
        // The hint sits on a dark translucent pill at the bottom so white text stays readable over
        // any image.
        if (hint != null) {
            Text(
                text = stringResource(hint),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 6.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** A stack of up or down chevrons inside the guide. */
private fun DrawScope.chevrons(
    cx: Float,
    cy: Float,
    halfW: Float,
    halfH: Float,
    up: Boolean,
    count: Int,
    color: Color,
) {
    // step is half a chevron's height; centers are 2·step + 4dp = 14dp apart, leaving a 4dp gap
    // between neighbors.
    val step = 5.dp.toPx()
    val spacing = step * 2f + 4.dp.toPx()
    // Upward chevrons sit below the center, downward ones above it.
    val sign = if (up) 1f else -1f
    // The stack is centered 0.45·halfH from the middle; with arrowY = 41.3 pixels that is about
    // 18.6 pixels below the center for upward chevrons.
    val anchor = cy + sign * halfH * 0.45f
    // A count of zero or less draws nothing.
    for (i in 0 until count) {
        // Offsets are centered on the anchor: count 3 gives −1, 0 and +1 spacing; count 2 gives
        // −0.5 and +0.5.
        val y = anchor + (i - (count - 1) / 2f) * spacing
        val peak = if (up) y - step else y + step
        val tail = if (up) y + step else y - step
        // Each chevron is two round-capped strokes meeting at the peak, each spanning 0.55·halfW
        // to one side of the center.
        drawLine(color, Offset(cx - halfW * 0.55f, tail), Offset(cx, peak), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
        drawLine(color, Offset(cx, peak), Offset(cx + halfW * 0.55f, tail), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
    }
}

/** Two arrows pointing outward from the center: move the phone closer. */
private fun DrawScope.outwardArrows(cx: Float, cy: Float, halfW: Float, color: Color) {
    // With halfW = w/4, reach puts each arrow's start about 0.29·w from the center, inside the
    // guide rect, which reaches 0.5·w each way.
    val reach = halfW * 1.15f
    val len = 12.dp.toPx()
    val head = 5.dp.toPx()
    // dir −1 draws the left arrow and +1 the right one, each pointing away from the center.
    for (dir in listOf(-1f, 1f)) {
        val tip = cx + dir * reach
        val end = tip + dir * len
        drawLine(color, Offset(tip, cy), Offset(end, cy), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
        // Small arrowhead.
        drawLine(color, Offset(end - dir * head, cy - head), Offset(end, cy), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
        // Lower arrowhead stroke, mirrored from the upper one across the arrow's line.
        drawLine(color, Offset(end - dir * head, cy + head), Offset(end, cy), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
    }
}

/**
 * The authority packageName + ".files" must match a FileProvider declared in the manifest, or
 * getUriForFile throws IllegalArgumentException.
 */
private fun shareFile(context: Context, file: File, mime: String) {
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the app the user picks open the content URI without storage
        // permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, context.getString(R.string.record_share_chooser)))
}

@Composable
private fun MonitorInfo(url: String?, error: Boolean) {
    // An error takes priority over the address; a null url means no LAN address is available.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when {
            error -> Text(
                stringResource(R.string.monitor_error),
                color = MaterialTheme.colorScheme.error,
            )

            url == null -> Text(stringResource(R.string.monitor_no_lan))

            else -> {
                Text(
                    stringResource(R.string.monitor_address_hint),
                )
                Text(
                    url,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The QR bitmap is built again only when the url changes and is displayed at
                // 200dp.
                val qr = remember(url) { qrBitmap(url, 480).asImageBitmap() }
                Image(
                    bitmap = qr,
                    contentDescription = null,
                    modifier = Modifier.size(200.dp),
                )
            }
        }
    }
}
