package ir.sybevex.mukabbir.speech

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.AnnouncementPolicy
import ir.sybevex.mukabbir.core.EventSink
import ir.sybevex.mukabbir.core.EventType
import ir.sybevex.mukabbir.core.MukabbirClip
import ir.sybevex.mukabbir.core.PrayerEvent
import ir.sybevex.mukabbir.core.SessionSnapshot
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plays pre-recorded prayer clips as each event arrives and surfaces the
 * current announcement's transcript via [onAnnounce] (null when nothing is
 * active). Frequent announcements have two recordings that are taken in turn;
 * a new clip stops the previous one. Each announcement keeps its text
 * on-screen roughly as long as the clip plays (measured at construction).
 */
class AudioAnnouncer(
    context: Context,
    private val onAnnounce: (String?) -> Unit = {},
) : EventSink {

    @Volatile var muted: Boolean = false
    // 0 means no stream has played yet, so there is nothing to stop.
    @Volatile private var streamId: Int = 0

    // With one stream, only one clip ever sounds at a time.
    private val pool: SoundPool =
        SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .build()

    // The raw resources of each clip's recordings; their lengths are measured from these.
    private val raws: Map<MukabbirClip, List<Int>> = mapOf(
        MukabbirClip.TAKBIR_IHRAM to listOf(R.raw.takbir_ihram),
        MukabbirClip.TAKBIR to listOf(R.raw.takbir_1, R.raw.takbir_2),
        MukabbirClip.SAMI_ALLAH to listOf(R.raw.sami_allah_1, R.raw.sami_allah_2),
    )
    private val sounds: Map<MukabbirClip, List<Int>> = raws.mapValues { (_, ids) -> ids.map { pool.load(context, it, 1) } }
    // onEvents stays silent until loaded reaches this count, so a clip is never asked for before
    // its whole set is loaded.
    private val total: Int = sounds.values.sumOf { it.size }
    private val loaded = AtomicInteger(0)
    private val take = AtomicInteger(0) // rotates through each clip's recordings

    // Transcript shown for each clip, taken from AnnouncementPolicy.
    private val textOf: Map<MukabbirClip, String> = EventType.entries.mapNotNull { type ->
        val clip = AnnouncementPolicy.clipFor(type) ?: return@mapNotNull null
        // If several event types map to the same clip, toMap keeps the text of the last such type.
        clip to (AnnouncementPolicy.textFor(type) ?: return@mapNotNull null)
    }.toMap()
    // How long each clip plays, for keeping its text on-screen that long.
    private val durationMs: Map<MukabbirClip, Long> = raws.mapValues { (_, ids) ->
        ids.maxOfOrNull { measureDuration(context, it) } ?: FALLBACK_DURATION_MS
    }

    private val main = Handler(Looper.getMainLooper())
    private val clearAnnouncement = Runnable { onAnnounce(null) }

    init {
        // Every load-complete callback is counted, whatever its status.
        pool.setOnLoadCompleteListener { _, _, _ -> loaded.incrementAndGet() }
    }

    override fun onEvents(events: List<PrayerEvent>, snapshot: SessionSnapshot) {
        if (muted || loaded.get() < total) return // skip while muted or until every clip is loaded
        // Speak only the latest action clip of the batch, once.
        val clip = events.mapNotNull { AnnouncementPolicy.clipFor(it.type) }.lastOrNull() ?: return
        val ids = sounds[clip] ?: return
        // One counter is shared by all clips. For example, take = 3 with two recordings picks
        // index 1, and the next call picks index 0.
        val soundId = ids[take.getAndIncrement() % ids.size]
        try {
            if (streamId != 0) runCatching { pool.stop(streamId) } // interrupt the previous clip
            streamId = pool.play(soundId, 1f, 1f, 1, 0, 1f)
            textOf[clip]?.let {
                // Replace, don't stack, the transcript; clear once the clip should
                // be done.
                main.removeCallbacks(clearAnnouncement)
                onAnnounce(it)
                main.postDelayed(clearAnnouncement, durationMs[clip] ?: FALLBACK_DURATION_MS)
            }
        } catch (e: Exception) {
            Log.w(TAG, "play failed", e) // play failures are logged, not thrown
        }
    }

    // Releases the pool, cancels any pending clear and blanks the text at once rather than
    // waiting.
    fun shutdown() {
        runCatching { pool.release() }
        main.removeCallbacks(clearAnnouncement)
        onAnnounce(null)
    }

    // Playback length of a raw resource in milliseconds; 0 when it can't be read.
    private fun measureDuration(context: Context, resId: Int): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, Uri.parse("android.resource://${context.packageName}/$resId"))
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            runCatching { retriever.release() }
        }
    }

    private companion object {
        const val TAG = "AudioAnnouncer"
        const val FALLBACK_DURATION_MS = 6000L
    }
}
