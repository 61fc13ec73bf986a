/*
 * The HomeScreen composable builds the app's main screen from the view model's state flows and a
 * few saveable local flags, and passes every user action back to the view model. The run mode
 * decides what is shown: a debug view, or the source panels, timeline and controls. The run mode
 * also drives back handling, keep-screen-on, scroll reset and the idle camera preview. A camera
 * session first checks the camera permission and asks for it when it is missing, while a video
 * session needs a picked URI. RakatButton, FooterButton, SettingsContent and SectionCard are
 * smaller building blocks, and a consent dialog stays up until the view model reports that logging
 * consent was asked.
 */
package ir.sybevex.mukabbir.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.TimelineLayout
import ir.sybevex.mukabbir.core.TimelineSnapshot

/** App root: top bar, source panels, timeline, controls and the settings sheet. */
@Composable
fun HomeScreen(vm: SessionViewModel, owner: LifecycleOwner) {
    // The context serves both the camera permission checks and launching the system settings page.
    val context = LocalContext.current

    // These flags use rememberSaveable, so they survive rotation and recreation, unlike plain
    // remember.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // Choosing video over camera changes what the start button does, stops the idle preview and
    // hides the permission-denied message.
    var useVideo by rememberSaveable { mutableStateOf(false) }
    // Survives rotation so a picked video stays selected.
    var videoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Only the permission launcher sets this flag to true, and any granted camera start clears it.
    var cameraDenied by rememberSaveable { mutableStateOf(false) }
    var showThemePicker by rememberSaveable { mutableStateOf(false) }
    var showUploads by rememberSaveable { mutableStateOf(false) }

    // A null total means no prayer count is chosen yet, which disables starting and hides the
    // timeline.
    val totalRakat by vm.totalRakat.collectAsStateWithLifecycle()
    // Until the flow emits, the front camera is assumed.
    val useFront by vm.useFront.flow.collectAsStateWithLifecycle(initialValue = true)
    val recordEnabled by vm.recordEnabled.collectAsStateWithLifecycle()
    val logConsentAsked by vm.logConsentAsked.collectAsStateWithLifecycle()
    val mode by vm.mode.collectAsStateWithLifecycle()
    val sessionSnapshot by vm.snapshot.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val preview by vm.preview.collectAsStateWithLifecycle()
    val announcement by vm.announcement.collectAsStateWithLifecycle()
    val theme = LocalDisplayTheme.current

    // In RunMode.STARTING all three flags are false, which is the state where the spinner replaces
    // the start button.
    val sessionActive = mode == RunMode.SESSION
    val debugActive = mode == RunMode.DEBUG
    val idle = mode == RunMode.IDLE

    // Scroll back to the top whenever the run mode changes.
    val scrollState = rememberScrollState()
    // Keying the effect on mode relaunches it on each mode change, for example IDLE to STARTING to
    // SESSION.
    LaunchedEffect(mode) { scrollState.scrollTo(0) }

    val keepOnActive = sessionActive || debugActive
    // Back stops an active run, or closes the settings sheet when idle.
    BackHandler(enabled = keepOnActive || (idle && showSettings)) {
        // Because of the enabled condition above, the else branch is reached only while idle with
        // settings open.
        when (mode) {
            RunMode.SESSION -> vm.stopSession()
            RunMode.DEBUG -> vm.stopDebug()
            else -> showSettings = false
        }
    }

    // A session or debug run keeps the screen on.
    val view = LocalView.current
    // When keepOnActive changes, onDispose first clears the flag and the new effect then sets the
    // new value; leaving composition also clears it.
    DisposableEffect(view, keepOnActive) {
        view.keepScreenOn = keepOnActive
        onDispose { view.keepScreenOn = false }
    }

    // Live idle preview while idle on the camera source with the permission granted; closed otherwise.
    val camPermission = Manifest.permission.CAMERA
    // This is a plain check, not observed state, so it is only re-read when something else
    // triggers recomposition.
    val hasCamPerm = idle && !useVideo &&
        context.checkSelfPermission(camPermission) == PackageManager.PERMISSION_GRANTED
    // A change of either key stops the old preview in onDispose before a new one starts. Switching
    // facing therefore restarts the preview on the other camera, and leaving idle stops it.
    DisposableEffect(hasCamPerm, useFront) {
        if (hasCamPerm) vm.startIdlePreview(owner, useFront)
        onDispose { vm.stopIdlePreview() }
    }

    // The result map may also hold location grants, but only the camera grant decides whether the
    // session starts.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[camPermission] == true) {
            cameraDenied = false
            vm.startSession(SourceChoice.Camera(useFront), owner)
        } else cameraDenied = true
    }
    // A cancelled pick returns null, so the earlier selection is kept.
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) videoUri = uri
    }

    // The sheet is closed and any old error cleared before starting. With the permission already
    // granted the session starts at once; otherwise it starts later in the launcher callback.
    fun startCameraSession() {
        showSettings = false
        vm.clearError()
        if (context.checkSelfPermission(camPermission) == PackageManager.PERMISSION_GRANTED) {
            cameraDenied = false
            vm.startSession(SourceChoice.Camera(useFront), owner)
        } else {
            // Location is requested together with the camera, but a refusal of location alone does
            // not block the session.
            cameraLauncher.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            )
        }
    }

    val selectionValid = totalRakat != null
    // Video runs need both a chosen count and a picked file.
    val canBeginVideo = selectionValid && videoUri != null
    // This does nothing when no video is picked; the start button is disabled in that case anyway.
    fun beginVideoSession() {
        showSettings = false
        vm.clearError()
        videoUri?.let { vm.startSession(SourceChoice.Video(it), owner) }
    }

    // The button is kept as a composable lambda so the top bar can place it like any other
    // control.
    val accentButton = @Composable {
        IconToggleButton(
            checked = showThemePicker,
            onCheckedChange = { showThemePicker = it },
        ) {
            Icon(
                paletteIcon, contentDescription = stringResource(R.string.display_theme),
                tint = theme.accent,
            )
        }
    }

    // During a session the button stays enabled because it acts as stop. Otherwise video needs
    // canBeginVideo and camera needs only a selected count.
    val startButton = @Composable { modifier: Modifier ->
        val enabled = sessionActive || if (useVideo) canBeginVideo else selectionValid
        // Priority is stop first, then video, then camera, matching the label chosen below.
        Button(
            onClick = {
                if (sessionActive) vm.stopSession() else if (useVideo) beginVideoSession() else startCameraSession()
            },
            enabled = enabled,
            modifier = modifier,
            shape = MaterialTheme.shapes.medium,
            colors = if (sessionActive) ButtonDefaults.buttonColors(
                containerColor = theme.container, contentColor = theme.accent,
            ) else ButtonDefaults.buttonColors(),
            contentPadding = PaddingValues(6.dp),
        ) {
            Text(
                stringResource(if (sessionActive) R.string.stop_session else R.string.start),
                textAlign = TextAlign.Center,
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top bar: uploads (when available), display theme and settings toggles.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // This is read as a plain property, not a flow, so it is fixed for each
                // composition.
                if (vm.devSendAvailable) {
                    IconToggleButton(checked = showUploads, onCheckedChange = { showUploads = it }) {
                        Icon(Icons.Filled.Send, contentDescription = null, tint = theme.accent)
                    }
                }
                accentButton()
                // Settings can only be toggled while idle; the sheet below also requires idle.
                IconToggleButton(checked = showSettings, onCheckedChange = { showSettings = it }, enabled = idle) {
                    Icon(
                        Icons.Filled.Settings,
                        contentDescription = stringResource(R.string.settings_title),
                        tint = theme.accent,
                    )
                }
            }
        }

        // Errors come from the view model and are cleared by clearError when a new start is
        // attempted.
        error?.let {
            Text(
                it, color = MaterialTheme.colorScheme.error,
            )
        }

        // In debug mode the close button is shown first, and the debug content only when a count
        // is known.
        if (mode == RunMode.DEBUG) {
            FooterButton(stringResource(R.string.debug_close), vm::stopDebug)
            totalRakat?.let { DebugContent(vm, it) }
        } else {
            // One source bento: details left, camera in the middle, info right.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Aspect is width over height, with the height forced to at least 1 to avoid
                // division by zero. For example, a 480×640 preview gives 0.75, and 0.75 is also
                // used when there is no preview.
                val aspect = preview?.let { it.width / it.height.coerceAtLeast(1).toFloat() } ?: 0.75f
                // For example, aspect 0.75 gives 129dp, which stays inside 108–180dp on a 360dp
                // width. A 16:9 landscape frame at about 1.78 gives 306dp and is clamped to 180dp.
                val cameraWidth = (172.dp * aspect).coerceIn(maxWidth * 0.3f, maxWidth * 0.5f)
                // IntrinsicSize.Min lets the fillMaxHeight children match the tallest panel.
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Surface(Modifier.weight(1f).fillMaxHeight(), shape = MaterialTheme.shapes.medium, color = theme.surface) {
                        // rakatContent returns a composable that is invoked at once. The
                        // rememberUpdatedState wrappers let it read the latest snapshot and total
                        // without being rebuilt.
                        rakatContent(sessionActive, theme, rememberUpdatedState(sessionSnapshot), context, idle, vm, rememberUpdatedState(totalRakat))()
                    }
                    // The camera view sits between the two equally weighted side panels, which
                    // share the width left over.
                    SessionCamera(vm, sessionActive, Modifier.width(cameraWidth).fillMaxHeight())
                    Surface(Modifier.weight(1f).fillMaxHeight(), shape = MaterialTheme.shapes.medium, color = theme.surface) {
                        HomeScreenStatusContent(theme, sessionActive, rememberUpdatedState(sessionSnapshot), rememberUpdatedState(announcement))()
                    }
                }
            }

        // Timeline: the plan alone, or the live timeline during a session.
        totalRakat?.let { total ->
            val planOnly = remember(total) {
                // The plan is built once per total and reused while idle, or until the first
                // session snapshot arrives.
                TimelineSnapshot(TimelineLayout.segments(total), -1, 0L)
            }
            // During a session the plan still shows until the view model publishes a snapshot with
            // a timeline.
            val snap = if (sessionActive) sessionSnapshot?.timeline ?: planOnly else planOnly
            // Highlight the current rakah and phase only during a session.
            val hlRakat = if (sessionActive) sessionSnapshot?.state?.rakat else null
            // Outside a session both the rakah and phase highlights are null, so nothing is
            // marked.
            TimelineView(
                snap,
                hlRakat,
                if (sessionActive) sessionSnapshot?.state?.phase else null,
            )
        }

            // Controls.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The controls and the start button split the row equally, and IntrinsicSize.Min gives
            // them the same height.
            SessionControls(vm, sessionActive, Modifier.weight(1f))

            when {
                // While starting, a spinner takes the button's place, so a second start cannot be
                // sent.
                mode == RunMode.STARTING -> Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.width(28.dp)) }
                else -> startButton(Modifier.weight(1f).fillMaxHeight())
            }
        }

        // Camera permission denied: offer the app's system settings page.
        if (idle && cameraDenied && !useVideo) {
            // This shows only after a refused request and stays until a later grant clears
            // cameraDenied.
            Text(
                stringResource(R.string.perm_denied), color = MaterialTheme.colorScheme.error,
            )
            // This opens the app-details page through a package: scheme URI built from this app's
            // package name.
            OutlinedButton(onClick = {
                context.startActivity(
                    Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    )
                )
            }) { Text(stringResource(R.string.open_settings)) }
        }

            // Settings open in a bottom sheet while idle.
            if (idle && showSettings) {
                // Swiping or tapping outside the sheet hides it through showSettings.
                ModalBottomSheet(onDismissRequest = { showSettings = false }) {
                    // The source choice is local state, while camera facing and recording go
                    // through the view model. Debug needs both a count and a video and closes the
                    // sheet before it starts.
                    SettingsContent(
                        useVideo = useVideo, onUseVideo = { useVideo = it },
                        useFront = useFront, onUseFront = { vm.setUseFront(it) },
                        recordEnabled = recordEnabled, onRecordEnabled = { vm.setRecordEnabled(it) },
                        videoUri = videoUri,
                        onPickVideo = { videoLauncher.launch("video/*") },
                        canStartDebug = selectionValid && videoUri != null,
                        onDebug = { videoUri?.let { showSettings = false; vm.startDebug(it) } },
                    )
                }
            }

            if (sessionActive) {
                // Session details appear below the controls only while a session runs.
                SessionDetails(vm)
            }
        }
    }

    // The picker is placed after the scrolling column, so it is not part of the scroll content.
    // Picking a theme both saves it and closes the picker.
    if (showThemePicker) {
        DisplayThemePicker(
            theme,
            onDismiss = { showThemePicker = false },
            onSelect = { vm.setDisplayTheme(it); showThemePicker = false },
        )
    }

    // The uploads sheet is opened from the top-bar send toggle, which appears only when
    // devSendAvailable is true.
    if (showUploads) UploadsSheet(vm, onDismiss = { showUploads = false })

    // First-run consent dialog for diagnostic logging.
    if (!logConsentAsked) {
        // Automatic logging starts checked, and the choice survives rotation while the dialog is
        // open.
        var consentAuto by rememberSaveable { mutableStateOf(true) }
        // The empty dismiss handler means tapping outside does not close the dialog; only the two
        // buttons answer it.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.log_consent_title)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The row is selectable as a whole, so tapping the label toggles the checkbox
                    // too.
                    Text(stringResource(R.string.log_consent_body))
                    Row(
                        Modifier.fillMaxWidth().padding(top = 12.dp)
                            .selectable(
                                selected = consentAuto,
                                role = Role.Checkbox,
                                onClick = { consentAuto = !consentAuto },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Checkbox(checked = consentAuto, onCheckedChange = null)
                        Text(
                            stringResource(R.string.log_consent_auto),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.answerLogConsent(true, consentAuto) }) {
                    // Accepting passes the auto choice, while declining always passes false for
                    // both values.
                    Text(stringResource(R.string.log_consent_yes))
                }
            },
            dismissButton = {
                TextButton(onClick = { vm.answerLogConsent(false, false) }) {
                    Text(stringResource(R.string.log_consent_no))
                }
            },
        )
    }
}

/** Selectable prayer-count button showing the count as a Persian numeral. */
@Composable
internal fun RakatButton(rakat: Int, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val theme = LocalDisplayTheme.current
    val label = stringResource(R.string.rakat_count, rakat)
    val context = LocalContext.current
    // Extended Arabic-Indic (Persian) digit for the count.
    val numeral = ('\u06F0' + rakat).toString()
    // The Paint and its font are loaded once per composition and reused on every draw.
    val digitPaint = remember { Paint().apply { isAntiAlias = true; typeface = ResourcesCompat.getFont(context, R.font.vazirmatn_bold) } }
    Surface(
        Modifier.fillMaxWidth().height(52.dp).selectable(selected, role = Role.RadioButton, enabled = enabled, onClick = onClick).semantics { contentDescription = label },
        shape = MaterialTheme.shapes.small,
        color = if (selected) theme.accent else theme.container,
        contentColor = if (selected) theme.onAccent else theme.text,
    ) {
        Box(
            Modifier.fillMaxSize().drawBehind {
                // The digit is measured at 100px and then scaled so its ink height is 62% of the
                // box height. For example, a 156px box with glyph bounds of 70px gives
                // 156×100×0.62/70 ≈ 138px.
                digitPaint.textSize = 100f
                val b = Rect(); digitPaint.getTextBounds(numeral, 0, numeral.length, b)
                // A zero-height glyph keeps the 100px size instead of dividing by zero.
                if (b.height() > 0) digitPaint.textSize = size.height * 100f * 0.62f / b.height()
                // The digit is measured again at the final size so the centering below uses the
                // real bounds.
                digitPaint.getTextBounds(numeral, 0, numeral.length, b)
                digitPaint.color = (if (selected) theme.onAccent else theme.text).toArgb()
                // The ink bounds, not the font metrics, are centered. x subtracts b.left, and y
                // places the baseline so the midpoint between top and bottom lands on the center.
                drawContext.canvas.nativeCanvas.drawText(numeral, (size.width - b.width()) / 2f - b.left, size.height / 2f - (b.top + b.bottom) / 2f, digitPaint)
            },
        )
    }
}

/** Compact full-width outlined action button. */
@Composable
fun FooterButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 44.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 4.dp),
    ) {
        // The width is filled, and the 44dp minimum height holds even for a short label.
        Text(label, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
    }

/** Source, camera, recording and debug settings shown in the settings sheet. */
@Composable
private fun SettingsContent(
    useVideo: Boolean, onUseVideo: (Boolean) -> Unit,
    useFront: Boolean, onUseFront: (Boolean) -> Unit,
    recordEnabled: Boolean, onRecordEnabled: (Boolean) -> Unit,
    videoUri: Uri?, onPickVideo: () -> Unit,
    canStartDebug: Boolean, onDebug: () -> Unit,
) = Column(
    Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.Start,
) {
    SectionCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.home_source), style = MaterialTheme.typography.titleMedium)
        // VideoModeSegments returns a function over the row's scope, so it is invoked with this.
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { VideoModeSegments(useVideo, onUseVideo)(this) }
    }

    if (useVideo) {
        SectionCard(Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = onPickVideo, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.video_pick))
            }
            // Only whether a video is picked is shown, not its name.
            val pickState = stringResource(if (videoUri != null) R.string.video_picked else R.string.video_none)
            Text(pickState, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Enabled only when a count is chosen and a video is picked, the same rule the caller
            // passes in.
            OutlinedButton(onClick = onDebug, enabled = canStartDebug, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.debug_open))
            }
        }
    } else {
        SectionCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.home_camera_side), style = MaterialTheme.typography.titleMedium)
            // The facing choice is passed straight to onUseFront, which HomeScreen sends to the
            // view model.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { CameraFacingSegments(useFront, onUseFront)(this) }
        }
    }

    SectionCard(Modifier.fillMaxWidth()) {
        // With onCheckedChange null on the checkbox, the row alone handles taps, so one tap
        // toggles once.
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(
                    selected = recordEnabled,
                    role = Role.Checkbox,
                    onClick = { onRecordEnabled(!recordEnabled) },
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = recordEnabled, onCheckedChange = null)
            Text(stringResource(R.string.record_auto), style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * SectionCard wraps its content in a card with translucent surfaceVariant and stacks it in a
 * padded column spaced by 12dp.
 */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // At 35% alpha the card takes a faint tint from the background behind it.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        ),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}
