/*
 * Runs PoseAnalyzer with live = false on blank frames at two sizes. Each must give an observation
 * with no person, no geometry and zero confidence, and poseAvailable must still be true
 * afterwards. The analyzer is closed at the end of the test.
 */
package ir.sybevex.mukabbir.signals

import android.graphics.Bitmap
import ir.sybevex.mukabbir.source.Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoseAnalyzerTest {
    @Test fun framesWithoutPersonGiveNoPersonObservation() {
        val analyzer = PoseAnalyzer(RuntimeEnvironment.getApplication(), live = false)
        // A small frame also takes the enlarge-and-recycle path.
        for ((w, h) in listOf(640 to 480, 320 to 240)) {
            // The !! fails the test if analyze returns null for a frame with nobody in it.
            val obs = analyzer.analyze(Frame(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), 1000L))!!
            assertEquals(PoseObservation(false, null, null, null, null, null, 0f), obs)
        }
        assertTrue(analyzer.poseAvailable.value)
        analyzer.close()
    }
}
