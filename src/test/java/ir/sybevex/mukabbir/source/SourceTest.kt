/*
 * Tests the rotation helpers, FrameGate's rate limit, and VideoFileFrameSource playing clips
 * registered with Robolectric's ShadowMediaMetadataRetriever. The shadow serves metadata and
 * frames keyed by data source. learnedApply is shared, writable top-level state and is reset after
 * each test so a learned rotation cannot carry over. Frames and onEnd arrive on another thread,
 * which is why the tests collect them in synchronized lists, atomics and latches and wait with
 * timeouts.
 */
package ir.sybevex.mukabbir.source

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.LockSupport

@RunWith(RobolectricTestRunner::class)
class SourceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clears what decideApplyRotation may have learned.
     */
    @After fun forgetLearned() { learnedApply = null }

    @Test fun normalizesRotationIntoZeroTo359() {
        // -90 → 270, 450 → 90, 720 → 0, -540 → 180: the angle taken mod 360, kept non-negative.
        assertEquals(listOf(0, 270, 90, 0, 180), listOf(0, -90, 450, 720, -540).map(::normalizeRotation))
    }

    @Test fun decidesRotationFromDecodedSizeElseLearned() {
        // 0 (and any multiple of 360) never rotates and learns nothing.
        assertEquals(false to null, decideApplyRotation(360, 4, 2, 4, 2, true))
        // 90/270: decoded size equal to the metadata = still unrotated, so rotate and learn it.
        assertEquals(true to true, decideApplyRotation(90, 4, 2, 4, 2, null))
        // -90 counts as 270, and the size evidence overrides a learned false.
        assertEquals(true to true, decideApplyRotation(-90, 4, 2, 4, 2, false))
        // Swapped = already upright.
        assertEquals(false to false, decideApplyRotation(270, 2, 4, 4, 2, true))
        // Square or unknown metadata, or a size matching neither: the learned value, else no rotation.
        assertEquals(true to null, decideApplyRotation(90, 3, 3, 3, 3, true))
        // A metadata width of 0 counts as unknown.
        assertEquals(false to null, decideApplyRotation(90, 4, 2, 0, 2, null))
        // 5x5 matches neither 4x2 nor 2x4.
        assertEquals(true to null, decideApplyRotation(270, 5, 5, 4, 2, true))
        // 180 follows the learned value only.
        assertEquals(false to null, decideApplyRotation(180, 4, 2, 4, 2, null))
        assertEquals(true to null, decideApplyRotation(180, 4, 2, 4, 2, true))
    }

    @Test fun frameGateAcceptsAtMostOnePerInterval() {
        val gate = FrameGate(66L)
        // A rejected frame does not move the anchor: 65 is refused, 66 passes.
        assertEquals(
            listOf(true, false, false, true, false, true),
            listOf(-5L, 30L, 60L, 61L, 126L, 127L).map(gate::accept),
        )
    }

    /**
     * Each clip's URI carries its parameters, so every clip gets its own data source. addFrame
     * takes microseconds, hence t * 1000.
     */
    private fun video(durationMs: Long, frameEveryMs: Long, w: Int = 4, h: Int = 2, rotation: Int = 0): Uri {
        val uri = Uri.parse("file:///clips/${durationMs}_${frameEveryMs}_$rotation.mp4")
        val ds = DataSource.toDataSource(app, uri)
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_DURATION, durationMs.toString())
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_ROTATION, rotation.toString())
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_WIDTH, w.toString())
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_HEIGHT, h.toString())
        for (t in 0 until durationMs step frameEveryMs) {
            ShadowMediaMetadataRetriever.addFrame(ds, t * 1000, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
        }
        return uri
    }

    @Test fun videoEmitsUprightFramesEveryStepOfVideoTimeThenEndsOnce() {
        // A 1050 ms clip stepped every 250 ms yields frames at 0, 250, 500, 750 and 1000; 1250 is
        // past the end.
        val uri = video(durationMs = 1050, frameEveryMs = 50, rotation = 90)
        val times = Collections.synchronizedList(mutableListOf<Long>())
        val sizes = Collections.synchronizedList(mutableListOf<Pair<Int, Int>>())
        val ends = AtomicInteger()
        val ended = CountDownLatch(1)
        VideoFileFrameSource(app, uri, stepMs = 250).start(
            { times += it.tMs; sizes += it.bitmap.width to it.bitmap.height },
            { ends.incrementAndGet(); ended.countDown() },
        )
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        // Gives any stray frame or second onEnd time to arrive before counting.
        Thread.sleep(100)
        assertEquals(listOf(0L, 250L, 500L, 750L, 1000L), times)
        // The decoded 4x2 matches the 90-degree clip's metadata, so every frame is turned upright.
        assertEquals(List(5) { 2 to 4 }, sizes)
        assertEquals(1, ends.get())
    }

    @Test fun stopEndsFramesAndSuppressesOnEnd() {
        val uri = video(durationMs = 2000, frameEveryMs = 100)
        val times = Collections.synchronizedList(mutableListOf<Long>())
        val first = CountDownLatch(1)
        val ends = AtomicInteger()
        val source = VideoFileFrameSource(app, uri, stepMs = 100)
        // parkNanos returns on the interrupt without throwing, so the stopped flag alone must keep onEnd away.
        source.start({ times += it.tMs; first.countDown(); LockSupport.parkNanos(50_000_000) }, { ends.incrementAndGet() })
        assertTrue(first.await(10, TimeUnit.SECONDS))
        source.stop()
        // No frame may arrive once stop has returned.
        val seen = times.size
        Thread.sleep(300)
        assertEquals(seen, times.size)
        // Far fewer than the clip's 20 frames were delivered.
        assertTrue(seen < 20)
        assertEquals(0, ends.get())
        // A second stop is tolerated.
        source.stop()
    }

    @Test fun unopenableVideoThrowsIllegalState() {
        val broken = Uri.parse("file:///clips/broken.mp4")
        // The shadow throws IllegalArgumentException for this source; start must wrap it as
        // IllegalStateException with that cause.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, broken), IllegalArgumentException("bad"))
        val e = assertThrows(IllegalStateException::class.java) {
            VideoFileFrameSource(app, broken).start({}, {})
        }
        assertTrue(e.cause is IllegalArgumentException)
        // A file without a duration cannot be stepped through.
        assertThrows(IllegalStateException::class.java) {
            // empty.mp4 was never given metadata, so it has no duration.
            VideoFileFrameSource(app, Uri.parse("file:///clips/empty.mp4")).start({}, {})
        }
    }
}
