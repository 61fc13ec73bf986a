package ir.sybevex.mukabbir.record

/** One file in the upload queue; sending resumes from [nextPart] of [totalParts]. */
data class UploadEntry(
    val id: Long,
    val filePath: String,
    val status: UploadStatus = UploadStatus.PENDING,
    val nextPart: Int = 0,
    val totalParts: Int = 1,
    val addedAt: Long = 0L,
    val sentAt: Long = 0L,
    /** Resume token; empty when nothing is sent. */
    val fileId: String = "",
)
