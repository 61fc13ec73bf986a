/*
 * Shows the saved uploads in a modal bottom sheet, reading the upload list and the single active
 * send from the view model as lifecycle-aware state. Each entry is drawn by UploadRow, which swaps
 * its buttons and status line depending on whether that entry is the active send. RunningRow draws
 * the active send's progress. A saveable flag, confirmWipe, places a confirmation dialog between
 * the wipe button and deleteAllUploads.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.record.UploadEntry
import ir.sybevex.mukabbir.record.UploadStatus
import java.io.File
import kotlin.math.roundToInt

// Bottom sheet listing the saved uploads, with actions to send, stop and delete them.
@Composable
fun UploadsSheet(vm: SessionViewModel, onDismiss: () -> Unit) {
    val uploads by vm.uploads.collectAsStateWithLifecycle()
    val active by vm.activeSend.collectAsStateWithLifecycle()
    // rememberSaveable keeps the confirmation dialog open across configuration changes such as
    // rotation.
    var confirmWipe by rememberSaveable { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.uploads_title), style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The stop-all button appears while a send is running or while any entry is
                    // not SENT. It is hidden only when nothing is running and every entry is sent.
                    if (active != null || uploads.any { it.status != UploadStatus.SENT }) {
                        IconButton(onClick = { vm.stopAllSends() }, modifier = Modifier.size(30.dp)) { UploadActionIcon(R.string.uploads_stop, size = 30.dp) }
                    }
                    if (uploads.isNotEmpty()) {
                        // This button only raises the dialog. Deletion waits for the confirm
                        // button below.
                        IconButton(onClick = { confirmWipe = true }, modifier = Modifier.size(30.dp)) { UploadActionIcon(R.string.uploads_delete, size = 30.dp) }
                    }
                }
            }
            if (uploads.isEmpty()) Text(stringResource(R.string.uploads_empty), style = MaterialTheme.typography.bodyMedium)
            // The hint appears once whenever at least one entry is FAILED, however many there are.
            if (uploads.any { it.status == UploadStatus.FAILED }) {
                Text(stringResource(R.string.uploads_auto_hint), style = MaterialTheme.typography.bodySmall)
            }
            // A divider goes before every row except the first, so it only ever sits between two
            // rows.
            uploads.forEachIndexed { i, u ->
                if (i > 0) HorizontalDivider()
                UploadRow(vm, u, active)
            }
        }
    }
    // The dialog is drawn outside the sheet's content. The confirm button clears the flag before
    // calling deleteAllUploads, so the dialog closes even while the list updates.
    if (confirmWipe) AlertDialog(
        onDismissRequest = { confirmWipe = false },
        confirmButton = { TextButton(onClick = { confirmWipe = false; vm.deleteAllUploads() }) { Text(stringResource(R.string.uploads_delete_all), color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = { confirmWipe = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.uploads_wipe_title)) },
        text = { Text(stringResource(R.string.uploads_wipe_text)) },
    )
}

@Composable
private fun UploadRow(vm: SessionViewModel, u: UploadEntry, active: SessionViewModel.ActiveSend?) {
    val f = File(u.filePath)
    // Converts the size to MB rounded to one decimal by scaling by ten, rounding, then dividing.
    // For example, 2,621,440 bytes gives 2.5 × 10 = 25, which becomes 2.5. File.length() returns 0
    // for a missing file, which prints "0.0 MB".
    val mb = ((f.length() / 1_048_576.0) * 10).roundToInt() / 10.0
    // When no send is active, the left side is null, so a row with a non-null id is not treated as
    // running.
    val isThis = active?.entryId == u.id
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Each action is a 30dp button; only actions that apply show.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.uploads_file, f.name, "$mb MB"), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // The running row offers stop and delete. Other rows offer send unless already SENT,
            // plus delete.
            if (isThis) {
                IconButton(onClick = { vm.cancelDevSend() }, modifier = Modifier.size(30.dp)) { UploadActionIcon(R.string.uploads_stop, size = 30.dp) }
                IconButton(onClick = { vm.deleteUpload(u.id) }, modifier = Modifier.size(30.dp)) { UploadActionIcon(R.string.uploads_delete, size = 30.dp) }
            } else {
                if (u.status != UploadStatus.SENT) {
                    IconButton(onClick = { vm.sendUpload(u.id) }, modifier = Modifier.size(30.dp)) { UploadActionIcon(R.string.uploads_send, size = 30.dp) }
                }
                IconButton(onClick = { vm.deleteUpload(u.id) }, modifier = Modifier.size(30.dp)) { UploadActionIcon(R.string.uploads_delete, size = 30.dp) }
            }
        }
        // isThis can only be true when active is non-null, so the !! holds here. The progress it
        // passes may still be null, and RunningRow handles that case.
        if (isThis) RunningRow(active!!.progress)
        else if (u.status == UploadStatus.SENT) {
            // A sentAt of 0 or less yields an empty stamp instead of formatting the epoch.
            val stamp = if (u.sentAt > 0) jalaliStamp(u.sentAt) else ""
            Text(stringResource(R.string.uploads_sent_at, stamp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        else {
            if (u.status == UploadStatus.FAILED) Text(stringResource(R.string.uploads_failed), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // nextPart is shown plus one, and only for multi-part entries that are past their
            // first part. For example, nextPart 2 of 5 prints "3/5".
            if (u.nextPart > 0 && u.totalParts > 1) Text(stringResource(R.string.uploads_resume_at, u.nextPart + 1, u.totalParts), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun RunningRow(p: SessionViewModel.DevProgress?) {
    // A null progress falls back to zero totals, which shows an empty ring at 0%.
    val total = p?.totalBytes ?: 0L
    val sent = p?.sentBytes ?: 0L
    // A zero total skips the division. The clamp keeps the ring within 0..1 if sent exceeds total.
    // For example, 512 of 2,048 bytes gives 0.25, which shows as 25%.
    val frac = if (total > 0) (sent.toFloat() / total).coerceIn(0f, 1f) else 0f
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Box(contentAlignment = Alignment.Center) {
            CircularProgressIndicator(progress = { frac }, modifier = Modifier.size(52.dp), strokeWidth = 4.dp)
            Text(stringResource(R.string.uploads_percent, (frac * 100).roundToInt()), style = MaterialTheme.typography.titleSmall)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stringResource(R.string.uploads_bytes, formatBytes(p?.sentBytes ?: 0L), formatBytes(total)), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.uploads_speed, "${formatBytes(p?.bytesPerSecond ?: 0L)}/s"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            val multiPart = p?.takeIf { it.totalParts > 1 }
            // The part count only shows when there is more than one part. confirmedParts + 1 names
            // the part in flight, so 0 confirmed of 4 shows "1/4".
            if (multiPart != null) Text(stringResource(R.string.uploads_progress, multiPart.confirmedParts + 1, multiPart.totalParts), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Jalali/Persian timestamp of [epochMs] (e.g. "۱۴۰۵/۰۳/۰۶ ۱۴:۳۰") for the "sent at" line. */
private fun jalaliStamp(epochMs: Long): String {
    // Calendar.getInstance uses the device's default time zone, so hour and minute are local time.
    // MONTH is zero-based, which is why one is added before conversion.
    val c = java.util.Calendar.getInstance().apply { timeInMillis = epochMs }
    val (jy, jm, jd) = ir.sybevex.mukabbir.record.JalaliDate.fromGregorian(
        c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH),
    )
    // Locale.US makes the formatter emit ASCII digits, which the next line relies on when
    // remapping.
    val stamp = String.format(java.util.Locale.US, "%04d/%02d/%02d %02d:%02d", jy, jm, jd,
        c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE))
    // ch.code - 48 gives the digit's value, because '0' is 48. That value is added to 0x06F0, so
    // '5' becomes U+06F5. Slashes, spaces and colons pass through unchanged.
    return stamp.map { ch -> if (ch in '0'..'9') (ch.code - 48 + 0x06F0).toChar() else ch }.joinToString("")
}

/**
 * Divides by 1,048,576 and prints one decimal in the default locale. For example, 1,572,864 bytes
 * prints "1.5 MB". The speed line appends "/s" to this result.
 */
private fun formatBytes(b: Long): String = String.format("%.1f MB", b / 1_048_576.0)
