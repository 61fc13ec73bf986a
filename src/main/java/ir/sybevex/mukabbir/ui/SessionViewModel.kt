/*
 * Holds the state behind the screens in one AndroidViewModel: a prayer session built from saved
 * settings, an idle camera preview, a debug replay of a video, session recordings and a queue of
 * zip uploads. startSession builds the session under the ops mutex and starts a frame source whose
 * frames go through onSessionFrame, which feeds the pipeline under a lock on it and mirrors the
 * result into the snapshot, framing and preview flows. _mode gates these paths: startSession and
 * startDebug run only from IDLE, and stopDebug returns to it. A finished recording is offered
 * through recordingDone, saved as a zip and, with log consent, queued as an upload. sendUpload
 * drains sendQueue one entry at a time, saving the part it reached so a send that is cut off
 * resumes there.
 */
package ir.sybevex.mukabbir.ui

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import ir.sybevex.mukabbir.BuildConfig
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.billing.Plan
import ir.sybevex.mukabbir.billing.createLicenseManager
import ir.sybevex.mukabbir.billing.featureAllowed
import ir.sybevex.mukabbir.core.DarknessTracker
import ir.sybevex.mukabbir.core.EventSink
import ir.sybevex.mukabbir.core.EventType
import ir.sybevex.mukabbir.core.FramingState
import ir.sybevex.mukabbir.core.MachineConfig
import ir.sybevex.mukabbir.core.Phase
import ir.sybevex.mukabbir.core.PostureChangeDetector
import ir.sybevex.mukabbir.core.PrayerEvent
import ir.sybevex.mukabbir.core.SessionPipeline
import ir.sybevex.mukabbir.core.SessionSnapshot
import ir.sybevex.mukabbir.core.framingGuideOf
import ir.sybevex.mukabbir.display.DisplayServer
import ir.sybevex.mukabbir.record.BaleUploader
import ir.sybevex.mukabbir.record.DeviceSpecs
import ir.sybevex.mukabbir.record.LogExport
import ir.sybevex.mukabbir.record.SessionRecorder
import ir.sybevex.mukabbir.record.SessionRecording
import ir.sybevex.mukabbir.record.UploadEntry
import ir.sybevex.mukabbir.record.UploadHistory
import ir.sybevex.mukabbir.record.UploadStatus
import ir.sybevex.mukabbir.record.buildLogZip
import ir.sybevex.mukabbir.settings.SettingsRepository
import ir.sybevex.mukabbir.signals.PoseAnalyzer
import ir.sybevex.mukabbir.signals.PoseObservation
import ir.sybevex.mukabbir.signals.SignalExtractor
import ir.sybevex.mukabbir.source.CameraFrameSource
import ir.sybevex.mukabbir.source.Frame
import ir.sybevex.mukabbir.source.FrameSource
import ir.sybevex.mukabbir.source.VideoFileFrameSource
import ir.sybevex.mukabbir.speech.AudioAnnouncer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the running session, the idle preview, the debug recording and the upload queue, and
 * exposes their state to the screens. Settings are read from and saved to [settings].
 */
class SessionViewModel(val app: Application) : AndroidViewModel(app) {

    /** One running session: its pipeline and the parts that feed and mirror it. */
    class Session(
        val pipeline: SessionPipeline,
        val display: DisplayServer,
        val port: Int,
        val pose: PoseAnalyzer,
        internal val extractor: SignalExtractor,
        internal val announcer: AudioAnnouncer,
        internal val choice: SourceChoice,
        internal val owner: LifecycleOwner,
        internal val config: MachineConfig,
    ) {
        /**
         * Set by startSessionSource only after its source started without throwing; onHostResume
         * restarts the sources only while this is null.
         */
        @Volatile var frameSource: FrameSource? = null
        /**
         * Null while nothing records; the auto-record check in the event sink and setRecording
         * both test it before starting a recorder.
         */
        @Volatile var recorder: SessionRecorder? = null
        /** Time of the last frame fed, so a video resumed after a host pause goes on from there. */
        @Volatile internal var lastFrameMs = -1L

        /** The session's own clock: a video's position in a video session, the host clock with a camera. */
        internal fun nowMs() = if (choice is SourceChoice.Video) lastFrameMs.coerceAtLeast(0L) else SystemClock.elapsedRealtime()
    }

    /** The upload being sent now. */
    data class ActiveSend(val entryId: Long, val progress: DevProgress?)

    /**
     * sentBytes and totalBytes count every part of the zip, including parts confirmed in earlier
     * attempts. bytesPerSecond counts only this attempt. confirmedParts is the index of the part
     * in flight, which equals the number of parts already done.
     */
    data class DevProgress(
        val sentBytes: Long,
        val totalBytes: Long,
        val bytesPerSecond: Long,
        val confirmedParts: Int,
        val totalParts: Int,
    )

    val settings = SettingsRepository(app)
    val history = UploadHistory(app)
    /**
     * Guards loading and saving history together with every write of _uploads in this class, so
     * two read-modify-write updates of the list cannot interleave.
     */
    val historyMutex = Mutex()
    /** Serializes session start and teardown. */
    val ops = Mutex()
    /**
     * Set before the frame source starts, so host callbacks and frames can reach the session;
     * cleared again when the source fails.
     */
    @Volatile var session: Session? = null

    /**
     * Started when the model is built and stopped in onCleared.
     */
    private val licenses = createLicenseManager(app).also { it.start() }

    /**
     * Goes IDLE, STARTING, then SESSION, or back to IDLE when the source fails; debug goes IDLE,
     * DEBUG, then IDLE through stopDebug.
     */
    val _mode = MutableStateFlow(RunMode.IDLE)
    val mode: StateFlow<RunMode> = _mode

    /**
     * Shared eagerly, so .value follows the stored setting without a collector; it is null until
     * the first load.
     */
    val totalRakat: StateFlow<Int?> = settings.totalRakat.flow.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val useFront = settings.useFront
    val recordEnabled: StateFlow<Boolean> =
        settings.recordEnabled.flow.stateIn(viewModelScope, SharingStarted.Eagerly, settings.recordEnabled.default)
    /** True until loaded, so the consent dialog never flashes up for an answered question. */
    val logConsentAsked: StateFlow<Boolean> =
        settings.logConsentAsked.flow.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    private val _snapshot = MutableStateFlow<SessionSnapshot?>(null)
    val snapshot: StateFlow<SessionSnapshot?> = _snapshot
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    /**
     * Holds the latest frame's bitmap, from either the session or the idle preview.
     */
    private val _preview = MutableStateFlow<Bitmap?>(null)
    val preview: StateFlow<Bitmap?> = _preview
    private val _previewMirrored = MutableStateFlow(false)
    val previewMirrored: StateFlow<Boolean> = _previewMirrored
    private val _framing = MutableStateFlow<FramingState?>(null)
    val framing: StateFlow<FramingState?> = _framing
    private val _announcement = MutableStateFlow<String?>(null)
    val announcement: StateFlow<String?> = _announcement
    val muted: StateFlow<Boolean> = settings.muted.flow.stateIn(viewModelScope, SharingStarted.Eagerly, settings.muted.default)
    val _poseAvailable = MutableStateFlow(true)
    val poseAvailable: StateFlow<Boolean> = _poseAvailable
    /**
     * Set by the source's end callback and reset at each startSession.
     */
    private val _videoEnded = MutableStateFlow(false)
    val videoEnded: StateFlow<Boolean> = _videoEnded

    private val _monitorOn = MutableStateFlow(false)
    val monitorOn: StateFlow<Boolean> = _monitorOn
    private val _monitorUrl = MutableStateFlow<String?>(null)
    val monitorUrl: StateFlow<String?> = _monitorUrl
    private val _monitorError = MutableStateFlow(false)
    val monitorError: StateFlow<Boolean> = _monitorError
    private val _licensePrompt = MutableStateFlow(false)
    val licensePrompt: StateFlow<Boolean> = _licensePrompt
    val licensePurchaseSupported: Boolean get() = licenses.purchaseSupported

    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording
    private val _recordingDone = MutableStateFlow<SessionRecording?>(null)
    val recordingDone: StateFlow<SessionRecording?> = _recordingDone
    /**
     * Blocks auto-record for the current session only; startSession resets it.
     */
    private val _recordCancelled = MutableStateFlow(false)
    val recordCancelled: StateFlow<Boolean> = _recordCancelled
    private val _recordError = MutableStateFlow(false)
    val recordError: StateFlow<Boolean> = _recordError
    private val _zipSaving = MutableStateFlow(false)
    val zipSaving: StateFlow<Boolean> = _zipSaving
    private val _zipSaveFailed = MutableStateFlow(false)
    val zipSaveFailed: StateFlow<Boolean> = _zipSaveFailed

    private val _debugRecording = MutableStateFlow(DebugRecording())
    val debugRecording: StateFlow<DebugRecording> = _debugRecording
    private val _debugSamples = MutableStateFlow<List<DebugSample>>(emptyList())
    val debugSamples: StateFlow<List<DebugSample>> = _debugSamples
    /**
     * Kept so stopDebug and onCleared can release the replay's source and analyzer.
     */
    private var debugSource: FrameSource? = null
    private var debugPose: PoseAnalyzer? = null

    /**
     * Non-null while the idle preview runs; startIdlePreview returns early while it is set.
     */
    private var idleSource: FrameSource? = null
    private var idlePose: PoseAnalyzer? = null

    val _uploads = MutableStateFlow<List<UploadEntry>>(emptyList())
    val uploads: StateFlow<List<UploadEntry>> = _uploads
    private val _activeSend = MutableStateFlow<ActiveSend?>(null)
    val activeSend: StateFlow<ActiveSend?> = _activeSend
    /** Uploads are offered only when this build carries a Bale bot token and chat id. */
    val devSendAvailable: Boolean = BuildConfig.BALE_BOT_TOKEN.isNotBlank() && BuildConfig.BALE_CHAT_ID.isNotBlank()
    /**
     * Ids waiting to be sent. The send loop takes its next id on Dispatchers.Main, the dispatcher
     * the viewModelScope callers here also use.
     */
    private val sendQueue = ArrayDeque<Long>()
    private var sendJob: Job? = null

    init {
        // Loads the queue off the main thread when the model is created.
        viewModelScope.launch(Dispatchers.IO) { loadUploads() }
    }

    fun setTotalRakat(n: Int) { viewModelScope.launch { settings.totalRakat.set(n) } }
    fun setUseFront(front: Boolean) { viewModelScope.launch { settings.useFront.set(front) } }
    fun setRecordEnabled(enabled: Boolean) { viewModelScope.launch { settings.recordEnabled.set(enabled) } }
    fun setDisplayTheme(theme: DisplayTheme) { viewModelScope.launch { settings.displayTheme.set(theme.id) } }
    fun clearError() { _error.value = null }

    /**
     * Marks the question as answered and stores both answers; auto-record follows the second one.
     */
    fun answerLogConsent(consent: Boolean, auto: Boolean) {
        viewModelScope.launch {
            settings.logConsentAsked.set(true)
            settings.logConsent.set(consent)
            settings.recordEnabled.set(auto)
        }
    }

    // ---- session ----

    fun startSession(choice: SourceChoice, owner: LifecycleOwner) {
        // A second start, or a start during debug, is ignored.
        if (_mode.value != RunMode.IDLE) return
        // Runs while the mode is still IDLE, so stopIdlePreview also clears the idle framing and
        // preview.
        stopIdlePreview()
        // Set before any suspension, so a press arriving while settings load finds STARTING and
        // does nothing.
        _mode.value = RunMode.STARTING
        _error.value = null
        _videoEnded.value = false
        _recordCancelled.value = false
        _recordError.value = false
        viewModelScope.launch {
            // Held for the whole build, so it cannot overlap another start or teardown that takes
            // ops.
            ops.withLock {
                // Each first() reads the value stored now, so settings changed later do not affect
                // this session.
                val config = MachineConfig(
                    totalRakat = settings.totalRakat.flow.first(),
                    rukuScaleRatio = settings.rukuScaleRatio.flow.first(),
                    rukuExitRatio = settings.rukuExitRatio.flow.first(),
                    rukuHyDelta = settings.rukuHyDelta.flow.first(),
                    minDwellMs = settings.minDwellMs.flow.first(),
                    finalSitMs = settings.finalSitMs.flow.first(),
                )
                // The analyzer runs live only for the camera; a video is analysed frame by frame.
                val pose = PoseAnalyzer(app, live = choice is SourceChoice.Camera)
                val extractor = SignalExtractor(
                    DarknessTracker(enterRatio = settings.enterRatio.flow.first(), exitRatio = settings.exitRatio.flow.first()),
                    PostureChangeDetector(yawDelta = settings.yawDelta.flow.first(), swingDelta = settings.swingDelta.flow.first()),
                    pose,
                )
                // The announcer starts with the current mute setting and reports each announcement
                // to the announcement flow.
                val announcer = AudioAnnouncer(app) { _announcement.value = it }.also { it.muted = muted.value }
                val display = DisplayServer(app, config)
                // The sink refers to the session before it exists, because the Session needs the
                // pipeline and the pipeline needs the sink. It reads s only inside its callbacks.
                lateinit var s: Session
                val sink = object : EventSink {
                    override fun onEvents(events: List<PrayerEvent>, snapshot: SessionSnapshot) {
                        _snapshot.value = snapshot
                        // Auto-record starts with the prayer, unless cancelled first or an unsaved
                        // recording still waits to be saved or discarded.
                        if (events.any { it.type == EventType.TAKBIR_IHRAM } && recordEnabled.value &&
                            !_recordCancelled.value && s.recorder == null &&
                            _recordingDone.value.let { it == null || it.zip != null }
                        ) startRecorder(s)
                        // Runs after the auto-record check, so a recorder started by this batch
                        // also receives the TAKBIR_IHRAM event that started it.
                        s.recorder?.onEvents(events)
                    }

                    override fun onTick(snapshot: SessionSnapshot) { _snapshot.value = snapshot }
                }
                val pipeline = SessionPipeline(config, listOf(announcer, display, sink))
                s = Session(pipeline, display, settings.displayPort.flow.first(), pose, extractor, announcer, choice, owner, config)
                // Shows the fresh pipeline's state before the first frame arrives.
                _snapshot.value = pipeline.snapshot
                // Only the front camera is mirrored; video and the back camera are not.
                _previewMirrored.value = choice is SourceChoice.Camera && choice.useFront
                session = s
                // On failure, the session is cleared first, so callbacks stop finding it, then
                // released, and the mode returns to IDLE.
                if (!startSessionSource(s)) {
                    session = null
                    showSourceError(choice)
                    teardown(s)
                    _mode.value = RunMode.IDLE
                    return@withLock
                }
                _mode.value = RunMode.SESSION
                // Collected in a child of the start coroutine, so the ops lock is released while
                // the collection runs.
                launch { collectPoseAvailable(pose, this@SessionViewModel) }
            }
        }
    }

    /** Starts a fresh frame source for [s]; false when it cannot start. */
    private fun startSessionSource(s: Session): Boolean {
        val src = when (val c = s.choice) {
            is SourceChoice.Camera -> CameraFrameSource(app, s.owner, c.useFront)
            is SourceChoice.Video -> VideoFileFrameSource(app, c.uri)
        }
        // A video resumed after a host pause skips the frames it has already fed.
        val resumeAfter = if (s.choice is SourceChoice.Video) s.lastFrameMs else -1L
        return try {
            startSource(src, { frame ->
                if (frame.tMs <= resumeAfter) frame.bitmap.recycle() else onSessionFrame(s, frame)
            }, { _videoEnded.value = true })
            // Recorded only once startSource returned, so a throwing start leaves frameSource
            // null.
            s.frameSource = src
            true
        } catch (e: Exception) {
            Log.w(TAG, "Could not start the frame source", e)
            false
        }
    }

    private fun showSourceError(choice: SourceChoice) {
        _error.value = app.getString(if (choice is SourceChoice.Camera) R.string.err_camera else R.string.err_video)
    }

    private fun onSessionFrame(s: Session, frame: Frame) {
        val signals = s.extractor.extract(frame)
        var taken = false
        // The pipeline is also locked by stopSession, onHostPause and onHostResume, so a frame
        // cannot interleave with a pause or a resume.
        val snap = synchronized(s.pipeline) {
            val before = s.pipeline.snapshot
            s.pipeline.onSignals(signals)
            // A frame the paused pipeline dropped is fed again after resume, and recorded then;
            // frames after the prayer's end are recorded as they come.
            s.pipeline.snapshot.also {
                // A new snapshot object means the pipeline took the signals. A paused pipeline
                // returns the same object, so the frame is neither recorded nor counted toward
                // lastFrameMs, unless the phase is DONE.
                taken = it !== before || it.state.phase == Phase.DONE
                if (taken) s.lastFrameMs = frame.tMs
            }
        }
        // Recorded outside the lock, using the snapshot taken inside it.
        if (taken) s.recorder?.onFrame(frame, signals, snap)
        _framing.value = framingGuideOf(signals, snap.state.phase)
        // The bitmap is handed to the preview and is not recycled here.
        _preview.value = frame.bitmap
    }

    fun stopSession() {
        val s = session ?: return
        // The phase is read under the pipeline lock; the stop itself runs in a coroutine.
        val phase = synchronized(s.pipeline) { s.pipeline.snapshot.state.phase }
        viewModelScope.launch { stopSession(phase, s, this@SessionViewModel) }
    }

    /** Releases everything a session holds; a running recording is stopped and offered. */
    fun teardown(s: Session) {
        teardownRecording(s, this)
        s.announcer.shutdown()
        // Clears the monitor and preview state that a session leaves behind.
        _recording.value = false
        _monitorOn.value = false
        _monitorUrl.value = null
        _monitorError.value = false
        _framing.value = null
        _preview.value = null
    }

    /** Host went to the background: the session pauses and its sources stop. */
    fun onHostPause() {
        val s = session ?: return
        // The pipeline pauses before its sources stop, so frames still in flight are dropped by
        // the paused pipeline rather than counted.
        synchronized(s.pipeline) { s.pipeline.pause() }
        stopSessionOnHostPause(s)
    }

    /** Host is back: the paused session resumes without counting the gap, its sources restart. */
    fun onHostResume() {
        val s = session ?: return
        // A session whose source is still set was never paused by onHostPause, so it is not
        // resumed twice.
        if (s.frameSource != null) return
        // The resume time comes from the session's own clock. A video at lastFrameMs 4200 resumes
        // at 4200; a camera resumes at elapsedRealtime.
        synchronized(s.pipeline) { s.pipeline.resume(s.nowMs()) }
        // The recorder starts a new video part before frames come again.
        s.recorder?.newVideoPart()
        // On failure the mode stays SESSION and frameSource stays null, so a later onHostResume
        // tries again.
        if (!startSessionSource(s)) {
            showSourceError(s.choice)
        }
        // A monitor left on is published again after the restart.
        if (_monitorOn.value) publishMonitor(s)
    }

    // ---- idle preview ----

    fun startIdlePreview(owner: LifecycleOwner, useFront: Boolean) {
        if (_mode.value != RunMode.IDLE || idleSource != null) return
        val pose = PoseAnalyzer(app, live = true)
        // The idle preview uses default trackers rather than the tuned settings; it only draws the
        // framing guide.
        val extractor = SignalExtractor(DarknessTracker(), PostureChangeDetector(), pose)
        val src = CameraFrameSource(app, owner, useFront)
        try {
            startSource(src, { frame ->
                _framing.value = framingGuideOf(extractor.extract(frame), Phase.IDLE)
                _preview.value = frame.bitmap
            }, {})
        } catch (e: Exception) {
            Log.w(TAG, "Idle preview unavailable", e)
            // When the start throws, the analyzer is closed and nothing is stored, so a later call
            // can try again.
            closeAnalyzer(pose)
            return
        }
        _previewMirrored.value = useFront
        idleSource = src
        idlePose = pose
    }

    fun stopIdlePreview() {
        idleSource?.stop()
        idleSource = null
        idlePose?.let(::closeAnalyzer)
        idlePose = null
        // Only the idle preview owns these flows. In any other mode they belong to the session,
        // and teardown clears them.
        if (_mode.value == RunMode.IDLE) {
            _framing.value = null
            _preview.value = null
        }
    }

    // ---- sound and monitor ----

    fun setMuted(mute: Boolean) {
        // A live session's announcer changes at once; the setting is stored for later sessions.
        session?.announcer?.muted = mute
        viewModelScope.launch { settings.muted.set(mute) }
    }

    /** The LAN monitor is the licence-gated feature: without a subscription it stays off. */
    fun setMonitor(on: Boolean) {
        val s = session ?: return
        if (!on) {
            // Turning the monitor off needs no licence and clears its URL and error.
            stopSessionDisplay(s)
            _monitorOn.value = false
            _monitorUrl.value = null
            _monitorError.value = false
            return
        }
        // Without an allowed plan the monitor stays off and the licence prompt shows instead.
        if (!licenses.state.value.featureAllowed()) {
            _licensePrompt.value = true
            return
        }
        // Set before publishing, so onHostResume publishes again even when this first attempt
        // fails.
        _monitorOn.value = true
        publishMonitor(s)
    }

    private fun publishMonitor(s: Session) {
        startDisplayResult(s)
            .onSuccess { _monitorUrl.value = it; _monitorError.value = false }
            .onFailure { _monitorError.value = true }
    }

    fun dismissLicensePrompt() { _licensePrompt.value = false }
    fun subscribe(activity: Activity, plan: Plan) = licenses.subscribe(activity, plan)

    // ---- recording ----

    fun setRecording(on: Boolean) {
        val s = session ?: return
        if (on) {
            if (s.recorder == null) startRecorder(s)
            return
        }
        val recorder = s.recorder ?: return
        s.recorder = null
        _recording.value = false
        val done = stopRecorder(recorder)
        if (done != null) offerDone(done) else _recordError.value = true
    }

    private fun startRecorder(s: Session) {
        // A recorder that cannot be created leaves s.recorder null and raises recordError.
        runCatching { createRecorder(this) }
            .onSuccess {
                s.recorder = it
                _recording.value = true
            }
            .onFailure { _recordError.value = true }
    }

    fun cancelAutoRecord() { _recordCancelled.value = true }

    /** A finished recording, offered for saving or discarding. */
    fun offerDone(recording: SessionRecording) {
        _recording.value = false
        _zipSaveFailed.value = false
        _recordingDone.value = recording
    }

    fun saveRecordingZip() {
        // Nothing is done without an offered recording or while a save is already running.
        val done = _recordingDone.value ?: return
        if (_zipSaving.value) return
        _zipSaving.value = true
        _zipSaveFailed.value = false
        // The config line is empty when no session exists.
        val meta = "app ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n${session?.config ?: ""}\n"
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) {
                // A null zip gives a null result. published may be null even when the zip exists.
                buildLogZip(done, meta, DeviceSpecs.render(DeviceSpecs.collect(app)))?.let { zip ->
                    done.copy(zip = zip, published = LogExport.toDownloads(app, zip)?.toString())
                }
            }
            _zipSaving.value = false
            if (saved?.zip == null) {
                _zipSaveFailed.value = true
                return@launch
            }
            _recordingDone.value = saved
            // Queued only with log consent; queueUpload sends at once only when uploads are
            // available.
            if (settings.logConsent.flow.first()) queueUpload(saved.zip)
        }
    }

    fun deleteRecording() {
        val done = _recordingDone.value ?: return
        // Cleared before the files are deleted, so the offer disappears at once.
        _recordingDone.value = null
        viewModelScope.launch(Dispatchers.IO) {
            deleteRecordingSteps(done, this@SessionViewModel, done.zip?.path.orEmpty(), done.csv.path)
        }
    }

    // ---- debug ----

    fun startDebug(uri: Uri) {
        if (_mode.value != RunMode.IDLE) return
        stopIdlePreview()
        _mode.value = RunMode.DEBUG
        _debugSamples.value = emptyList()
        _debugRecording.value = DebugRecording()
        // The replay analyses pose offline. The second extractor has no pose analyzer and is used
        // only for lumaOf.
        val pose = PoseAnalyzer(app, live = false)
        val luma = SignalExtractor(DarknessTracker(), PostureChangeDetector(), null)
        val src = VideoFileFrameSource(app, uri)
        val samples = ArrayList<DebugSample>()
        debugSource = src
        debugPose = pose
        try {
            startFrameSource(src, { frame ->
                val obs = pose.analyze(frame) ?: PoseObservation(false, null, null, null, null, null, 0f)
                samples += DebugSample(frame.tMs, luma.lumaOf(frame.bitmap), obs)
                frame.bitmap.recycle()
                _debugRecording.value = DebugRecording(samples.size, frame.tMs)
                // With DEBUG_PUBLISH_EVERY at 10, the list is republished at samples 10, 20, 30
                // and so on; the end callback publishes the full list.
                if (samples.size % DEBUG_PUBLISH_EVERY == 0) _debugSamples.value = samples.toList()
            }, {
                _debugSamples.value = samples.toList()
                _debugRecording.value = _debugRecording.value.copy(finished = true)
            })
        } catch (e: Exception) {
            Log.w(TAG, "Debug video failed", e)
            // On failure the mode stays DEBUG until stopDebug.
            _debugRecording.value = DebugRecording(failed = true)
        }
    }

    fun stopDebug() {
        stopDebug(debugSource, debugPose)
        debugSource = null
        debugPose = null
        _mode.value = RunMode.IDLE
    }

    /** The tuned values become the settings the next session uses. */
    fun saveDebugParams(params: DebugParams) {
        viewModelScope.launch {
            settings.rukuScaleRatio.set(params.rukuScaleRatio)
            settings.enterRatio.set(params.enterRatio)
            settings.exitRatio.set(params.exitRatio)
            settings.minDwellMs.set(params.minDwellMs)
            settings.finalSitMs.set(params.finalSitMs)
            settings.yawDelta.set(params.yawDelta)
            settings.swingDelta.set(params.swingDelta)
        }
    }

    // ---- uploads ----

    /** Loads the queue; a send cut off by the process ending resumes at the part it reached. */
    private suspend fun loadUploads() {
        val pendingZip = settings.devSendZip.flow.first()
        val pendingNext = settings.devSendNext.flow.first()
        historyMutex.withLock {
            _uploads.value = history.load().map {
                // A RUNNING entry at load means the process ended mid-send, so it becomes FAILED.
                // For the pending zip, nextPart takes the larger of the two saved values: an entry
                // at 2 with devSendNext at 3 resumes at 3.
                if (it.status != UploadStatus.RUNNING) it
                else it.copy(
                    status = UploadStatus.FAILED,
                    nextPart = if (it.filePath == pendingZip) maxOf(it.nextPart, pendingNext) else it.nextPart,
                )
            }.sortedWith(UploadAddedAtDescendingComparator())
        }
    }

    private suspend fun queueUpload(zip: File) {
        val now = System.currentTimeMillis()
        // The current time serves as both the id and addedAt.
        val entry = UploadEntry(id = now, filePath = zip.path, addedAt = now)
        // A zip already listed is replaced by the new entry, which goes first.
        updateUploads { listOf(entry) + it.filter { e -> e.filePath != zip.path } }
        if (devSendAvailable) sendUpload(entry.id)
    }

    private suspend fun updateUploads(change: (List<UploadEntry>) -> List<UploadEntry>) {
        historyMutex.withLock {
            // The list is sorted, saved to history, then published, all under the mutex.
            val updated = change(_uploads.value).sortedWith(UploadAddedAtDescendingComparator())
            history.save(updated)
            _uploads.value = updated
        }
    }

    private suspend fun updateEntry(id: Long, change: (UploadEntry) -> UploadEntry) =
        updateUploads { list -> list.map { if (it.id == id) change(it) else it } }

    fun sendUpload(id: Long) {
        // An id is not queued twice, and not queued while it is the one being sent.
        if (id !in sendQueue && _activeSend.value?.entryId != id) sendQueue.addLast(id)
        // Only one loop runs at a time; a running loop picks up the id it was just given.
        if (sendJob?.isActive == true) return
        // The previous job may be cancelled but still finishing its current part.
        val stopped = sendJob
        sendJob = viewModelScope.launch(Dispatchers.IO) {
            // A stopped send may still wait for its part's answer: this one goes on from where it ends.
            stopped?.join()
            while (true) {
                // withContext sits outside runCatching, so a cancelled job stops here on its next
                // turn.
                val next = withContext(Dispatchers.Main) { sendQueue.removeFirstOrNull() } ?: break
                // A failing entry does not end the loop; the next queued id is tried.
                runCatching { sendEntry(next) }
                _activeSend.value = null
            }
        }
    }

    /** Sends one queued zip part after part, from the part it reached before. */
    private suspend fun sendEntry(id: Long) {
        // A missing or already-sent entry is skipped.
        val entry = _uploads.value.firstOrNull { it.id == id && it.status != UploadStatus.SENT } ?: return
        val zip = File(entry.filePath)
        val parts = BaleUploader.partsOf(zip, BaleUploader.LIMIT_BYTES, zip.parentFile ?: return)
        if (parts == null) {
            updateEntry(id) { it.copy(status = UploadStatus.FAILED) }
            return
        }
        // For example, a saved nextPart of 5 with 3 parts becomes 3, so no part is sent and the
        // entry is marked SENT.
        var next = entry.nextPart.coerceIn(0, parts.size)
        updateEntry(id) { it.copy(status = UploadStatus.RUNNING, totalParts = parts.size, nextPart = next) }
        // The zip and part are stored so loadUploads can resume them after the process ends.
        settings.devSendZip.set(zip.path)
        settings.devSendNext.set(next)
        val total = parts.sumOf { it.length() }
        // The speed counts only what this attempt sends.
        val resumedFrom = parts.take(next).sumOf { it.length() }
        val startedAt = SystemClock.elapsedRealtime()
        // The job is captured so the progress callback can check for cancellation.
        val job = kotlin.coroutines.coroutineContext.job
        while (next < parts.size) {
            job.ensureActive()
            // Counts the bytes of every part before this one.
            val before = parts.take(next).sumOf { it.length() }
            val part = next
            _activeSend.value = ActiveSend(id, DevProgress(before, total, 0L, part, parts.size))
            val receipt = BaleUploader.send(
                BuildConfig.BALE_BOT_TOKEN, BuildConfig.BALE_CHAT_ID, parts[part],
                "${zip.name} (${part + 1}/${parts.size})",
            ) { sent, _ ->
                // A stopped send ends here: send takes the throw as a failure, and no progress comes back.
                job.ensureActive()
                // Elapsed time is at least 1 ms. For example, 5,000,000 bytes sent in 2500 ms
                // gives 2,000,000 bytes per second.
                val seconds = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(1L) / 1000.0
                _activeSend.value = ActiveSend(
                    id, DevProgress(before + sent, total, ((before + sent - resumedFrom) / seconds).toLong(), part, parts.size),
                )
            }
            if (receipt.status != BaleUploader.Result.SENT) {
                // A stopped send stays stopped, to resume from this part.
                job.ensureActive()
                // The entry fails at the part that failed, so a retry starts there.
                updateEntry(id) { it.copy(status = UploadStatus.FAILED, nextPart = part) }
                return
            }
            next = part + 1
            // The last receipt's fileId is kept when a receipt carries none.
            updateEntry(id) { it.copy(nextPart = next, fileId = receipt.fileId ?: it.fileId) }
            settings.devSendNext.set(next)
        }
        // All parts are confirmed, so the entry is SENT, the part files are removed and the
        // pending markers reset.
        updateEntry(id) { it.copy(status = UploadStatus.SENT, sentAt = System.currentTimeMillis()) }
        parts.forEach { runCatching { it.delete() } }
        settings.devSendZip.set("")
        settings.devSendNext.set(0)
    }

    /** Stops only the send in progress; it can be resumed from the part it reached. */
    fun cancelDevSend() {
        // Cancelling ends the loop, not just the current entry.
        sendJob?.cancel()
        val active = _activeSend.value ?: return
        _activeSend.value = null
        viewModelScope.launch {
            // A running entry goes back to PENDING; one already FAILED keeps its status.
            updateEntry(active.entryId) { if (it.status == UploadStatus.RUNNING) it.copy(status = UploadStatus.PENDING) else it }
            // Whatever else was queued goes on.
            if (sendQueue.isNotEmpty()) sendUpload(sendQueue.first())
        }
    }

    /** Stops the send in progress and forgets the queued ones. */
    fun stopAllSends() {
        // The queue is emptied first, so cancelDevSend finds nothing to continue.
        sendQueue.clear()
        cancelDevSend()
    }

    fun deleteUpload(id: Long) {
        sendQueue.remove(id)
        if (_activeSend.value?.entryId == id) cancelDevSend()
        // The queue and active send are dropped even when the id is no longer listed.
        val entry = _uploads.value.firstOrNull { it.id == id } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            updateUploads { list -> list.filter { it.id != id } }
            deleteWithParts(File(entry.filePath))
            LogExport.deleteByName(app, File(entry.filePath).name)
        }
    }

    fun deleteAllUploads() {
        stopAllSends()
        // The list is taken before it is emptied, so its files can still be found.
        val all = _uploads.value
        viewModelScope.launch(Dispatchers.IO) {
            updateUploads { emptyList() }
            all.forEach { deleteWithParts(File(it.filePath)) }
            LogExport.deleteAllPublished(app)
            settings.devSendZip.set("")
            settings.devSendNext.set(0)
        }
    }

    /** Deletes [zip] and its `<zip>.NNN` parts. */
    private fun deleteWithParts(zip: File) {
        runCatching { zip.delete() }
        // For example, a.zip also removes a.zip.001 and a.zip.002, which start with "a.zip.".
        zip.parentFile?.listFiles { f -> f.name.startsWith(zip.name + ".") }?.forEach { runCatching { it.delete() } }
    }

    override fun onCleared() {
        stopIdlePreview()
        stopDebug(debugSource, debugPose)
        // The session is cleared before teardown, so no callback finds it half released.
        session?.let { s ->
            session = null
            teardown(s)
        }
        licenses.stop()
    }

    private companion object {
        const val TAG = "SessionViewModel"
        /** Debug samples are republished every this many frames, so the graph follows along. */
        const val DEBUG_PUBLISH_EVERY = 10
    }
}
