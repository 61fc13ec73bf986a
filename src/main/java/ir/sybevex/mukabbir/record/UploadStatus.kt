package ir.sybevex.mukabbir.record

/** Per-entry upload lifecycle. */
enum class UploadStatus { PENDING, RUNNING, SENT, FAILED }
