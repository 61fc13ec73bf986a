/*
 * Orders upload entries newest first by swapping the arguments when comparing addedAt.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.record.UploadEntry

internal class UploadAddedAtDescendingComparator : Comparator<UploadEntry> {
    override fun compare(a: UploadEntry, b: UploadEntry) = compareValues(b.addedAt, a.addedAt)
}
