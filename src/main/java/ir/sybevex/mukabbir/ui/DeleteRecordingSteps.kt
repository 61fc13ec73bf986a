/*
 * Deletes a finished recording's files, drops its entries from the upload history, resets the
 * pending dev send settings, and removes any published log export.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.record.LogExport
import ir.sybevex.mukabbir.record.SessionRecording
import kotlinx.coroutines.sync.withLock

internal suspend fun deleteRecordingSteps(
    done: SessionRecording,
    viewModel: SessionViewModel,
    zipPath: String,
    csvPath: String,
) {
    // Each present file is deleted on its own; runCatching keeps one failure from stopping the
    // rest.
    buildList {
        done.zip?.let(::add)
        done.video?.let(::add)
        done.csv?.let(::add)
        addAll(done.extraVideos)
    }.forEach { file -> runCatching { file.delete() } }
    // Files next to the zip named `<zip>.<suffix>` are removed too.
    done.zip?.parentFile?.listFiles { f -> f.name.startsWith(done.zip.name + ".") }
        ?.forEach { runCatching { it.delete() } }
    // Holding the mutex makes the filter, save and state update one step against other code that
    // takes it.
    viewModel.historyMutex.withLock {
        val updated = viewModel._uploads.value.filter { it.filePath != zipPath && it.filePath != csvPath }
        viewModel.history.save(updated)
        viewModel._uploads.value = updated
    }
    viewModel.settings.devSendZip.set("")
    viewModel.settings.devSendNext.set(0)
    done.published?.let { LogExport.delete(viewModel.app, it) }
}
