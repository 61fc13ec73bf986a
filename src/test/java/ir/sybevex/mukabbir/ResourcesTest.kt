/*
 * Checks under Robolectric that every string name the Kotlin sources reference or strings.xml
 * declares resolves through R.string to a non-blank string with a matching entry name. It then
 * checks that the font, five raw clips, posture drawables and launcher mipmaps load, and that
 * file_paths and the FileProvider authority yield a content URI. Names are read from files at
 * relative paths, so the test must run with the module folder as its working directory.
 */
package ir.sybevex.mukabbir

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun everyResourceTheCodeReadsResolvesThroughItsRId() {
        val app = RuntimeEnvironment.getApplication()
        // Every string name the Kotlin sources read, plus every one strings.xml defines.
        val used = File("src/main/java").walk().filter { it.extension == "kt" }
            .flatMap { Regex("""\bR\.string\.(\w+)""").findAll(it.readText()).map { m -> m.groupValues[1] } }
        val defined = Regex("""<string name="(\w+)"""").findAll(File("src/main/res/values/strings.xml").readText())
            .map { it.groupValues[1] }
        val names = (used + defined).toSortedSet()
        // A floor on the count stops the loop from passing with nothing checked when the walk or
        // the regexes find no names.
        assertTrue(names.size > 100)
        for (name in names) {
            // getField throws for a name with no generated field, and runCatching turns that into
            // null so the next assert names the missing string.
            val id = runCatching { R.string::class.java.getField(name).getInt(null) }.getOrNull()
            assertNotNull("R.string.$name missing", id)
            // The id must name this very string, not a library one linked into a free id.
            assertEquals(name, runCatching { app.resources.getResourceEntryName(id!!) }.getOrNull())
            assertTrue("R.string.$name is blank", app.getString(id!!).isNotBlank())
        }

        assertNotNull(ResourcesCompat.getFont(app, R.font.vazirmatn_bold))
        for (clip in listOf(R.raw.takbir_ihram, R.raw.takbir_1, R.raw.takbir_2, R.raw.sami_allah_1, R.raw.sami_allah_2)) {
            // The descriptor's length is the clip's byte count, so an empty file fails; use closes
            // the descriptor.
            app.resources.openRawResourceFd(clip).use { assertTrue(it.length > 0) }
        }
        for (d in listOf(R.drawable.posture_qiyam, R.drawable.posture_ruku, R.drawable.posture_sujud,
            R.drawable.posture_tashahhud, R.drawable.posture_qunut,
            R.mipmap.ic_launcher, R.mipmap.ic_launcher_round, R.mipmap.ic_launcher_foreground)) {
            assertNotNull(ContextCompat.getDrawable(app, d))
        }

        val paths = app.resources.getXml(R.xml.file_paths)
        val tags = mutableListOf<String>()
        while (paths.next() != XmlPullParser.END_DOCUMENT) {
            if (paths.eventType == XmlPullParser.START_TAG) tags += paths.name
        }
        assertTrue(tags.containsAll(listOf("paths", "external-files-path")))
        val csv = File(app.getExternalFilesDir("recordings"), "x.csv")
        // getUriForFile throws unless the file lies under a root declared in file_paths, so this
        // also checks that the recordings folder is covered.
        val uri = FileProvider.getUriForFile(app, app.packageName + ".files", csv)
        assertEquals("content", uri.scheme)
        assertEquals("ir.sybevex.mukabbir.files", uri.authority)
    }
}
