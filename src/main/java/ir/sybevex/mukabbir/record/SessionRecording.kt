/*
 * Result of one session recording: its video parts, CSV, and whether each finished writing.
 */
package ir.sybevex.mukabbir.record

import java.io.File

data class SessionRecording(
    val video: File,
    val csv: File,
    val extraVideos: List<File> = emptyList(),
    val videoOk: Boolean = true,
    val csvOk: Boolean = true,
    val zip: File? = null,
    val published: String? = null,
)
