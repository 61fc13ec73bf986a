/*
 * Checks the Jalali date conversion and the stamp built from it. It also drives one
 * SessionRecorder through frames, an event and a new video part, then checks the CSV it writes,
 * its ok flags and the log zip built from the result. Runs at SDK 35 under Robolectric, which
 * supplies the app and a codec that produces no video.
 */
package ir.sybevex.mukabbir.record

import android.graphics.Bitmap
import ir.sybevex.mukabbir.core.EventType
import ir.sybevex.mukabbir.core.MachineState
import ir.sybevex.mukabbir.core.Phase
import ir.sybevex.mukabbir.core.PrayerEvent
import ir.sybevex.mukabbir.core.SessionSnapshot
import ir.sybevex.mukabbir.core.Signals
import ir.sybevex.mukabbir.core.TimelineSnapshot
import ir.sybevex.mukabbir.source.Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SessionRecorderTest {
    @Test fun convertsGregorianToJalali() {
        // 21 March 2025 is the first day of the year 1404.
        assertEquals(Triple(1404, 1, 1), JalaliDate.fromGregorian(2025, 3, 21))
        // 1403 is a leap year: it starts on 2024-03-20 and ends with Esfand 30.
        assertEquals(Triple(1403, 1, 1), JalaliDate.fromGregorian(2024, 3, 20))
        // The day before falls in leap year 1403, so its last month has a 30th day.
        assertEquals(Triple(1403, 12, 30), JalaliDate.fromGregorian(2025, 3, 20))
        assertEquals(Triple(1403, 10, 11), JalaliDate.fromGregorian(2024, 12, 31))
        // The stamp is the Jalali date as yyyyMMdd, a dash, then hours and minutes as HHmm, all
        // zero-padded.
        assertEquals("14040101-0930", JalaliDate.stamp(2025, 3, 21, 9, 30))
    }

    @Test fun recordsFramesAndEventsIntoCsvAndLogZip() {
        val app = RuntimeEnvironment.getApplication()
        val rec = SessionRecorder.create(app)
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // Every frame gets the same signals; only time, phase and rakat vary.
        fun feed(t: Long, phase: Phase, rakat: Int) = rec.onFrame(
            Frame(bmp, t),
            Signals(t, 0.5f, false, true, 0.25f, 0.125f, true, postureChange = true, confidence = 0.75f),
            SessionSnapshot(MachineState(phase, rakat), TimelineSnapshot(emptyList(), 0, 0L), "", t),
        )
        feed(100L, Phase.IDLE, 1)
        // An event arrives between two frames and becomes its own CSV row.
        rec.onEvents(listOf(PrayerEvent(EventType.TAKBIR_IHRAM, 200L, 1)))
        feed(200L, Phase.QIYAM, 1)
        // Starting a new video part mid-recording adds no CSV rows.
        rec.newVideoPart()
        feed(300L, Phase.QIYAM, 1)
        // A second recording in the same minute gets its own files.
        val other = SessionRecorder.create(app)
        val done = rec.stop()!!
        val otherDone = other.stop()!!
        assertNotEquals(done.csv, otherDone.csv)
        // Stopping must not recycle the caller's bitmap.
        assertFalse(bmp.isRecycled)

        // The event row keeps its time, rakat and event name and leaves the ten signal and phase
        // columns empty; frame rows leave only the event column empty.
        assertEquals(
            listOf(
                "t_ms,luma,occluded,person_found,head_y,head_scale,wrists_above,posture_change,confidence,light_changed,phase,rakat,event",
                "100,0.5,false,true,0.25,0.125,true,true,0.75,false,IDLE,1,",
                "200,,,,,,,,,,,1,TAKBIR_IHRAM",
                "200,0.5,false,true,0.25,0.125,true,true,0.75,false,QIYAM,1,",
                "300,0.5,false,true,0.25,0.125,true,true,0.75,false,QIYAM,1,",
            ),
            done.csv.readLines(),
        )
        assertTrue(done.csvOk)
        // Robolectric's codec gives no input image, so no video: it is marked not ok, the CSV stands.
        assertFalse(done.videoOk)

        // jalaliStamp pulls the stamp out of a recording's file name and gives null for a name
        // without one.
        val stamp = SessionRecorder.jalaliStamp(done.csv.name)!!
        assertTrue(stamp, Regex("""\d{8}-\d{4}(-\d+)?""").matches(stamp))
        assertNull(SessionRecorder.jalaliStamp("notes.csv"))

        // The zip is named after the same stamp. Its entries come in order: the CSV, then the meta
        // and device-spec texts, each named with that stamp.
        val zip = buildLogZip(done, "meta", "specs")!!
        assertEquals("Mukabbir-logs-$stamp.zip", zip.name)
        ZipFile(zip).use { z ->
            assertEquals(
                listOf(done.csv.name, "meta-$stamp.txt", "device-specs-$stamp.txt"),
                z.entries().toList().map { it.name },
            )
        }
    }
}
