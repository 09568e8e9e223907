package com.ixterio.privatedatamanager

import java.io.File
import java.util.Locale

// Falls back to a case-insensitive name comparison when the previous comparator ties.
class NameLowerComparator(private val previousComparator: Comparator<File>) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        var previousCompare = previousComparator.compare(a, b)
        if (previousCompare == 0) {
            // Locale.ROOT keeps the order independent of device locale; names differing only in
            // case still compare equal.
            previousCompare =
                compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
        }
        return previousCompare
    }
}
