package com.ixterio.privatedatamanager

import java.io.File

// Orders directories before regular files.
class DirectoryFirstComparator : Comparator<File> {
    /**
     * Arguments are swapped because false sorts before true, putting directories first.
     */
    override fun compare(a: File, b: File) = compareValues(b.isDirectory, a.isDirectory)
}
