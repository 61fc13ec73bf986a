/*
 * Orders files oldest first by modification time; missing files report zero and sort first.
 */
package ir.sybevex.mukabbir.ui

import java.io.File

internal class FileLastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.lastModified(), b.lastModified())
}
