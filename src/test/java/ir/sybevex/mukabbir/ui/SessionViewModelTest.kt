/*
 * Drives SessionViewModel under Robolectric, as the screens would, against a 3 s video that the
 * retriever shadow serves frame by frame. setUp builds the view model from a ViewModelStore and
 * resets the process-wide settings that the tests rely on. tearDown clears the store, drains the
 * main looper and undoes the shadow and system-property state, so each test starts fresh. Tests
 * start sessions, send manual commands under the pipeline lock, and poll flows with until(), which
 * also pumps the main looper. The upload tests route BaleUploader to a local server through the
 * mukabbir.bale.api property.
 */
package ir.sybevex.mukabbir.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.EventType
import ir.sybevex.mukabbir.core.ManualCommand
import ir.sybevex.mukabbir.core.Phase
import ir.sybevex.mukabbir.record.BaleUploader
import ir.sybevex.mukabbir.record.UploadEntry
import ir.sybevex.mukabbir.record.UploadStatus
import ir.sybevex.mukabbir.speech.AudioAnnouncer
import ir.sybevex.mukabbir.stubs.BaleBotStandIn
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The view model's jobs, driven as the screens drive them. */
@RunWith(RobolectricTestRunner::class)
class SessionViewModelTest {
    /**
     * Holds the server's store folder and the large zip files; the rule deletes them after each
     * test.
     */
    @get:Rule val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * No file exists at this path: only the retriever shadow answers for it, once setUp has
     * registered data for it.
     */
    private val video = Uri.parse("file:///sdcard/imam.mp4")
    private val store = ViewModelStore()
    private lateinit var vm: SessionViewModel
    /**
     * A lifecycle that is always RESUMED; createUnsafe skips the main-thread check, so it can be
     * built as a field initializer.
     */
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    @Before
    fun setUp() {
        // A 3 s video of mid-grey frames, decoded by Robolectric's retriever shadow.
        val source = DataSource.toDataSource(app, video)
        // The duration is given in milliseconds as text, so the video lasts 3000 ms.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        // Frames are added at 0, 100, …, 2900 ms, which makes 30 frames; addFrame takes
        // microseconds, hence t * 1000. The tests' 2900 and their 30 debug samples both follow
        // from this.
        for (t in 0L until 3000L step 100L) {
            val frame = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            ShadowMediaMetadataRetriever.addFrame(source, t * 1000, frame)
        }
        // Creating the view model through the store lets store.clear() in tearDown end it as the
        // app would.
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[SessionViewModel::class.java]
        // The settings store is one per process: set what these tests rest on.
        vm.answerLogConsent(consent = true, auto = true)
        vm.setMuted(false)
        // Settings are written asynchronously, so this waits until both the stored flows and the
        // view model's own state agree.
        until("settings") {
            runBlocking { vm.settings.recordEnabled.flow.first() && !vm.settings.muted.flow.first() } &&
                vm.recordEnabled.value && !vm.muted.value
        }
    }

    @After
    fun tearDown() {
        // Ends the view model's work before the next test, so no settings reader is left hanging.
        store.clear()
        // Lets main-thread tasks posted during clearing run before the next test.
        shadowOf(Looper.getMainLooper()).idle()
        // Otherwise a later test would upload to the server this test already stopped.
        System.clearProperty("mukabbir.bale.api")
        ShadowMediaMetadataRetriever.reset()
    }

    /**
     * Polls condition until the deadline. Each round runs the tasks queued on the paused main
     * looper, which Robolectric runs only when idled, then sleeps 10 ms so background threads can
     * move on. A timeout names the wait and shows the upload list.
     */
    private fun until(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what ${vm.uploads.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun startVideoSession(): SessionViewModel.Session {
        vm.startSession(SourceChoice.Video(video), owner)
        until("session") { vm.mode.value == RunMode.SESSION }
        return vm.session!!
    }

    /** Marks the announcer's clips loaded, as the sound pool would once it has read them. */
    private fun soundPoolOf(announcer: AudioAnnouncer): SoundPool {
        // Reads the announcer's private field "pool" by reflection, so renaming that field breaks
        // every test that calls this.
        val pool = AudioAnnouncer::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(announcer) as SoundPool
        listOf(R.raw.takbir_ihram, R.raw.takbir_1, R.raw.takbir_2, R.raw.sami_allah_1, R.raw.sami_allah_2)
            .forEach { shadowOf(pool).notifyResourceLoaded(it, true) }
        return pool
    }

    /**
     * Stamps the command 1 ms after the last frame fed, so it is later than every frame so far;
     * for example, a last frame at 1200 gives 1201. The lock keeps frames from arriving in
     * between.
     */
    private fun command(s: SessionViewModel.Session, cmd: ManualCommand) =
        synchronized(s.pipeline) { s.pipeline.command(cmd, s.lastFrameMs + 1) }

    /** Runs [block] with uploads going to a Bale stand-in that keeps the documents in the folder it hands on. */
    private fun withBale(block: (BaleBotStandIn, File) -> Unit) {
        val stored = temp.newFolder("bale")
        val bale = BaleBotStandIn(stored).also { it.start() }
        try {
            System.setProperty("mukabbir.bale.api", bale.baseUrl)
            block(bale, stored)
        } finally {
            // Stopping in finally frees the port even when block fails.
            bale.stop()
        }
    }

    @Test
    fun videoSessionRunsItsFramesThroughThePipelineUntilTheVideoEnds() {
        val s = startVideoSession()
        until("video end") { vm.videoEnded.value }
        assertEquals(2900L, s.lastFrameMs)
        // Snapshots without events reach the screen once a second of frame time.
        assertEquals(2000L, vm.snapshot.value!!.tMs)
        // No command was given, so the prayer never left IDLE.
        assertEquals(Phase.IDLE, vm.snapshot.value!!.state.phase)
        assertNotNull(vm.preview.value)

        vm.stopSession()
        until("teardown") { vm.mode.value == RunMode.IDLE }
        assertNull(vm.session)
        assertNull(s.frameSource)
        assertFalse(s.display.isRunning)
    }

    @Test
    fun failedVideoStartShowsTheErrorAndReturnsToIdle() {
        vm.startSession(SourceChoice.Video(Uri.parse("file:///sdcard/missing.mp4")), owner)
        until("error") { vm.error.value != null }
        // A URI with no registered data cannot be opened, so the start fails with the video error
        // text.
        assertEquals(app.getString(R.string.err_video), vm.error.value)
        assertEquals(RunMode.IDLE, vm.mode.value)
    }

    @Test
    fun takbirIsAnnouncedAndStartsTheAutoRecordingWhichSavesAZipAndUploadsIt() = withBale { _, stored ->
        val s = startVideoSession()
        val pool = soundPoolOf(s.announcer)
        command(s, ManualCommand.Start)
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.takbir_ihram))
        // The announcement shows the Persian transcript of the takbir clip.
        assertEquals("الله اکبر", vm.announcement.value)
        assertTrue("recordError=${vm.recordError.value} enabled=${vm.recordEnabled.value}", vm.recording.value)
        until("video end") { vm.videoEnded.value }

        vm.setRecording(false)
        val done = vm.recordingDone.value!!
        assertTrue(done.csvOk)
        assertTrue(done.csv.readLines().any { EventType.TAKBIR_IHRAM.name in it })

        vm.saveRecordingZip()
        until("zip") { vm.recordingDone.value?.zip != null }
        val zip = vm.recordingDone.value!!.zip!!
        assertTrue(zip.name.startsWith("Mukabbir-logs-"))
        // With log consent the zip is queued and sent to the Bale chat.
        until("upload", 20_000) { vm.uploads.value.firstOrNull()?.status == UploadStatus.SENT && vm.activeSend.value == null }
        assertEquals(zip.path, vm.uploads.value.single().filePath)
        // The server stores each part under its own name; a zip under the size limit goes as a
        // single part, ".001", whose bytes equal the whole zip.
        assertTrue(File(stored, zip.name + ".001").readBytes().contentEquals(zip.readBytes()))
    }

    @Test
    fun mutedSessionPlaysNothingAndTheChoiceIsSaved() {
        val s = startVideoSession()
        val pool = soundPoolOf(s.announcer)
        vm.setMuted(true)
        command(s, ManualCommand.Start)
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.takbir_ihram))
        assertNull(vm.announcement.value)
        // The muted choice is saved asynchronously, so it is polled rather than asserted at once.
        until("saved") { vm.muted.value }
    }

    @Test
    fun monitorRaisesTheLicencePromptAndStaysOff() {
        val s = startVideoSession()
        vm.setMonitor(true)
        assertTrue(vm.licensePrompt.value)
        assertFalse(vm.monitorOn.value)
        assertFalse(s.display.isRunning)
        assertFalse(vm.licensePurchaseSupported)
        vm.dismissLicensePrompt()
        assertFalse(vm.licensePrompt.value)
    }

    @Test
    fun cancelledAutoRecordDoesNotStartWithThePrayer() {
        val s = startVideoSession()
        vm.cancelAutoRecord()
        command(s, ManualCommand.Start)
        assertFalse(vm.recording.value)
        assertNull(s.recorder)
    }

    @Test
    fun transcriptStaysForItsClipsLengthThenClears() {
        // Gives the takbir clip a 1500 ms duration, so the transcript should still be shown at
        // 1400 ms and cleared at 1500 ms.
        val clip = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.takbir_ihram}"))
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        val s = startVideoSession()
        soundPoolOf(s.announcer)
        command(s, ManualCommand.Start)
        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofMillis(1400))
        assertEquals("الله اکبر", vm.announcement.value)
        main.idleFor(Duration.ofMillis(100))
        assertNull(vm.announcement.value)
    }

    @Test
    fun recordingRunningAtStopEndsOnTheVideosClockAndWaitsInTheNextSessionUntilDiscarded() {
        val s = startVideoSession()
        command(s, ManualCommand.Start)
        until("frames") { s.lastFrameMs >= 1000 }
        vm.stopSession()
        until("teardown") { vm.mode.value == RunMode.IDLE }
        val done = vm.recordingDone.value!!
        // Drops the header row; each row's first column is its time in ms.
        val rows = done.csv.readLines().drop(1)
        val times = rows.map { it.substringBefore(',').toLong() }
        val end = rows.indexOfFirst { it.endsWith(EventType.PRAYER_DONE.name) }
        // PRAYER_DONE must come after the first row, and no earlier row may be later than it. The
        // stop therefore took the last frame's time rather than the wall clock.
        assertTrue(end > 0 && times.take(end).all { it <= times[end] })

        // The next session offers it, and its prayer records nothing over it.
        val next = startVideoSession()
        command(next, ManualCommand.Start)
        // The same unfinished recording is still offered, and no new one replaced it.
        assertSame(done, vm.recordingDone.value)
        assertFalse(vm.recording.value)
        vm.deleteRecording()
        until("discarded") { !done.csv.exists() }
        assertNull(vm.recordingDone.value)
    }

    @Test
    fun hostPauseStopsTheSourcesAndResumeFeedsAndRecordsEveryFrameAfterThePauseOnce() {
        val s = startVideoSession()
        // Start and the read of lastFrameMs share one lock, so startedAt is exactly the last frame
        // before the prayer began.
        val startedAt = synchronized(s.pipeline) { command(s, ManualCommand.Start); s.lastFrameMs }
        // The rest of the video comes while the pipeline is paused: the pipeline drops it.
        val pausedAt = synchronized(s.pipeline) { s.pipeline.pause(); s.lastFrameMs }
        until("video end") { vm.videoEnded.value }
        // lastFrameMs stayed at pausedAt, so no frame after the pause was taken in.
        assertEquals(pausedAt, s.lastFrameMs)
        vm.onHostPause()
        assertNull(s.frameSource)
        // The prayer ends before the first frame after the pause arrives.
        synchronized(s.pipeline) {
            // Resume and Finish hold the lock together, so Finish is handled before any resumed
            // frame.
            vm.onHostResume()
            command(s, ManualCommand.Finish)
        }
        assertNotNull(s.frameSource)
        until("the frames after the pause") { s.lastFrameMs == 2900L }

        vm.setRecording(false)
        val frames = vm.recordingDone.value!!.csv.readLines().drop(1)
            .filter { it.endsWith(",") }.map { it.substringBefore(',').toLong() }
        // Frame rows end with an empty event column. Every 100 ms frame after startedAt must
        // appear exactly once, including those dropped during the pause; for example, startedAt =
        // 500 expects 600..2900, 24 rows.
        assertEquals((0..2900L step 100).filter { it > startedAt }, frames)
    }

    @Test
    fun stoppedUploadStaysStoppedAndResumesFromThePartItReached() = withBale { bale, stored ->
        // A 64 MB log in two parts, the first sent by an earlier attempt.
        val zip = temp.newFile("Mukabbir-logs-big.zip").apply { writeBytes(Random(5).nextBytes(64 shl 20)) }
        val parts = BaleUploader.partsOf(zip, BaleUploader.LIMIT_BYTES, temp.root)!!
        // Putting part one in the store beforehand, with an entry marked FAILED at nextPart 1 of
        // 2, makes it look as if an earlier attempt sent it.
        parts[0].copyTo(File(stored, parts[0].name))
        vm._uploads.value = listOf(UploadEntry(1L, zip.path, UploadStatus.FAILED, nextPart = 1, totalParts = 2))
        // 20 ms after each 64 KB read caps the upload at about 3.2 MB/s, so it can be stopped
        // mid-part.
        bale.readDelayMs = 20
        vm.sendUpload(1L)
        // Waits until the bytes sent pass part one, meaning part two is in flight.
        until("sending") { vm.activeSend.value?.progress?.let { it.sentBytes > parts[0].length() } == true }

        // Two seconds on, the speed is this attempt's bytes over its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val seen = vm.activeSend.value!!.progress!!.sentBytes
        until("progress after two seconds") { vm.activeSend.value!!.progress!!.sentBytes >= seen + (512 shl 10) }
        val progress = vm.activeSend.value!!.progress!!
        // The speed leaves out part one's earlier bytes; for example, 6 MB sent past part one over
        // 2 s gives 3 MB/s.
        assertEquals((progress.sentBytes - parts[0].length()) / 2, progress.bytesPerSecond)

        vm.cancelDevSend()
        // Gives the send thread time to stop before the main looper publishes the result.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.activeSend.value)
        assertEquals(UploadStatus.PENDING, vm.uploads.value.single().status)
        // The part in flight ended: at full speed now, nothing of it arrives.
        bale.readDelayMs = 0
        Thread.sleep(500)
        // No file for part two means the interrupted part was never stored.
        assertFalse(File(stored, parts[1].name).exists())

        vm.sendUpload(1L)
        until("sent", 20_000) { vm.uploads.value.single().status == UploadStatus.SENT && vm.activeSend.value == null }
        // Together the two parts must rebuild the original zip byte for byte.
        assertTrue((File(stored, parts[0].name).readBytes() + File(stored, parts[1].name).readBytes()).contentEquals(zip.readBytes()))
    }

    @Test
    fun sendPressedAfterStopWhileAPartWaitsForItsAnswerGoesOnFromThePartItReached() = withBale { bale, stored ->
        val zip = temp.newFile("Mukabbir-logs-answer.zip").apply { writeBytes(Random(7).nextBytes(50 shl 20)) }
        val parts = BaleUploader.partsOf(zip, BaleUploader.LIMIT_BYTES, temp.root)!!
        vm._uploads.value = listOf(UploadEntry(1L, zip.path, UploadStatus.PENDING))
        // The server holds its answer for 2 s after storing a part, so the stop falls while part
        // one awaits its answer.
        bale.answerDelayMs = 2000
        vm.sendUpload(1L)
        // Exactly part one's bytes have been written; its answer is still pending.
        until("part 1 written") { vm.activeSend.value?.progress?.sentBytes == parts[0].length() }
        vm.cancelDevSend()
        bale.answerDelayMs = 0
        vm.sendUpload(1L)

        until("the new send") { vm.activeSend.value != null }
        // The new send counts part one as confirmed and goes on from part two.
        assertEquals(1, vm.activeSend.value!!.progress!!.confirmedParts)
        until("sent", 20_000) { vm.uploads.value.single().status == UploadStatus.SENT && vm.activeSend.value == null }
        // Two message ids mean each part was sent only once.
        assertEquals(2, bale.messageIds.get())
        assertTrue((File(stored, parts[0].name).readBytes() + File(stored, parts[1].name).readBytes()).contentEquals(zip.readBytes()))
    }

    @Test
    fun debugRecordsSamplesAndSavedParametersReachTheNextSession() {
        vm.startDebug(video)
        assertEquals(RunMode.DEBUG, vm.mode.value)
        // The debug run samples every frame of the video, giving 30 samples.
        until("debug samples") { vm.debugRecording.value.finished }
        assertEquals(30, vm.debugSamples.value.size)
        assertFalse(vm.debugSamples.value.first().obs.personFound)
        vm.stopDebug()

        vm.saveDebugParams(DebugParams(rukuScaleRatio = 1.5f, minDwellMs = 800, finalSitMs = 25_000))
        // Waits for the saved value to reach the settings store before the next session reads its
        // config.
        until("saved") { runBlocking { vm.settings.finalSitMs.flow.first() } == 25_000L }
        val config = startVideoSession().config
        assertEquals(1.5f, config.rukuScaleRatio)
        assertEquals(800L, config.minDwellMs)
        assertEquals(25_000L, config.finalSitMs)
    }
}
