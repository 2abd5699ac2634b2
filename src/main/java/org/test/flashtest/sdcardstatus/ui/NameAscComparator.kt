/*
 * Orders file items by display name, ignoring case, A to Z, with results clamped to -1, 0 or 1.
 */
package org.test.flashtest.sdcardstatus.ui

import wf.FileItem

class NameAscComparator : Comparator<FileItem> {
    override fun compare(obj1: FileItem, obj2: FileItem): Int {
        val r: Int = obj1.displayName.compareTo(obj2.displayName, ignoreCase = true)
        return if (r > 0) 1 else if (r < 0) -1 else 0
    }
}
